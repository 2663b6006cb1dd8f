/*
 * Holds a venue's name, read and written through VenueIOSession; the name is null until setName
 * runs.
 */
package com.p1.mobile.p1android.content;

public class Venue extends Content {
    public static final String TYPE = "venue";

    private String mName;

    protected Venue(String id) {
        super(id);
        mIOSession = new VenueIOSession();
    }

    @Override
    public VenueIOSession getIOSession() {
        return (VenueIOSession) super.getIOSession();
    }

    public class VenueIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }
    }
}
