/*
 * Holds one relationship's id and six yes/no flags as a plain mutable bean with getters and
 * setters and no further logic.
 */
package com.p1.mobile.p1android.content;

public class Relationship {
	public static final String TYPE= "relationship";

    /**
     * Stays null until setId is called.
     */
    private String mId;
	/**
	 * Every flag defaults to false, so a freshly built instance reports no permissions, not
	 * blocked and not following until the setters run.
	 */
	private boolean mAllowsComments;
	private boolean mAllowsFollowing;
	private boolean mAllowsLikes;
	private boolean mAllowsMessages;
	private boolean mBlocked;
	private boolean mFollowing;

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId= id;
	}
	public boolean allowsComments() {
		return mAllowsComments;
	}
	public void setAllowsComments(boolean allowsComments) {
		mAllowsComments= allowsComments;
	}
	public boolean allowsFollowing() {
		return mAllowsFollowing;
	}
	public void setAllowsFollowing(boolean allowsFollowing) {
		mAllowsFollowing= allowsFollowing;
	}
	public boolean allowsLikes() {
		return mAllowsLikes;
	}
	public void setAllowsLikes(boolean allowsLikes) {
		mAllowsLikes= allowsLikes;
	}
	public boolean allowsMessages() {
		return mAllowsMessages;
	}
	public void setAllowsMessages(boolean allowsMessages) {
		mAllowsMessages= allowsMessages;
	}
	public boolean isBlocked() {
		return mBlocked;
	}
	/**
	 * The setters for blocked and following take an "Is" prefix, unlike the permission setters.
	 */
	public void setIsBlocked(boolean blocked) {
		mBlocked= blocked;
	}
	public boolean isFollowing() {
		return mFollowing;
	}
	public void setIsFollowing(boolean following) {
		mFollowing= following;
	}
}
