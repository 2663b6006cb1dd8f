/*
 * Process-wide registry that hands out one content object per type and id, creating it on first
 * request and keeping it until clearAll. Each type has its own Cache of objects plus aliases from
 * replaced ids. Every Cache registers itself in mCaches, so clearAll, replaceId and
 * removeRequester can walk them all. Map lookups and changes run under this object's monitor,
 * while requester registration on content runs outside it. Three looper threads of differing
 * priority are started once, with the instance, for network work that callers post to them.
 */
package com.p1.mobile.p1android.content;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.p1.mobile.p1android.content.logic.FakeIdTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches every content object forever (one per type and id), registers requesters and owns the
 * network threads. Never opens a session while holding its own monitor.
 */
public final class ContentHandler {
    /**
     * Created lazily by getInstance. Its constructor starts the three threads, so the first call
     * does that work.
     */
    private static ContentHandler sInstance;

    /**
     * Default priority, the highest of the three. Callers pick a handler to decide how soon their
     * network work runs relative to other work.
     */
    private final Handler mNetworkHandler;
    private final Handler mLowPriorityNetworkHandler;
    private final Handler mBackgroundNetworkHandler;
    private final FakeIdTracker mFakeIdTracker = new FakeIdTracker();

    /**
     * Must be declared before the caches below. Each Cache constructor adds itself here during
     * field initialization, which runs in declaration order, so moving this line down would leave
     * it null at that moment.
     */
    private final List<Cache<?>> mCaches = new ArrayList<Cache<?>>();
    private final Cache<User> mUsers = new Cache<User>();
    private final Cache<Picture> mPictures = new Cache<Picture>();
    private final Cache<Share> mShares = new Cache<Share>();
    private final Cache<Comment> mComments = new Cache<Comment>();
    private final Cache<Message> mMessages = new Cache<Message>();
    private final Cache<Conversation> mConversations = new Cache<Conversation>();
    private final Cache<NotificationStory> mNotificationStories = new Cache<NotificationStory>();
    private final Cache<Venue> mVenues = new Cache<Venue>();
    private final Cache<Hashtag> mHashtags = new Cache<Hashtag>();
    private final Cache<HashtagSearchList> mHashtagSearchLists = new Cache<HashtagSearchList>();
    private final Cache<UserSearchList> mUserSearchLists = new Cache<UserSearchList>();
    private final Cache<Contact> mContacts = new Cache<Contact>();
    private final Cache<Device> mDevices = new Cache<Device>();
    private final Cache<LinkedNetwork> mLinkedNetworks = new Cache<LinkedNetwork>();
    /**
     * Following and followers are kept in two caches because both are keyed by the same user id;
     * the factory fixes which kind of list is built.
     */
    private final Cache<FollowList> mFollowing = new Cache<FollowList>();
    private final Cache<FollowList> mFollowers = new Cache<FollowList>();
    private final Cache<UserPicturesList> mUserPicturesLists = new Cache<UserPicturesList>();
    private final Cache<BrowseList> mBrowseLists = new Cache<BrowseList>();
    /**
     * Holds the lists and the account that exist once per user, under fixed string keys such as
     * "feed" rather than their own ids.
     */
    private final Cache<Content> mSingletons = new Cache<Content>();

    private interface Factory<T> {
        T create(String id);
    }

    private class Cache<T extends Content> {
        final Map<String, T> items = new HashMap<String, T>();
        /**
         * Maps an id that replaceId retired to the id its content moved to. get follows it one
         * step before looking up items.
         */
        final Map<String, String> aliases = new HashMap<String, String>();

        Cache() {
            mCaches.add(this);
        }
    }

    private ContentHandler() {
        mNetworkHandler = startHandler("network", Process.THREAD_PRIORITY_DEFAULT);
        mLowPriorityNetworkHandler = startHandler("lowPriorityNetwork",
                Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundNetworkHandler = startHandler("backgroundNetwork", Process.THREAD_PRIORITY_LOWEST);
    }

    /**
     * Starts a thread with its own looper and returns a handler bound to it. No code here quits
     * the thread.
     */
    private static Handler startHandler(String name, int priority) {
        HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public static synchronized ContentHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ContentHandler();
        }
        return sInstance;
    }

    /**
     * Forgets all content, so that after a logout nothing of the last user is shown to the next.
     */
    public synchronized void clearAll() {
        // Both maps are cleared, so a fake id from the previous session no longer redirects.
        for (Cache<?> cache : mCaches) {
            cache.items.clear();
            cache.aliases.clear();
        }
    }

    public Handler getNetworkHandler() {
        return mNetworkHandler;
    }

    public Handler getLowPriorityNetworkHandler() {
        return mLowPriorityNetworkHandler;
    }

    public Handler getBackgroundNetworkHandler() {
        return mBackgroundNetworkHandler;
    }

    public FakeIdTracker getFakeIdTracker() {
        return mFakeIdTracker;
    }

    /**
     * Finds or creates the content under id (or under the real id an old fake id became), then
     * registers the requester if it is not null.
     */
    private <T extends Content> T get(Cache<T> cache, String id, IContentRequester requester,
            Factory<T> factory) {
        // Example: after replaceId moved content from f1 to r1, get(cache, "f1", ...) switches to
        // "r1" and returns that same object. An unknown id creates and stores a new one.
        if (id == null)
            throw new NullPointerException("Id must be non-null");
        T content;
        // Lookup and creation share one monitor block, so two threads asking for the same new id
        // get the same instance.
        synchronized (this) {
            String realId = cache.aliases.get(id);
            if (realId != null) {
                id = realId;
            }
            content = cache.items.get(id);
            if (content == null) {
                content = factory.create(id);
                cache.items.put(id, content);
            }
        }
        // Registration happens after the monitor is released; Content guards its requester set
        // with its own lock.
        if (requester != null) {
            content.addRequester(requester);
        }
        return content;
    }

    @SuppressWarnings("unchecked")
    private <T extends Content> T getSingleton(String key, IContentRequester requester,
            Factory<T> factory) {
        // The casts hold only because each key is always created by one factory of one type.
        // Reusing a key for another type would fail at the caller's cast.
        return (T) get(mSingletons, key, requester, (Factory<Content>) factory);
    }

    /**
     * Moves content from oldId to newId, so both ids resolve to it. Content already cached under
     * newId loses its place and its requesters to content.
     */
    public void replaceId(Content content, String oldId, String newId) {
        List<IContentRequester> moved = new ArrayList<IContentRequester>();
        synchronized (this) {
            for (Cache<?> cache : mCaches) {
                // Only caches that hold this exact object under oldId are changed, compared by
                // identity.
                if (cache.items.get(oldId) != content) {
                    continue;
                }
                Map<String, Content> items = (Map<String, Content>) (Map<String, ?>) cache.items;
                items.remove(oldId);
                // Example: content is at f1 and another object is at r1. Afterwards r1 maps to
                // content, f1 aliases r1, and the other object's requesters are registered on
                // content too. They also stay on that other object.
                Content previous = items.put(newId, content);
                if (previous != null && previous != content) {
                    moved.addAll(previous.getRequesters());
                }
                cache.aliases.put(oldId, newId);
            }
        }
        // Added after leaving the monitor, as in get, so no content lock is taken while this
        // object's monitor is held.
        for (IContentRequester requester : moved) {
            content.addRequester(requester);
        }
    }

    /**
     * Unregisters the requester from all content, then lets it drop its children and timers.
     */
    public void removeRequester(IContentRequester requester) {
        if (requester == null) {
            return;
        }
        // Takes a snapshot of every cached object under the monitor, then unregisters outside it,
        // so a slow requester set does not block lookups.
        List<Content> all = new ArrayList<Content>();
        synchronized (this) {
            for (Cache<?> cache : mCaches) {
                all.addAll(cache.items.values());
            }
        }
        for (Content content : all) {
            content.removeRequester(requester);
        }
        // These hooks run after the requester is off all content. Notifications posted earlier
        // also skip it, because each post checks registration when it runs.
        if (requester instanceof IContentRequester.IChildContentRequester) {
            ((IContentRequester.IChildContentRequester) requester).removeChildRequestors();
        }
        if (requester instanceof IContentRequester.IhasTimers) {
            ((IContentRequester.IhasTimers) requester).removeTimer();
        }
    }

    public User getUser(String id, IContentRequester requester) {
        return get(mUsers, id, requester, User::new);
    }

    public Picture getPicture(String id, IContentRequester requester) {
        return get(mPictures, id, requester, Picture::new);
    }

    public Share getShare(String id, IContentRequester requester) {
        return get(mShares, id, requester, Share::new);
    }

    public Comment getComment(String id, IContentRequester requester) {
        return get(mComments, id, requester, Comment::new);
    }

    public Message getMessage(String id, IContentRequester requester) {
        return get(mMessages, id, requester, Message::new);
    }

    public Conversation getConversation(String id, IContentRequester requester) {
        return get(mConversations, id, requester, Conversation::new);
    }

    public NotificationStory getNotificationStory(String id, IContentRequester requester) {
        return get(mNotificationStories, id, requester, NotificationStory::new);
    }

    public Venue getVenue(String id, IContentRequester requester) {
        return get(mVenues, id, requester, Venue::new);
    }

    public Hashtag getHashtag(String id, IContentRequester requester) {
        return get(mHashtags, id, requester, Hashtag::new);
    }

    public HashtagSearchList getHashtagSearchList(String searchString, IContentRequester requester) {
        return get(mHashtagSearchLists, searchString, requester, HashtagSearchList::new);
    }

    public UserSearchList getUserSearchList(String searchString, IContentRequester requester) {
        return get(mUserSearchLists, searchString, requester, UserSearchList::new);
    }

    public Contact getContact(String id, IContentRequester requester) {
        return get(mContacts, id, requester, Contact::new);
    }

    public Device getDevice(String id, IContentRequester requester) {
        return get(mDevices, id, requester, Device::new);
    }

    public LinkedNetwork getLinkedNetwork(String id, IContentRequester requester) {
        return get(mLinkedNetworks, id, requester, LinkedNetwork::new);
    }

    public FollowList getFollowing(String userId, IContentRequester requester) {
        return get(mFollowing, userId, requester, id -> new FollowList(id, FollowList.FOLLOWING));
    }

    public FollowList getFollowers(String userId, IContentRequester requester) {
        return get(mFollowers, userId, requester, id -> new FollowList(id, FollowList.FOLLOWERS));
    }

    public UserPicturesList getUserPicturesList(String userId, IContentRequester requester) {
        return get(mUserPicturesLists, userId, requester, UserPicturesList::new);
    }

    /**
     * The list id encodes its filter, so a list id alone rebuilds the list.
     */
    public BrowseList getBrowseList(String listId, IContentRequester requester) {
        // Example: "browse:cats" rebuilds the cats filter and "browse" the unfiltered one; both
        // reach the same cached list as the filter overload.
        return getBrowseList(BrowseFilter.fromId(listId), requester);
    }

    public BrowseList getBrowseList(BrowseFilter filter, IContentRequester requester) {
        // The factory keeps the caller's filter object, and its id is the cache key.
        return get(mBrowseLists, filter.getId(), requester, id -> new BrowseList(filter));
    }

    public Collection<Contact> getAllContacts() {
        synchronized (this) {
            // Copies the values under the monitor, so callers can iterate while other threads add
            // contacts.
            return new ArrayList<Contact>(mContacts.items.values());
        }
    }

    public Collection<Device> getAllDevices() {
        synchronized (this) {
            return new ArrayList<Device>(mDevices.items.values());
        }
    }

    public Invitation getInvitation(IContentRequester requester) {
        // Singleton keys must stay distinct, since every singleton shares mSingletons.
        return getSingleton("invitation", requester, id -> new Invitation());
    }

    public RecommendedUsersList getRecommendedUsersList(IContentRequester requester) {
        return getSingleton("recommendedUsers", requester, id -> new RecommendedUsersList());
    }

    public NewConversationList getNewConversationList(IContentRequester requester) {
        return getSingleton("newConversations", requester, id -> new NewConversationList());
    }

    public Feed getFeed(IContentRequester requester) {
        return getSingleton("feed", requester, id -> new Feed());
    }

    public Account getAccount(IContentRequester requester) {
        return getSingleton("account", requester, id -> new Account());
    }

    public ConversationList getConversationList(IContentRequester requester) {
        return getSingleton("conversations", requester, id -> new ConversationList());
    }

    public NotificationList getNotificationList(IContentRequester requester) {
        return getSingleton("notifications", requester, id -> new NotificationList());
    }
}
