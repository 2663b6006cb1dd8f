package com.p1.mobile.p1android.ui.phone;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.p1.mobile.p1android.util.TextUtil;

/**
 * Base of the app's activities: reports each visit to the analytics services and counts the
 * started activities, so that notifications are only shown while none is started.
 */
public class FlurryActivity extends ActionBarActivity {
    private static final String FLURRY_API_KEY = "P1_ANDROID";
    private static int sStartedActivities = 0;

    protected final String TAG = getClass().getSimpleName();
    private boolean mUpFinishes;

    public static int getStartedActivitiesCount() {
        return sStartedActivities;
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedActivities++;
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        sStartedActivities--;
        super.onStop();
    }

    /** Shows the action bar's Up button, which finishes the activity. */
    protected void showUpButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mUpFinishes = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mUpFinishes && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBarTitle(int resId) {
        setActionBarTitle(getString(resId));
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(TextUtil.getActionBarStyledText(this, title));
    }
}
