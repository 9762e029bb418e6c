/*
 * Stores one chat message as an ORMLite row of plain fields set through setters. The only logic is
 * in setMsgId, which records the message's current state and, on its first call, fixes the primary
 * key. So setMsgId must run before the row is first saved. Later state changes through it update
 * msgId while the key stays the same.
 */
package com.ixberia.client.ormlite.market;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * One private chat message stored by ORMLite. The row key is id; msgId is the message state:
 * "-1" while a sent message is pending, "-2" when sending failed, "168" once it was sent, and the
 * IM message id for a received one.
 */
@DatabaseTable(tableName = OrmMsg.TABLE_NAME)
public class OrmMsg {

    public final static String TABLE_NAME = "OrmMsg";

    public static final String ID = "id";
    public static final String MSG_ID = "msg_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String OBJ_UID = "obj_uid";
    public static final String OBJ_NAME = "obj_name";
    public static final String OBJ_ICON = "obj_icon";
    public static final String CONTENT = "content";
    public static final String IMGURL = "imgurl";
    public static final String POST_TIME = "post_time";
    public static final String READ = "read";
    public static final String DEL = "del";
    public static final String SEND_BY_ME = "send_by_me";
    public static final String TYPE = "type";

    /**
     * Primary key, fixed by the first setMsgId: the IM message id itself, or a new unique id when
     * the first value is a state ("-1" or "-2"), so the row stays the same while msgId changes.
     */
    @DatabaseField(columnName = ID, id = true)
    private String id;
    @DatabaseField(columnName = MSG_ID)
    private String msgId;
    @DatabaseField(columnName = CONVERSATION_ID)
    private String conversationId;
    @DatabaseField(columnName = OBJ_UID)
    private String obj_uid;
    @DatabaseField(columnName = OBJ_NAME)
    private String obj_name;
    @DatabaseField(columnName = OBJ_ICON)
    private String obj_icon;
    @DatabaseField(columnName = CONTENT)
    private String content;
    @DatabaseField(columnName = IMGURL)
    private String imgurl;
    /**
     * Stored as given; nothing here converts units.
     */
    @DatabaseField(columnName = POST_TIME)
    private long postTime;
    /**
     * Starts false on a new object, so a message is unread until setRead(true) is called.
     */
    @DatabaseField(columnName = READ)
    private boolean read;
    @DatabaseField(columnName = DEL)
    private boolean del;
    /**
     * Starts false, so a message counts as received unless this is set.
     */
    @DatabaseField(columnName = SEND_BY_ME)
    private boolean sendByMe;
    /** -1 text, -2 image, as the IM message types. */
    @DatabaseField(columnName = TYPE)
    private int type;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
        // Example: setMsgId("-1") on a new message sets a random UUID as the id. A later
        // setMsgId("168") changes only msgId, so saving updates the same row. A received message's
        // first setMsgId with its IM id makes that id the key.
        if (id == null) {
            // The literal-first equals also handles null. A null first msgId leaves id null, so
            // the key is fixed only by a later call.
            id = "-1".equals(msgId) || "-2".equals(msgId) ? UUID.randomUUID().toString() : msgId;
        }
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getObj_uid() {
        return obj_uid;
    }

    public void setObj_uid(String obj_uid) {
        this.obj_uid = obj_uid;
    }

    public String getObj_name() {
        return obj_name;
    }

    public void setObj_name(String obj_name) {
        this.obj_name = obj_name;
    }

    public String getObj_icon() {
        return obj_icon;
    }

    public void setObj_icon(String obj_icon) {
        this.obj_icon = obj_icon;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDel(boolean del) {
        this.del = del;
    }

    public boolean isSendByMe() {
        return sendByMe;
    }

    public void setSendByMe(boolean sendByMe) {
        this.sendByMe = sendByMe;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
