package com.ixberia.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixberia.client.base.App;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ormlite.market.OrmMarketNear;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.stub.server.StubServer;

import java.util.concurrent.Callable;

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
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MRadarRestClient.SERVER_PROPERTY);
    }

    /**
     * Robolectric keeps the app's pooled database helpers between tests: each test starts with an
     * empty feed cache for the logged-out user.
     */
    @Before
    public void clearFeedCache() throws Exception {
        SalesHelperAware aware = new SalesHelperAware(App.getInstance(), "");
        aware.getSalesHelper("").clearTable(OrmMarketMain.class);
        aware.getSalesHelper("").clearTable(OrmMarketNear.class);
        aware.release();
    }

    /**
     * Runs the main looper, where replies arrive, until the condition holds (ten seconds at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
