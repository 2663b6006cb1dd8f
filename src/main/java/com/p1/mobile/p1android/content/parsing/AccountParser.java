/*
 * Copies an account JSON object onto an Account through its IO session, which is closed in finally
 * so it is released even when a getter throws. Each field is written only when its key is present
 * and not JSON null, so absent fields keep their old value. The shared etag and failed-operation
 * flag are set by GenericParser.parseToContent before the account fields.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Account;

public class AccountParser {
    public static final String EMAIL = "email";
    public static final String UNREAD_NOTIFICATIONS = "unread_notifications";
    /** The count of unread conversations. */
    public static final String UNREAD_MESSAGES = "unread_messages";
    public static final String PENDING_STREETSTYLE = "pending_streetstyle";

    /** The pending streetstyle flag is kept while the user's own change of it is unsent. */
    public static boolean parseToAccount(JsonObject json, Account account) {
        Account.AccountIOSession io = account.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, EMAIL)) {
                io.setEmail(json.get(EMAIL).getAsString());
            }
            if (has(json, UNREAD_NOTIFICATIONS)) {
                io.setUnreadNotifications(json.get(UNREAD_NOTIFICATIONS).getAsInt());
            }
            if (has(json, UNREAD_MESSAGES)) {
                io.setUnreadMessages(json.get(UNREAD_MESSAGES).getAsInt());
            }
            // With an unfinished-modification count of 1, a server value of false does not
            // overwrite a locally set true; the flag follows the server again only once the count
            // is back to 0.
            if (has(json, PENDING_STREETSTYLE) && io.getUnfinishedUserModifications() == 0) {
                io.setHasPendingStreetstyle(json.get(PENDING_STREETSTYLE).getAsBoolean());
            }
            // Marked valid even when the object carried none of these keys; the method returns
            // true whenever it does not throw.
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}
