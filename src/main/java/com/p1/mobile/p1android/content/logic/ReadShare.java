/*
 * Returns Share objects from the ContentHandler cache. When a share is not valid and has a real,
 * non-empty id, it posts one low-priority fetch. The last-API-request marker is set before posting
 * and cleared after the fetch, so only one fetch per share is pending at a time. The response's
 * "data" object is stored through saveAllObjects; the share itself is not parsed here. Each state
 * access uses an IO session that is closed in a finally block.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadShare {

    public static final String TAG = ReadShare.class.getSimpleName();

    public static Share requestShare(String shareId, IContentRequester owner) {
        if (shareId == null)
            throw new NullPointerException("Id must be non-null");

        Share result = ContentHandler.getInstance().getShare(shareId, owner);

        boolean valid;
        Share.ShareIOSession sessionWrapper
            = result.getIOSession();

        try {
            valid = sessionWrapper.isValid();
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        // No fetch is posted for an empty id or a fake id.
        if (!valid && !result.getId().isEmpty() && !FakeIdGenerator.isFakeId(result.getId())) {
            fetchShare(result);
        }

        return result;
    }

    /**
     * The marker is read and set in one session. A non-zero marker means a fetch is already
     * pending, so nothing is posted.
     */
    private static void fetchShare(final Share share) {
        final boolean shouldGetShare;
        Share.ShareIOSession sessionWrapper
            = share.getIOSession();

        try {
            shouldGetShare = (sessionWrapper.getLastAPIRequest() == 0);
            if (shouldGetShare) {
                // Indicate that we are requesting shares
                sessionWrapper.refreshLastAPIRequest();
            }
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        if (shouldGetShare) {
            // Proceed to actually request share info
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {

                    String shareId = share.getId();
                    final String request = ReadContentUtil.netFactory.createGetShareRequest(shareId);

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        // get child so we can parse all of the children in one call
                        JsonObject child = resp.getAsJsonObject("data");
                        // All entities in the response are saved. No listeners are notified in
                        // this method.
                        ReadContentUtil.saveAllObjects(child);
                        Log.d(TAG, "All listeners notified as result of fetchShare");
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting share", ex);
                    } finally {
                        // Runs on every outcome, so a failed fetch can be posted again on a later
                        // requestShare.
                        Share.ShareIOSession sessionWrapper

                            = share.getIOSession();

                        try {
                            // Clear last API request
                            sessionWrapper.clearLastAPIRequest();
                        } finally {
                            sessionWrapper.close();
                            sessionWrapper = null;
                        }
                    }
                }
            });
        }
    }
}
