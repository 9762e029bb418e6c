/*
 * Stand-in for Umeng feedback's Conversation. Replies are kept on the device (SharedPreferences
 * "umeng_feedback"); sync marks the unsent user replies sent, since this replacement is the
 * feedback server's end. No developer replies arrive here.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    private static final String KEY_REPLIES = "replies";

    private final SharedPreferences mPreferences;

    public Conversation(Context context) {
        mPreferences = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    public synchronized void addUserReply(String content) {
        List<Reply> replies = getReplyList();
        replies.add(new Reply(content, Reply.TYPE_USER_REPLY, System.currentTimeMillis(), Reply.STATUS_NOT_SENT));
        save(replies);
    }

    public synchronized List<Reply> getReplyList() {
        List<Reply> replies = new ArrayList<Reply>();
        try {
            JSONArray array = new JSONArray(mPreferences.getString(KEY_REPLIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                replies.add(Reply.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replies;
    }

    /** Marks every unsent user reply sent and reports them, then the (none) developer replies. */
    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        synchronized (this) {
            List<Reply> replies = getReplyList();
            for (Reply reply : replies) {
                if (Reply.TYPE_USER_REPLY.equals(reply.type) && Reply.STATUS_NOT_SENT.equals(reply.status)) {
                    reply.status = Reply.STATUS_SENT;
                    sent.add(reply);
                }
            }
            save(replies);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(new ArrayList<Reply>());
            }
        });
    }

    private void save(List<Reply> replies) {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replies) {
                array.put(reply.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPreferences.edit().putString(KEY_REPLIES, array.toString()).commit();
    }
}
