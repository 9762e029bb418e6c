/*
 * Keeps one SQLite database per user for market listings and chat messages, built on OrmLite.
 * getHelper hands out a pooled helper per user id and counts its users. Each close drops one use,
 * and the database is closed only when the count returns to zero, so every getHelper must be
 * matched by exactly one close. Table DAOs are created lazily and cached on the helper. The batch
 * save methods and saveMsg write through them with createIfNotExists, which leaves rows whose id
 * is already stored untouched.
 */
package com.ixberia.client.ormlite.market;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixberia.client.chat.IM;
import com.ixberia.client.utils.Logger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class SalesHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The user id is appended to this name, so user "42" gets the file "sales.db42".
     */
    private static final String DATABASE_NAME = "sales.db";

    /**
     * Files opened at a lower version go through onUpgrade, which at version 2 adds the near
     * table.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Each DAO field is filled lazily by its matching getter below and stays null until the first
     * successful lookup.
     */
    private Dao<OrmMarketMain, String> mDaoSalesMain;
    private Dao<OrmMarketNear, String> mDaoNear;
    private Dao<OrmMarketMe, String> mDaoSalesMe;
    private Dao<OrmMarketFav, String> mDaoSalesFav;
    private Dao<OrmMsg, String> mDaoMsg;

    /**
     * Counts getHelper calls not yet matched by close; it is changed only under the class lock
     * held by getHelper and close.
     */
    private AtomicInteger usageCounter = new AtomicInteger(0);
    private String mUid;
    /**
     * Pool keyed by user id; an entry lives from the first getHelper for that id until the close
     * that brings its count to zero.
     */
    private static HashMap<String, SalesHelper> mHelpers = new HashMap<String, SalesHelper>();

    public SalesHelper(Context context, final String userId) {
        super(context, DATABASE_NAME + userId, null, DATABASE_VERSION);
        mUid = userId;
    }

    /**
     * Returns the pooled helper for the id, creating it on first use, and counts this caller as a
     * user; the context is only used when a new helper is built.
     */
    protected static synchronized SalesHelper getHelper(Context context, final String userId) {
        SalesHelper helper = mHelpers.get(userId);
        if (helper == null) {
            helper = new SalesHelper(context, userId);
            mHelpers.put(userId, helper);
        }
        helper.usageCounter.incrementAndGet();
        return helper;
    }

    /**
     * Runs on a new file; createIfNotExists tolerates tables that already exist, and a failure is
     * only printed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, OrmMarketMain.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmMarketMe.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmMarketFav.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmMsg.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmMarketNear.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // A version 1 file lacks only the near table; the other tables and their rows are left as
        // they are.
        if (oldVersion < 2) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, OrmMarketNear.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        // Closes before the last one only decrement the count. The last close drops the pooled
        // entry and closes the database, so a later getHelper opens a fresh one. It holds the same
        // lock as getHelper, which can't hand out a helper that is being closed.
        synchronized (SalesHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                mHelpers.remove(mUid);
                super.close();
            }
        }
    }

    /**
     * Deletes all rows of the given entity's table but keeps the table itself.
     */
    public void clearTable(Class<?> dataClass) throws SQLException {
        TableUtils.clearTable(getConnectionSource(), dataClass);
    }


    public Dao<OrmMarketMain, String> getDaoSalesMain() {
        // On SQLException the field stays null, this returns null, and the next call tries again;
        // the other DAO getters behave the same way.
        if (mDaoSalesMain == null) {
            try {
                mDaoSalesMain = getDao(OrmMarketMain.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return mDaoSalesMain;
    }


    public Dao<OrmMarketNear, String> getDaoNear() {
        if (mDaoNear == null) {
            try {
                mDaoNear = getDao(OrmMarketNear.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return mDaoNear;
    }

    public Dao<OrmMarketMe, String> getDaoSalesMe() {
        if (mDaoSalesMe == null) {
            try {
                mDaoSalesMe = getDao(OrmMarketMe.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return mDaoSalesMe;
    }

    public Dao<OrmMarketFav, String> getDaoSalesFav() {
        if (mDaoSalesFav == null) {
            try {
                mDaoSalesFav = getDao(OrmMarketFav.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return mDaoSalesFav;
    }

    public Dao<OrmMsg, String> getDaoSalesMsg() {
        if (mDaoMsg == null) {
            try {
                mDaoMsg = getDao(OrmMsg.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mDaoMsg;
    }

    public void saveSalesMainBatchTasks(final List<OrmMarketMain> list) throws Exception {
        // callBatchTasks runs all the inserts as one batch, and an exception from any insert
        // propagates to the caller.
        getDaoSalesMain().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (OrmMarketMain main : list) {
                    // Skips items whose id is already stored, so saving the same list again
                    // neither duplicates nor updates rows.
                    getDaoSalesMain().createIfNotExists(main);
                }
                return null;
            }
        });
    }

    public void saveSalesNearBatchTasks(final List<OrmMarketNear> list) throws Exception {
        getDaoNear().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (OrmMarketNear main : list) {
                    getDaoNear().createIfNotExists(main);
                }
                return null;
            }
        });
    }

    public void saveSalesMeBatchTasks(final List<OrmMarketMe> list) throws Exception {
        // The batch is opened on the main-listings DAO while the inserts go through the me DAO;
        // both come from this helper's connection source.
        getDaoSalesMain().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (OrmMarketMe main : list) {
                    getDaoSalesMe().createIfNotExists(main);
                }
                return null;
            }
        });
    }

    public void saveSalesFavBatchTasks(final List<OrmMarketFav> list) throws Exception {
        // As above, the batch runs on the main-listings DAO and the inserts on the favorites DAO.
        getDaoSalesMain().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (OrmMarketFav main : list) {
                    getDaoSalesFav().createIfNotExists(main);
                }
                return null;
            }
        });
    }


    /**
     * Stores an incoming chat message as unread, not deleted and not sent by the user. Only image
     * and text types get payload fields; any other type is saved with the shared fields alone.
     */
    public void saveMsg(final AVIMTypedMessage message) throws Exception {
        OrmMsg msg = new OrmMsg();
        msg.setMsgId(message.getMessageId());
        switch (message.getMessageType()) {
            case IM.AVIM_IMAGE: // image message
                AVIMImageMessage imageMsg = (AVIMImageMessage) message;
                msg.setImgurl(imageMsg.getFileUrl());

                Map<String, Object> attrs = imageMsg.getAttrs();
                // Both attributes must be present, because a missing key makes toString throw
                // NullPointerException before anything is saved.
                msg.setObj_icon(attrs.get("userIcon").toString());
                msg.setObj_name(attrs.get("userName").toString());

                break;
            case IM.AVIM_TEXT: // text message
                AVIMTextMessage txtMsg = (AVIMTextMessage) message;
                msg.setContent(txtMsg.getText());

                Map<String, Object> txtattrs = txtMsg.getAttrs();
                msg.setObj_icon(txtattrs.get("userIcon").toString());
                msg.setObj_name(txtattrs.get("userName").toString());
                Logger.e("savemsg", "text:" + txtMsg.getText() + "///content:" + message.getContent());
                break;
        }

        msg.setConversationId(message.getConversationId());
        msg.setObj_uid(message.getFrom());
        msg.setDel(false);
        msg.setRead(false);
        msg.setPostTime(message.getTimestamp());
        msg.setSendByMe(false);
        msg.setType(message.getMessageType());
        // A message whose id is already stored is left as it was, so receiving it twice keeps one
        // row.
        getDaoSalesMsg().createIfNotExists(msg);
    }


}
