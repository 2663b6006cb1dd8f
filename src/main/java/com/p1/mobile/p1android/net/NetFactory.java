/*
 * Each method joins the server base from NetworkUtilities, the "/v2" prefix, a resource path and,
 * for list endpoints, paging parameters. Ids and free text pass through enc, so each stays a
 * single path segment or query value. The instance keeps no state, so one instance can be shared.
 * Several pairs, such as createGetPictureRequest and createPictureRequest, return the same URL, so
 * only the HTTP method the caller uses tells their requests apart.
 */
package com.p1.mobile.p1android.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.p1.mobile.p1android.content.BrowseFilter;

/**
 * Builds the absolute API URLs. The base is read on every call, so a changed server setting takes
 * effect at once.
 */
public class NetFactory {
	private static final String API_VERSION = "/v2";

	private static String api() {
		return NetworkUtilities.getServerUrl() + API_VERSION;
	}

	/** URL-encodes a path segment or query value (UTF-8, spaces as %20). */
	private static String enc(String value) {
		try {
			// URLEncoder does form encoding, which turns a space into "+"; the replace makes it
			// %20, which is also valid in a path, so "new york" becomes "new%20york". A literal
			// plus is already encoded as %2B before the replace, so it is not affected.
			return URLEncoder.encode(value, BasicNetwork.CHARSET).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// The charset name comes from BasicNetwork; if it is unsupported, the error is
			// rethrown unchecked so that no URL builder needs a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Query tail for paged lists, for example page(20, 10) gives "offset=20&limit=10"; it has no
	 * leading "?" or "&", so callers add the separator.
	 */
	private static String page(int offset, int limit) {
		return "offset=" + offset + "&limit=" + limit;
	}

	// Pictures, shares, comments

	public String createGetPictureRequest(String pictureId) {
		return api() + "/pictures/" + enc(pictureId);
	}

	public String createPictureRequest(String pictureId) {
		return api() + "/pictures/" + enc(pictureId);
	}

	public String createPictureUploadRequest() {
		return api() + "/pictures";
	}

	public String createStreetstylePictureRequest() {
		return api() + "/streetstyle";
	}

	public String createBrowseRequest(BrowseFilter filter, int offset, int limit) {
		String hashtag = filter.getHashtag();
		// A null hashtag leaves the filter out, giving ".../pictures?offset=0&limit=20", while
		// "summer" gives ".../pictures?hashtag=summer&offset=0&limit=20".
		return api() + "/pictures?" + (hashtag == null ? "" : "hashtag=" + enc(hashtag) + "&")
				+ page(offset, limit);
	}

	public String createGetShareRequest(String shareId) {
		return api() + "/shares/" + enc(shareId);
	}

	public String createShareRequest(String shareId) {
		return api() + "/shares/" + enc(shareId);
	}

	public String createSharesRequest() {
		return api() + "/shares";
	}

	public String createGetFeedRequest(int offset, int limit) {
		return api() + "/me/feed?" + page(offset, limit);
	}

	public String createGetCommentRequest(String commentId) {
		return api() + "/comments/" + enc(commentId);
	}

	public String createCommentRequest(String commentId) {
		return api() + "/comments/" + enc(commentId);
	}

	public String createGetCommentsRequest(String pictureId, int offset, int limit) {
		return api() + "/pictures/" + enc(pictureId) + "/comments?" + page(offset, limit);
	}

	public String createPostCommentRequest(String pictureId) {
		return api() + "/pictures/" + enc(pictureId) + "/comments";
	}

	/** contentType is the API type ("picture", "share", ...). */
	public String createLikeRequest(String contentType, String contentId) {
		// contentType is not encoded and is made plural by appending "s", so "picture" with id
		// "42" gives "/v2/pictures/42/like".
		return api() + "/" + contentType + "s/" + enc(contentId) + "/like";
	}

	public String createReportRequest(String contentType, String contentId) {
		return api() + "/" + contentType + "s/" + enc(contentId) + "/reports";
	}

	public String createGetVenueRequest(String venueId) {
		return api() + "/venues/" + enc(venueId);
	}

	// Hashtags

	public String createGetHashtagRequest(String hashtag) {
		return api() + "/hashtags/" + enc(hashtag);
	}

	public String createHashtagSearchRequest(String search, int limit) {
		return api() + "/hashtags?search=" + enc(search) + "&limit=" + limit;
	}

	// Users

	public String createGetUserRequest(String userId) {
		return api() + "/users/" + enc(userId);
	}

	public String createUserSearchRequest(String search, int limit) {
		return api() + "/users?search=" + enc(search) + "&limit=" + limit;
	}

	public String createGetProfilePictureRequest(String userId) {
		// limit=1 asks the list for a single entry.
		return api() + "/users/" + enc(userId) + "/profile-pictures?limit=1";
	}

	public String createGetUserPicturesRequest(String userId, int offset, int limit) {
		return api() + "/users/" + enc(userId) + "/pictures?" + page(offset, limit);
	}

	public String createGetFollowersRequest(String userId, int offset, int limit) {
		return api() + "/users/" + enc(userId) + "/followers?" + page(offset, limit);
	}

	public String createGetFollowingRequest(String userId, int offset, int limit) {
		return api() + "/users/" + enc(userId) + "/following?" + page(offset, limit);
	}

	public String createRelationshipRequest(String userId) {
		return api() + "/me/relationships/" + enc(userId);
	}

	public String createGetRecommendedUsersRequest(int offset, int limit) {
		return api() + "/me/recommended-users?" + page(offset, limit);
	}

	/** Note the order: filter, limit, offset. */
	public String createGetNewConversationRequest(String filter, int limit, int offset) {
		// The filter is encoded; an empty filter still leaves "filter=" with no value in the
		// query.
		return api() + "/me/messageable-users?filter=" + enc(filter) + "&limit=" + limit + "&offset=" + offset;
	}

	// Me

	public String createMeRequest() {
		return api() + "/me";
	}

	public String createGetAccountRequest() {
		return api() + "/me/account";
	}

	public String createAccountRequest() {
		return api() + "/me/account";
	}

	public String createGetNotificationsRequest(int offset, int limit) {
		return api() + "/me/notifications?" + page(offset, limit);
	}

	public String createNotificationsRequest() {
		return api() + "/me/notifications";
	}

	public String createContactsRequest() {
		return api() + "/me/contacts/match";
	}

	public String createInvitationsRequest() {
		return api() + "/me/invitations";
	}

	public String createDevicesRequest() {
		return api() + "/me/devices";
	}

	public String createDeviceRequest(String deviceId) {
		return api() + "/me/devices/" + enc(deviceId);
	}

	// Conversations

	public String createGetConversationsRequest(int offset, int limit) {
		return api() + "/me/conversations?" + page(offset, limit);
	}

	/** DELETE removes the conversation; PATCH {"unread":false} marks it read. */
	public String createConversationRequest(String conversationId) {
		return api() + "/conversations/" + enc(conversationId);
	}

	public String createGetMessagesRequest(String conversationId, int offset, int limit) {
		return api() + "/conversations/" + enc(conversationId) + "/messages?" + page(offset, limit);
	}

	public String createPostMessageRequest(String conversationId) {
		return api() + "/conversations/" + enc(conversationId) + "/messages";
	}

	// Weibo and phone

	public String createGetWeiboNetworkRequest() {
		// Same URL as createWeiboLinkRequest.
		return api() + "/me/networks/sina_weibo";
	}

	public String createWeiboLinkRequest() {
		return api() + "/me/networks/sina_weibo";
	}

	public String createWeiboUnlinkRequest() {
		return api() + "/me/networks/sina_weibo/unlink";
	}
}
