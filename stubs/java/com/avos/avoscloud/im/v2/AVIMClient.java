package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for LeanCloud's AVIMClient, part of an in-process IM that replaces the cloud service.
 * There is one client per client id in this JVM and several may be open at once (a seller's and a
 * buyer's). A client is connected from open to close; the client event handler hears each change.
 * Only open clients send, create conversations and receive (routing is in AVIMConversation).
 * Every callback runs on the main looper.
 */
public class AVIMClient {

    private static final Map<String, AVIMClient> CLIENTS = new ConcurrentHashMap<String, AVIMClient>();
    private static volatile AVIMClientEventHandler sEventHandler;

    final String mClientId;
    volatile boolean mOpen;
    /** This client's view of each conversation it created or received on, by id. */
    private final Map<String, AVIMConversation> mConversations = new ConcurrentHashMap<String, AVIMConversation>();

    private AVIMClient(String clientId) {
        mClientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        return CLIENTS.computeIfAbsent(clientId, AVIMClient::new);
    }

    public static void setClientEventHandler(AVIMClientEventHandler handler) {
        sEventHandler = handler;
    }

    public void open(final AVIMClientCallback callback) {
        final boolean wasOpen = mOpen;
        mOpen = true;
        post(() -> {
            // open never fails here, whereas LeanCloud's open can report a connection error to
            // this callback.
            callback.done(this, null);
            AVIMClientEventHandler handler = sEventHandler;
            if (!wasOpen && handler != null) {
                handler.onConnectionResume(this);
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        final boolean wasOpen = mOpen;
        mOpen = false;
        post(() -> {
            callback.done(this, null);
            AVIMClientEventHandler handler = sEventHandler;
            if (wasOpen && handler != null) {
                handler.onConnectionPaused(this);
            }
        });
    }

    /** Creates a new conversation of members plus this client, carrying the given attributes. */
    public void createConversation(List<String> members, Map<String, Object> attributes,
            final AVIMConversationCreatedCallback callback) {
        if (!mOpen) {
            final AVException e = new AVException("Client " + mClientId + " is not open");
            post(() -> callback.done(null, e));
            return;
        }
        Set<String> all = new LinkedHashSet<String>(members);
        all.add(mClientId);
        final AVIMConversation conv = new AVIMConversation(this, UUID.randomUUID().toString().replace("-", ""),
                new ArrayList<String>(all),
                attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes));
        mConversations.put(conv.mConversationId, conv);
        post(() -> callback.done(conv, null));
    }

    /** This client's view of a conversation another member sent on. */
    AVIMConversation conversationFor(AVIMConversation other) {
        return mConversations.computeIfAbsent(other.mConversationId,
                id -> new AVIMConversation(this, id, other.mMembers, other.mAttributes));
    }

    static AVIMClient find(String clientId) {
        return CLIENTS.get(clientId);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
