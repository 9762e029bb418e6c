/*
 * Stand-in for Umeng feedback's SyncListener: what Conversation.sync reports, on the main looper.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    /** The user replies this sync sent. */
    void onSendUserReply(List<Reply> replyList);

    /** Developer replies received by this sync. */
    void onReceiveDevReply(List<Reply> replyList);
}
