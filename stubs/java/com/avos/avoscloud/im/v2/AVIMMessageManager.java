package com.avos.avoscloud.im.v2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for LeanCloud's AVIMMessageManager: keeps one handler per message class (registering
 * again replaces it) and hands each delivered message to every handler whose class it is an
 * instance of.
 */
public class AVIMMessageManager {

    private static final Map<Class<?>, AVIMTypedMessageHandler<?>> HANDLERS =
            new LinkedHashMap<Class<?>, AVIMTypedMessageHandler<?>>();

    public static synchronized void registerMessageHandler(Class<? extends AVIMTypedMessage> clazz,
            AVIMTypedMessageHandler<?> handler) {
        HANDLERS.put(clazz, handler);
    }

    @SuppressWarnings("unchecked")
    static void dispatch(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        Map<Class<?>, AVIMTypedMessageHandler<?>> handlers;
        synchronized (AVIMMessageManager.class) {
            handlers = new LinkedHashMap<Class<?>, AVIMTypedMessageHandler<?>>(HANDLERS);
        }
        for (Map.Entry<Class<?>, AVIMTypedMessageHandler<?>> entry : handlers.entrySet()) {
            if (entry.getKey().isInstance(message)) {
                ((AVIMTypedMessageHandler<AVIMTypedMessage>) entry.getValue()).onMessage(message, conversation, client);
            }
        }
    }
}
