package com.avos.avoscloud.im.v2;

/**
 * Stand-in for LeanCloud's client event handler: in the in-process IM a client's connection
 * resumes when it opens and pauses when it closes (called on the main looper).
 */
public abstract class AVIMClientEventHandler {

    public abstract void onConnectionPaused(AVIMClient client);

    public abstract void onConnectionResume(AVIMClient client);
}
