package com.renrovik.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * {@code OnEventInAliasedRoom} annotation identify the method to be an event
 * handler in room(channel)context. This provides a flexibility to use roomAlias
 * in the method annotation to get the dynamic room context where the particular
 * event has been sent from.
 * </p>
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnEventInAliasedRoom {
    /**
     * @return The roomAlias which is the channel name
     */
    String value();

}
