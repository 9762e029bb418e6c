package com.avos.avoscloud;

/** Stand-in for LeanCloud's SMS-code request callback: e is null when a code was sent. */
public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
