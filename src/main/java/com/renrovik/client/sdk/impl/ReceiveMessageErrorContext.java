/*
 * Holds the exception raised while receiving a message, returned unchanged by getException.
 */
package com.renrovik.client.sdk.impl;

public class ReceiveMessageErrorContext {
    private Exception exception;

    public ReceiveMessageErrorContext(Exception e){
        this.exception = e;
    }

    public Exception getException(){
        return exception;
    }
}
