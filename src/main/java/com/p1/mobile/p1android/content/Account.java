/*
 * Singleton content for the logged-in user's account, cached under the fixed id "0", holding the
 * email, the unread counts and a pending-streetstyle flag. Its fields are reached only through
 * AccountIOSession, which getIOSession returns after taking the lock shared by all content.
 * Callers close the session to release that lock.
 */
package com.p1.mobile.p1android.content;

/**
 * The logged-in user's account.
 */
public class Account extends Content {
    public static final String TYPE = "account";

    private String mEmail;
    private int mUnreadMessages;
    private int mUnreadNotifications;
    private boolean mPendingStreetstyle;

    protected Account() {
        super("0");
        mIOSession = new AccountIOSession();
    }

    @Override
    public AccountIOSession getIOSession() {
        // The cast holds because the constructor always installs an AccountIOSession.
        // super.getIOSession takes the shared lock before returning.
        return (AccountIOSession) super.getIOSession();
    }

    public class AccountIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String email) {
            mEmail = email;
        }

        /**
         * The number of unread conversations, not of messages.
         */
        public int getUnreadMessages() {
            return mUnreadMessages;
        }

        /**
         * Stores a conversation count, despite the field's name.
         */
        public void setUnreadMessages(int unreadConversations) {
            mUnreadMessages = unreadConversations;
        }

        public int getUnreadNotifications() {
            return mUnreadNotifications;
        }

        public void setUnreadNotifications(int unreadNotifications) {
            mUnreadNotifications = unreadNotifications;
        }

        public boolean hasPendingStreetstyle() {
            return mPendingStreetstyle;
        }

        public void setHasPendingStreetstyle(boolean pending) {
            mPendingStreetstyle = pending;
        }
    }
}
