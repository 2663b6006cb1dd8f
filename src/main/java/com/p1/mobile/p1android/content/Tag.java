/*
 * Models a tag content item whose tagged item, parent item, owner and coordinates are read and
 * written only through its inner TagIOSession.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class Tag extends Content {

	private static final String TYPE = "tag";
	
	private IdTypePair mTagged;     // Tagged item
	private IdTypePair mParent;     // Parent item
	private String mOwner;        // Tag author
	private DoublePoint mCoords;   // Where the tag was put
	
	protected Tag(String id) {
		super(id);
		// Installing a TagIOSession here is what lets getIOSession cast the inherited session
		// without failing.
		this.mIOSession = new TagIOSession();
		Log.d(TAG, "Tag " + id + " created");
	}

	
	@Override
	public TagIOSession getIOSession() {
		return (TagIOSession) super.getIOSession();
	}


	/**
	 * Being a non-static inner class, each session reads and writes the fields of the Tag that
	 * created it.
	 */
	public class TagIOSession extends ContentIOSession {

		public TagIOSession() {
			super();
		}

		/**
		 * Every session of this class reports the type as the constant "tag".
		 */
		@Override
		public String getType() {
			return TYPE;
		}

		public IdTypePair getTagged() {
			return mTagged;
		}

		public void setTagged(IdTypePair tagged) {
			mTagged = tagged;
		}

		public IdTypePair getParent() {
			return mParent;
		}

		public void setParent(IdTypePair parent) {
			mParent = parent;
		}

		public String getOwner() {
			return mOwner;
		}

		public void setOwner(String owner) {
			mOwner = owner;
		}


		public DoublePoint getCoords() {
			return mCoords;
		}


		public void setCoords(DoublePoint coords) {
			mCoords = coords;
		}

	}
	

}
