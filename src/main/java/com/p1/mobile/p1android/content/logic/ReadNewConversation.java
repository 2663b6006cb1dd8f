/*
 * Restarts and loads the list of new conversations. requestNewConversation wipes the shared cached
 * list, clears its filter, and then calls fillNewConversation, which posts one page request to the
 * network handler. The list's last-API-request marker blocks a second request while one is
 * pending. The background task builds the request from the session's filter, pagination limit and
 * next offset, saves the response's entities, and then appends the response to the list. On
 * failure it clears the marker and retries through RetryRunnable; when the retries run out, the
 * list is flagged as failed and listeners are notified.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.NewConversationList;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.NewConversationParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

/**
 * Handles new conversation API requests and data caching for new conversations
 */
public class ReadNewConversation {

    /**
     * Returns the list immediately; its contents arrive later from the posted request.
     */
    public static NewConversationList requestNewConversation(IContentRequester owner) {
        NewConversationList result = ContentHandler.getInstance().getNewConversationList(owner);
        NewConversationList.NewConversationIOSession sessionWrapper = result.getIOSession();
        try {
            sessionWrapper.clear(); // clear all old data
            sessionWrapper.setFilter(""); // no filter
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        fillNewConversation();

        return result;
    }

    public static void fillNewConversation() {
        // Looked up with a null owner, so filling the list registers no requester of its own.
        final NewConversationList conversationList = ContentHandler.getInstance().getNewConversationList(null);

        boolean shouldGetNewConversations;
        NewConversationList.NewConversationIOSession sessionWrapper
            = conversationList.getIOSession();

        try {
            // A zero value means no request is pending. A new attempt also resets the failure flag
            // that failedLastRetry sets.
            shouldGetNewConversations = (sessionWrapper.getLastAPIRequest() == 0);

            if (shouldGetNewConversations) {
                sessionWrapper.refreshLastAPIRequest();
                sessionWrapper.setHasFailedNetworkOperation(false); // reset flag for new attempt
            }
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        if (shouldGetNewConversations) {
            // Proceed to actually request new conversation list
            ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
                @Override
                public void run() {

                    String newConversationRequest;

                    NewConversationList.NewConversationIOSession sessionWrapper
                        = conversationList.getIOSession();

                    // The query parameters are read under a session, and the session is closed
                    // before the blocking network call.
                    try {
                        newConversationRequest = ReadContentUtil.netFactory.createGetNewConversationRequest(
                                sessionWrapper.getFilter(),
                                sessionWrapper.getPaginationLimit(),
                                sessionWrapper.getPaginationNextOffset());
                    } finally {
                        sessionWrapper.close();
                        sessionWrapper = null;
                    }

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(newConversationRequest);
                        JsonObject data = resp.getAsJsonObject("data");
                        // save all encountered entities before appending to the list
                        ReadContentUtil.saveAllObjects(data);
                        // The parser receives the whole response, not only the "data" object.
                        NewConversationParser.appendToNewConversationList(resp, conversationList);
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting new conversation list", ex);

                        // Clears the in-flight marker, then hands control to RetryRunnable's retry
                        // logic.
                        sessionWrapper = conversationList.getIOSession();

                        try {
                            sessionWrapper.clearLastAPIRequest();
                        } finally {
                            sessionWrapper.close();
                            sessionWrapper = null;
                        }
                        retry();
                    }
                }

                @Override
                protected void failedLastRetry() {
                    super.failedLastRetry();
                    NewConversationList.NewConversationIOSession sessionWrapper

                        = conversationList.getIOSession();

                    try {
                        sessionWrapper.setHasFailedNetworkOperation(true);
                    } finally {
                        sessionWrapper.close();
                        sessionWrapper = null;
                    }

                    conversationList.notifyListeners();
                }
            });
        }
    }
}
