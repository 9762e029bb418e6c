package com.avos.avoscloud.im.v2;

/**
 * Stand-in for LeanCloud's typed message handler. onMessage gets each message delivered to an open
 * client; the in-process IM sends no receipts, so onMessageReceipt is only there to be overridden.
 */
public abstract class AVIMTypedMessageHandler<T extends AVIMTypedMessage> {

    public void onMessage(T message, AVIMConversation conversation, AVIMClient client) {
    }

    public void onMessageReceipt(T message, AVIMConversation conversation, AVIMClient client) {
    }
}
