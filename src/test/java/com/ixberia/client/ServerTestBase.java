/*
 * Gives server-backed Robolectric tests one StubServer per test class. Its URL is published in a
 * system property under MRadarRestClient's key. Before each test the feed caches are emptied so
 * that row counts come only from fresh replies. Tests move forward with waitFor, which keeps the
 * main looper running until a condition holds. The http, newUser and logIn helpers act as a second
 * client of the same server. sellerSends sends chat messages to whichever user logIn last saved,
 * so logIn must come first.
 */
package com.ixberia.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ormlite.market.OrmMarketNear;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.stub.server.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class against a fresh stub app server, which the server setting points the app at
 * before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Set in startServer and read by http for its base URL, so the helpers only work between the
     * class's BeforeClass and AfterClass.
     */
    protected static StubServer server;
    /**
     * Static, so phone numbers stay unique across all test classes in one run. The first newUser
     * takes 501, which gives 13900000501.
     */
    private static final AtomicInteger PHONE = new AtomicInteger(500);

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        // The URL is read after start, so the property carries whatever address the server ended
        // up with.
        System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps the next class from reaching a server that has already
        // stopped.
        System.clearProperty(MRadarRestClient.SERVER_PROPERTY);
    }

    /**
     * Robolectric keeps the app's pooled database helpers between tests: each test starts with an
     * empty feed cache for the logged-out user.
     */
    @Before
    public void clearFeedCache() throws Exception {
        SalesHelperAware aware = new SalesHelperAware(App.getInstance(), "");
        // Both feed tables are emptied, so a test's first rows can only come from the server.
        aware.getSalesHelper("").clearTable(OrmMarketMain.class);
        aware.getSalesHelper("").clearTable(OrmMarketNear.class);
        aware.release();
    }

    /**
     * Runs the main looper, where replies arrive, until the condition holds (ten seconds at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall-clock time from the call, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle only runs tasks already queued, and replies from other threads are posted
            // later, so the loop idles before every check. A condition that is already true
            // returns after one pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep gives background threads time to post their replies. A condition
            // that throws ends the wait with that exception.
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so a timed-out wait fails the test instead of letting it
        // go on.
        fail("condition not met in time");
    }

    /**
     * Calls the stub server as another client would: a form, or a body of the given type, and the
     * token when one is given. Returns the reply's body, an error's included.
     */
    static String http(String method, String path, String form, String token, String type, byte[] body)
            throws Exception {
        // The path is appended straight to the server URL, so it has to start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("access-token", token);
        // A form takes precedence over body: its UTF-8 bytes replace body, and the content type
        // falls back to form-urlencoded unless a type is given.
        if (form != null) body = form.getBytes("UTF-8");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // For status 400 and above the error stream is read, so callers get the error body rather
        // than an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The same with the app's session, when a user is logged in. */
    static String http(String method, String path, String form) throws Exception {
        // With no stored token the access-token header is left out, so the request goes out as a
        // logged-out client.
        return http(method, path, form, TextUtils.isEmpty(LoginInfo.TOKEN) ? null : LoginInfo.TOKEN, null, null);
    }

    /** Registers a new user on the server and returns its log-in reply. */
    static JSONObject newUser() throws Exception {
        // %08d zero-pads the counter to eight digits, so every number is 139 followed by eight
        // digits.
        String phone = "139" + String.format("%08d", PHONE.incrementAndGet());
        // The registration reply is not read, and only the log-in reply is parsed and returned.
        http("POST", "/useregisters", "phone_num=" + phone + "&passwd=pw&rarea=", null, null, null);
        return new JSONObject(http("POST", "/userlogins/login", "phone_num=" + phone + "&passwd=pw", null, null, null));
    }

    /** Logs the app in as a new user. */
    static void logIn() throws Exception {
        // The test fails here if the app did not accept the log-in reply.
        assertTrue(LoginInfo.saveLoginInfo(newUser()));
    }

    static void sellerSays(String text) throws Exception {
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        sellerSends(message);
    }

    /**
     * The seller (uid 1001, another device) writes to the logged-in user as the app's ConvManager
     * would: a conversation with the buyer, name and icon as attributes.
     */
    static void sellerSends(final AVIMTypedMessage message) throws Exception {
        // A one-element array lets the anonymous callbacks set a flag that the lambda in waitFor
        // can read.
        final boolean[] sent = new boolean[1];
        final AVIMClient seller = AVIMClient.getInstance("1001");
        // Only the send's error is checked. If any step fails, sent stays false and waitFor fails
        // after ten seconds.
        seller.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVException e) {
                Map<String, Object> attr = new HashMap<>();
                attr.put("type", 0);
                // The logged-in user is the only other member, so logIn must have run before this.
                seller.createConversation(Collections.singletonList(LoginInfo.UID), attr, new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVException e) {
                        Map<String, Object> attrs = new HashMap<>();
                        attrs.put("userName", "王师傅");
                        attrs.put("userIcon", "");
                        // Name and icon travel as attributes of the message itself, not of the
                        // conversation.
                        message.setAttrs(attrs);
                        conversation.sendMessage(message, new AVIMConversationCallback() {
                            @Override
                            public void done(AVException e) {
                                sent[0] = e == null;
                            }
                        });
                    }
                });
            }
        });
        // waitFor keeps the main looper running, so callbacks delivered there get to run.
        waitFor(() -> sent[0]);
        Thread.sleep(2); // the next message gets a later time
    }
}
