package com.p1.mobile.p1android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.ReadMessage;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.ui.phone.AddressBookActivity;
import com.p1.mobile.p1android.ui.phone.ConversationActivity;
import com.p1.mobile.p1android.ui.phone.FindFriendsActivity;
import com.p1.mobile.p1android.ui.phone.FollowListActivity;
import com.p1.mobile.p1android.ui.phone.HashtagPicturesActivity;
import com.p1.mobile.p1android.ui.phone.LikersWrapperActivity;
import com.p1.mobile.p1android.ui.phone.UserProfileWrapperActivity;
import com.p1.mobile.p1android.ui.view.SwipeRefreshLayout;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Starters of the app's screens and small text, view and device helpers.
 */
public class Utils {

    private static final String ACTION_DEFAULT_START = "com.p1.mobile.p1android.DEFAULT_START";
    private static final String KEY_BACK_RESTART = "KEY_BACK_RESTART";
    private static final String KEY_USER_ID = "userId";
    /** Screens at most this wide get the medium format, wider ones the largest. */
    private static final int MEDIUM_IMAGE_WIDTH = 640;

    // ---------------------------------------------------------------- intents and starters

    /**
     * Enters the app: starts MainActivity, or brings a running one to the front, where onNewIntent
     * sees the extras. startFeed shows the feed tab, openNotifications opens the notifications menu.
     */
    public static Intent createMainActivityIntent(Context context, boolean startFeed, boolean openNotifications) {
        Intent intent = new Intent(ACTION_DEFAULT_START);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (startFeed) {
            intent.putExtra("start_fragment", 0);
        }
        if (openNotifications) {
            intent.putExtra("open_notifications", true);
        }
        return intent;
    }

    public static void startMainActivity(Activity activity, boolean startFeed, boolean openNotifications) {
        activity.startActivity(createMainActivityIntent(activity, startFeed, openNotifications));
    }

    /**
     * backRestart makes back on the profile start MainActivity, for a profile opened from outside
     * the app.
     */
    public static Intent createProfileIntent(Context context, String userId, boolean backRestart) {
        Intent intent = new Intent(context, UserProfileWrapperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_BACK_RESTART, backRestart);
        return intent;
    }

    public static void openProfile(Context context, String userId) {
        context.startActivity(createProfileIntent(context, userId, false));
    }

    /** The 1:1 conversation with the given user. */
    public static Intent createStartConversationIntent(Context context, String userId, boolean backRestart) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_BACK_RESTART, backRestart);
        return intent;
    }

    public static void startConversationActivity(Context context, String userId) {
        context.startActivity(createStartConversationIntent(context, userId, false));
    }

    /** The logged-in user's followers. */
    public static void startFollowersActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FollowListActivity.class).putExtra("type", "followers"));
    }

    /** The users the logged-in user follows. */
    public static void startFollowingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, FollowListActivity.class).putExtra("type", "following"));
    }

    public static void startAddressBookActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AddressBookActivity.class));
    }

    /** The mode is sent as its ordinal. */
    public static void startFindFriendsActivity(Activity activity, FindFriendsActivity.Mode mode) {
        activity.startActivity(new Intent(activity, FindFriendsActivity.class).putExtra("mode", mode.ordinal()));
    }

    /**
     * Who liked a share or a picture. The type is sent by name; the id goes under "share_id" for
     * both kinds.
     */
    public static void startLikerActivity(Activity activity, String contentId, LikerFragment.LikeContentType type) {
        Intent intent = new Intent(activity, LikersWrapperActivity.class);
        intent.putExtra("share_id", contentId);
        intent.putExtra("type", type.name());
        activity.startActivity(intent);
    }

    public static void startHashtagPicturesActivity(Context context, String hashtag) {
        context.startActivity(new Intent(context, HashtagPicturesActivity.class).putExtra("hashtag", hashtag));
    }

    // ---------------------------------------------------------------- text and time

    /** How long ago, shortest unit: "45s", "5m", "2h", "3d", "6w". A null date gives "". */
    public static String getRelativeTime(Date date, Context context) {
        if (date == null) {
            return "";
        }
        long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            return seconds / 60 + "m";
        } else if (seconds < 86400) {
            return seconds / 3600 + "h";
        } else if (seconds < 7 * 86400) {
            return seconds / 86400 + "d";
        }
        return seconds / (7 * 86400) + "w";
    }

    /** "HH:mm" */
    public static String getTimeofDay(Date date) {
        return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /** The day, e.g. "Mar 4, 2014"; a null date gives "", which hides the day header. */
    public static String getDate_Absolute(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Sorts the messages oldest first and groups them by the day they were written. Messages with
     * no time yet go last.
     */
    public static ArrayList<ArrayList<String>> sortAndGroupMessages(ArrayList<String> messageIds) {
        final Map<String, Long> times = new HashMap<String, Long>();
        for (String id : messageIds) {
            Message.MessageIOSession io = ReadMessage.requestMessage(id, null).getIOSession();
            try {
                Date created = io.getCreatedTime();
                times.put(id, created == null ? Long.MAX_VALUE : created.getTime());
            } finally {
                io.close();
            }
        }
        ArrayList<String> sorted = new ArrayList<String>(messageIds);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return times.get(a).compareTo(times.get(b));
            }
        });

        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        Calendar day = Calendar.getInstance();
        int lastDay = -1;
        for (String id : sorted) {
            day.setTimeInMillis(times.get(id));
            int thisDay = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
            if (groups.isEmpty() || thisDay != lastDay) {
                groups.add(new ArrayList<String>());
                lastDay = thisDay;
            }
            groups.get(groups.size() - 1).add(id);
        }
        return groups;
    }

    /** Emoticons are sent as plain text, so the text is shown as it is. */
    public static CharSequence getEmoticons(Context context, String text) {
        return text;
    }

    public static boolean equalsWithNulls(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Drops accents: "Émile" becomes "Emile". */
    public static String stripAccents(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /** The name lower case and without accents, for sorting. */
    public static String getCompareKey(String displayName) {
        return displayName == null ? null : stripAccents(displayName).trim().toLowerCase(Locale.getDefault());
    }

    /**
     * The name lower case and without accents, each word with a space before it: "Anna Bell" gives
     * " anna bell", where a search for " be" finds a word start.
     */
    public static String getSearchKey(String displayName) {
        if (displayName == null) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (String word : getCompareKey(displayName).split("\\s+")) {
            key.append(' ').append(word);
        }
        return key.toString();
    }

    // ---------------------------------------------------------------- views, device and system

    /**
     * Unregisters whatever requester a recycled row holds in its tag. A null view is allowed.
     */
    public static void removeRequester(View convertView) {
        if (convertView == null) {
            return;
        }
        Object tag = convertView.getTag();
        if (tag instanceof IContentRequester) {
            ContentHandler.getInstance().removeRequester((IContentRequester) tag);
        }
        if (tag instanceof IContentRequester.IChildContentRequester) {
            ((IContentRequester.IChildContentRequester) tag).removeChildRequestors();
        }
        if (tag instanceof IContentRequester.IhasTimers) {
            ((IContentRequester.IhasTimers) tag).removeTimer();
        }
    }

    public static Picture.ImageFormat getFullSizeImageFormat(Activity activity) {
        return ScreenUtil.getScreenWidth(activity) > MEDIUM_IMAGE_WIDTH ? Picture.ImageFormat.IMAGE_MAX_2048
                : Picture.ImageFormat.IMAGE_MEDIUM;
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void initSwipeRefreshLayout(Activity activity, SwipeRefreshLayout layout) {
        layout.setColorSchemeResources(R.color.hashtag, R.color.hashtag_light, R.color.hashtag_xlight, R.color.hashtag_light);
    }

    public static void showCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void copyToClipBoard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = ConnectivityUtils.getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The reason this looks like an emulator, e.g. "Fingerprint generic/sdk/...", or null when
     * nothing points to one.
     */
    public static String detectEmulator() {
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
            return "Fingerprint " + Build.FINGERPRINT;
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) {
            return "Model " + Build.MODEL;
        }
        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("_sdk") || Build.PRODUCT.equals("vbox86p")) {
            return "Product " + Build.PRODUCT;
        }
        return null;
    }
}
