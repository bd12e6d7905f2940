package org.sytavik.wbpalmstar.platform.mam;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** The shield over the app while the device's authorization is checked. */
public class ShieldDialog extends Dialog {

    public ShieldDialog(Context context) {
        super(context);
        // Must come before any content is added, as window features can't be requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
