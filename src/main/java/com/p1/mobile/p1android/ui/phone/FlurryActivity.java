package com.p1.mobile.p1android.ui.phone;

import android.support.v7.app.ActionBarActivity;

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

    public void setActionBarTitle(int resId) {
        setActionBarTitle(getString(resId));
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(TextUtil.getActionBarStyledText(this, title));
    }
}
