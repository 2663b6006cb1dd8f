package com.p1.mobile.p1android.content.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.content.logic.ReadConversation;
import com.p1.mobile.p1android.content.logic.ReadNotification;
import com.p1.mobile.p1android.notifications.NotificationController;

/**
 * The background polling service. Each poll refreshes the account, the notifications and the
 * conversations, then lets NotificationController decide on system notifications. The interval
 * doubles after each poll, from one minute up to half an hour; a reset polls at once and starts
 * again from one minute.
 */
public class BackgroundNetworkService extends Service {
    public static final String TAG = BackgroundNetworkService.class.getSimpleName();
    public static final String ACTION_RESET_TIMER = "com.p1.mobile.p1android.RESET_TIMER";
    public static final long SHORTEST_INTERVAL_MILLIS = 60 * 1000;
    private static final long LONGEST_INTERVAL_MILLIS = 30 * 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval = SHORTEST_INTERVAL_MILLIS;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            poll();
            mHandler.postDelayed(this, mInterval);
            mInterval = Math.min(mInterval * 2, LONGEST_INTERVAL_MILLIS);
        }
    };

    /** Tells the service the user is active, so polling restarts at its shortest interval. */
    public static void sendResetTimerIntent() {
        Context context = P1Application.getP1ApplicationContext();
        context.startService(new Intent(context, BackgroundNetworkService.class).setAction(ACTION_RESET_TIMER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Received " + (intent == null ? null : intent.getAction()));
        if (intent == null || ACTION_RESET_TIMER.equals(intent.getAction())) {
            mHandler.removeCallbacks(mPoll);
            mInterval = SHORTEST_INTERVAL_MILLIS;
            mHandler.post(mPoll);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPoll);
        super.onDestroy();
    }

    /**
     * The account request goes on the low-priority thread; the notification and conversation
     * requests, and then the decision, are queued behind it on the network thread, so the decision
     * reads what the three requests stored.
     */
    private static void poll() {
        if (!P1Application.getInstance().isLoggedIn()) {
            return;
        }
        ReadAccount.refreshAccount();
        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                ReadNotification.refreshNotifications();
                ReadConversation.refreshConversationList();
                ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationController.getInstance().decideShowingNotification();
                    }
                });
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
