/*
 * Runtime-retained method annotation with two required string arrays, keys and values, neither
 * defaulted, so every use must set both.
 */
package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnReplyFiltered {
    String[] keys();

    String[] values();
}
