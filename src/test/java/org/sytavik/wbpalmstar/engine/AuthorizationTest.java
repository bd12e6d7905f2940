/*
 * Drives the MAM authorization of EBrowserActivity against the server's terminal records. A new
 * terminal applies on PolicyActivity, a pending audit waits in a retry dialog, a stored access
 * token is confirmed, and an unreachable MAM server offers retry or exit. autoApprove stays off
 * here, so a terminal is approved only when a test calls stub.approve.
 */
package org.sytavik.wbpalmstar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.platform.analytics.HttpHelper;
import org.sytavik.wbpalmstar.platform.mam.PolicyActivity;

public class AuthorizationTest extends AppHarness {
    private Intent started;

    private Intent policyScreen() throws InterruptedException {
        // Because the started intent is removed from the queue, the first activity the app starts
        // must be PolicyActivity.
        await("the policy screen", () -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PolicyActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static AlertDialog authDialog() throws InterruptedException {
        await("the authorization dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newTerminalAppliesOnThePolicyScreen() throws Exception {
        start();
        Intent intent = policyScreen();
        assertEquals(softToken(), intent.getStringExtra("SoftToken"));
        assertEquals(-1, intent.getIntExtra("Orientation", 0));
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        policy.findViewById(R.id.mam_policy_agree).performClick();
        await("the application", policy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        assertEquals(1, prefs("mamStatus").getInt("auditSidType", 0));
        // The server's apply route issues audit ids of the form audit-N, so this shows that
        // agreeing sent the application and the app stored the answer.
        assertTrue(prefs("mamStatus").getString("auditSid", "").startsWith("audit-"));
        // Approval comes before the restart, so the next run's audit finds an access token.
        stub.approve(softToken());
        stopApp();
        EBrowserActivity activity = start();
        // The harness opens these preferences with MODE_WORLD_READABLE. Android keeps one
        // SharedPreferences object per file, with the mode it was first opened in, so MODE_PRIVATE
        // read back below is the app's own mode.
        await("the authorization", () -> activity.authorizeId != null);
        // the access token is kept where only this app can read it
        assertEquals(Context.MODE_PRIVATE, (int) ReflectionHelpers.getField(prefs("mamStatus"), "mMode"));
    }

    @Test
    public void pendingAuditIsAuthorizedOnceApproved() throws Exception {
        // Applies over HTTP directly and then stores the AuditSid with auditSidType 1, as the
        // policy screen does, so the app starts with an application already pending.
        String applied = HttpHelper.post("http://localhost:" + port() + "/term/" + softToken() + "/apply",
                new ArrayList<>(), app);
        prefs("mamStatus").edit().putInt("auditSidType", 1)
                .putString("auditSid", new JSONObject(applied).getJSONObject("info").getString("AuditSid")).commit();
        EBrowserActivity activity = start();
        Dialog shield = ShadowDialog.getLatestDialog();
        AlertDialog dialog = authDialog();
        // This is the server's waiting answer, which the app shows with the code 202 in
        // parentheses.
        assertEquals("授权申请审核中，请等待管理员批准 (202)", shadowOf(dialog).getMessage().toString());
        stub.approve(softToken());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the authorization", () -> prefs("mamStatus").getInt("auditSidType", -1) == 0);
        assertTrue(activity.authorizeId.startsWith("auth-"));
        await("the shield dismissed", () -> !shield.isShowing());
    }

    @Test
    public void authorizedTerminalIsConfirmedOnlyWithTheIssuedToken() throws Exception {
        prefs("mamStatus").edit().putInt("status", 2).putString("accessToken", stub.approve(softToken())).commit();
        EBrowserActivity activity = start();
        await("the authorization", () -> activity.authorizeId != null);
        stopApp();
        // On a POST, the server grants authSid only when md5Code is the MD5 of the issued token
        // followed by AuthSid. A token it never issued therefore gets AuthStatus audit, and the
        // app returns to the policy screen.
        prefs("mamStatus").edit().putString("accessToken", "not-issued").commit();
        start();
        policyScreen();
    }

    @Test
    public void unreachableMamServerOffersRetryAndExit() throws Exception {
        stub.mamDown = true;
        EBrowserActivity activity = start();
        AlertDialog dialog = authDialog();
        // mamDown makes every MAM route answer 503, which the app reports as mam_no_answer with
        // code 3.
        assertEquals(app.getString(R.string.mam_no_answer) + " (3)", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.button_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("the app to close", activity::isFinishing);
    }
}
