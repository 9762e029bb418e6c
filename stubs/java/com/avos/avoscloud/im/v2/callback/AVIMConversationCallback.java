package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;

/** Stand-in for LeanCloud's IM send callback, run on the main looper: e is null once sent. */
public abstract class AVIMConversationCallback {
    public abstract void done(AVException e);
}
