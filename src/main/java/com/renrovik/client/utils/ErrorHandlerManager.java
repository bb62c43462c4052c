/*
 * Keeps one shared registry of send and receive error handlers in static lists, so every caller in
 * the process sees the same registrations. Handlers are appended in call order with no duplicate
 * check. The getters return the live lists themselves, so a caller that changes a returned list
 * changes the registry.
 */
package com.renrovik.client.utils;

import com.renrovik.client.sdk.ReceiveMessageErrorHandler;
import com.renrovik.client.sdk.SendMessageErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandlerManager {
    private static List<SendMessageErrorHandler> sendMessageErrorHandlers = new ArrayList<>();
    private static List<ReceiveMessageErrorHandler> receiveMessageErrorHandlers = new ArrayList<>();

    public static void addSendMessageErrorHandler(SendMessageErrorHandler sendMessageErrorHandler) {
        sendMessageErrorHandlers.add(sendMessageErrorHandler);
    }

    public static void addReceiveMessageErrorHandler(ReceiveMessageErrorHandler receiveMessageErrorHandler) {
        receiveMessageErrorHandlers.add(receiveMessageErrorHandler);
    }

    public static List<SendMessageErrorHandler> getSendMessageErrorHandlers() {
        return sendMessageErrorHandlers;
    }

    public static List<ReceiveMessageErrorHandler> getReceiveMessageErrorHandlers() {
        return receiveMessageErrorHandlers;
    }
}
