/*
 * Declares an empty class with no fields or methods.
 */
package com.syrodex.sousvide.models;

public class WpsCalculatorCategoryValueList {
}
