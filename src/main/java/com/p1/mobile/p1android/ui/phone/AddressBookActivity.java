/*
 * Hosts an AddressBookFragment in the shared fragment-wrapper layout, closes itself on back, up or
 * contextual back, and forwards profile requests to Utils.openProfile.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.AddressBookFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.util.Utils;

public class AddressBookActivity extends FlurryActivity implements ContextualBackListener, OnStartProfileListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_wrapper_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes any fragment already in the container, so a recreated activity still
		// ends up with one AddressBookFragment.
		ft.replace(R.id.fragment_container, AddressBookFragment.newInstance());
		ft.commit();
		
	}

	@Override
	public void onContextualBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Routes system back through onContextualBack so both paths end the activity the same way.
		onContextualBack();
	}

	@Override
	public void startUserProfileActivity(String userId) {
		Utils.openProfile(this, userId);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
        boolean bActionHandled;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just finishes rather than starting any other
            // screen.
            case android.R.id.home:
                finish();
                bActionHandled = true;
                break;
            default:
                bActionHandled = super.onOptionsItemSelected(item);
                break;
        }
        return bActionHandled;
    }
	
}
