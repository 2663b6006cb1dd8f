/*
 * Single invitation record holding an invitation token and a remaining-invitation count, read and
 * changed through InvitationIOSession.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class Invitation extends Content {
    public static final String TAG = Invitation.class.getSimpleName();
    public static final String TYPE = "invitation";
    private String mToken;
    private int mInvitationCount;

    protected Invitation() {
        // The id is always the literal "0", so every Invitation instance has the same Content id.
        super("0");
        mIOSession = new InvitationIOSession();
        Log.d(TAG, "Invitation created");
    }

    @Override
    public InvitationIOSession getIOSession() {
        return (InvitationIOSession) super.getIOSession();
    }

    public class InvitationIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }
        public String getInvitationToken() {
            return mToken;
        }
        public void setInvitationToken(String token) {
            Invitation.this.mToken = token;
        }
        public int getInvitationCount() {
            return mInvitationCount;
        }
        public void setInvitationCount(int invitationCount) {
            Invitation.this.mInvitationCount = invitationCount;
        }
        /**
         * Decrements in place with no lower bound, so a count of 0 becomes -1.
         */
        public void decrementInvitationCount() {
            Invitation.this.mInvitationCount--;
        }
    }
}
