/*
 * Unchecked exception that carries only a message, so throwers need not declare it.
 */
package com.renrovik.client.exceptions;

public class InvalidLoggingConfiguartionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidLoggingConfiguartionException(String message) {
        super(message);
    }
}
