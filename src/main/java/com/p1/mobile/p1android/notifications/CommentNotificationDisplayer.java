/*
 * Posts one notification about new comments, built from the first story's sender, with a text
 * chosen by how many distinct users commented. showNotification fills the shared builder and
 * passes this object to NotificationUtils.loadSenderPicture as a Picasso Target. The notification
 * is posted only in finalDisplay, which is reached from onBitmapLoaded or onBitmapFailed. Sessions
 * are opened and closed within each method, so none stays open while the picture loads.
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
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.NotificationStory.NotificationIOSession;
import com.p1.mobile.p1android.content.logic.ReadComment;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.util.List;

class CommentNotificationDisplayer implements Target {

    private Context mContext;
    /**
     * Filled by showNotification, then completed and built by finalDisplay; one instance serves
     * every call.
     */
    private NotificationCompat.Builder mBuilder;

    public CommentNotificationDisplayer(Context context) {
        mContext = context;
        mBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_notification).setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    /**
     * Builds the notification; the sender picture is loaded asynchronously
     * and the notification is posted once it arrives or fails.
     * 
     * @param commentNotifications
     */
    @SuppressLint("InlinedApi")
    public void showNotification(List<NotificationStory> commentNotifications) {

        // The first story supplies the sender, the picture and, for a single commenter, the
        // comment text; an empty list throws here.
        final NotificationIOSession notificationIO = commentNotifications.get(0).getIOSession();
        try {
            PendingIntent pi = NotificationUtils.createNotificationsIntent(mContext);
            String senderName = NotificationUtils.getSenderName(notificationIO);
            String notificationText = getNotificationText(commentNotifications, mContext);

            // The badge counts stories, not users, so two comments from one user show 2.
            mBuilder.setNumber(commentNotifications.size())
                    .setContentTitle(senderName)
                    .setContentText(notificationText).setContentIntent(pi)
                    .setWhen(System.currentTimeMillis());

            mBuilder.setLights(NotificationController.DEFAULT_LED_RGB, NotificationController.DEFAULT_LED_ON_MS,
                    NotificationController.DEFAULT_LED_OFF_MS);
            // Large-icon dimensions come from platform resources only on Honeycomb and later;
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
            // Closing here does not affect the load, since the picture URI was already read above.
            notificationIO.close();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A failed load still posts the notification, with a null large icon.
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
        // Reusing one ID per kind makes each post replace the previous comment notification.
        notificationManager.notify(NotificationUtils.COMMENT_NOTIFICATION_ID, mBuilder.build());
    }

    private static String getNotificationText(List<NotificationStory> commentNotifications,
            Context context) {
        final String message;
        // Distinct commenters, not stories, choose the text.
        final int uniqueUsers = NotificationUtils.countUniqueUsers(commentNotifications);
        if (uniqueUsers == 1) {
            /* One Person */
            final NotificationIOSession notificationIO = commentNotifications.get(0).getIOSession();
            try {
                Comment comment = ReadComment.requestComment(notificationIO.getCreatedObject().id,
                        null);
                final Comment.CommentIOSession commentIO = comment.getIOSession();
                try {
                    message = commentIO.getValue();
                } finally {
                    commentIO.close();
                }
            } finally {
                notificationIO.close();
            }
        } else if (uniqueUsers == 2) {
            // Exactly two commenters use a fixed string with no count.
            message = context.getString(R.string.noti_two_commented_on_your_pictures);
        } else {
            // The argument leaves out one user, e.g. four distinct commenters pass 3.
            message = context.getString(R.string.noti_many_commented_on_your_pictures,
                    uniqueUsers - 1);
        }
        return message;
    }
}
