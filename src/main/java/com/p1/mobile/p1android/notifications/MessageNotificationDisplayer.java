/*
 * Posts one notification for an incoming message; tapping it opens a conversation with the
 * message's owner. showNotification reads the owner, text and picture URI from the message
 * session, fills the shared builder, and passes this object to NotificationUtils.loadSenderPicture
 * as a Picasso Target. The notification is posted only in finalDisplay, which is reached from
 * onBitmapLoaded or onBitmapFailed. The badge and text are driven by the caller's
 * unreadConversations count.
 */
package com.p1.mobile.p1android.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.Message.MessageIOSession;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.util.Utils;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

class MessageNotificationDisplayer implements Target {

    /**
     * Set up in the constructor and in showNotification, then completed by finalDisplay; reused
     * across calls.
     */
    private NotificationCompat.Builder mBuilder;
    private Context mContext;

    public MessageNotificationDisplayer(Context context) {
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
     * @param message
     * @param unreadConversations
     */
    @SuppressLint("InlinedApi")
    public void showNotification(Message message,
            int unreadConversations) {

        // Opened once for the whole method; the helper methods read the owner and body from it
        // before the finally closes it.
        final MessageIOSession messageIO = message.getIOSession();
        try {
            // Built from the message's owner id, so the tap opens a conversation with that user.
            final Intent intent = Utils.createStartConversationIntent(mContext,
                    messageIO.getOwnerId(),
                    true);

            PendingIntent pi = PendingIntent.getActivity(mContext, 0,
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            String senderName = getSenderName(messageIO);
            String notificationText = getNotificationText(messageIO,unreadConversations, mContext);

            // The badge is unreadConversations exactly as passed in, not derived from the message.
            mBuilder.setNumber(unreadConversations)
                    .setContentTitle(senderName)
                    .setContentText(notificationText).setContentIntent(pi)
                    .setWhen(System.currentTimeMillis());

            mBuilder.setLights(NotificationController.DEFAULT_LED_RGB, NotificationController.DEFAULT_LED_ON_MS,
                    NotificationController.DEFAULT_LED_OFF_MS);
            // Large-icon sizes come from platform resources only on Honeycomb and later; older
            // versions pass 0 for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int width = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width);
                int height = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_height);
                // The URI is resolved now, so the pending load does not depend on messageIO
                // staying open.
                NotificationUtils.loadSenderPicture(mContext,
                        getSenderPictureUri(messageIO), width, height, this);
            } else {
                NotificationUtils.loadSenderPicture(mContext,
                        getSenderPictureUri(messageIO), 0, 0, this);
            }

        } finally {
            messageIO.close();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A failed load still posts, with a null large icon.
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
        // A fixed ID, so each post replaces the previous message notification.
        notificationManager.notify(NotificationUtils.MESSAGE_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Looks up the owner through ContentHandler and closes its own user session in finally, even
     * if reading the name throws.
     */
    private static String getSenderName(MessageIOSession messageIO) {
        User.UserIOSession userIO = ContentHandler.getInstance().
                getUser(messageIO.getOwnerId(), null).getIOSession();
        try {
            return userIO.getPreferredFullName();
        } finally {
            userIO.close();
        }
    }

    /**
     * Does the same lookup as getSenderName but with a separate session, and returns the owner's
     * getProfileThumb100Url value.
     */
    private static String getSenderPictureUri(MessageIOSession messageIO) {
        User.UserIOSession userIO = ContentHandler.getInstance().
                getUser(messageIO.getOwnerId(), null).getIOSession();
        try {
            return userIO.getProfileThumb100Url();
        } finally {
            userIO.close();
        }
    }

    /**
     * Chooses by unreadConversations: 1 shows the message body itself, 2 shows a fixed string, and
     * larger counts pass one less, e.g. 4 conversations pass 3.
     */
    private static String getNotificationText(MessageIOSession messageIO, int unreadConversations,
            Context context) {

        /* One sender */
        if (unreadConversations == 1) {
            return messageIO.getValue();
        }

        /* two senders */
        if (unreadConversations == 2) {
            return context.getString(R.string.noti_two_sent_messages);
        }

        /* many senders */
        return  context.getString(R.string.noti_many_sent_messages, unreadConversations - 1);
    }
}
