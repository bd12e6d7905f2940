/*
 * Starts the app. On creation it marks itself active and loads this app's widget row from the
 * database into the shared WidgetDataConfig. It then builds the analytics agent and thread, shows
 * the thread's authorization progress and starts the thread. onDestroy clears the active flag and
 * shuts the thread down before the activity goes.
 */
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.os.Bundle;

import org.sytavik.wbpalmstar.R;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataConfig;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDbHelper;

/** The program's start: loads the widget and sets the analytics thread going. */
public class EBrowserActivity extends Activity {
    /**
     * Static flag that is true between onCreate and onDestroy, so code outside the activity can
     * tell whether it is alive.
     */
    public static boolean isActive;

    AnalyticsAgent analyticsAgent;
    String authorizeId;
    AnalyticsThread analyticsThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        String appId = getString(R.string.app_id);
        WidgetDbHelper widgetDbHelper = new WidgetDbHelper(this);
        // The database must be open before loadWidget runs, and it is closed right after the one
        // read.
        widgetDbHelper.open();
        WidgetDataConfig.widgetData = widgetDbHelper.loadWidget(appId);
        widgetDbHelper.close();
        analyticsAgent = new AnalyticsAgent(this, appId);
        analyticsThread = new AnalyticsThread(this, analyticsAgent, true);
        analyticsThread.showAuthProgress();
        analyticsThread.start();
    }

    public void onAuthorized(String authorizeId) {
        this.authorizeId = authorizeId;
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        analyticsThread.shutdown();
        super.onDestroy();
    }
}
