/*
 * A started service that keeps running only for a start intent whose type extra is 1.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Push: the extra "type" 1 keeps it running, 0 stops it. */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent and stops here, as does any
        // type other than 1.
        if (intent == null || intent.getIntExtra("type", 0) != 1) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
