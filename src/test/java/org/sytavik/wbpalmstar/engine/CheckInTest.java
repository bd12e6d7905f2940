/*
 * Checks the startup check-in and the analytics agent's upload strategies against the server.
 * Tests feed records straight into the agent's pending lists, then wait for them to reach
 * stub.events or stub.errors, or to be kept in the reportData preference. reportMethod in the
 * policy picks the strategy: the default answer gives 1, which sends each record at once. 0 sends
 * the saved records, 2 sends once a day and 3 sends only on Wi-Fi. Other tests cover a refused
 * check-in, no network, a rooted device, an unreachable server, the authorization shield and
 * records kept over a shutdown.
 */
package org.sytavik.wbpalmstar.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.platform.analytics.PrefsConstants;
import org.sytavik.wbpalmstar.platform.mam.ShieldDialog;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataConfig;

import server.StubServer;

public class CheckInTest extends AppHarness {

    /**
     * The list is shared with the agent's analytics thread, so the add holds the list's monitor.
     */
    private static void record(EBrowserActivity activity, String line) {
        synchronized (activity.analyticsAgent.pendingLines) {
            activity.analyticsAgent.pendingLines.add(line);
        }
    }

    /**
     * Records not yet uploaded, each ending in \r; empty when none are kept.
     */
    private String saved() {
        return prefs(PrefsConstants.PREFS_NAME).getString("reportData", "");
    }

    private void awaitCheckIn(EBrowserActivity activity) throws InterruptedException {
        // The agent's strategy is taken to turn non-negative once the check-in answer has been
        // applied.
        await("the check-in", () -> activity.analyticsAgent.strategy >= 0);
    }

    @Test
    public void checkInAppliesTheServersAnswer() throws Exception {
        EBrowserActivity activity = start();
        awaitCheckIn(activity);
        // The expected values are those of the APP_ID entry in stub.policies.
        WidgetDataConfig widget = WidgetDataConfig.widgetData;
        assertArrayEquals(new String[] {"uexCamera"}, widget.disablePlugins);
        assertArrayEquals(new String[] {"settings"}, widget.disableRootWindows);
        assertArrayEquals(new String[] {"popup"}, widget.disableSonWindows);
        assertEquals(0, widget.m_widgetAdStatus);
        assertEquals(1, activity.analyticsAgent.strategy);
        // With settings as the root window and popup as the child window, the saved form is
        // settings,:popup.
        assertEquals("settings,:popup", prefs("saveDate").getString("disableWindows", null));
        assertTrue(prefs("saveDate").getString("disablePlugins", "").contains("uexCamera"));
        assertEquals("1", prefs("saveDate").getString("pushMes", null));
        assertEquals("theme=blue", prefs("saveDate").getString("appParam", null));
        // Consumes the service intent from the first run, so the intent read after the restart is
        // a new one.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("type", -1));

        stopApp();
        // A local 0 saved before the restart overrides the server's pushMes of 1, as the type 0
        // read below shows.
        prefs("saveDate").edit().putString("localPushMes", "0").commit();
        activity = start();
        assertEquals(2 | 4, WidgetDataConfig.widgetData.m_spaceStatus);
        awaitCheckIn(activity);
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("type", -1));
    }

    @Test
    public void refusedCheckInShowsItsMessage() throws Exception {
        // remove returns Object, hence the cast. With no entry for the app id, the server answers
        // status error with every check-in key empty, and the app shows the unknown app id
        // message.
        JSONObject policy = (JSONObject) stub.policies.remove(APP_ID);
        start();
        await("the app id message", () -> ShadowToast.showedToast(app.getString(R.string.exit_message_appid)));
        stopApp();
        // The same object is put back and later changed in place, so setting info afterwards
        // alters the served answer without another put. widgetStatus 000 with an empty info gives
        // the generic server message.
        stub.policies.put(APP_ID, policy.put("widgetStatus", "000").put("info", ""));
        start();
        await("the server's message", () -> ShadowToast.showedToast(app.getString(R.string.exit_message_server)));
        stopApp();
        policy.put("info", "应用已停用");
        start();
        await("the answer's info", () -> ShadowToast.showedToast("应用已停用"));
    }

    @Test
    public void eventsAreSentAsTheyCome() throws Exception {
        EBrowserActivity activity = start();
        record(activity, "event");
        // Each upload body is kept whole, so this needs a body consisting of exactly this record.
        await("the event", () -> stub.events.contains("event\r"));
    }

    @Test
    public void strategyZeroSendsWhatWasSavedOnceAndSavesNewRecords() throws Exception {
        policy().put("reportMethod", "0");
        prefs(PrefsConstants.PREFS_NAME).edit().putString("reportData", "saved\r").commit();
        EBrowserActivity activity = start();
        await("the saved records", () -> stub.events.contains("saved\r"));
        record(activity, "new");
        await("the new record kept", () -> saved().contains("new\r"));
        // Only one body arrived: the saved records went out once, and the new record was stored,
        // not sent.
        assertEquals(1, stub.events.size());
    }

    @Test
    public void strategyTwoSendsOnceADay() throws Exception {
        policy().put("reportMethod", "2");
        EBrowserActivity activity = start();
        record(activity, "first");
        await("the first upload", () -> stub.events.contains("first\r"));
        record(activity, "second");
        await("the second record kept", () -> saved().contains("second\r"));
        assertEquals(1, stub.events.size());
        // Moving reportTime back to a past day makes the daily upload due, so the kept record
        // follows.
        prefs(PrefsConstants.PREFS_NAME).edit().putString("reportTime", "01/01/2020 00:00:00").commit();
        await("the upload a day later", () -> stub.events.contains("second\r"));
    }

    @Test
    public void strategyThreeSendsOnlyOnWifi() throws Exception {
        policy().put("reportMethod", "3");
        EBrowserActivity activity = start();
        record(activity, "mobile");
        await("the record kept", () -> saved().contains("mobile\r"));
        // Robolectric's default active network is not Wi-Fi, so under strategy 3 the record stays
        // saved.
        assertTrue(stub.events.isEmpty());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        await("the upload on Wi-Fi", () -> stub.events.contains("mobile\r"));
    }

    @Test
    public void failedUploadIsSentWithTheNextOne() throws Exception {
        EBrowserActivity activity = start();
        awaitCheckIn(activity);
        // Stopping the server after the check-in makes the next upload fail, so the record is
        // kept.
        stub.stop();
        record(activity, "failed");
        await("the failed upload kept", () -> saved().contains("failed\r"));
        // The new server starts with empty lists, and reassigning stub lets stopAll stop this one.
        stub = new StubServer(port());
        // anyMatch with contains, because the kept record may arrive in one body together with
        // others.
        await("the kept upload", () -> stub.events.stream().anyMatch(events -> events.contains("failed\r")));
    }

    @Test
    public void noNetworkClosesTheApp() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        EBrowserActivity activity = start();
        await("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_message_network), shadowOf(dialog).getMessage().toString());
        // The analytics thread ends while the exit dialog is still up, before any button is
        // pressed.
        await("the thread to stop", () -> !activity.analyticsThread.isAlive());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the app to close", activity::isFinishing);
    }

    @Test
    public void rootedDeviceIsClosed() throws Exception {
        // test-keys in the build tags is what makes the device count as rooted here. Robolectric
        // resets ShadowBuild between tests.
        ShadowBuild.setTags("release-keys,test-keys");
        start();
        await("the root message", () -> ShadowToast.showedToast("本应用仅适用于未Root机，即将关闭。"));
        await("the process killed", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The errors recorded while the thread waits on the connect-failed dialog follow the check-in. */
    @Test
    public void unreachableServerOffersRetryThenErrorsAreReported() throws Exception {
        stub.stop();
        EBrowserActivity activity = start();
        await("the connect-failed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connect_failed_message), shadowOf(dialog).getMessage().toString());
        synchronized (activity.analyticsAgent.pendingErrors) {
            activity.analyticsAgent.pendingErrors.add("error;crash");
        }
        stub = new StubServer(port());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the error report", () -> stub.errors.contains("error;crash\r"));
        awaitCheckIn(activity);
        assertEquals("1", prefs("saveDate").getString("pushMes", null));
    }

    @Test
    public void shieldStandsUntilTheAnswerNeedsNoAuthorization() throws Exception {
        // authType InCourseOf gives an answer that needs no authorization, so the shield goes once
        // the answer arrives.
        policy().put("authType", "InCourseOf");
        start();
        Dialog shield = ShadowDialog.getLatestDialog();
        assertTrue(shield instanceof ShieldDialog);
        TextView text = shield.findViewById(R.id.mam_progress_dialog_text);
        assertEquals("正在授权中...", text.getText().toString());
        await("the shield dismissed", () -> !shield.isShowing());
    }

    @Test
    public void shutdownKeepsWhatIsCollectedForTheNextStart() throws Exception {
        // A static flag: while false, the analytics thread ends after the check-in instead of
        // looping. finally restores it, because later tests in the same JVM share it.
        AnalyticsAgent.loopEnabled = false;
        try {
            EBrowserActivity activity = start();
            await("the check-in", () -> !activity.analyticsThread.isAlive());
            AnalyticsAgent agent = activity.analyticsAgent;
            // No lock is taken, because the analytics thread has already ended.
            agent.pendingLines.add("line");
            agent.pendingUpdates.add(new String[] {"u1", "v1", "w1"});
            agent.pendingUpdates.add(new String[] {"u2", "v2", "w2"});
            // Each pair is expected as one line. a1,u1,b1,c1,d1 with u1,v1,w1 gives
            // 0;a1;u1;b1;w1;c1;v1;d1: a 0, the first three authorization fields, the update's
            // third, the authorization's fourth, the update's second, then the authorization's
            // fifth.
            agent.pendingAuths.add(new String[] {"a1", "u1", "b1", "c1", "d1"});
            agent.pendingAuths.add(new String[] {"a2", "u2", "b2", "c2", "d2"});
            stopApp();
        } finally {
            AnalyticsAgent.loopEnabled = true;
        }
        start();
        await("the kept records", () -> stub.events.contains(
                "line\r0;a1;u1;b1;w1;c1;v1;d1\r0;a2;u2;b2;w2;c2;v2;d2\r"));
    }
}
