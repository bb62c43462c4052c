/*
 * Unchecked exception holding just a message; methods throwing it need no throws clause.
 */
package com.renrovik.client.exceptions;

public class ReservedKeywordException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReservedKeywordException(String message) {
        super(message);
    }
}
