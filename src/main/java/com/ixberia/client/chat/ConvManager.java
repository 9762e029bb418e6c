/*
 * Singleton, reachable only from the chat package, that creates conversations and sends messages
 * through the IM client. fetchConvWithUserId asks the AVIMClient held by IM for a conversation
 * between the logged-in user and one peer. It therefore needs IM.open to have run with a non-empty
 * LoginInfo.UID. Both send methods attach the sender's name and icon from LoginInfo as message
 * attributes.
 */
package com.ixberia.client.chat;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvManager {
  private static final String TAG = "ConvManager";

  private ConvManager() {
  }

  private static ConvManager convManager;

  protected static synchronized ConvManager getInstance() {
    if (convManager == null) {
      convManager = new ConvManager();
    }
    return convManager;
  }

  protected void fetchConvWithUserId(String uid, AVIMConversationCreatedCallback callback) {
    List<String> members = new ArrayList<String>();
    members.add(LoginInfo.UID);
    members.add(uid);
    Map<String, Object> attr= new HashMap<String, Object>();
    // Stored as a conversation attribute; the callback receives the created conversation or the
    // error.
    attr.put("type", 0);
    IM.getInstance().getAVIMClient().createConversation(members, attr, callback);
  }

  protected void sendTextMessage(String text, AVIMConversation avimConversation, AVIMConversationCallback callback) {
    AVIMTextMessage message = new AVIMTextMessage();
    message.setText(text);
    Map<String, Object> map=new HashMap<String, Object>();
    map.put("userName", LoginInfo.NAME);
    map.put("userIcon", LoginInfo.ICON);
    message.setAttrs(map);
    avimConversation.sendMessage(message, callback);
  }

  protected void sendImageMessage(String path, AVIMConversation avimConversation, AVIMConversationCallback callback) throws Exception {
    
    // AVIMImageMessage is built from a local file path and can throw, hence the throws clause.
    AVIMImageMessage message=new AVIMImageMessage(path);
    
    Map<String, Object> map=new HashMap<String, Object>();
    map.put("userName", LoginInfo.NAME);
    map.put("userIcon", LoginInfo.ICON);
    message.setAttrs(map);
    
    avimConversation.sendMessage(message, callback);
  }
}
