/*
 * Holds a single private text field, step1, with no accessors.
 */
package com.syrodex.sousvide.models;

public class CalculatorRecipe {

    private String step1;

}
