package com.p1.mobile.p1android.notifications;

import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.NotificationStory;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class in removing unnecessary notifications from the notification
 * list.
 */
class NotificationListFiltering {
  /**
   * Remove notifications about likes on comments.
   *
   * @param likes
   *          the list from which the notifications should be removed
   */
  protected static void removeLikesOnComments(List<NotificationStory> likes) {
    // iterator.remove changes the caller's list in place without a
    // ConcurrentModificationException. Each session is closed even if reading it throws.
    Iterator<NotificationStory> iterator = likes.iterator();
    while (iterator.hasNext()) {
      NotificationStory ns = iterator.next();
      NotificationStory.NotificationIOSession notifIO = ns.getIOSession();
      try {
        if (notifIO.getLinkedObject().type.equals(IdTypePair.Type.COMMENT)) {
          iterator.remove();
        }
      } finally {
        notifIO.close();
      }
    }
  }

  /**
   * Remove notifications about comments on other people's content.
   *
   * @param comments
   *          the list from which the notifications should be removed
   */
  protected static void removeCommentsOnOthersContent(List<NotificationStory> comments) {
    Iterator<NotificationStory> iterator = comments.iterator();
    while (iterator.hasNext()) {
      NotificationStory ns = iterator.next();
      NotificationStory.NotificationIOSession notifIO = ns.getIOSession();
      try {
        // Keeps only OWNER items. Every other relevance value is dropped.
        if (!notifIO.getRelevance().equals(NotificationStory.Relevance.OWNER)) {
          iterator.remove();
        }
      } finally {
        notifIO.close();
      }
    }
  }

  /**
   * Remove notifications about comments on your own content.
   *
   * @param comments
   *          the list from which the notifications should be removed
   */
  protected static void removeCommentsOnYourContent(List<NotificationStory> comments) {
    Iterator<NotificationStory> iterator = comments.iterator();
    while (iterator.hasNext()) {
      NotificationStory ns = iterator.next();
      NotificationStory.NotificationIOSession notifIO = ns.getIOSession();
      try {
        // Keeps only COMMENTED items. OWNER and any other relevance are dropped, so this list and
        // the OWNER-filtered list never share an item.
        if (!notifIO.getRelevance().equals(NotificationStory.Relevance.COMMENTED)) {
          iterator.remove();
        }
      } finally {
        notifIO.close();
      }
    }
  }
}
