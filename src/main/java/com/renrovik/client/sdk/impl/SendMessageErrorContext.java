/*
 * Pairs the exception raised while sending with the room the send was meant for, both returned as
 * passed in.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Room;

public class SendMessageErrorContext {
    private Exception exception;
    private Room room;

    public SendMessageErrorContext(Exception e,Room room){
        this.exception = e;
        this.room = room;
    }

    public Exception getException(){
        return exception;
    }

    public Room getRoom(){
        return room;
    }
}
