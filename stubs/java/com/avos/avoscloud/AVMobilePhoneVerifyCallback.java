package com.avos.avoscloud;

/** Stand-in for LeanCloud's SMS-code verification callback: e is null when the code matched. */
public abstract class AVMobilePhoneVerifyCallback {
    public abstract void done(AVException e);
}
