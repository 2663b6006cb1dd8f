package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

/**
 * Sends a user modification of a content, retrying on failure. The unfinished modification of
 * the content ends once: after success or after the last failed retry.
 */
abstract class PatchModification extends RetryRunnable {

    private final Content mContent;
    private final String mTag;
    private final String mFailure;

    PatchModification(Content content, String tag, String failure) {
        mContent = content;
        mTag = tag;
        mFailure = failure;
    }

    /** Sends the change, again on each retry, and returns the answer. */
    abstract JsonObject patch(Network network);

    /** After success, once the modification has ended. */
    void patched(JsonObject resp) {
    }

    /** Posts it on the network thread. */
    void post() {
        ContentHandler.getInstance().getNetworkHandler().post(this);
    }

    @Override
    public void run() {
        JsonObject resp;
        try {
            resp = patch(NetworkUtilities.getNetwork());
        } catch (Exception e) {
            Log.e(mTag, mFailure, e);
            retry();
            return;
        }
        finish();
        patched(resp);
    }

    @Override
    protected void failedLastRetry() {
        super.failedLastRetry();
        finish();
    }

    private void finish() {
        Content.ContentIOSession io = mContent.getIOSession();
        try {
            io.decrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        mContent.notifyListeners();
    }
}
