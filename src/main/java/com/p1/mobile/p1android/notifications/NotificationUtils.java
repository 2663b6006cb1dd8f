package com.p1.mobile.p1android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for various methods used in the notification displaying stage.
 */
abstract class NotificationUtils {

  /**
   * These ids must stay distinct. A notification posted with an id already in use replaces the
   * previous one, so each type only replaces its own.
   */
  protected static final int ALSO_COMMENTED_NOTIFICATION_ID = 0;

  protected static final int COMMENT_NOTIFICATION_ID = 1;

  protected static final int FOLLOW_NOTIFICATION_ID = 2;

  protected static final int LIKE_NOTIFICATION_ID = 3;

  protected static final int MESSAGE_NOTIFICATION_ID = 4;

  /**
   * Create a notification intent which is used when clicking on the
   * notification.
   *
   * @param context
   *          the context for which the intent should be created
   * @return the notification intent
   */
  protected static PendingIntent createNotificationsIntent(Context context) {
    // we should just enter the app, but if it's not running then we should
    // start it. The comment, like and also-commented notifications share this pending intent, so
    // it is updated, not canceled, to keep those already shown tappable.
    return PendingIntent.getActivity(context, 0,
        Utils.createMainActivityIntent(context, false, true),
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Create a user profile intent which is used when clicking on the profile
   * picture the notification.
   *
   * @param io
   *          the NotificationIOSession for which the intent should be created
   * @param context
   *          the context for which the intent should be created
   * @return the user profile intent
   */
  protected static PendingIntent createUserProfileIntent(NotificationStory.NotificationIOSession io, Context context) {
    // FLAG_CANCEL_CURRENT replaces any matching pending intent, so the tap opens the profile of
    // the newest source user id.
    return PendingIntent.getActivity(context, 0,
        Utils.createProfileIntent(context, io.getSourceUserId(), true),
        PendingIntent.FLAG_CANCEL_CURRENT);
  }

  /**
   * Count the number of unique users from a list of notifications.
   *
   * @param notifications
   *          the list of notifications in which the user ids should be counted
   * @return the number of unique users in the notification list
   */
  protected static int countUniqueUsers(List<NotificationStory> notifications) {
    // use a set to get unique user ids
    Set<String> users = new HashSet<String>();
    // Duplicates count once: sources A, B, A give 2. An empty list gives 0. A null user id counts
    // as one entry, because HashSet accepts null.
    for (NotificationStory notification : notifications) {
      NotificationStory.NotificationIOSession io = notification.getIOSession();
      try {
        String uid = io.getSourceUserId();
        users.add(uid);
      } finally {
        io.close();
      }
    }
    return users.size();
  }

  /**
   * Get the URI to the profile picture of the notification sender.
   *
   * @param io
   *          the NotificationIOSession for which the uri should be obtained
   * @return the URI to the profile picture of the notification sender
   */
  protected static String getSenderPictureUri(NotificationStory.NotificationIOSession io) {
    User.UserIOSession uio = ContentHandler.getInstance()
        .getUser(io.getSourceUserId(), null).getIOSession();
    try {
      // The value is read before finally closes the session.
      return uio.getProfileThumb100Url();
    } finally {
      uio.close();
    }
  }

  /**
   * Loads the sender picture into the target on the main thread, where Picasso takes into(Target).
   * Picasso never calls back for a null URL (and throws for an empty one), so without a URL the
   * target fails at once and the notification is posted without a large icon. A width of 0 loads
   * the picture at its own size.
   */
  protected static void loadSenderPicture(final Context context, final String url, final int width,
      final int height, final Target target) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (url == null || url.length() == 0) {
          target.onBitmapFailed(null);
          return;
        }
        RequestCreator request = Picasso.with(context).load(url);
        if (width > 0) {
          request.resize(width, height);
        }
        request.into(target);
      }
    });
  }

  /**
   * Get the name of the sender of the notification.
   *
   * @param io
   *          the NotificationIOSession for which the name should be obtained
   * @return the name of the notification sender
   */
  protected static String getSenderName(NotificationStory.NotificationIOSession io) {
    User.UserIOSession uio = ContentHandler.getInstance()
        .getUser(io.getSourceUserId(), null).getIOSession();
    try {
      return uio.getPreferredFullName();
    } finally {
      uio.close();
    }
  }
}
