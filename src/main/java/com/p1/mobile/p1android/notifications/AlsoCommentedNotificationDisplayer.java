/*
 * Posts one notification saying the sender also commented on an item; the text names the owner of
 * the share or picture given by the first story's top-level object. showNotification fills the
 * shared builder from the first story and hands this object to NotificationUtils.loadSenderPicture
 * as a Picasso Target. Posting happens only in finalDisplay, which is reached from onBitmapLoaded
 * or onBitmapFailed, so every builder field must be set before the picture request starts.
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
import com.p1.mobile.p1android.content.CommentableIOSession;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.IdTypePair.Type;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.NotificationStory.NotificationIOSession;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadShare;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.security.InvalidParameterException;
import java.util.List;

class AlsoCommentedNotificationDisplayer implements Target {

    /**
     * Filled by showNotification and completed by finalDisplay. It is reused across calls, so
     * earlier values stay until they are overwritten.
     */
    private NotificationCompat.Builder mBuilder;

    private Context mContext;

    public AlsoCommentedNotificationDisplayer(Context context) {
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
     * @param alsoCommentedNotifications
     */
    @SuppressLint("InlinedApi")
    public void showNotification(List<NotificationStory> alsoCommentedNotifications) {

        // Only the first story supplies the sender, intent and picture; an empty list throws here
        // before any session is opened.
        final NotificationIOSession notificationIO = alsoCommentedNotifications.get(0).getIOSession();
        try {

            PendingIntent pi = NotificationUtils.createNotificationsIntent(mContext);
            String senderName = NotificationUtils.getSenderName(notificationIO);
            // Opens and closes its own session on the first story. If it throws, the finally below
            // still closes notificationIO and nothing is posted.
            String notificationText = getNotificationText(alsoCommentedNotifications, mContext);

            // The badge is the story count, e.g. three stories show 3.
            mBuilder.setNumber(alsoCommentedNotifications.size())
                    .setContentTitle(senderName)
                    .setContentText(notificationText).setContentIntent(pi)
                    .setWhen(System.currentTimeMillis());

            mBuilder.setLights(NotificationController.DEFAULT_LED_RGB, NotificationController.DEFAULT_LED_ON_MS,
                    NotificationController.DEFAULT_LED_OFF_MS);
            // The platform large-icon dimensions are read only on Honeycomb and later, hence the
            // InlinedApi suppression; older versions pass 0 for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int width = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width);
                int height = mContext.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_height);
                // The URI is read now, while the session is open, so the close in the finally does
                // not affect the pending load.
                NotificationUtils.loadSenderPicture(mContext,
                        NotificationUtils.getSenderPictureUri(notificationIO), width, height, this);
            } else {
                NotificationUtils.loadSenderPicture(mContext,
                        NotificationUtils.getSenderPictureUri(notificationIO), 0, 0, this);
            }

        } finally {
            notificationIO.close();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        finalDisplay(null);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
        finalDisplay(bitmap);
    }

    /**
     * A failed load passes null, so the notification is still posted, only without a large icon.
     */
    private void finalDisplay(Bitmap bitmap) {
        // Add the proper large icon
        mBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID per kind, so each post replaces the previous also-commented notification.
        notificationManager.notify(NotificationUtils.ALSO_COMMENTED_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Follows the story to its top-level object, then to that object's commentable session, then
     * to the owner's user record. The three sessions are opened in that order and closed in
     * reverse by nested finally blocks, even when a step throws.
     */
    private static String getNotificationText(List<NotificationStory> alsoCommentedNotifications,
            Context context) {

        final NotificationIOSession notificationIO = alsoCommentedNotifications.get(0).getIOSession();
        try {
            final Content topLevelObject = getTopLevelObject(notificationIO);
            // Shares and pictures alike are read through CommentableIOSession; any other session
            // type fails this cast.
            final CommentableIOSession commentableIO = (CommentableIOSession) topLevelObject
                    .getIOSession();
            try {
                final User.UserIOSession userIO = ReadUser.requestUser(commentableIO.getOwnerId(),
                        null).getIOSession();
                try {
                    final String owningUserName = userIO.getPreferredFullName();
                    return context.getString(R.string.noti_also_commented, owningUserName);
                } finally {
                    userIO.close();
                }
            } finally {
                commentableIO.close();
            }
        } finally {
            notificationIO.close();
        }
    }

    /**
     * SHARE goes to ReadShare and PICTURE to ReadPicture. Any other type throws
     * InvalidParameterException, which propagates out of showNotification before the picture load
     * starts.
     */
    private static Content getTopLevelObject(NotificationIOSession notificationIO) {
        final IdTypePair idType = notificationIO.getTopLevelObject();
        if (idType.type.equals(Type.SHARE)) {
            return ReadShare.requestShare(idType.id, null);
        } else if (idType.type.equals(Type.PICTURE)) {
            return ReadPicture.requestPicture(idType.id, null);
        } else {
            throw new InvalidParameterException();
        }
    }
}
