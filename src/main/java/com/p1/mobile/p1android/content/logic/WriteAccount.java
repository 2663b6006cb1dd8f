/*
 * Changes the account locally, notifies its listeners, and then sends the same change as a PATCH
 * through PatchModification. Each change raises the account's unfinished-modification count before
 * the request is queued. When the server's reply holds "data", it is saved through
 * ReadContentUtil.saveAllObjects.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;

public class WriteAccount {

    public static final String TAG = WriteAccount.class.getSimpleName();

    /**
     * The new email is shown at once, before the server confirms it; the PATCH body is built by
     * JsonFactory.
     */
    public static void changeEmail(Account account, String newEmail) {
        Account.AccountIOSession io = account.getIOSession();
        try {
            io.setEmail(newEmail);
            io.incrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        account.notifyListeners();
        patchAccount(account, JsonFactory.createAccountEmailJson(newEmail));
    }

    /**
     * Clears the pending streetstyle locally first, so it is not offered again while the request
     * is under way.
     */
    public static void hasReadStreetstyle() {
        Account account = ContentHandler.getInstance().getAccount(null);
        Account.AccountIOSession io = account.getIOSession();
        try {
            io.setHasPendingStreetstyle(false);
            io.incrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        account.notifyListeners();
        // The body holds a single field, pending_streetstyle set to false.
        JsonObject json = new JsonObject();
        json.addProperty("pending_streetstyle", false);
        patchAccount(account, json);
    }

    /**
     * Sends the change and ends the unfinished modification once: after success or after the
     * last failed retry.
     */
    private static void patchAccount(Account account, final JsonObject json) {
        // Both changes in this class come through here, so each one ends its raised modification
        // count in the same way.
        new PatchModification(account, TAG, "Failed changing account") {
            @Override
            JsonObject patch(Network network) {
                return network.makePatchRequest(ReadContentUtil.netFactory.createAccountRequest(), json);
            }

            @Override
            void patched(JsonObject resp) {
                // A null reply, or one without "data", is ignored, and the local change stays as
                // it was made.
                if (resp != null && resp.has("data")) {
                    ReadContentUtil.saveAllObjects(resp.getAsJsonObject("data"));
                }
            }
        }.post();
    }
}
