/*
 * Hosts the profile fragment for the user id from the "userId" extra and shows an up arrow and a
 * menu that depends on whose profile it is. Back, the up arrow and any ContextualBackListener
 * caller all go through onContextualBack. That method starts the main activity first when the
 * KEY_BACK_RESTART extra is true, then finishes. The logged-in user gets an edit action. For
 * anyone else, the settings action opens a one-item dialog that toggles blocking, labelled from
 * the relationship that checkIfUserIsBlockable reads.
 */
package com.p1.mobile.p1android.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteRelationship;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.fragment.UserProfileFragment;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.util.Utils;

public class UserProfileWrapperActivity extends FlurryActivity implements ContextualBackListener {

    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        // The extras must exist and should carry "userId", because onCreateOptionsMenu calls
        // equals on mUserId.
        mUserId = getIntent().getExtras().getString("userId");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fl_user_profile_activity_content, UserProfileFragment.newInstance(mUserId));
        ft.commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onContextualBack() {
        Bundle bundle = getIntent().getExtras();
        Log.d(TAG, "onContextualBack will restart main activity? "
                + bundle.getBoolean("KEY_BACK_RESTART", false));
        // The main activity is started before this one finishes, so the user returns to it instead
        // of to whatever was underneath.
        if (bundle.getBoolean("KEY_BACK_RESTART", false)) {
            Utils.startMainActivity(this, false, false);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        onContextualBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Compares the shown profile's id with the logged-in user's id to choose between the
        // editable menu and the blockable menu.
        if (mUserId.equals(NetworkUtilities.getLoggedInUserId())) {
            getMenuInflater().inflate(R.menu.profile_editable, menu);
        } else {
            getMenuInflater().inflate(R.menu.profile_blockable, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            onContextualBack();
            break;
        // In the blockable menu, the settings action opens the block/unblock dialog rather than a
        // settings screen.
        case R.id.action_settings:
            showBlockDialog();
            break;
        case R.id.action_edit:
            startActivity(new Intent(this, EditProfileWrapperActivity.class));
            break;
        default:
            // Items this activity doesn't know are passed to the superclass, and its answer is
            // returned.
            isHandled = super.onOptionsItemSelected(item);
            break;
        }
        return isHandled;
    }

    private void showBlockDialog() {
        // Display Unblock User only if the user is known to be blocked. Otherwise,
        // display Block User.

        String itemText = getString(checkIfUserIsBlockable() ? R.string.block_user
                : R.string.unblock_user);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[] { itemText }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog has exactly one item, so index 0 is that item; the same toggle call
                // runs whichever label was shown.
                if (which == 0) {
                    WriteRelationship.toggleBlocked(mUserId);
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private boolean checkIfUserIsBlockable() {
        boolean blockable = true;
        User user = ReadUser.requestUser(mUserId, null);
        // The relationship is read through an IO session, and the finally block closes it on every
        // path, including the early return.
        User.UserIOSession ioSession = user.getIOSession();
        try {
            final Relationship relationship = ioSession.getRelationship();
            if (relationship == null) {
                // When no relationship is known, the user counts as blockable, so the dialog
                // offers "Block User".
                return blockable;
            }
            if (relationship.isBlocked()) {
                blockable = false;
            }
        } finally {
            ioSession.close();
        }
        return blockable;
    }
}
