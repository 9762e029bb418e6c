package com.avos.avoscloud;

/** Stand-in for LeanCloud's AVException: the error the IM and SMS stand-ins hand to callbacks. */
public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
