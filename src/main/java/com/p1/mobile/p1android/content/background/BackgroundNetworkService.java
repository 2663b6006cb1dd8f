package com.p1.mobile.p1android.content.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.p1.mobile.p1android.P1Application;

/**
 * The background polling service. For now it only receives the reset-timer action; the polling
 * itself comes with the notifications.
 */
public class BackgroundNetworkService extends Service {
    public static final String TAG = BackgroundNetworkService.class.getSimpleName();
    public static final String ACTION_RESET_TIMER = "com.p1.mobile.p1android.RESET_TIMER";

    /** Tells the service the user is active, so polling restarts at its shortest interval. */
    public static void sendResetTimerIntent() {
        Context context = P1Application.getP1ApplicationContext();
        context.startService(new Intent(context, BackgroundNetworkService.class).setAction(ACTION_RESET_TIMER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received " + (intent == null ? null : intent.getAction()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
