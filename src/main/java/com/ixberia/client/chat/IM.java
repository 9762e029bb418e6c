/*
 * Process-wide singleton around the AVIMClient for the logged-in user. init registers MsgHandler
 * for every typed message and registers this object as the client event handler, then open
 * connects when LoginInfo.UID is set. Each incoming message goes from MsgHandler to the private
 * mConnectionListener, which saves it through SalesHelperAware and then passes it to every
 * listener added under a string key. Connection pauses, resumes and the result of open set the
 * flag that isConnect reads. sendMessage forwards text or image messages to ConvManager.
 */
package com.ixberia.client.chat;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.ixberia.client.base.App;
import com.ixberia.client.ormlite.market.OrmMsg;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IM extends AVIMClientEventHandler {

  private static IM im;

  private AVIMClient mAVIMClient;
  private MsgHandler msgHandler;
  private boolean mConnect;
  private static final String TAG = "IMCHAT";
  /**
   * Type codes that sendMessage matches against OrmMsg.getType.
   */
  public static final int AVIM_TEXT = -1;
  public static final int AVIM_IMAGE = -2;
  /**
   * Internal listener only: it is not in mListenerMap and forwards only onMessage, so registered
   * listeners never get connection changes or receipts from here.
   */
  private IMChatListener mConnectionListener = new IMChatListener() {

    @Override
    public void onConnectionChanged(boolean connect) {
        mConnect = connect;
    }

    @Override
    public void onMessage(AVIMTypedMessage message, AVIMConversation conversation,
        final AVIMClient client) {
        try {
            // 保存消息
            mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveMsg(message);

            // The message is saved first, and if saving throws, the catch skips this fan-out. A
            // listener that throws stops delivery to the listeners after it. HashMap values come
            // in no fixed order.
            Collection<IMChatListener> c = mListenerMap.values();

            Iterator<IMChatListener> it = c.iterator();

            while (it.hasNext()) {
                it.next().onMessage(message, conversation, client);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessageReceipt(AVIMTypedMessage message, AVIMConversation conversation,
        AVIMClient client) {

    }
  };

  /**
   * Built once when the singleton is constructed, from the App instance and the UID at that
   * moment; onMessage asks it for the helper of the current UID.
   */
  private SalesHelperAware mSalesHelperAware = new SalesHelperAware(App.getInstance(), LoginInfo.UID);
  
  public boolean isConnect() {
    return mConnect;
  }

  private Map<String, IMChatListener> mListenerMap  = new HashMap<String, IM.IMChatListener>();
  /**
   * One listener per key: adding under an existing key replaces the earlier listener.
   */
  public void addIMListener(String key, IMChatListener imChatListener) {
      if (mListenerMap.containsKey(key)) {
          mListenerMap.remove(key);          
      }
      mListenerMap.put(key, imChatListener);
  }

  public void removeIMListener(String key) {
      if (mListenerMap.containsKey(key)) {
          mListenerMap.remove(key);
      }
  }
  
  public interface IMChatListener {
    void onConnectionChanged(boolean connect);

    void onMessageReceipt(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client);
    void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client);
  };

  private IM() {
    
  }

  /**
   * Synchronized so that concurrent first calls build a single instance.
   */
  public static synchronized IM getInstance() {
    if (im == null) {
      im = new IM();
    }
    return im;
  }

  @Override
  public void onConnectionPaused(AVIMClient avimClient) {
    mConnectionListener.onConnectionChanged(false);
  }

  @Override
  public void onConnectionResume(AVIMClient avimClient) {
    mConnectionListener.onConnectionChanged(true);
  }

  public void init() {
    msgHandler = new MsgHandler();
    // Handlers are registered before open so that messages delivered once connected reach
    // MsgHandler.
    AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, msgHandler);
    AVIMClient.setClientEventHandler(this);

    open();
  }

  public AVIMClient getAVIMClient() {
    return mAVIMClient;
  }

  public void open() {
    // With an empty UID nothing happens: mAVIMClient keeps its previous value, which is null if it
    // was never opened, and the connection flag is unchanged.
    if (! TextUtils.isEmpty(LoginInfo.UID)) {
        mAVIMClient = AVIMClient.getInstance(LoginInfo.UID);
        mAVIMClient.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVException e) {
              // Marked connected exactly when open returned no error.
              mConnectionListener.onConnectionChanged(e == null);
              if (e == null) {
                // After a successful open, a conversation with the fixed peer id below is created
                // and only its outcome is logged.
                ConvManager.getInstance().fetchConvWithUserId("test_user", new AVIMConversationCreatedCallback() {

                  @Override
                  public void done(AVIMConversation avimConversation, AVException e) {
                    if ( e == null) {
                      Logger.e("APP","success");
                    } else {
                      Logger.e("APP","error message:"+e.getMessage());
                    }
                  }
                });
              } else {
                  e.printStackTrace();
            }
          }
        });
    }
  }

  public void sendMessage(AVIMConversation avimConversation, OrmMsg msg, AVIMConversationCallback callback) throws Exception {

    // Types other than AVIM_IMAGE and AVIM_TEXT send nothing and never call the callback.
    switch (msg.getType()) {
    case AVIM_IMAGE :
      ConvManager.getInstance().sendImageMessage(msg.getImgurl(),avimConversation, callback);
      break;
    case AVIM_TEXT :
      ConvManager.getInstance().sendTextMessage(msg.getContent(), avimConversation, callback);
      break;

    default :
      break;
    }

  }

  public void close(AVIMClientCallback callback) {
    // Uses the client from the last open call, so open must have run with a non-empty UID.
    mAVIMClient.close(callback);
  }

  /**
   * Static, so it reaches the singleton through getInstance to forward messages and receipts.
   */
  private static class MsgHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
    @Override
    public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        Logger.e(TAG, "message content:"+message.getContent()+"//message type:"+message.getMessageType());
      getInstance().mConnectionListener.onMessage(message, conversation,client);
    }

    @Override
    public void onMessageReceipt(AVIMTypedMessage message, AVIMConversation conversation,
        AVIMClient client) {
      getInstance().mConnectionListener.onMessageReceipt(message, conversation, client);
    }
  }
}
