/*
 * Posts one notification about new followers, with a tap intent that comes from
 * NotificationUtils.createUserProfileIntent for the first story. showNotification fills the shared
 * builder and passes this object to NotificationUtils.loadSenderPicture as a Picasso Target.
 * finalDisplay, reached from either load callback, sets the large icon and posts.
 */
package com.p1.mobile.p1android.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.NotificationStory.NotificationIOSession;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.util.List;

class FollowNotificationDisplayer implements Target {

    private Context mContext;

    /**
     * Shared between showNotification, which sets the text, count, intent and lights, and
     * finalDisplay, which adds the icon and builds.
     */
    private NotificationCompat.Builder mBuilder;

    public FollowNotificationDisplayer(Context context) {

        mContext = context;

        // Every post plays the default sound and vibration, alerts only once while a notification
        // with this ID is showing, and is dismissed on tap.
        mBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_notification).setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    /**
     * Builds the notification; the sender picture is loaded asynchronously
     * and the notification is posted once it arrives or fails.
     * 
     * @param followNotifications
     */
    @SuppressLint("InlinedApi")
    public void showNotification(List<NotificationStory> followNotifications) {

        // Only the first story supplies the intent, sender and picture; an empty list throws here.
        final NotificationIOSession notificationIO = followNotifications.get(0).getIOSession();
        try {
            PendingIntent pi = NotificationUtils.createUserProfileIntent(notificationIO, mContext);
            String senderName = NotificationUtils.getSenderName(notificationIO);
            String notificationText = getNotificationText(followNotifications, mContext);

            // The badge equals the story count.
            mBuilder.setNumber(followNotifications.size())
                    .setContentTitle(senderName)
                    .setContentText(notificationText).setContentIntent(pi)
                    .setWhen(System.currentTimeMillis());

            mBuilder.setLights(NotificationController.DEFAULT_LED_RGB, NotificationController.DEFAULT_LED_ON_MS,
                    NotificationController.DEFAULT_LED_OFF_MS);
            // Large-icon pixel sizes are read from platform resources only on Honeycomb and later;
            // older versions pass 0 for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int width = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width);
                int height = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_height);
                NotificationUtils.loadSenderPicture(mContext,
                        NotificationUtils.getSenderPictureUri(notificationIO), width, height, this);
            } else {
                NotificationUtils.loadSenderPicture(mContext,
                        NotificationUtils.getSenderPictureUri(notificationIO), 0, 0, this);
            }

        } finally {
            // The picture URI was read before this close, so the pending load does not need the
            // session.
            notificationIO.close();
        }
    }


    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Posts without a large icon when the picture cannot be loaded.
        finalDisplay(null);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
        finalDisplay(bitmap);
    }

    private void finalDisplay(Bitmap bitmap) {
        // Add the proper large icon
        mBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID per kind, so a new post replaces the last follow notification.
        notificationManager.notify(NotificationUtils.FOLLOW_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Counts stories, not distinct users, and needs no session, since only the list size is used.
     */
    private static String getNotificationText(List<NotificationStory> followNotifications,
            Context context) {

        final String notificationText;
        if (followNotifications.size() == 1) {
            notificationText = context.getString(R.string.noti_started_following_you);
        } else if (followNotifications.size() == 2) {
            notificationText = context.getString(R.string.noti_two_started_following_you);
        } else {
            // The argument is one less than the story count, e.g. five stories pass 4.
            notificationText = context.getString(R.string.noti_many_started_following_you,
                    followNotifications.size() - 1);
        }
        return notificationText;
    }
}
