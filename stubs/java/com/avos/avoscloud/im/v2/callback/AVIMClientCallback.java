package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;

/** Stand-in for LeanCloud's IM client open/close callback, run on the main looper. */
public abstract class AVIMClientCallback {
    public abstract void done(AVIMClient client, AVException e);
}
