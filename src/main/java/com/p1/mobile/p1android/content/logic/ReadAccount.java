/*
 * Returns the logged-in account from ContentHandler and, when it is invalid or being polled,
 * fetches it on the low-priority network handler. The account's lastAPIRequest value serves as an
 * in-flight mark: it is checked and set in one session before the post and cleared in a finally
 * block after the response or failure. The answer's "data" object goes through
 * ReadContentUtil.saveAllObjects, which parses any "accounts" entries into this same Account and
 * notifies its listeners.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadAccount {

    public static final String TAG = ReadAccount.class.getSimpleName();

    /**
     * Returns the logged-in account at once; an invalid one is fetched.
     */
    public static Account requestAccount(IContentRequester requester) {
        // Passing the requester registers it on the account, so it hears about the fetch started
        // below.
        Account account = ContentHandler.getInstance().getAccount(requester);
        boolean valid;
        Account.AccountIOSession io = account.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            // The fetch itself registers no requester; listeners are reached when saveAllObjects
            // notifies the account.
            refreshAccount();
        }
        return account;
    }

    /**
     * Fetches the account (unread counts, pending streetstyle) whatever its state, for polling.
     */
    public static void refreshAccount() {
        final Account account = ContentHandler.getInstance().getAccount(null);
        final boolean shouldGetAccount;
        Account.AccountIOSession io = account.getIOSession();
        try {
            // Zero means no account request is in flight; otherwise this call does nothing.
            shouldGetAccount = (io.getLastAPIRequest() == 0);
            if (shouldGetAccount) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetAccount) {
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request = ReadContentUtil.netFactory.createGetAccountRequest();
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        // Only the "data" object is saved, so pagination or other top-level fields
                        // are ignored.
                        JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);
                    } catch (Exception ex) {
                        // On failure the account's listeners are not notified, since
                        // saveAllObjects is never reached.
                        Log.e(TAG, "Failed getting account", ex);
                    } finally {
                        // Clearing in finally lets the next poll fetch again even after an
                        // exception.
                        Account.AccountIOSession io = account.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                    }
                }
            });
        }
    }
}
