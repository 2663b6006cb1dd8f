/*
 * Sends the app's analytics events to two services at once. Most logging methods build an event
 * name, and often a HashMap of string parameters, then pass the same name and the same map to
 * FlurryAgent and to Umeng's MobclickAgent; logCameraError instead reports through each library's
 * onError. Numbers and booleans become text through String.valueOf, and image sizes are bucketed
 * with roundDown before sending. Umeng calls take the application context that getContext reads
 * from P1Application. The one piece of persistent state is a SharedPreferences flag that
 * logDistributorAlternative reads and sets so its report is skipped once the flag is true.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.p1.mobile.p1android.P1Application;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;

/**
 * All members are static, so callers never need an instance; the string constants are the exact
 * event names and parameter keys the two services receive.
 */
public class FlurryLogger {

	public final static String TAG = FlurryLogger.class.getSimpleName();

	/**
	 * Used as the whole event name in logDistributorAlternative, trailing space included, not
	 * joined to any other string.
	 */
	private static final String UNIQUE_DISTRIBUTOR_PREFIX = "Distributor ";
	/**
	 * Parameter key under which logDistributorAlternative sends the token from
	 * DeviceUuidFactory.generateDeviceToken.
	 */
	private static final String DEVICE_TOKEN = "device_token";

	/**
	 * Parameter key filled by logSuccessfulAuthentication with its type argument; the public
	 * AUTHENTICATION_* strings below are not read anywhere in this class.
	 */
	private static final String AUTHENTICATION_KEY = "Authentication type";
	public static final String AUTHENTICATION_NEW_PHONE_NUMBER = "New Phone Number";
	public static final String AUTHENTICATION_EXISTING_WEIBO = "Existing Weibo";
	public static final String AUTHENTICATION_NEW_WEIBO = "New Weibo";
	public static final String AUTHENTICATION_NEW_EMAIL = "New Email";
	public static final String AUTHENTICATION_MIGRATION = "Migration";
	public static final String AUTHENTICATION_ACTIVATION = "Activation";

	public static final String AUTHENTICATION_COM = "P1.com";
	public static final String AUTHENTICATION_CN = "P1.cn";

	/**
	 * Key that logSignupStartSettingPicture sets to CAMERA or GALLERY; CAMERA has the same text as
	 * SHARE_FLOW_CAMERA.
	 */
	private static final String PICTURE_TYPE = "Picture type";

	private static final String CAMERA = "Camera";
	private static final String GALLERY = "Gallery";

	public static final String SHARE_FLOW_P1_GALLERY = "P1 Gallery";
	public static final String SHARE_FLOW_DEVICE_GALLERY = "Device Gallery";
	public static final String SHARE_FLOW_CAMERA = "Camera";

	/**
	 * Public button labels; logTabBarButtonClick accepts any string and sends it unchanged under
	 * the "Button" key.
	 */
	public static final String TABBAR_FEED_BUTTON = "Feed";
	public static final String TABBAR_FOLLOWER_BUTTON = "Follower";
	public static final String TABBAR_BROWSE_BUTTON = "Browse";
	public static final String TABBAR_CHAT_BUTTON = "Chat";
	public static final String TABBAR_SHARE_BUTTON = "Share";

	/**
	 * Event name and the four parameter keys that logJpegCompression fills.
	 */
	public static final String COMPRESS_EVENT = "Image compression for sending";
	public static final String COMPRESS_IMAGE_BYTE_SIZE = "size in bytes";
	public static final String COMPRESS_IMAGE_BITMAP_BYTE_SIZE = "bitmap size in bytes";
	public static final String COMPRESS_IMAGE_COMPRESSION_LEVEL = "compression";
	public static final String COMPRESS_IMAGE_DIMENSIONS = "dimension";

	/**
	 * Public interaction labels not read in this class; logFeedItemIteraction forwards whatever
	 * string it is given.
	 */
	public static final String FEED_ITEM_COMMENTS_INTERACTION = "Comments interaction";
	public static final String FEED_ITEM_LIKE_INTERACTION = "Like interaction";
	public static final String FEED_ITEM_LIKER_INTERACTION = "Liker interaction";
	public static final String FEED_ITEM_DATE_INTERACTION = "Date interaction";
	public static final String FEED_ITEM_LOCATION_INTERACTION = "Location interaction";
	public static final String FEED_ITEM_PICTURE_INTERACTION = "Picture interaction";
	public static final String FEED_ITEM_USER_PROFILE_INTERACTION = "User Profile interaction";
	public static final String FEED_ITEM_CAPTION_INTERACTION = "Caption interaction";

	/**
	 * Renaming any of these changes the event name recorded by both services, since the same
	 * constant goes to each.
	 */
	private static final String SUCCESSFUL_AUTHENTICATION_EVENT = "Successfully Authenticate";
	private static final String FAIL_AUTHENTICATION_EVENT = "Failed Authentication";
	private static final String DISPLAYED_ERROR = "Displayed error";
	private static final String LOGOUT_EVENT = "Logout";
	private static final String PICTURE_EVENT = "Picture View";
	private static final String VISIT_PROFILE_EVENT = "Visit Profile";
	private static final String TABBAR_BUTTON_CLICK_EVENT = "Tabbar Button Clicked";
	private static final String FILTER_PREVIEW_EVENT = "Filter Preview";
	private static final String CONTECTUAL_BACK_EVENT = "Contextual Back";
	private static final String CANCEL_WEBVIEW_EVENT = "Canceled WebView";
	private static final String WEBVIEW_ACTIVATION_ENTERED = "WebView Activation entered";
	private static final String WEBVIEW_WEIBO_TOKEN_ENTERED = "WebView Weibo token entered";
	private static final String WEIBO_SIGNUP_ENTERED = "Weibo signup entered";
	private static final String EMAIL_SIGNUP_ENTERED = "Email signup entered";
	private static final String PHONE_SIGNUP_ENTERED = "Phone signup entered";
	private static final String MIGRATE_SIGNUP_ENTERED = "Migration signup entered";
	private static final String SHARE_INTERACTION_EVENT = "Share Interaction";
	private static final String SHARE_FLOW_EVENT = "Share";
	private static final String DISTRIBUTOR_EVENT = "Welcome shown";
	private static final String STREETSTYLE_RECEIVED = "Streetstyle received";
	private static final String STREETSTYLE_SHARED = "Streetstyle shared";
	private static final String EMULATOR_DETECTED = "Emulator detected";
	private static final String NORMALIZED_CAPTION = "Hashtags from normalized caption";
	private static final String NON_NORMALIZED_CAPTION = "Hashtags from non-normalized caption";
	private static final String FILTER_ENTERED_EVENT = "Browse filter entered";
	private static final String SEARCH_HASHTAG_ENTERED = "Hashtag search entered";
	private static final String SEARCH_MEMBER_ENTERED = "Member search entered";
	private static final String HASHTAG_CLICK_FEED = "Hashtag clicked in feed";
	private static final String HASHTAG_CLICK_HASHTAG_SEARCH = "Hashtag clicked in Hashtag search";
	private static final String HASHTAG_CLICK_PICTURE_VIEW = "Hashtag clicked in Picture view";
	private static final String HASHTAG_SEARCH_CANCEL = "Hashtag search All Pictures clicked";
	private static final String FIND_FRIENDS_ENTERED = "Find friends entered";
	private static final String ADDRESS_BOOK_ENTERED = "Address book entered";
	private static final String PHONE_NUMBER_READ_SUCCESSFUL = "Phone number read successful";
	private static final String PHONE_NUMBER_READ_FAIL = "Phone number not saved";
	private static final String ADDRESS_BOOK_INVITE = "Address book invite";
	private static final String INVITATION_TYPE = "Invitation type";
	private static final String ADDRESS_BOOK_INVITE_CONFIRM = "Address book invite confirm";
	private static final String NOTIFICATION_ENTER_SETTINGS = "Enter settings from notifications";
	private static final String NOTIFICATION_ENTER_PROFILE = "Enter own profile from notifications";
	private static final String SIGNUP_FAILURE_EMAIL_TAKEN = "Signup failure: Email taken";
	private static final String SIGNUP_FAILURE_UNKNOWN = "Signup failure: Unknown";
	private static final String SIGNUP_FAILURE_EXPIRED_CODE = "Signup failure: Confirmation code expired / invalid";
	private static final String SIGNUP_FAILURE_BADLY_FILLED_INFORMATION = "Signup failure: Badly filled information";
	private static final String SIGNUP_ATTEMPT_CHANGE_PROFILE_PICTURE = "Signup attempt change profile picture";
	private static final String SIGNUP_SUCCESSFULLY_CHANGE_PROFILE_PICTURE = "Signup successfully change profile picture";
	private static final String SIGNUP_ERROR_DISPLAYED = "Signup error displayed";
	private static final String SIGNUP_FAILED_PRELOAD_FOR_MIGRATION = "Signup failed preload for migration";
	private static final String SIGNUP_FAILED_PRELOAD_FOR_WEIBO = "Signup failed preload for weibo";
	private static final String SIGNUP_PICTURE_SUCCESSFULLY_PRELOADED = "Signup picture successfully preloaded";
	private static final String SIGNUP_SMS_SENT = "Signup sms sent";
	private static final String SIGNUP_HEED_NO_PICTURE_WARNING = "Signup heed no picture warning";
	private static final String ENTERED_WECHAT_ACTIVITY = "Entered WeChat activity";
	private static final String ATTEMPT_WECHAT_SHARE = "Attempt WeChat share";
	private static final String FAULTY_TIME_PARSING = "Time parsing failure";
	/**
	 * SharedPreferences key rather than an event name: a boolean that logDistributorAlternative
	 * sets to true when it sends its one-time report.
	 */
	private static final String PREF_DISTRIBUTOR_REPORTED = "has_sent_distributor";
	private static final String TANTAN_PROMOTION_CLICKED = "Tantan promotion clicked";

	/*
	 * Return the application context. Needs to be called AFTER setting the
	 * application context in P1Application
	 */
	private static Context getContext() {
		return P1Application.getP1ApplicationContext();
	}

	/**
	 * Sends FILTER_PREVIEW_EVENT with the filter name and the click count as text, e.g. 3 clicks
	 * becomes "3".
	 */
	public static void logClickWithFlurry(String filterName, int clicks) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Filter", filterName);
		event.put("Click count", String.valueOf(clicks));
		FlurryAgent.logEvent(FILTER_PREVIEW_EVENT, event);
		// getContext supplies the application context that Umeng's calls require; Flurry's calls
		// take none.
		MobclickAgent.onEvent(getContext(), FILTER_PREVIEW_EVENT, event);
	}

	/**
	 * The three counters become string parameters, e.g. (12, 3, 5) sends "12", "3" and "5".
	 */
	public static void logPictureViewed(int imagesSeen, int imagesLiked,
			int commentsShown) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Images seen", String.valueOf(imagesSeen));
		event.put("Images liked", String.valueOf(imagesLiked));
		event.put("Comments shown", String.valueOf(commentsShown));
		FlurryAgent.logEvent(PICTURE_EVENT, event);
		MobclickAgent.onEvent(getContext(), PICTURE_EVENT, event);
	}

	/**
	 * The flag is sent as the text "true" or "false".
	 */
	public static void logBackEvent(boolean contextualBackUsed) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Is contextual back button used",
				String.valueOf(contextualBackUsed));
		FlurryAgent.logEvent(CONTECTUAL_BACK_EVENT, event);
		MobclickAgent.onEvent(getContext(), CONTECTUAL_BACK_EVENT, event);
	}

	/**
	 * The accessor argument is stored under the "Gender" key next to the user id.
	 */
	public static void logProfileVisited(String userId, String accessor) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("User id", userId);
		event.put("Gender", accessor);
		FlurryAgent.logEvent(VISIT_PROFILE_EVENT, event);
		MobclickAgent.onEvent(getContext(), VISIT_PROFILE_EVENT, event);
	}

	public static void logTabBarButtonClick(String buttonName) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Button", buttonName);
		FlurryAgent.logEvent(TABBAR_BUTTON_CLICK_EVENT, event);
		MobclickAgent.onEvent(getContext(), TABBAR_BUTTON_CLICK_EVENT, event);
	}

	/**
	 * Sends the origin, the image count and the geotag flag as text, plus the filter name when one
	 * is given.
	 */
	public static void logShareFlow(String origin, boolean shareToWechat,
			int numberOfImages, boolean isGeotagged, String filter) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Share frome", origin);
		event.put("Image count", String.valueOf(numberOfImages));
		event.put("Has location", String.valueOf(isGeotagged));
		// A null filter throws NullPointerException here; an empty one leaves "Selected filter"
		// out of the map entirely.
		if (!filter.equals("")) {
			event.put("Selected filter", filter);
		}
		FlurryAgent.logEvent(SHARE_FLOW_EVENT, event);
		MobclickAgent.onEvent(getContext(), SHARE_FLOW_EVENT, event);
	}

	/**
	 * SHARE_INTERACTION_EVENT serves both as the event name and as the single parameter key, whose
	 * value is the interaction type.
	 */
	public static void logFeedItemIteraction(String interactionType) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put(SHARE_INTERACTION_EVENT, interactionType);
		FlurryAgent.logEvent(SHARE_INTERACTION_EVENT, event);
		MobclickAgent.onEvent(getContext(), SHARE_INTERACTION_EVENT, event);
	}

	/**
	 * Sizes are bucketed before sending, which groups nearby values together: the compressed size
	 * down to a multiple of 25000 and the bitmap size to a multiple of 100000, e.g. 137000 becomes
	 * "125000" and 2450000 becomes "2400000". The compression level is sent unchanged.
	 */
	public static void logJpegCompression(int compressedSize,
			int originalBitmapSize, int compression, int width,
			int height) {
		HashMap<String, String> eventArguments = new HashMap<String, String>();
		eventArguments.put(COMPRESS_IMAGE_BYTE_SIZE,
				String.valueOf(roundDown(compressedSize, 25000)));
		eventArguments.put(COMPRESS_IMAGE_BITMAP_BYTE_SIZE,
				String.valueOf(roundDown(originalBitmapSize, 100000)));
		eventArguments.put(COMPRESS_IMAGE_COMPRESSION_LEVEL,
				String.valueOf(compression));

		// Width and height are joined with an "x", e.g. 1024 and 768 give "1024x768".
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(width)).append("x").append(height);
		eventArguments.put(COMPRESS_IMAGE_DIMENSIONS, sb.toString());

		FlurryAgent.logEvent(COMPRESS_EVENT, eventArguments);
		MobclickAgent.onEvent(getContext(), COMPRESS_EVENT, eventArguments);
	}

	/**
	 * The type string goes under AUTHENTICATION_KEY without any check against the AUTHENTICATION_*
	 * constants.
	 */
	public static void logSuccessfulAuthentication(String type) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put(AUTHENTICATION_KEY, type);
		FlurryAgent.logEvent(SUCCESSFUL_AUTHENTICATION_EVENT, event);
		MobclickAgent.onEvent(getContext(), SUCCESSFUL_AUTHENTICATION_EVENT,
				event);
	}

	/**
	 * Like the other parameterless methods below, this sends only the event name to both services,
	 * with no parameter map.
	 */
	public static void logCanceledWebView() {
		FlurryAgent.logEvent(CANCEL_WEBVIEW_EVENT);
		MobclickAgent.onEvent(getContext(), CANCEL_WEBVIEW_EVENT);
	}

	public static void logFailedAuthentication() {
		FlurryAgent.logEvent(FAIL_AUTHENTICATION_EVENT);
		MobclickAgent.onEvent(getContext(), FAIL_AUTHENTICATION_EVENT);
	}

	public static void logMigrationEntered() {
		FlurryAgent.logEvent(MIGRATE_SIGNUP_ENTERED);
		MobclickAgent.onEvent(getContext(), MIGRATE_SIGNUP_ENTERED);
	}

	public static void logWebViewActivation() {
		FlurryAgent.logEvent(WEBVIEW_ACTIVATION_ENTERED);
		MobclickAgent.onEvent(getContext(), WEBVIEW_ACTIVATION_ENTERED);
	}

	public static void logWebViewWeiboToken() {
		FlurryAgent.logEvent(WEBVIEW_WEIBO_TOKEN_ENTERED);
		MobclickAgent.onEvent(getContext(), WEBVIEW_WEIBO_TOKEN_ENTERED);
	}

	public static void logWeiboSignupEntered() {
		FlurryAgent.logEvent(WEIBO_SIGNUP_ENTERED);
		MobclickAgent.onEvent(getContext(), WEIBO_SIGNUP_ENTERED);
	}

	public static void logEmailSignupEntered() {
		FlurryAgent.logEvent(EMAIL_SIGNUP_ENTERED);
		MobclickAgent.onEvent(getContext(), EMAIL_SIGNUP_ENTERED);
	}

	public static void logPhoneSignupEntered() {
		FlurryAgent.logEvent(PHONE_SIGNUP_ENTERED);
		MobclickAgent.onEvent(getContext(), PHONE_SIGNUP_ENTERED);
	}

	public static void logLogout() {
		FlurryAgent.logEvent(LOGOUT_EVENT);
		MobclickAgent.onEvent(getContext(), LOGOUT_EVENT);
	}

	public static void logStreetstyleReceived() {
		FlurryAgent.logEvent(STREETSTYLE_RECEIVED);
		MobclickAgent.onEvent(getContext(), STREETSTYLE_RECEIVED);
	}

	public static void logStreetstyleShared() {
		FlurryAgent.logEvent(STREETSTYLE_SHARED);
		MobclickAgent.onEvent(getContext(), STREETSTYLE_SHARED);
	}

	/**
	 * Runs the emulator check first, so an EMULATOR_DETECTED event, when one is sent, precedes
	 * DISTRIBUTOR_EVENT; logDistributorAlternative runs last.
	 */
	public static void logDistributor() {
		logEmulator();
		HashMap<String, String> event = new HashMap<String, String>();
		String distributor = "";
		if (distributor.isEmpty()) {
			distributor = "No distributor";
		}
		event.put("Distributor", distributor);
		FlurryAgent.logEvent(DISTRIBUTOR_EVENT, event);
		MobclickAgent.onEvent(getContext(), DISTRIBUTOR_EVENT, event);

		logDistributorAlternative();
	}

	/*
	 * Reports the distributor once per install, together with the device token
	 */
	private static void logDistributorAlternative() {
		// The "p1pref" file holds the flag that makes this report happen at most once per install.
		SharedPreferences sp = P1Application.getP1ApplicationContext()
				.getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE);
		String distributor = "";
		if (!distributor.isEmpty()) {
			// A missing flag reads as false, so the first call after install reaches the report.
			boolean hasSentDistributor = sp.getBoolean(
					PREF_DISTRIBUTOR_REPORTED, false);
			if (!hasSentDistributor) {
				HashMap<String, String> event = new HashMap<String, String>();
				event.put(DEVICE_TOKEN, DeviceUuidFactory.generateDeviceToken());
				// The flag is committed synchronously before either service is called, so a later
				// call sees true and skips the report even if the logging below throws.
				sp.edit().putBoolean(PREF_DISTRIBUTOR_REPORTED, true).commit();
				FlurryAgent.logEvent(UNIQUE_DISTRIBUTOR_PREFIX, event);
				MobclickAgent.onEvent(getContext(), UNIQUE_DISTRIBUTOR_PREFIX,
						event);
			}
		}
	}

	/**
	 * Utils.detectEmulator returns a reason string or null; only a non-null reason produces
	 * EMULATOR_DETECTED, with that reason as its "Reason" parameter.
	 */
	private static void logEmulator() {
		String result = Utils.detectEmulator();
		if (result != null) {
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("Reason", result);
			FlurryAgent.logEvent(EMULATOR_DETECTED, event);
			MobclickAgent.onEvent(getContext(), EMULATOR_DETECTED, event);
		}
	}

	/**
	 * Rounds toward zero to a multiple of base using Java's remainder, e.g. (137000, 25000) gives
	 * remainder 12000 and result 125000, while (-30000, 25000) gives remainder -5000 and result
	 * -25000. A base of 0 throws ArithmeticException.
	 */
	private static int roundDown(int num, int base) {
		int remainder = num % base;
		num = num - remainder;
		return num;
	}

	/**
	 * allMatched picks which of two event names is sent. Both counts are always included, and the
	 * caption text basis is added only when missedMentions is above zero, e.g. 4 spans with 1
	 * missed includes the text, 4 with 0 missed does not.
	 */
	public static void logCaptionNormalization(boolean allMatched,
			int totalMentions, int missedMentions, String basis) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Hashtag span count", String.valueOf(totalMentions));
		event.put("Missed count", String.valueOf(missedMentions));
		if (missedMentions > 0) {
			event.put("Text", basis);
		}
		if (allMatched) {
			FlurryAgent.logEvent(NORMALIZED_CAPTION, event);
			MobclickAgent.onEvent(getContext(), NORMALIZED_CAPTION, event);
		} else {
			FlurryAgent.logEvent(NON_NORMALIZED_CAPTION, event);
			MobclickAgent.onEvent(getContext(), NON_NORMALIZED_CAPTION, event);
		}
	}

	/**
	 * Flurry receives the throwable itself plus a message, while Umeng gets only one string made
	 * of the title, a newline and e.getMessage(). A null message appears as "null" in both
	 * strings; a null e throws NullPointerException.
	 */
	public static void logCameraError(Throwable e) {
		FlurryAgent.onError(
				"Camera preview failure",
				"Failed to initiate camera preview due to " + e.getMessage(), e);
		MobclickAgent.onError(getContext(), "Camera preview failure \n"
				+ e.getMessage());
	}

	/**
	 * The search, hashtag, friends, address book and notification events below carry no
	 * parameters.
	 */
	public static void logBrowseFilterEntered() {
		FlurryAgent.logEvent(FILTER_ENTERED_EVENT);
		MobclickAgent.onEvent(getContext(), FILTER_ENTERED_EVENT);
	}

	public static void logHashtagSearchEntered() {
		FlurryAgent.logEvent(SEARCH_HASHTAG_ENTERED);
		MobclickAgent.onEvent(getContext(), SEARCH_HASHTAG_ENTERED);
	}

	public static void logMemberSearchEntered() {
		FlurryAgent.logEvent(SEARCH_MEMBER_ENTERED);
		MobclickAgent.onEvent(getContext(), SEARCH_MEMBER_ENTERED);
	}

	public static void logHashtagClickFeed() {
		FlurryAgent.logEvent(HASHTAG_CLICK_FEED);
		MobclickAgent.onEvent(getContext(), HASHTAG_CLICK_FEED);
	}

	public static void logHashtagClickSearch() {
		FlurryAgent.logEvent(HASHTAG_CLICK_HASHTAG_SEARCH);
		MobclickAgent.onEvent(getContext(), HASHTAG_CLICK_HASHTAG_SEARCH);
	}

	public static void logHashtagClickPictureView() {
		FlurryAgent.logEvent(HASHTAG_CLICK_PICTURE_VIEW);
		MobclickAgent.onEvent(getContext(), HASHTAG_CLICK_PICTURE_VIEW);
	}

	public static void logHashtagSearchCancel() {
		FlurryAgent.logEvent(HASHTAG_SEARCH_CANCEL);
		MobclickAgent.onEvent(getContext(), HASHTAG_SEARCH_CANCEL);
	}

	public static void logFindFriendsEntered() {
		FlurryAgent.logEvent(FIND_FRIENDS_ENTERED);
		MobclickAgent.onEvent(getContext(), FIND_FRIENDS_ENTERED);
	}

	public static void logAddressBookEntered() {
		FlurryAgent.logEvent(ADDRESS_BOOK_ENTERED);
		MobclickAgent.onEvent(getContext(), ADDRESS_BOOK_ENTERED);
	}

	public static void logSuccessfulPhoneNumber() {
		FlurryAgent.logEvent(PHONE_NUMBER_READ_SUCCESSFUL);
		MobclickAgent.onEvent(getContext(), PHONE_NUMBER_READ_SUCCESSFUL);
	}

	public static void logUnreadPhoneNumber() {
		FlurryAgent.logEvent(PHONE_NUMBER_READ_FAIL);
		MobclickAgent.onEvent(getContext(), PHONE_NUMBER_READ_FAIL);
	}

	public static void logInviteInitiation() {
		FlurryAgent.logEvent(ADDRESS_BOOK_INVITE);
		MobclickAgent.onEvent(getContext(), ADDRESS_BOOK_INVITE);
	}

	/**
	 * The type string is sent under INVITATION_TYPE unchanged.
	 */
	public static void logInviteConfirm(String type) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put(INVITATION_TYPE, type);
		FlurryAgent.logEvent(ADDRESS_BOOK_INVITE_CONFIRM, event);
		MobclickAgent.onEvent(getContext(), ADDRESS_BOOK_INVITE_CONFIRM, event);
	}

	public static void logEnterSettingsClick() {
		FlurryAgent.logEvent(NOTIFICATION_ENTER_SETTINGS);
		MobclickAgent.onEvent(getContext(), NOTIFICATION_ENTER_SETTINGS);
	}

	public static void logNotificationProfileClick() {
		FlurryAgent.logEvent(NOTIFICATION_ENTER_PROFILE);
		MobclickAgent.onEvent(getContext(), NOTIFICATION_ENTER_PROFILE);
	}

	// Signup use cases
	public static void logSignupEmailTakenFailure() {
		FlurryAgent.logEvent(SIGNUP_FAILURE_EMAIL_TAKEN);
		MobclickAgent.onEvent(getContext(), SIGNUP_FAILURE_EMAIL_TAKEN);
	}

	public static void logSignupUnknownFailure() {
		FlurryAgent.logEvent(SIGNUP_FAILURE_UNKNOWN);
		MobclickAgent.onEvent(getContext(), SIGNUP_FAILURE_UNKNOWN);
	}

	public static void logSignupExpiredCode() {
		FlurryAgent.logEvent(SIGNUP_FAILURE_EXPIRED_CODE);
		MobclickAgent.onEvent(getContext(), SIGNUP_FAILURE_EXPIRED_CODE);
	}

	public static void logSignupBadlyFilledInformation() {
		FlurryAgent.logEvent(SIGNUP_FAILURE_BADLY_FILLED_INFORMATION);
		MobclickAgent.onEvent(getContext(),
				SIGNUP_FAILURE_BADLY_FILLED_INFORMATION);
	}

	/**
	 * Exactly one picture source goes in the map: true sends CAMERA, false sends GALLERY.
	 */
	public static void logSignupStartSettingPicture(boolean isCamera) {
		HashMap<String, String> event = new HashMap<String, String>();
		if (isCamera) {
			event.put(PICTURE_TYPE, CAMERA);
		} else {
			event.put(PICTURE_TYPE, GALLERY);
		}
		FlurryAgent.logEvent(SIGNUP_ATTEMPT_CHANGE_PROFILE_PICTURE, event);
		MobclickAgent.onEvent(getContext(), SIGNUP_ATTEMPT_CHANGE_PROFILE_PICTURE,
				event);
	}

	public static void logSignupSuccessfullySetPicture() {
		FlurryAgent.logEvent(SIGNUP_SUCCESSFULLY_CHANGE_PROFILE_PICTURE);
		MobclickAgent.onEvent(getContext(), SIGNUP_SUCCESSFULLY_CHANGE_PROFILE_PICTURE);
	}

	/*
	 * Logs the English version of the displayed error string, then restores
	 * the original locale. Creating Resources objects makes this expensive.
	 */
	public static void logSignupErrorMesageDisplayed(int stringId, Context cxt) {
		// The US-locale Resources built below share the context's AssetManager and display
		// metrics, so the same string id resolves against the same assets.
		Resources currentRes = cxt.getResources();
		AssetManager assets = currentRes.getAssets();
		DisplayMetrics metrics = currentRes.getDisplayMetrics();
		// A copy is edited so the context's own Configuration object keeps its locale; the old
		// locale is saved for the rebuild below.
		Configuration config = new Configuration(currentRes.getConfiguration());
		Locale currentLocale = config.locale;
		config.locale = Locale.US;
		String dafaultString = null;
		Resources defaultRes = new Resources(assets, metrics, config);
		// getString throws Resources.NotFoundException when stringId has no resource, before any
		// event is built.
		dafaultString = defaultRes.getString(stringId);

		HashMap<String, String> event = new HashMap<String, String>();
		event.put(DISPLAYED_ERROR, dafaultString);

		// A Resources built on a shared AssetManager can reconfigure that manager, so a second one
		// is built with the saved locale to put the original locale back.
		config.locale = currentLocale;
		currentRes = new Resources(assets, metrics, config);

		// Only the US-locale text is logged, so one error shows up under one value whatever
		// language the user sees.
		FlurryAgent.logEvent(SIGNUP_ERROR_DISPLAYED, event);
		MobclickAgent.onEvent(getContext(), SIGNUP_ERROR_DISPLAYED, event);
	}

	/**
	 * Preload failures for migration and for Weibo are separate parameterless events.
	 */
	public static void logFailedMigrationPreload() {
		FlurryAgent.logEvent(SIGNUP_FAILED_PRELOAD_FOR_MIGRATION);
		MobclickAgent.onEvent(getContext(), SIGNUP_FAILED_PRELOAD_FOR_MIGRATION);
	}

	public static void logFailedWeiboPreload() {
		FlurryAgent.logEvent(SIGNUP_FAILED_PRELOAD_FOR_WEIBO);
		MobclickAgent.onEvent(getContext(), SIGNUP_FAILED_PRELOAD_FOR_WEIBO);
	}

	public static void logSignupPreloadedPicture() {
		FlurryAgent.logEvent(SIGNUP_PICTURE_SUCCESSFULLY_PRELOADED);
		MobclickAgent.onEvent(getContext(), SIGNUP_PICTURE_SUCCESSFULLY_PRELOADED);
	}

	public static void logSignupSmsSent() {
		FlurryAgent.logEvent(SIGNUP_SMS_SENT);
		MobclickAgent.onEvent(getContext(), SIGNUP_SMS_SENT);
	}

	/**
	 * Records that the user went on past the no-picture warning; no parameters are sent.
	 */
	public static void logSignupHeedNoPictureWarning() {
		FlurryAgent.logEvent(SIGNUP_HEED_NO_PICTURE_WARNING);
		MobclickAgent.onEvent(getContext(), SIGNUP_HEED_NO_PICTURE_WARNING);
	}

	public static void logWechatActivityStarted() {
		FlurryAgent.logEvent(ENTERED_WECHAT_ACTIVITY);
		MobclickAgent.onEvent(getContext(), ENTERED_WECHAT_ACTIVITY);
	}

	public static void logWechatShare() {
		FlurryAgent.logEvent(ATTEMPT_WECHAT_SHARE);
		MobclickAgent.onEvent(getContext(), ATTEMPT_WECHAT_SHARE);

	}

	/**
	 * The raw API time string is sent exactly as received, so the value that failed to parse
	 * appears in the event.
	 */
	public static void logFaultyTimeParsing(String apiTime) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Api time", apiTime);

		FlurryAgent.logEvent(FAULTY_TIME_PARSING, event);
		MobclickAgent.onEvent(getContext(), FAULTY_TIME_PARSING, event);
	}

	/**
	 * The last of the parameterless events: only the name is sent to both services.
	 */
	public static void logTantanPromotionClick() {
		FlurryAgent.logEvent(TANTAN_PROMOTION_CLICKED);
		MobclickAgent.onEvent(getContext(), TANTAN_PROMOTION_CLICKED);
	}

}
