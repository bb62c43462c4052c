/*
 * Runtime-retained method annotation with a required string, an isCaseSensitive flag defaulting to
 * false, and a delimiter defaulting to one space.
 */
package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnKeyWordWithParam {

    String value();

    boolean isCaseSensitive() default false;

    String delimiter() default " ";
}
