/*
 * Holds one user's profile, reached through UserIOSession: names, city, three profile thumbnail
 * URLs, profile picture id and a Relationship object. getPreferredFullName builds a display name
 * from the two name parts and picks the word order by whether either part contains Chinese.
 */
package com.p1.mobile.p1android.content;

import com.p1.mobile.p1android.util.ChineseRegexUtil;

public class User extends Content {
    public static final String TYPE = "user";

    private String mFirstName;
    private String mLastName;
    private String mCity;
    /**
     * The three thumbnail URLs start as "" and their setters map null to "", so callers can use
     * them without a null check.
     */
    private String mProfileThumb30Url = "";
    private String mProfileThumb50Url = "";
    private String mProfileThumb100Url = "";
    private String mProfilePictureId;
    private Relationship mRelationship;

    protected User(String id) {
        super(id);
        mIOSession = new UserIOSession();
    }

    @Override
    public UserIOSession getIOSession() {
        return (UserIOSession) super.getIOSession();
    }

    public class UserIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Chinese names read surname first without a space; others read "first last".
         */
        public String getPreferredFullName() {
            // Null parts become "", so concatenating them never produces the text "null".
            String first = mFirstName == null ? "" : mFirstName;
            String last = mLastName == null ? "" : mLastName;
            if (ChineseRegexUtil.containsChinese(first) || ChineseRegexUtil.containsChinese(last)) {
                // If ChineseRegexUtil finds Chinese in either part, the surname comes first with
                // no separator.
                return last + first;
            }
            // trim drops the space when one part is empty. For example, first "A" with a null last
            // name gives "A", and both null give "".
            return (first + " " + last).trim();
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getCity() {
            return mCity;
        }

        public void setCity(String city) {
            mCity = city;
        }

        /**
         * Thumbnail URLs are never null: "" while unknown.
         */
        public String getProfileThumb30Url() {
            return mProfileThumb30Url;
        }

        public void setProfileThumb30Url(String url) {
            mProfileThumb30Url = url == null ? "" : url;
        }

        public String getProfileThumb50Url() {
            return mProfileThumb50Url;
        }

        public void setProfileThumb50Url(String url) {
            mProfileThumb50Url = url == null ? "" : url;
        }

        public String getProfileThumb100Url() {
            return mProfileThumb100Url;
        }

        public void setProfileThumb100Url(String url) {
            mProfileThumb100Url = url == null ? "" : url;
        }

        public String getProfilePictureId() {
            return mProfilePictureId;
        }

        public void setProfilePictureId(String pictureId) {
            mProfilePictureId = pictureId;
        }

        /**
         * The live object: callers change it in place.
         */
        public Relationship getRelationship() {
            // Returns the stored object, not a copy, so changes made through it apply to this
            // user; it is null until setRelationship runs.
            return mRelationship;
        }

        public void setRelationship(Relationship relationship) {
            mRelationship = relationship;
        }
    }
}
