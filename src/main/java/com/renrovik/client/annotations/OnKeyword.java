package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation that can be used to identify a method to be invoked when a
 * particular keyword is received.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnKeyword {

    /**
     * Required. Every other option has a default: no params, case-insensitive, empty description,
     * public.
     */
    String value();

    boolean hasParams() default false;

    boolean isCaseSensitive() default false;

    String description() default "";

    boolean isPublic() default true;
}
