package org.sytavik.wbpalmstar.platform.mam;

import android.app.Activity;

/** The base of the MAM screens: when one finishes, no shield stays over the app. */
public class MAMFormActivity extends Activity {
    /**
     * Static: one callback for every MAM screen, kept until replaced.
     */
    private static ShieldCallback shieldCallback;

    public static void setShieldCallback(ShieldCallback callback) {
        shieldCallback = callback;
    }

    @Override
    public void finish() {
        // The shield goes on every finish, agree or decline.
        super.finish();
        if (shieldCallback != null) {
            shieldCallback.dismissProgress();
        }
    }
}
