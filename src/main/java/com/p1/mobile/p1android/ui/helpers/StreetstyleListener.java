/*
 * Watches the account and opens StreetStyleActivity once, when a streetstyle is pending and no
 * user modifications are still unfinished. The constructor registers this object as a requester
 * and checks the current account at once, and later account changes repeat the check through
 * contentChanged. destroy drops the activity reference and unregisters from ContentHandler.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.ui.phone.StreetStyleActivity;
import com.p1.mobile.p1android.util.FlurryLogger;

public class StreetstyleListener implements IContentRequester {
        public static final String TAG = StreetstyleListener.class.getSimpleName();

        public static final int STREETSTYLE_REQUEST = 1235;
        public static final String SHARED_BITMAP = "SHARED_STREET_STYLE_BITMAP";
        public static final String SHARED_ID = "SHARED_STREET_STYLE_ID";

        private Activity mActivity;

        /**
         * Keeps the activity from launching more than once per listener, even if the pending flag
         * stays set across later updates.
         */
        private boolean mHasStartedStreetstyle = false;

        public StreetstyleListener(Activity act) {
                mActivity = act;
                contentChanged(ReadAccount.requestAccount(this));
        }

        public void destroy() {
                mActivity = null;
                ContentHandler.getInstance().removeRequester(this);
        }

        @Override
        public void contentChanged(Content content) {
                Account account = (Account) content;
                Account.AccountIOSession io = account.getIOSession();
                try {
                        // Both conditions must hold in the same update; otherwise nothing happens,
                        // and a later update checks again.
                        if (io.hasPendingStreetstyle() && io.getUnfinishedUserModifications() == 0) {
                                if (!mHasStartedStreetstyle) {
                                        mHasStartedStreetstyle = true;
                                        Log.d(TAG, "Starting streetstyle");
                                        Intent intent = new Intent(mActivity, StreetStyleActivity.class);
                                        // start streetstyle activity
                                        mActivity.startActivity(intent);
                                        //Log streetstyle event.
                                        FlurryLogger.logStreetstyleReceived();
                                }
                        }
                } finally {
                        // Placed in finally so the session is released even if starting the
                        // activity throws.
                        io.close();
                }
        }
}
