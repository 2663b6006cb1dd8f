/*
 * Robolectric tests of the browse tab and the hashtag and member searches, run against the shared
 * test server. Each test logs in a fresh user and shares pictures through FeedTestUtil. It then
 * opens a screen and waits until the grid or list shows them, and checks which activity and extras
 * a tap starts. Tags and surnames carry a clock suffix so data earlier tests left on the server
 * cannot match.
 */
package com.p1.mobile.p1android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Hashtag;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;
import com.p1.mobile.p1android.ui.phone.HashtagPicturesActivity;
import com.p1.mobile.p1android.ui.phone.HashtagSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The browse tab, and the hashtag and member searches it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class BrowsePicturesFragmentTest {
    private FlurryActivity mActivity;
    private BrowsePicturesFragment mFragment;

    /**
     * Hosts a new fragment in FlurryActivity; commitNow makes its view exist before this returns,
     * so callers can look up its children at once.
     */
    private View openBrowse() {
        mActivity = Robolectric.buildActivity(FlurryActivity.class).setup().get();
        mFragment = new BrowsePicturesFragment();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        return mFragment.getView();
    }

    @Test
    public void showsTheServersPicturesAndOpensATappedOneWithItsList() {
        AuthData me = TestServer.logInNewUser("Bea", "Browser");
        String older = FeedTestUtil.share(me, "old")[1];
        String newer = FeedTestUtil.share(me, "new")[1];
        GridView grid = (GridView) openBrowse().findViewById(R.id.browse_picture_container);
        mFragment.onRefresh(); // an earlier test may have cached the list

        // This user's pictures start at grid position 3, newest first; of the first three
        // positions only position 0 is checked, and tapping it starts nothing.
        FeedTestUtil.waitFor(() -> newer.equals(grid.getItemAtPosition(3)));
        assertEquals(older, grid.getItemAtPosition(4));
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Tapping the older picture at position 4 starts the user-pictures viewer with that
        // picture's id and the list it came from, type BROWSE_LIST with id "browse".
        grid.performItemClick(null, 4, 4);
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.p1.mobile.p1android.USER_PICTURES", viewer.getAction());
        assertEquals(older, viewer.getStringExtra("pictureId"));
        IdTypePair list = (IdTypePair) viewer.getSerializableExtra("listIdType");
        assertEquals(IdTypePair.Type.BROWSE_LIST + " browse", list.type + " " + list.id);

        mFragment.getView().findViewById(R.id.browse_search_hashtags).performClick();
        assertEquals(HashtagSearchActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hashtagSearchListsMatchingTagsMostUsedFirstAndOpensTheTappedOne() {
        String tag = "cat" + System.nanoTime();
        AuthData me = TestServer.logInNewUser("Tia", "Tagger");
        // These two shares give tag+"a" one use and tag+"b" two.
        FeedTestUtil.share(me, "#" + tag + "a #" + tag + "b");
        FeedTestUtil.share(me, "#" + tag + "b");
        HashtagSearchActivity search = Robolectric.buildActivity(HashtagSearchActivity.class).setup().get();
        ListView results = (ListView) search.findViewById(R.id.result_list);
        ((EditText) search.findViewById(R.id.search_edittext)).setText(tag);

        // Three rows: the typed text itself first, then the matching tags by use count, b with 2
        // before a with 1; the wait also covers the counts reaching local content.
        FeedTestUtil.waitFor(() -> results.getCount() == 3 && count(tag + "a") == 1);
        assertEquals(tag + " " + tag + "b " + tag + "a", results.getItemAtPosition(0) + " "
                + results.getItemAtPosition(1) + " " + results.getItemAtPosition(2));
        assertEquals(2, count(tag + "b"));
        // Position 1 holds the most used tag, tag+"b", which the opened activity receives.
        results.performItemClick(null, 1, 1);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(HashtagPicturesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(tag + "b", opened.getStringExtra(HashtagPicturesActivity.HASHTAG_KEY));
    }

    /**
     * Reads a hashtag's use count from the app's content; the IO session is closed in finally even
     * if getCount throws.
     */
    private static int count(String tag) {
        Hashtag.HashtagIOSession io = ContentHandler.getInstance().getHashtag(tag, null).getIOSession();
        try {
            return io.getCount();
        } finally {
            io.close();
        }
    }

    @Test
    public void aHashtagOpensThePicturesCarryingItInAnyCase() {
        String tag = "sun" + System.nanoTime();
        AuthData me = TestServer.logInNewUser("Hal", "Shooter");
        String first = FeedTestUtil.share(me, "#" + tag)[1];
        FeedTestUtil.share(me, "no tag");
        // The upper-case tag must still match the lower-case one the activity is opened with.
        String second = FeedTestUtil.share(me, "at noon #" + tag.toUpperCase())[1];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HashtagPicturesActivity.class)
                .putExtra(HashtagPicturesActivity.HASHTAG_KEY, tag);
        HashtagPicturesActivity pictures = Robolectric.buildActivity(HashtagPicturesActivity.class, intent).setup().get();
        GridView grid = (GridView) pictures.findViewById(R.id.browse_picture_container);

        // Five items: the grid's first three positions plus the two tagged pictures, with the
        // untagged share left out.
        FeedTestUtil.waitFor(() -> grid.getCount() == 5);
        // Newest first, so the later, upper-case share comes before the first one.
        assertEquals(second + " " + first, grid.getItemAtPosition(3) + " " + grid.getItemAtPosition(4));
        assertEquals("#" + tag, pictures.getTitle().toString());
    }

    @Test
    public void memberSearchListsMatchingUsersOrTheNoResultRow() {
        String surname = "Zed" + System.nanoTime();
        // signUp does not log in, so the user signed up here is only a search result and the next
        // call's user does the searching.
        AuthData found = TestServer.signUp(surname + "@test.example", "secret", "Mia", surname);
        TestServer.logInNewUser("Sid", "Searcher");
        openBrowse().findViewById(R.id.browse_search_members).performClick();
        // The member search appears only after the click, so the wait ends once its result list
        // exists.
        FeedTestUtil.waitFor(() -> mFragment.getView().findViewById(R.id.result_list) != null);
        View search = mFragment.getView().findViewById(R.id.browse_member_search_container);
        ListView results = (ListView) search.findViewById(R.id.result_list);
        View noResult = search.findViewById(R.id.search_no_result);

        ((EditText) search.findViewById(R.id.search_edittext)).setText(surname);
        FeedTestUtil.waitFor(() -> results.getCount() == 1);
        // Result items are user ids, and a tap hands the id on as "userId".
        assertEquals(found.user_id, results.getItemAtPosition(0));
        results.performItemClick(null, 0, 0);
        assertEquals(found.user_id, shadowOf(mActivity).getNextStartedActivity().getStringExtra("userId"));
        ((EditText) search.findViewById(R.id.search_edittext)).setText(surname + "x");
        FeedTestUtil.waitFor(() -> noResult.getVisibility() == View.VISIBLE);

        // Popping the child back stack closes the search and hides its container.
        mFragment.getChildFragmentManager().popBackStackImmediate();
        assertEquals(View.GONE, search.getVisibility());
    }
}
