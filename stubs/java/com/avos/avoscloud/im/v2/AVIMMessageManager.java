package com.avos.avoscloud.im.v2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for LeanCloud's AVIMMessageManager: keeps one handler per message class (registering
 * again replaces it) and hands each delivered message to every handler whose class it is an
 * instance of. A client that stands for another device in this JVM (a seller's, opened by a test)
 * can have its own handler instead: messages to that client then go to it alone.
 */
public class AVIMMessageManager {

    private static final Map<Class<?>, AVIMTypedMessageHandler<?>> HANDLERS =
            new LinkedHashMap<Class<?>, AVIMTypedMessageHandler<?>>();

    private static final Map<String, AVIMTypedMessageHandler<?>> CLIENT_HANDLERS =
            new LinkedHashMap<String, AVIMTypedMessageHandler<?>>();

    public static synchronized void registerMessageHandler(Class<? extends AVIMTypedMessage> clazz,
            AVIMTypedMessageHandler<?> handler) {
        HANDLERS.put(clazz, handler);
    }

    /** Stand-in only: the one handler of the client clientId, standing for another device. */
    public static synchronized void registerMessageHandler(String clientId, AVIMTypedMessageHandler<?> handler) {
        CLIENT_HANDLERS.put(clientId, handler);
    }

    @SuppressWarnings("unchecked")
    static void dispatch(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        Map<Class<?>, AVIMTypedMessageHandler<?>> handlers;
        AVIMTypedMessageHandler<?> own;
        synchronized (AVIMMessageManager.class) {
            own = CLIENT_HANDLERS.get(client.mClientId);
            handlers = new LinkedHashMap<Class<?>, AVIMTypedMessageHandler<?>>(HANDLERS);
        }
        if (own != null) {
            ((AVIMTypedMessageHandler<AVIMTypedMessage>) own).onMessage(message, conversation, client);
            return;
        }
        for (Map.Entry<Class<?>, AVIMTypedMessageHandler<?>> entry : handlers.entrySet()) {
            if (entry.getKey().isInstance(message)) {
                ((AVIMTypedMessageHandler<AVIMTypedMessage>) entry.getValue()).onMessage(message, conversation, client);
            }
        }
    }
}
