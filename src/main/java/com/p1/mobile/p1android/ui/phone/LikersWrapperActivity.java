/*
 * Hosts LikerFragment for one shared item, built from the "share_id" and "type" intent extras. Up
 * finishes the activity through onContextualBack, while the system back key keeps its default
 * behaviour because onBackPressed is not overridden.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;

public class LikersWrapperActivity extends FlurryActivity implements ContextualBackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.liker_activity);

        // The intent must carry extras; both values go to the fragment as read, and each is null
        // if its key is absent.
        Bundle args = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.liker_activity_content,
                LikerFragment.newInstance(args.getString("share_id"), args.getString("type")));
        ft.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onContextualBack() {
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                onContextualBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
