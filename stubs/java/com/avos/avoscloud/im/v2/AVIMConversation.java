package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for LeanCloud's AVIMConversation: one client's view of a conversation (id, members,
 * attributes) in the in-process IM. Sending stamps the message (id, conversation, sender,
 * time) and hands a copy to every other member whose client is open when the main looper runs the
 * delivery; the sender's callback follows on the main looper. A closed or non-member sender gets
 * an AVException and nothing is delivered.
 */
public class AVIMConversation {

    final AVIMClient mClient;
    final String mConversationId;
    final List<String> mMembers;
    final Map<String, Object> mAttributes;

    AVIMConversation(AVIMClient client, String conversationId, List<String> members, Map<String, Object> attributes) {
        mClient = client;
        mConversationId = conversationId;
        mMembers = members;
        mAttributes = attributes;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void sendMessage(final AVIMTypedMessage message, final AVIMConversationCallback callback) {
        final String from = mClient.mClientId;
        final AVException error;
        if (!mClient.mOpen) {
            error = new AVException("Client " + from + " is not open");
        } else if (!mMembers.contains(from)) {
            error = new AVException("Client " + from + " is not a member of conversation " + mConversationId);
        } else {
            error = null;
            message.stamp(mConversationId, from);
            for (String member : mMembers) {
                final AVIMClient receiver = AVIMClient.find(member);
                if (member.equals(from) || receiver == null) {
                    continue;
                }
                final AVIMTypedMessage copy = message.copy();
                AVIMClient.post(() -> {
                    if (receiver.mOpen) {
                        AVIMMessageManager.dispatch(copy, receiver.conversationFor(this), receiver);
                    }
                });
            }
        }
        AVIMClient.post(() -> callback.done(error));
    }
}
