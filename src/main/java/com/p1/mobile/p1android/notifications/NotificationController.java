package com.p1.mobile.p1android.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ConversationList;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.logic.ReadNotification;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;

import java.util.List;

/**
 * Controller that shows the appropriate notifications, if any.
 */
public class NotificationController {
  public static final String TAG = NotificationController.class.getSimpleName();

  /**
   * LED blink cycle is 1000 ms on plus 2500 ms off, which is 3.5 s.
   */
  public static final int DEFAULT_LED_OFF_MS = 2500;
  
  public static final int DEFAULT_LED_ON_MS = 1000;

  /**
   * Packed as 0xAARRGGBB; the leading FF gives full alpha.
   */
  public static final int DEFAULT_LED_RGB = 0xFF66CCFF;

  private static final String MESSAGE_KEY = "last_message";

  /**
   * The last-shown ids live both here and in shared preferences under the keys above, so an item
   * already notified is not notified again after a process restart. Null means the value has not
   * been loaded yet.
   */
  private static String sLastMessageId = null;

  private static final String COMMENT_KEY = "last_comment";

  private static String sLastCommentNotificationId = null;

  private static final String ALSO_COMMENTED_KEY = "last_also_commented";

  private static String sLastAlsoCommentedNotificationId = null;

  private static final String LIKE_KEY = "last_like";

  private static String sLastLikeNotificationId = null;

  private static final String FOLLOW_KEY = "last_follow";

  private static String sLastFollowNotificationId = null;

  private static NotificationController sSingleton = null;

  /**
   * Synchronized so that two threads cannot each create a controller with its own set of
   * displayers.
   */
  public static synchronized NotificationController getInstance() {
    if (sSingleton == null) {
      sSingleton = new NotificationController();
    }
    return sSingleton;
  }

  private MessageNotificationDisplayer mMessageDisplayer;

  private CommentNotificationDisplayer mCommentDisplayer;

  private LikeNotificationDisplayer mLikeDisplayer;

  private FollowNotificationDisplayer mFollowDisplayer;

  private AlsoCommentedNotificationDisplayer mAlsoCommentedDisplayer;

  /**
   * The displayers are built even when the context is null; that case is only logged.
   */
  private NotificationController() {
    Context context = P1Application.getP1ApplicationContext();
    if (context == null) {
      Log.e(TAG, "Application context is null when initiating notification controller");
    }
    mMessageDisplayer = new MessageNotificationDisplayer(context);
    mCommentDisplayer = new CommentNotificationDisplayer(context);
    mLikeDisplayer = new LikeNotificationDisplayer(context);
    mFollowDisplayer = new FollowNotificationDisplayer(context);
    mAlsoCommentedDisplayer = new AlsoCommentedNotificationDisplayer(context);
  }

  /**
   * Show the required notifications.
   */
  public void decideShowingNotification() {
    // Preferences are read on every call, but readAllSharedPrefs only fills ids that are still
    // null, so values already in memory take precedence.
    SharedPreferences prefs = P1Application.getP1ApplicationContext()
        .getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE);
    readAllSharedPrefs(prefs);

    int unreadMessages = 0;
    Message message = null;
    Account account = ContentHandler.getInstance().getAccount(null);
    Account.AccountIOSession accIO = account.getIOSession();
    // The session is closed in finally even if reading the count throws.
    try {
      unreadMessages = accIO.getUnreadMessages();
    } finally {
      accIO.close();
    }
    message = getUnreadMessage();
    // Both conditions must hold. getUnreadMessage returns null when the newest conversation is
    // already read, even if the account count is above zero.
    if (unreadMessages > 0 && message != null) {
      // there are unread messages, show the notification for the last one if
      // its id is different from the last id.
      if (!message.getId().equals(sLastMessageId)) {
        // The id is stored and committed before the isOutsideApp check. A notification that is
        // suppressed now is therefore never shown later for the same id.
        sLastMessageId = message.getId();
        prefs.edit().putString(MESSAGE_KEY, sLastMessageId).commit();
        // show the notification only while no activity is started
        if (isOutsideApp()) {
          mMessageDisplayer.showNotification(message, unreadMessages);
        }
      }
    }

    List<NotificationStory> comments = ReadNotification.getUnreadCommentNotifications();
    // remove notifications that are about comments on other people's content
    // (user should only be notified when someone comments on the user's
    // content)
    NotificationListFiltering.removeCommentsOnOthersContent(comments);
    if (!comments.isEmpty()) {
      // Index 0 is treated as the newest item. The whole filtered list is passed on so the
      // displayer can summarise it.
      NotificationStory comment = comments.get(0);
      // there are unread comments, show the notification for the last one if
      // its id is different from the last shown notification id.
      if (!comment.getId().equals(sLastCommentNotificationId)) {
        sLastCommentNotificationId = comment.getId();
        prefs.edit().putString(COMMENT_KEY, sLastCommentNotificationId).commit();
        // show the notification only while no activity is started
        if (isOutsideApp()) {
          mCommentDisplayer.showNotification(comments);
        }
      }
    }

    List<NotificationStory> likes = ReadNotification.getUnreadLikeNotifications();
    // remove notifications that are about likes on comments (user should only
    // be notified when someone likes the user's content)
    NotificationListFiltering.removeLikesOnComments(likes);
    if (!likes.isEmpty()) {
      NotificationStory like = likes.get(0);
      // there are unread likes, show the notification for the last one if
      // its id is different from the last shown notification id.
      if (!like.getId().equals(sLastLikeNotificationId)) {
        sLastLikeNotificationId = like.getId();
        prefs.edit().putString(LIKE_KEY, sLastLikeNotificationId).commit();
        // show the notification only while no activity is started
        if (isOutsideApp()) {
          mLikeDisplayer.showNotification(likes);
        }
      }
    }

    List<NotificationStory> follows = ReadNotification.getUnreadFollowNotifications();
    if (!follows.isEmpty()) {
      NotificationStory follow = follows.get(0);
      // there are unread follows, show the notification for the last one
      // if its id is different from the last shown notification id.
      if (!follow.getId().equals(sLastFollowNotificationId)) {
        sLastFollowNotificationId = follow.getId();
        prefs.edit().putString(FOLLOW_KEY, sLastFollowNotificationId).commit();
        // show the notification only while no activity is started
        if (isOutsideApp()) {
          mFollowDisplayer.showNotification(follows);
        }
      }
    }

    // The list is fetched again rather than reusing comments. removeCommentsOnOthersContent
    // already removed everything except OWNER items from that list in place.
    List<NotificationStory> alsoCommented = ReadNotification
        .getUnreadCommentNotifications();
    // remove notifications that are about comments on the content created by
    // the user (user should be notified when another person comments on
    // content which the user also commented on)
    NotificationListFiltering.removeCommentsOnYourContent(alsoCommented);
    if (!alsoCommented.isEmpty()) {
      NotificationStory ac = alsoCommented.get(0);
      // there are unread alsocommented notifications, show the notification
      // for the last one
      // if its id is different from the last shown notification id.
      if (!ac.getId().equals(sLastAlsoCommentedNotificationId)) {
        sLastAlsoCommentedNotificationId = ac.getId();
        prefs.edit().putString(ALSO_COMMENTED_KEY, sLastAlsoCommentedNotificationId).commit();
        // show the notification only while no activity is started
        if (isOutsideApp()) {
          mAlsoCommentedDisplayer.showNotification(alsoCommented);
        }
      }
    }
  }

  /**
   * Get the latest message of the last conversation.
   *
   * @return Message object if the user hasn't read the last conversation, null
   *         if the user has read it or there are no conversations
   */
  private static Message getUnreadMessage() {
    // Only the first conversation is checked. The result is null when there are no conversations
    // or that conversation is read.
    Message message = null;
    ConversationList.ConversationListIOSession convlstIO = ContentHandler.getInstance()
        .getConversationList(null).getIOSession();
    try {
      // return null if there are no conversations
      if (convlstIO.getConversationIdList().isEmpty()) {
        return message;
      }
      // the first conversation should be the latest
      String convLatestId = convlstIO.getConversationIdList().get(0);
      Conversation.ConversationIOSession convIO = ContentHandler.getInstance()
          .getConversation(convLatestId, null).getIOSession();
      try {
        if (convIO.isRead()) { // do not do anything if the conversation has
          // been read
          return message;
        } else {
          // The inner session is closed before the outer one, because of the nested finally
          // blocks.
          String messageId = convIO.getNewestMessageId();
          message = ContentHandler.getInstance().getMessage(messageId, null);
        }
      } finally {
        convIO.close();
      }
    } finally {
      convlstIO.close();
    }
    return message;
  }
  /**
   * Read all the preferences that contain id's notifications that have been
   * shown by this controller if it has not been initialized.
   *
   * @param prefs
   *          the shared preferences for an application
   */
  private void readAllSharedPrefs(SharedPreferences prefs) {
    if (sLastAlsoCommentedNotificationId == null) {
      sLastAlsoCommentedNotificationId = prefs.getString(ALSO_COMMENTED_KEY, null);
    }
    if (sLastCommentNotificationId == null) {
      sLastCommentNotificationId = prefs.getString(COMMENT_KEY, null);
    }
    if (sLastFollowNotificationId == null) {
      sLastFollowNotificationId = prefs.getString(FOLLOW_KEY, null);
    }
    if (sLastLikeNotificationId == null) {
      sLastLikeNotificationId = prefs.getString(LIKE_KEY, null);
    }
    if (sLastMessageId == null) {
      sLastMessageId = prefs.getString(MESSAGE_KEY, null);
    }
  }

  /**
   * Check whether no activity of the app is started.
   *
   * @return true if no activity of the app is started, i.e. the user is
   *         considered to not be in the app
   */
  private static boolean isOutsideApp() {
    // if all the activities are stopped then the user is probably not active
    // on the app at the moment
    return FlurryActivity.getStartedActivitiesCount() == 0;
  }
}
