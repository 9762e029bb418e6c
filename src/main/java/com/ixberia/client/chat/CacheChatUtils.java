package com.ixberia.client.chat;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.ixberia.client.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static cache of one conversation per logged-in user and peer uid, kept as two maps:
 * "user/peer" key to conversation id, and id to conversation.
 */
public class CacheChatUtils {
  private static final String TAG = "CacheChatUtils";

  private static Map<String, AVIMConversation> cachedConvs = new HashMap<String, AVIMConversation>();
  private static Map<String, String> cachedConvIds = new HashMap<String, String>();

  /**
   * Precondition: key is present in cachedConvIds. createOrGetConv checks containsKey before
   * calling.
   */
  private static AVIMConversation lookupConv(String key) {
    return cachedConvs.get(cachedConvIds.get(key).toString());
  }

  private static void registerConv(AVIMConversation conv, String key) {
    cachedConvs.put(conv.getConversationId(), conv);
    cachedConvIds.put(key, conv.getConversationId());
  }

  /**
   * Any cached conversation with the same id is replaced by the newly fetched object.
   */
  private static void registerConvIfNone(AVIMConversation conv, String key) {
    if (cachedConvs.containsKey(conv.getConversationId())) {
      cachedConvs.remove(conv.getConversationId());
    }
    registerConv(conv, key);
  }

  public static void createOrGetConv(final String obj_uid, final AVIMConversationCreatedCallback callback) {
    // Keyed by the logged-in user too: a conversation cached for another account belongs to its client.
    final String key = LoginInfo.UID + "/" + obj_uid;
    if (cachedConvIds.containsKey(key)) {
      Logger.e(TAG, "containsKey :" + cachedConvIds.get(key));
      callback.done(lookupConv(key), null);
    } else {
      ConvManager.getInstance().fetchConvWithUserId(obj_uid, new AVIMConversationCreatedCallback() {

        @Override
        public void done(AVIMConversation avimConversation, AVException e) {
          if (e == null) {
            registerConvIfNone(avimConversation, key);
            Logger.e(TAG, "fetchConvWithUserId :" + avimConversation.getConversationId());
          } else {
            e.printStackTrace();
          }
          // Always invoked. On error nothing is cached, so the next call fetches again.
          callback.done(avimConversation, e);
        }
      });
    }
  }
}
