package com.avos.avoscloud;

import android.content.Context;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LeanCloud's AVOSCloud entry point (the real cloud service can't be had).
 * initialize only records the app's keys. The SMS code service runs in this JVM: a request issues
 * a random 6-digit code for the phone, valid for the given minutes, replacing any earlier one;
 * verification checks a code against it. Both report on the caller's thread before returning, so
 * the app's stub server (same JVM, own thread) can check the codes the app asked for.
 */
public class AVOSCloud {

    private static String sAppId;
    private static String sAppKey;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, SentCode> CODES = new HashMap<String, SentCode>();

    private static class SentCode {
        final String code;
        final long expiresAt;

        SentCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public static void initialize(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
    }

    /** Sends a new code to phone, valid for ttlMinutes; appName and op would only word the SMS. */
    public static void requestSMSCodeInBackgroud(String phone, String appName, String op, int ttlMinutes,
            RequestMobileCodeCallback callback) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (CODES) {
            CODES.put(phone, new SentCode(code, System.currentTimeMillis() + ttlMinutes * 60000L));
        }
        // The callback always gets null here, for any phone string, whereas LeanCloud's request
        // can fail and passes the error to done.
        callback.done(null);
    }

    public static void verifySMSCodeInBackground(String code, String phone, AVMobilePhoneVerifyCallback callback) {
        SentCode sent;
        synchronized (CODES) {
            sent = CODES.get(phone);
        }
        AVException error = null;
        if (sent == null) {
            error = new AVException("No verification code was sent to " + phone);
        } else if (System.currentTimeMillis() > sent.expiresAt) {
            error = new AVException("The verification code has expired");
        } else if (!sent.code.equals(code)) {
            error = new AVException("Invalid verification code");
        }
        callback.done(error);
    }

    /**
     * The stand-in's view of the phone's SMS inbox (the phone is a device part): the last code
     * sent to phone, or null. For the start command and tests.
     */
    public static String peekSmsCode(String phone) {
        synchronized (CODES) {
            SentCode sent = CODES.get(phone);
            return sent == null ? null : sent.code;
        }
    }
}
