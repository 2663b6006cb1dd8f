/*
 * Hosts HashtagSearchFragment in a wrapper layout, and selectHashtag opens the pictures screen for
 * a chosen tag. Back and Up both finish this activity through onContextualBack.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.HashtagSearchFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.util.Utils;

public class HashtagSearchActivity extends FlurryActivity implements ContextualBackListener {

    public static final String SELECTED_HASHTAG = "selected_hashtag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // This runs on every onCreate, so a recreated activity also places a new fragment in the
        // container.
        ft.replace(R.id.fragment_container, HashtagSearchFragment.newInstance());
        ft.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onContextualBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onContextualBack();
    }

    public void selectHashtag(String hashtag) {
        // The tag is passed on as given, and this activity is not finished here.
        Utils.startHashtagPicturesActivity(this, hashtag);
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
