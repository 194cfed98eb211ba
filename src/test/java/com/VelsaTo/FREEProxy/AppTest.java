/*
 * Base of the Robolectric tests. Before each test a new ApiServer starts on loopback and its URL
 * is set as the api.server system property; after each test the server stops. The helpers start
 * FreeVPN, wait on conditions, and read which flag is shown.
 */
package com.VelsaTo.FREEProxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.VelsaTo.FREEProxy.api.ChosenVpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.ApiServer;

// FreeVPN in its host, against the stand-in API server on loopback
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        System.setProperty("api.server", server.url());
        ChosenVpnManager.getInstance().setChosenVpnId(-1, false); // each test starts a new process
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    // runs the main looper until the condition holds, for at most ten seconds
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 polls of 20 ms make the ten seconds. Idling the main looper between polls runs the
        // work posted to it.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so one still false after the last
        // poll fails the test.
        assertTrue(condition.call());
    }

    protected static FreeVPN startAndWaitForPanel() throws Exception {
        final FreeVPN activity = Robolectric.buildActivity(FreeVPN.class).setup().get();
        // A drawable on the location view marks a shown panel, whether cached or fetched.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.location)).getDrawable() != null);
        return activity;
    }

    protected static int flagShown(FreeVPN activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.location)).getDrawable()).getCreatedFromResId();
    }
}
