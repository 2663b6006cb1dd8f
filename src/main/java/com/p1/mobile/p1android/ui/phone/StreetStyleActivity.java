package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.IShareFragment;
import com.p1.mobile.p1android.ui.fragment.StreetStyleFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;

/**
 * Shows the street-style picture (the pending one, or the one in the extra picture_id), which the
 * user can save to the device or share.
 */
public class StreetStyleActivity extends AbstractShareActivity implements ContextualBackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.street_style_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.street_style_container, new StreetStyleFragment(), StreetStyleFragment.TAG).commit();
        }
        setActionBarTitle(R.string.street_style_title);
        showUpButton();
    }

    @Override
    protected IShareFragment getShareFragment() {
        return (IShareFragment) getSupportFragmentManager().findFragmentById(R.id.street_style_container);
    }

    @Override
    public void onContextualBack() {
        finish();
    }
}
