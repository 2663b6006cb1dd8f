/*
 * Stores the profile fields of one Weibo user under that user's id. The fields are private to the
 * outer class and are read and written only through the inner IO session, whose getters and
 * setters act on them directly. getIOSession narrows the base session to that inner type.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class WeiboUser extends Content {
    public static final String TAG = WeiboUser.class.getSimpleName();
    public static final String TYPE = "weiboUser";
    /**
     * Gender codes; setGender stores whatever string it receives, so these values are not enforced
     * here.
     */
    public static final String MALE = "m";
    public static final String FEMALE = "f";
    public static final String UNKNOWN_GENDER = "n";

    private String mScreenName;
    private String mName;
    private String mDomain;
    private String mGender;
    private String mLocation;
    private String mDescription;
    private String mImageUrl;

    protected WeiboUser(String id) {
        super(id);
        mIOSession = new WeiboUserIOSession();
        Log.d(TAG, "Weibo User " + id + " created");

    }

    @Override
    public WeiboUserIOSession getIOSession() {
        // The cast holds only while the base session is a WeiboUserIOSession; any other session
        // type would throw ClassCastException.
        return (WeiboUserIOSession) super.getIOSession();
    }

    /**
     * A non-static inner class, so each session belongs to one WeiboUser and its setters write
     * that instance's fields.
     */
    public class WeiboUserIOSession extends ContentIOSession {
        public WeiboUserIOSession() {
            super();
        }

        @Override
        public String getType() {
            // Returns the same type tag for every WeiboUser session.
            return TYPE;
        }

        public String getScreenName() {
            return mScreenName;
        }

        public void setScreenName(String screenName) {
            mScreenName = screenName;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getDomain() {
            return mDomain;
        }

        public void setDomain(String domain) {
            mDomain = domain;
        }

        public String getGender() {
            return mGender;
        }

        public void setGender(String gender) {
            mGender = gender;
        }

        public String getLocation() {
            return mLocation;
        }

        public void setLocation(String location) {
            mLocation = location;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }


    }
}
