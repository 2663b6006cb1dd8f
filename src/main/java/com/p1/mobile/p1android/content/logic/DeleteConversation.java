/*
 * Deletes a conversation by emptying its local message list and removing its id from the
 * conversation list. It then queues a DELETE request on the low-priority network handler, which
 * retries after any exception. The local steps run on the caller's thread before posting, so the
 * conversation leaves the list immediately, and nothing restores it if every attempt fails.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ConversationList;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class DeleteConversation {
	public static final String TAG = DeleteConversation.class.getSimpleName();

    /**
     * Looks the conversation up by id with a null requester, then takes the same path as the
     * object overload.
     */
    public static void deleteConversation(String conversationId) {
        deleteConversation(ContentHandler.getInstance().getConversation(conversationId, null));
    }
    
    public static void deleteConversation(final Conversation conversation) {
        preDelete(conversation);

        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new RetryRunnable() {

            @Override
            public void run() {
                String deleteRequest = ReadContentUtil.netFactory
                        .createConversationRequest(conversation.getId());
                try {
                    Network network = NetworkUtilities.getNetwork();
                    network.makeDeleteRequest(deleteRequest);
                } catch (Exception e) {
                    Log.e(TAG, "Failed deleting", e);
                    // Any exception from getting the Network or sending the request is handed back
                    // to RetryRunnable as a failed attempt.
                    retry();
                }
            }

            @Override
            protected void failedLastRetry() {
                super.failedLastRetry();
                Log.e(TAG, "Failed last delete retry");
            }
        });
    }
	
	/**
	 * The conversation object is kept and not marked invalid; only its message ids and newest
	 * message id are cleared. Only the list's listeners are notified, not the conversation's own.
	 */
	private static void preDelete(Conversation conversation) {
		Conversation.ConversationIOSession io = conversation.getIOSession();
		
		try {
			io.getMessageIdList().clear();
			io.setNewestMessageId(null);
		} finally {
			io.close();
		}
		
		ConversationList list = ContentHandler.getInstance().getConversationList(null);
		ConversationList.ConversationListIOSession ioList = list.getIOSession();
		try {
			ioList.getConversationIdList().remove(conversation.getId());
		} finally {
			ioList.close();
		}
		// Listeners are told after the list session is closed.
		list.notifyListeners();
	}
}
