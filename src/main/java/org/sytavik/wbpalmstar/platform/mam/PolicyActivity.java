/*
 * Shows the usage policy for MAM authorization. Agreeing posts the audit and auth types to the
 * server's apply address for the soft token on a new thread. Back on the UI thread, it stores the
 * returned audit id in the mamStatus preferences and finishes with RESULT_OK; a failed apply shows
 * a toast and keeps the screen. Declining finishes with RESULT_CANCELED.
 */
package org.sytavik.wbpalmstar.platform.mam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.platform.analytics.HttpHelper;

/** The usage policy: agreeing applies for this terminal's authorization. */
public class PolicyActivity extends MAMFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Follows the caller's orientation, or leaves it unspecified when none is given.
        setRequestedOrientation(intent.getIntExtra("Orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(R.layout.platform_mam_policy_layout);
        // The request runs off the UI thread, since Android forbids network calls there; only
        // applied touches the UI.
        findViewById(R.id.mam_policy_agree).setOnClickListener(v -> new Thread(() -> {
            String auditSid = apply(intent.getStringExtra("SoftToken"), intent.getStringExtra("auditType"),
                    intent.getStringExtra("authType"));
            runOnUiThread(() -> applied(auditSid));
        }).start());
        findViewById(R.id.mam_policy_decline).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /** The audit id that the MAM server gives this terminal's application, or null. */
    private String apply(String softToken, String auditType, String authType) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("auditType", auditType));
        form.add(new BasicNameValuePair("authType", authType));
        String response = HttpHelper.post(ResoureFinder.getInstance().getString(this, "mam_host")
                + "/term/" + softToken + "/apply", form, this);
        try {
            JSONObject json = new JSONObject(response);
            if ("ok".equals(json.getString("status"))) {
                // Only an ok status with info.AuditSid counts; a missing field or a null reply
                // ends in the catch and gives null.
                return json.getJSONObject("info").getString("AuditSid");
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void applied(String auditSid) {
        if (auditSid == null) {
            Toast.makeText(this, R.string.mam_apply_failed, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor mamEditor = getSharedPreferences("mamStatus", MODE_PRIVATE).edit();
        mamEditor.putString("auditSid", auditSid);
        mamEditor.putInt("auditSidType", 1);
        // commit writes synchronously, so the id is stored before the activity finishes.
        mamEditor.commit();
        setResult(RESULT_OK);
        // finish also takes down the shield through the callback of the base MAMFormActivity.
        finish();
    }
}
