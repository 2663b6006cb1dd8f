/*
 * Shows the pictures for one hashtag by hosting HashtagPicturesFragment in a wrapper layout, with
 * the tag as the title. Back and the action bar Up button both go through onContextualBack, which
 * first relaunches the main screen when the launching intent asks for it.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.HashtagPicturesFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.util.Utils;

public class HashtagPicturesActivity extends FlurryActivity implements ContextualBackListener {

    public static final String HASHTAG_KEY = "hashtag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);

        Bundle args = getIntent().getExtras();
        // The launching intent must carry extras with the tag under HASHTAG_KEY; with no extras,
        // args is null and this line throws.
        String hashtag = args.getString(HASHTAG_KEY);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, HashtagPicturesFragment.newInstance(hashtag));
        ft.commit();

        // A tag of "travel" gives the title "#travel".
        setTitle("#" + hashtag);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onContextualBack() {
        Bundle args = getIntent().getExtras();
        Log.d(TAG, "onContextualBack will restart main activity? "
                + args.getBoolean("KEY_BACK_RESTART", false));
        // A missing flag reads as false, so by default the activity just finishes.
        if (args.getBoolean("KEY_BACK_RESTART", false)) {
            Utils.startMainActivity(this, false, false);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        onContextualBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
