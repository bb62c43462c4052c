/*
 * Method annotation holding one required string, retained at runtime so reflection can read it.
 */
package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnComment {
    String value();
}
