/*
 * Method annotation with one required string value, kept at runtime so reflection can read it.
 */
package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnAlias{
    String value();
}
