/*
 * Base for the engine tests. Before each test it opens a StubServer with fresh state on the app's
 * MAM port. After each test it destroys any running activity, then stops whichever server stub
 * refers to at that point. Subclasses call start() and stopApp() to launch and tear down
 * EBrowserActivity, more than once in a test if needed, and use await to let the looper and
 * background threads progress until a condition holds.
 */
package org.sytavik.wbpalmstar.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;
import org.sytavik.wbpalmstar.platform.analytics.PrefsConstants;

import server.StubServer;

/** Starts the app as Android would, against the stub server on the port of its host settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Key of the check-in answer in stub.policies that policy() edits, and the app id from which
     * softToken derives the terminal's token.
     */
    static final String APP_ID = "11223344";

    Application app;
    /**
     * Not final, so a test may replace it with a new server on the same port; stopAll then stops
     * the replacement.
     */
    StubServer stub;
    private ActivityController<EBrowserActivity> controller;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = new StubServer(port());
    }

    @After
    public void stopAll() {
        stopApp();
        stub.stop();
    }

    int port() {
        return URI.create(app.getString(R.string.mam_host)).getPort();
    }

    EBrowserActivity start() {
        controller = Robolectric.buildActivity(EBrowserActivity.class).setup();
        return controller.get();
    }

    void stopApp() {
        // controller is null after a stop, so calling this twice, or without a start, does
        // nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Turns the main looper until condition holds, 20 s at the most. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so one that already holds returns without
        // idling the looper even once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_WORLD_READABLE);
    }

    JSONObject policy() throws Exception {
        return stub.policies.getJSONObject(APP_ID);
    }

    String softToken() {
        return AnalyticsUtil.buildSuffix(app, APP_ID, PrefsConstants.PREFS_NAME);
    }
}
