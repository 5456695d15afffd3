/*
 * Field annotation giving a column's name, type, primary-key flag and whether it is used; RUNTIME
 * retention keeps it readable by reflection.
 */
package com.syrodex.sousvide.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbField {
    String name() default "";
    String type() default "";
    boolean isPrimaryKey() default false;
    boolean isUsed() default true;
}
