package com.p1.mobile.p1android.content;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A server entity with one instance per type and id, cached by ContentHandler. Its fields are
 * read and written only through its session, which holds one lock shared by all content.
 */
public abstract class Content {
    public static final String TAG = Content.class.getSimpleName();

    /**
     * One reentrant lock for all content: callers nest sessions in differing orders.
     */
    private static final ReentrantLock sLock = new ReentrantLock();
    private static Handler sMainHandler;

    private volatile String mId;
    private boolean mValid = false;
    private long mLastAPIRequest = 0;
    private boolean mFailedNetworkOperation = false;
    private String mEtag;
    private int mUnfinishedUserModifications = 0;

    /**
     * Identity semantics: a requester may override equals without hashCode.
     */
    private final Set<IContentRequester> mRequesters = Collections
            .newSetFromMap(new IdentityHashMap<IContentRequester, Boolean>());

    protected ContentIOSession mIOSession;

    protected Content(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public ContentIOSession getIOSession() {
        sLock.lock();
        return mIOSession;
    }

    void addRequester(IContentRequester requester) {
        synchronized (mRequesters) {
            mRequesters.add(requester);
        }
    }

    void removeRequester(IContentRequester requester) {
        synchronized (mRequesters) {
            mRequesters.remove(requester);
        }
    }

    List<IContentRequester> getRequesters() {
        synchronized (mRequesters) {
            return new ArrayList<IContentRequester>(mRequesters);
        }
    }

    private boolean hasRequester(IContentRequester requester) {
        synchronized (mRequesters) {
            return mRequesters.contains(requester);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Callable from any thread, also inside a session: always posts to the main thread, which
     * calls every requester still registered when the post runs.
     */
    public void notifyListeners() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (IContentRequester requester : getRequesters()) {
                    if (hasRequester(requester)) {
                        requester.contentChanged(Content.this);
                    }
                }
            }
        });
    }

    public abstract class ContentIOSession {

        public abstract String getType();

        public String getId() {
            return mId;
        }

        protected void setId(String id) {
            mId = id;
        }

        public boolean isValid() {
            return mValid;
        }

        public void setValid(boolean valid) {
            mValid = valid;
        }

        /**
         * Zero means no request is in flight.
         */
        public long getLastAPIRequest() {
            return mLastAPIRequest;
        }

        public void refreshLastAPIRequest() {
            mLastAPIRequest = System.currentTimeMillis();
        }

        public void clearLastAPIRequest() {
            mLastAPIRequest = 0;
        }

        public boolean hasFailedNetworkOperation() {
            return mFailedNetworkOperation;
        }

        public void setHasFailedNetworkOperation(boolean failed) {
            mFailedNetworkOperation = failed;
        }

        public void setEtag(String etag) {
            mEtag = etag;
        }

        public void incrementUnfinishedUserModifications() {
            mUnfinishedUserModifications++;
        }

        public void decrementUnfinishedUserModifications() {
            if (mUnfinishedUserModifications > 0) {
                mUnfinishedUserModifications--;
            }
        }

        public int getUnfinishedUserModifications() {
            return mUnfinishedUserModifications;
        }

        /**
         * Subclasses holding id lists also replace the matching entries.
         */
        public void replaceFakeId(String fakeId, String realId) {
            if (getId().equals(fakeId)) {
                setId(realId);
            }
        }

        public void close() {
            sLock.unlock();
        }

        public void closeAfterModification() {
            close();
            notifyListeners();
        }
    }
}
