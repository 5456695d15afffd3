/*
 * Class annotation naming the database table; RUNTIME retention lets reflection read it.
 */
package com.syrodex.sousvide.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTable {
    String name();
}
