/*
 * Link between the account and an external network, keyed by the network's id. It stores the
 * access token, the user id on that network and an expiry time, all reached through
 * LinkedNetworkIOSession.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

import java.util.Date;

public class LinkedNetwork extends Content {
    public static final String TYPE = "network";
    public static final String WEIBO_NETWORK_ID = "sina_weibo";
    public static final String TAG = LinkedNetwork.class.getSimpleName();

    private String mToken;
    private Date mExpiresTime;
    private String mNetworkUserId;

    protected LinkedNetwork(String id) {
        super(id);
        mIOSession = new LinkedNetworkIOSession();
        Log.d(TAG, "LinkedNetwork " + id + " created");
    }

    @Override
    public LinkedNetworkIOSession getIOSession() {
        return (LinkedNetworkIOSession) super.getIOSession();
    }

    public class LinkedNetworkIOSession extends ContentIOSession {

        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The network name is the Content id, so a LinkedNetwork built with WEIBO_NETWORK_ID
         * reports "sina_weibo".
         */
        public String getNetworkName() {
            return getId();
        }

        public String getToken() {
            return mToken;
        }

        public void setToken(String token) {
            LinkedNetwork.this.mToken = token;
        }

        public String getNetworkUserId() {
            return mNetworkUserId;
        }

        public void setNetworkUserId(String networkUserId) {
            LinkedNetwork.this.mNetworkUserId = networkUserId;
        }

        public Date getExpiresTime() {
            return mExpiresTime;
        }

        public void setExpiresTime(Date expiresTime) {
            LinkedNetwork.this.mExpiresTime = expiresTime;
        }

        /**
         * Linked means both the token and the network user id are non-null. mExpiresTime is not
         * checked, so a past expiry still counts as linked.
         */
        public boolean isLinkedToThisNetwork() {
            return mToken != null && mNetworkUserId != null;
        }

    }
}
