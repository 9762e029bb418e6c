/*
 * Turns a comment-list JSON response into message entries: each item is read as an OrmComment, its
 * fields are copied into an OrmMsg, and MsgInfo pairs that message with an unread count. Entries
 * built from the response start with zero unread, and the getter caps the count it reports at 99.
 */
package com.ixberia.client.model;

import com.ixberia.client.ormlite.market.OrmComment;
import com.ixberia.client.ormlite.market.OrmMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgInfo {
    private OrmMsg mOrmMsg;
    private int mUnReadCount;

    /**
     * A missing items array gives an empty list; entries keep the order of the response.
     */
    public static List<MsgInfo> parseJsonComment(JSONObject jsonObject) {
        List<MsgInfo> result = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setOrmMsg(build(jsonArray.optJSONObject(i)));
                msgInfo.setUnReadCount(0);
                result.add(msgInfo);
            }
        }
        return result;
    }

    public static OrmMsg build(JSONObject js) {
        OrmComment ormComment = OrmComment.build(js);
        OrmMsg ormMsg = new OrmMsg();
        // The post's id: CommentActivity opens the listing by it.
        ormMsg.setMsgId(ormComment.getPosts_id());
        ormMsg.setContent(ormComment.getContent());
        ormMsg.setObj_name(ormComment.getObj_name());
        ormMsg.setObj_icon(ormComment.getObj_icon());
        ormMsg.setObj_uid(ormComment.getObj_id());
        ormMsg.setPostTime(ormComment.getPost_time());
        return ormMsg;
    }

    public OrmMsg getOrmMsg() {
        return mOrmMsg;
    }

    public void setOrmMsg(OrmMsg ormMsg) {
        this.mOrmMsg = ormMsg;
    }

    public int getUnReadCount() {
        // Caps only the reported value: a stored 150 reads as 99 while the field keeps 150, and
        // values of 99 or less, negatives included, pass through unchanged.
        return mUnReadCount <= 99 ? mUnReadCount : 99;
    }

    public void setUnReadCount(int unReadCount) {
        this.mUnReadCount = unReadCount;
    }
}
