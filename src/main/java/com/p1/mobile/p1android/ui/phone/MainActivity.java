/*
 * Hosts the signed-in home screen: onCreate sends the user to GetStartedActivity and finishes when
 * the application reports no login, otherwise it builds a right-side SlidingMenu holding a
 * MenuFragment, sets the main layout and shows the feed unless the launching intent asks for
 * another tab. The four tab fragments share one frame and are switched by hiding all and showing
 * one, found by the FRAGMENT_TAGS entries that FragmentIndex indexes. Every SlidingMenu call is
 * delegated to mHelper, which must exist before any content is set. Preference counters updated on
 * each creation decide whether a one-time promotion screen opens.
 */
package com.p1.mobile.p1android.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.background.BackgroundNetworkService;
import com.p1.mobile.p1android.content.logic.WriteDevice;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.fragment.BrowseFeedFragment;
import com.p1.mobile.p1android.ui.fragment.BrowsePicturesFragment;
import com.p1.mobile.p1android.ui.fragment.ConversationsFragment;
import com.p1.mobile.p1android.ui.fragment.FollowListListener;
import com.p1.mobile.p1android.ui.fragment.MeFragment;
import com.p1.mobile.p1android.ui.fragment.MenuFragment;
import com.p1.mobile.p1android.ui.listeners.NavigationListener;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.ui.view.KeyboardDetectorFrameLayout;
import com.p1.mobile.p1android.ui.widget.NavigationBar;
import com.p1.mobile.p1android.util.SdkUtils;
import com.p1.mobile.p1android.util.Utils;
import com.p1.mobile.p1android.wechat.WeChatLauncherListener;

public class MainActivity extends FlurryActivity implements SlidingActivityBase,
        NavigationListener, KeyboardDetectorFrameLayout.IKeyboardChanged, OnStartProfileListener, FollowListListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    public static final int PICTURE_VIEW_REQUEST_CODE = 1001;
    /**
     * If this action is started from other application, we are interested in the starting
     * fragment's index. mFragmentIndex will be the index and keeps using this variable to launch
     * desired fragment
     */
    public static final String KEY_START_SPECIFIC_FRAGMENT = "start_fragment";
    public static final String KEY_OPEN_NOTIFICATIONS = "open_notifications";
    /**
     * Only the logged-in user whose id equals this value gets the RenderScript and Baidu maps load
     * toasts from reportRenderscript and reportBaiduMaps.
     */
    private static final String USERE_ID = "22702";

    public static final int HASHTAG_PICK_REQUEST = 4000;

    /**
     * The order must match the FragmentIndex constants, and each tag is the simple class name,
     * which pushFragment also uses as the tag when adding, so lookups by these tags find the added
     * instances.
     */
    private static String[] FRAGMENT_TAGS = { BrowseFeedFragment.class.getSimpleName(),
            BrowsePicturesFragment.class.getSimpleName(), MeFragment.class.getSimpleName(),
            ConversationsFragment.class.getSimpleName() };

    public static class FragmentIndex {
        public final static int FEED = 0;
        public final static int BROWSE = 1;
        public final static int FOLLOWING = 2;
        public final static int MESSAGE = 3;
    }

    /**
     * Holds a FragmentIndex value; onBackPressed uses it to pick the tab fragment whose child back
     * stack is popped first.
     */
    private int mFragmentIndex = FragmentIndex.FEED;
    private MenuFragment mNotificationFragment;
    /**
     * Created in onNewIntent only when a share intent carries both street-style extras; onPause
     * drops it once pause() returns true, and onDestroy destroys it if still held.
     */
    private WeChatLauncherListener mWeChatListener;

    private SlidingActivityHelper mHelper;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist before setBehindContentView and setContentView below, because both
        // overrides forward to it.
        mHelper = new SlidingActivityHelper(this);
        mHelper.onCreate(savedInstanceState);

        // set the Behind View
        setBehindContentView(R.layout.menu_frame);

        // redirects to login if we're still supposed to be logged out.
        if (!checkLogin()) {
            // Everything from here runs only for a logged-in user; when checkLogin redirects, the
            // activity is already finishing and no menu, content or navigation is set up.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mNotificationFragment = MenuFragment.newInstance();
            ft.replace(R.id.menu_frame, mNotificationFragment);
            ft.commit();

            // customize the SlidingMenu
            SlidingMenu sm = getSlidingMenu();
            sm.setShadowWidthRes(R.dimen.shadow_width);
            sm.setShadowDrawable(R.drawable.slide_shadow);
            sm.setBehindOffsetRes(R.dimen.actionbar_height);
            sm.setAboveOffsetRes(R.dimen.actionbar_height);
            sm.setFadeDegree(0.3f);
            // The MenuFragment doubles as the closed listener, so it is told when the sliding menu
            // closes.
            sm.setOnClosedListener(mNotificationFragment);
            sm.setMode(SlidingMenu.RIGHT);
            sm.setTouchModeAbove(1);
            setContentView(R.layout.main_activity);
            // The same frame that pushFragment adds tab fragments into also reports keyboard
            // changes back to this activity, whose callbacks do nothing.
            KeyboardDetectorFrameLayout keyboardView = (KeyboardDetectorFrameLayout) findViewById(R.id.replacableFrame);
            keyboardView.setKeyboardStateChangedListener(this);
            // Update the device information on the server
            WriteDevice.updateDevice();
            BackgroundNetworkService.sendResetTimerIntent();
            // autoNavigate returns false when the intent has no start-fragment extra, when the
            // navigation bar is not found, or when FEED is asked for before the feed fragment
            // exists; in each case the feed is shown here instead.
            if (!autoNavigate(getIntent())) {
                navigateToFeed();
            }
            // Both checks act only for the user id in USERE_ID and otherwise return at once.
            reportRenderscript();
            reportBaiduMaps();
            // The counters are written before showTantanPromotion reads them, so the current
            // launch is already counted when the thresholds are checked.
            storeNotOnWifiCounter();
            storeLogin();
            showTantanPromotion();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem item = menu.findItem(R.id.action_notification);

        // When SdkUtils.hasHoneycomb() holds, a custom action view replaces the item, and taps on
        // a custom action view do not reach the item's click listener, so the view gets its own
        // listener; otherwise the plain menu item listener is used.
        if (SdkUtils.hasHoneycomb()) {
            item.setActionView(LayoutInflater.from(this).inflate(R.layout.notification_view, null));
            item.getActionView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Close the keyboard before opening the sliding menu.
                    InputMethodManager imm = (InputMethodManager) MainActivity.this
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

                    navigateToNotifications();
                }
            });
        } else {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    navigateToNotifications();
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so if the application no longer reports a login the user
        // is sent to GetStartedActivity and this activity finishes.
        checkLogin();
        if (mWeChatListener != null) {
            mWeChatListener.resume();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWeChatListener != null) {
            // Clearing the field lets a later share intent create a new listener, since
            // onNewIntent only creates one while the field is null.
            if (mWeChatListener.pause()) {
                mWeChatListener = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Share id resultCode " + resultCode);
        Log.d(TAG, "Share id requestCode " + requestCode);
    }

    /**
     * Redirect to login if we are not logged in.
     */
    private boolean checkLogin() {
        boolean redirected = false;
        // Returns true when it redirected, so onCreate treats true as the signal to skip all
        // setup.
        if (!((P1Application) getApplication()).isLoggedIn()) {
            startActivity(new Intent(this, GetStartedActivity.class));
            finish();
            redirected = true;
        }
        return redirected;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNotificationFragment = null;
        if (mWeChatListener != null) {
            mWeChatListener.destroy();
        }
        // After this mHelper is null, so findViewById and the sliding-menu methods must not be
        // called once the activity is destroyed.
        mHelper = null;
    }

    /**
     * Opening notifications and choosing a tab are independent: the menu can be shown with no tab
     * extra, which alone still returns false. Example: a start-fragment extra of 2 clicks the me
     * button and returns true; a value of 7 reaches default, clicks nothing, yet still returns
     * true.
     */
    private boolean autoNavigate(Intent intent) {
        boolean navigated = false;
        if (intent.getBooleanExtra(KEY_OPEN_NOTIFICATIONS, false)) {
            Log.d(TAG, "Showing side menu");
            showMenu();
        }
        if (intent.hasExtra(KEY_START_SPECIFIC_FRAGMENT)) {
            Log.d(TAG, "Auto navigating to index " + intent.getIntExtra(KEY_START_SPECIFIC_FRAGMENT, 0));
            // This lookup goes through the findViewById override, so views of the behind menu
            // layout are searched too.
            NavigationBar bar = (NavigationBar) findViewById(R.id.navigationBar);
            if (bar != null) {
                // The bar is made visible without animation before its button click is simulated.
                bar.showNavigationBar(true, false);
                switch (intent.getIntExtra(KEY_START_SPECIFIC_FRAGMENT, 0)) {
                case FragmentIndex.FEED:
                    // We may have not entered this fragment at all
                    if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[FragmentIndex.FEED]) != null) {
                        // If the feed was never added, the early false return lets onCreate call
                        // navigateToFeed; from onNewIntent the result is ignored, so the screen
                        // stays as it is.
                        bar.onClick(findViewById(R.id.navigation_feed));
                        // So that we are back in the top when performed auto
                        // navigation
                        scrollFeedToTop();
                    } else {
                        return navigated;
                    }
                    break;
                case FragmentIndex.BROWSE:
                    bar.onClick(findViewById(R.id.navigation_browse));
                    break;
                case FragmentIndex.FOLLOWING:
                    bar.onClick(findViewById(R.id.navigation_me));
                    break;
                case FragmentIndex.MESSAGE:
                    bar.onClick(findViewById(R.id.navigation_chat));
                    break;
                default:
                    // Do nothing
                }
                navigated = true;
            } else {
                Log.w(TAG, "Navigation bar is not yet initiated for auto navigation");
            }
        }
        return navigated;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        autoNavigate(intent);
        // A share listener is only created while none is held, so a second share intent that
        // arrives while one is active is ignored.
        if (intent != null && mWeChatListener == null) {
            // Check if this is a share event first
            if (intent.hasExtra("SHARED_STREET_STYLE_BITMAP")
                    && intent.hasExtra("SHARED_STREET_STYLE_ID")) {
                Uri sharedBitmap = intent.getParcelableExtra("SHARED_STREET_STYLE_BITMAP");
                String sharedId = intent.getStringExtra("SHARED_STREET_STYLE_ID");
                mWeChatListener = new WeChatLauncherListener(this, sharedId, sharedBitmap);
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The passed state is null on a fresh start, but a bundle is needed to inject the open
        // flag below.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        if (getIntent().getBooleanExtra(KEY_OPEN_NOTIFICATIONS, false)) {
            // Putting the helper's own open key into the state makes mHelper.onPostCreate restore
            // the sliding menu as open, matching the showMenu call in autoNavigate.
            savedInstanceState.putBoolean("SlidingActivityHelper.open", true);
        }

        mHelper.onPostCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public View findViewById(int id) {
        // Views of the behind menu layout are not part of the activity's content view, so a null
        // result falls back to the helper's lookup.
        View v = super.findViewById(id);
        if (v == null)
            return mHelper.findViewById(id);
        return v;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.p1.mobile.p1android.ui.listeners.NavigationListener#showNavigationBar
     * (boolean, boolean)
     */
    @Override
    public void showNavigationBar(boolean show, boolean anim) {
        NavigationBar bar = (NavigationBar) findViewById(R.id.navigationBar);
        if (bar != null) {
            bar.showNavigationBar(show, anim);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.p1.mobile.p1android.ui.listeners.NavigationListener#showNavigationBar
     * (boolean)
     */
    @Override
    public void showNavigationBar(boolean show) {
        NavigationBar bar = (NavigationBar) findViewById(R.id.navigationBar);
        if (bar != null) {
            bar.showNavigationBar(show, true);
        }
    }

    // #############################
    // customize sliding menu here
    // #############################
    /** {@inheritDoc} */
    public void setContentView(int id) {
        // All three content overloads end in the two-argument form, so every above view is both
        // set on the activity and registered with mHelper; the shorter forms fill the parent in
        // both directions.
        setContentView(getLayoutInflater().inflate(id, null));
    }

    /** {@inheritDoc} */
    public void setContentView(View v) {
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** {@inheritDoc} */
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        mHelper.registerAboveContentView(v, params);
    }

    /** {@inheritDoc} */
    public void setBehindContentView(int id) {
        setBehindContentView(getLayoutInflater().inflate(id, null));
    }

    /** {@inheritDoc} */
    public void setBehindContentView(View v) {
        setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** {@inheritDoc} */
    public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
        // The behind view is handed only to the helper and never set as the activity's own
        // content.
        mHelper.setBehindContentView(v, params);
    }

    /** {@inheritDoc} */
    public SlidingMenu getSlidingMenu() {
        return mHelper.getSlidingMenu();
    }

    /** {@inheritDoc} */
    public void toggle() {
        mHelper.toggle();
    }

    /** {@inheritDoc} */
    public void showContent() {
        mHelper.showContent();
    }

    /** {@inheritDoc} */
    public void showMenu() {
        mHelper.showMenu();
    }

    /** {@inheritDoc} */
    public void showSecondaryMenu() {
        mHelper.showSecondaryMenu();
    }

    /** {@inheritDoc} */
    public void setSlidingActionBarEnabled(boolean b) {
        mHelper.setSlidingActionBarEnabled(b);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onKeyUp(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The helper sees the key first; the default handling runs only when the helper declines
        // it.
        boolean handled = mHelper.onKeyUp(keyCode, event);

        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public void navigateToFeed() {
        setActionBarTitle(R.string.feed_fragment_title);
        mFragmentIndex = FragmentIndex.FEED;
        FragmentManager manager = getSupportFragmentManager();
        // Reusing the fragment already added under its tag keeps the tab's state instead of
        // building a new fragment on each switch.
        Fragment f = manager.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (f == null) {
            f = BrowseFeedFragment.newInstance();
        }
        pushFragment(f);
    }

    public void scrollFeedToTop() {
        // Sets the current tab to FEED without showing it; nothing scrolls if the feed fragment
        // was never created.
        mFragmentIndex = FragmentIndex.FEED;
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (f != null && f instanceof BrowseFeedFragment) {
            ((BrowseFeedFragment) f).scrollToTop();
        }
    }

    @Override
    public void navigateToBrowse() {
        // Unlike the other tabs, this one leaves the action bar title unchanged.
        mFragmentIndex = FragmentIndex.BROWSE;
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (f == null) {
            f = new BrowsePicturesFragment();
        }
        pushFragment(f);
    }

    @Override
    public void navigateToCamera() {
        startCameraActivity();
    }

    @Override
    public void navigateToMe() {
        setActionBarTitle(R.string.me);
        mFragmentIndex = FragmentIndex.FOLLOWING;
        FragmentManager manager = getSupportFragmentManager();
        // The cast holds because pushFragment tags each fragment with its class name, so this tag
        // can only belong to a MeFragment.
        MeFragment f = (MeFragment) manager.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (f == null) {
            f = MeFragment.newInstance();
        }
        pushFragment(f);
    }

    @Override
    public void navigateToChat() {
        setActionBarTitle(R.string.conversations_navigation_title);
        mFragmentIndex = FragmentIndex.MESSAGE;
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (f == null) {
            f = new ConversationsFragment();
        }
        pushFragment(f);
    }

    /**
     * Shows the given fragment in the replacable frame, adding it if needed
     * and hiding the other main fragments.
     */
    private void pushFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Hiding instead of removing keeps every tab fragment and its views alive across switches.
        for (String tag : FRAGMENT_TAGS) {
            Fragment f = manager.findFragmentByTag(tag);
            if (f != null) {
                ft.hide(f);
            }
        }
        // The isAdded check stops a second add of an instance that is only hidden.
        if (!fragment.isAdded()) {
            // This tag must equal the matching FRAGMENT_TAGS entry for the lookups above and in
            // the navigate methods to find the fragment; a fragment of another class would be
            // added but never hidden.
            ft.add(R.id.replacableFrame, fragment, fragment.getClass().getSimpleName());
        }
        ft.show(fragment);
        ft.commit();
    }

    @Override
    public void navigateToNotifications() {
        mHelper.showMenu();
    }

    private void startCameraActivity() {
        // Opens the gallery through an implicit action string, so some activity must declare this
        // action for the start to resolve.
        Intent intent = new Intent("com.p1.mobile.p1android.CUSTOM_GALLERY");
        startActivity(intent);
    }

    public static void startMainActivity(Activity activity) {
        Intent i = new Intent("com.p1.mobile.p1android.DEFAULT_START");
        // CLEAR_TOP with NEW_TASK removes activities above an existing instance of the target in
        // its task; the caller then finishes itself.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Back order: first pop the current tab's child back stack, then let the navigation bar
        // consume the key, and only then fall back to the default.
        Fragment mainFrag = fm.findFragmentByTag(FRAGMENT_TAGS[mFragmentIndex]);
        if (mainFrag != null && mainFrag.isVisible() && mainFrag.getChildFragmentManager().getBackStackEntryCount() > 0) {
            // If nothing pops despite a non-empty count, the activity finishes instead.
            if (!mainFrag.getChildFragmentManager().popBackStackImmediate()) {
                finish();
            }
        } else if (mainFrag instanceof BrowseFeedFragment || mainFrag instanceof BrowsePicturesFragment
                || mainFrag instanceof MeFragment || mainFrag instanceof ConversationsFragment) {
            final NavigationBar bar = (NavigationBar) findViewById(R.id.navigationBar);
            // A false result from the bar means it did not consume the key, so the default back
            // behaviour runs.
            if (!bar.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startUserProfileActivity(String userId) {
        Utils.openProfile(this, userId);
    }

    @Override
    public void switchToFollower() {
        Utils.startFollowersActivity(this);
    }

    @Override
    public void switchToFollowing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void switchToAddressBook() {
        Utils.startAddressBookActivity(this);
    }

    @Override
    public void switchToFindFriends() {
        Utils.startFindFriendsActivity(this, FindFriendsActivity.Mode.FULL);
    }

    private void reportRenderscript() {
        if (NetworkUtilities.getLoggedInUserId().equals(USERE_ID)) {
            try {
                // Creating and destroying a context only checks that RenderScript support loads;
                // both caught failure types end in a toast and a log entry instead of a crash.
                RenderScript rs = RenderScript.create(this);
                rs.destroy();
                Toast.makeText(this, "Rederscript loaded", Toast.LENGTH_SHORT).show();
            } catch (UnsatisfiedLinkError e) {
                Toast.makeText(this, "FAILED initializing Renderscript", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed initializing Renderscript", e);
            } catch (RSRuntimeException e) {
                Toast.makeText(this, "FAILED initializing Renderscript", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed initializing Renderscript", e);
            }
        }
    }

    private void reportBaiduMaps() {
        if (NetworkUtilities.getLoggedInUserId().equals(USERE_ID)) {
            try {
                // The manager is built only as a load check and then discarded; class-loading
                // errors are caught and reported the same way.
                new BMapManager(getApplication());
                Toast.makeText(this, "Baidu maps loaded", Toast.LENGTH_SHORT).show();
            } catch (ExceptionInInitializerError e) {
                Toast.makeText(this, "FAILED initializing Baidu maps", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed initializing Baidu maps", e);
            } catch (NoClassDefFoundError e) {
                Toast.makeText(this, "FAILED initializing Baidu maps", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed initializing Baidu maps", e);
            }
        }
    }

    private void storeNotOnWifiCounter() {
        // getPreferences keeps these values in a file private to this activity class.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // The counter tracks consecutive launches off Wi-Fi: a Wi-Fi launch resets it to 0, each
        // other launch adds one. Example: a stored 2 with a launch on mobile data becomes 3.
        if (Utils.isOnWifi(this)) {
            e.putInt(TantanPromotionActivity.NOT_ON_WIFI_COUNTER, 0);
        } else {
            int notOnWifiCounter = p.getInt(TantanPromotionActivity.NOT_ON_WIFI_COUNTER, 0);
            notOnWifiCounter++;
            e.putInt(TantanPromotionActivity.NOT_ON_WIFI_COUNTER, notOnWifiCounter);
        }
        e.commit();
    }

    private void storeLogin() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        // Counts every creation that passes the login check, not distinct sign-ins; a missing
        // value counts as 0, so the first stored value is 1.
        int timesLoggedIn = p.getInt(TantanPromotionActivity.TIMES_LOGGED_IN_KEY, 0);

        SharedPreferences.Editor e = p.edit();
        timesLoggedIn++;

        e.putInt(TantanPromotionActivity.TIMES_LOGGED_IN_KEY, timesLoggedIn);
        e.commit();
    }

    /** Starts the promotion once, when both counters stored above reach its thresholds. */
    private void showTantanPromotion() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p.getInt(TantanPromotionActivity.TIMES_LOGGED_IN_KEY, 0) >= TantanPromotionActivity.TIMES_LOGGED_IN_SHOW_PROMO_AMOUNT
                && p.getInt(TantanPromotionActivity.NOT_ON_WIFI_COUNTER, 0) >= TantanPromotionActivity.NOT_ON_WIFI_PROMOTION_TRIGGER_AMOUNT
                && !p.getBoolean(TantanPromotionActivity.RECEIVE_TANTAN_PROMO_KEY, false)) {
            // The flag is saved before the activity starts, so the promotion does not open again
            // on later launches even if this one is dismissed.
            p.edit().putBoolean(TantanPromotionActivity.RECEIVE_TANTAN_PROMO_KEY, true).commit();
            startActivity(new Intent(this, TantanPromotionActivity.class).putExtra(TantanPromotionActivity.IS_GIRL_KEY, false));
        }
    }
}
