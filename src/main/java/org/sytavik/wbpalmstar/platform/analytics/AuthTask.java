/*
 * Posts the stored audit id, audit type and auth type to the MAM server's audit address for this
 * soft token, off the UI thread. A granted status saves the access token, clears waiting and hands
 * over to the thread's status poll. Any other outcome, no answer or unreadable JSON included,
 * shows the authorization dialog with the server's message and code or the defaults.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.R;

/** Asks the MAM server for the outcome of this terminal's audit. */
final class AuthTask extends AsyncTask<String, Void, Void> {
    private final AnalyticsThread thread;
    private final String softToken;
    private final String auditType;
    private final String authType;
    private final String mamHost;

    AuthTask(AnalyticsThread thread, String softToken, String auditType, String authType, String mamHost) {
        this.thread = thread;
        this.softToken = softToken;
        this.auditType = auditType;
        this.authType = authType;
        this.mamHost = mamHost;
    }

    @Override
    protected Void doInBackground(String... params) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("auditSid", AnalyticsThread.getAuditSid(thread)));
        form.add(new BasicNameValuePair("auditType", auditType));
        form.add(new BasicNameValuePair("authType", authType));
        // HttpHelper.post returns null on failure; parsing that null throws, and the catch keeps
        // the default message and code.
        String response = HttpHelper.post(mamHost + "/term/" + softToken + "/audit", form, thread.context);
        String message = thread.context.getString(R.string.mam_no_answer);
        // Defaults shown when there is no readable answer.
        int code = thread.codeNoSid;
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if ("granted".equals(status)) {
                AnalyticsThread.saveAccessToken(thread, json.getString("accessToken"));
                AnalyticsThread.setWaiting(thread, false);
                thread.pollAuthStatus(softToken, auditType, authType);
                // Returning here is the only path that skips the dialog.
                return null;
            }
            message = json.getString("message");
            code = json.getInt("code");
            // Message and code are read before waiting is set, so a waiting reply without them
            // leaves waiting unset and shows the defaults.
            if ("waiting".equals(status)) {
                AnalyticsThread.setWaiting(thread, true);
            }
        } catch (Exception e) {
        }
        AnalyticsThread.showAuthDialog(thread, softToken, auditType, authType, message, code);
        return null;
    }
}
