/*
 * Changes the logged-in user's follow and block relationship with another user. toggleFollow
 * updates the cached relationship and the logged-in user's following list first, notifies their
 * listeners, and only then queues the matching PUT or DELETE on the network handler. toggleBlocked
 * instead reads the current block flag, sends its negation, and writes back whatever relationships
 * the server returns. In both, network failures are only logged, and a successful request tells
 * ReadFeed that an action changed the feed.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.content.parsing.RelationshipParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Iterator;

public class WriteRelationship {

	public static final String TAG = WriteRelationship.class.getSimpleName();
	
	public static void toggleFollow(final String targetUserId) {
		User targetUser = ContentHandler.getInstance().getUser(targetUserId, null);
		
		// Fixed here so the queued request sends the direction chosen now, even if the
		// relationship changes again before it runs.
		final boolean following;
		FollowList followingList = ContentHandler.getInstance().getFollowing(NetworkUtilities.getLoggedInUserId(), null);
		FollowList.FollowListIOSession followIO = followingList.getIOSession();
		User.UserIOSession userIO = targetUser.getIOSession();
		try {
			// A missing relationship counts as not following, as in toggleBlocked.
			if(userIO.getRelationship() == null) {
				userIO.setRelationship(new Relationship());
			}
			if(userIO.getRelationship().isFollowing()) {
				//We're following, unfollow locally
				following = false;
				userIO.getRelationship().setIsFollowing(false);
				followIO.removeUser(targetUserId);
			} else {
				//We're not following yet, do it!
				following = true;
				userIO.getRelationship().setIsFollowing(true);
				followIO.addUser(targetUserId);
			}

		} finally {
			// Both sessions close in finally, so a setter that throws cannot leave either of them
			// open.
			userIO.close();
			followIO.close();
		}
		
		// Listeners fire only after both sessions are closed.
		targetUser.notifyListeners();
		followingList.notifyListeners();
		
		ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
			
			@Override
			public void run() {
				String requestString = ReadContentUtil.netFactory.createRelationshipRequest(targetUserId);
				try {
					Network network = NetworkUtilities.getNetwork();
					// A true value sends a PUT with no body to follow, and a false value sends a
					// DELETE to unfollow.
					if(following) {
						network.makePutRequest(requestString, null);
					} else {
						network.makeDeleteRequest(requestString);
					}
					Log.d(TAG, "Follow/unfollow successful");
					ReadFeed.reportActionChangedFeed();
				} catch (Exception e) {
					Log.e(TAG, "Failed to follow/unfollow", e);
				}
			}
		});
		
		
	}

	public static void toggleBlocked(final String targetUserId) {
		final User user = ContentHandler.getInstance().getUser(targetUserId, null);
		final boolean blocked;
		User.UserIOSession io = user.getIOSession();
		try {
			Relationship rs = io.getRelationship(); 
			// A user with no relationship yet counts as not blocked, so the request will block
			// them.
			blocked = rs != null ? rs.isBlocked() : false;
		} finally {
			io.close();
		}

		ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
			
			@Override
			public void run() {
				//If already blocked, set the flag to false
				String requestString = ReadContentUtil.netFactory.createRelationshipRequest(targetUserId);
				JsonElement blockedJson = JsonFactory.createBlockJson(!blocked);
				try {
					Network network = NetworkUtilities.getNetwork();
					JsonObject response = network.makePutRequest(requestString, blockedJson);
					// Expects data.relationships to be an array; a missing field throws, and the
					// catch below logs it, leaving the cached relationship unchanged.
					JsonArray relationshipArray = response.getAsJsonObject("data").get("relationships").getAsJsonArray();
					Iterator<JsonElement> iterator = relationshipArray.iterator();
					// Each entry replaces the user's relationship and fires listeners, so with two
					// entries the second is the one left stored.
					while(iterator.hasNext()) {
						JsonObject relationshipObject = iterator.next().getAsJsonObject();
						Relationship rs = RelationshipParser.parseRelationship(relationshipObject);
						User.UserIOSession io = user.getIOSession();
						try {
							io.setRelationship(rs);
							user.notifyListeners();
						} finally {
							io.close();
						}
					}
					
					ReadFeed.reportActionChangedFeed();
					
					Log.i(TAG, "Succeded with toggling blocked");
				} catch (Exception e) {
					Log.e(TAG, "Failed toggling blocked", e);
				}
			}
		});
	}
}
