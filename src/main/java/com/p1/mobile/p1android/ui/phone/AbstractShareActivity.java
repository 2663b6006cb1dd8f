package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;

import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.logic.WriteShare;
import com.p1.mobile.p1android.ui.fragment.IShareFragment;
import com.p1.mobile.p1android.util.FlurryLogger;

import java.util.List;

/**
 * A screen that posts a share: the share is built here, filled and sent by the screen's
 * IShareFragment, and the user goes back to the feed of MainActivity with the fragment's extras.
 */
public abstract class AbstractShareActivity extends FlurryActivity {

    /** The part of the screen that adds the pictures and sends the share. */
    protected abstract IShareFragment getShareFragment();

    /** venueId may be null. */
    public void onPostRequested(String caption, String venueId, List<FreetextEntity> entities) {
        Share share = WriteShare.createShare(caption, venueId, entities);
        IShareFragment fragment = getShareFragment();
        fragment.sharePicture(share);
        FlurryLogger.logShareFlow(TAG, false, 1, venueId != null, "");

        Intent intent = new Intent("com.p1.mobile.p1android.DEFAULT_START");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.KEY_START_SPECIFIC_FRAGMENT, MainActivity.FragmentIndex.FEED);
        fragment.getExtras(share, intent);
        startActivity(intent);
        finish();
    }
}
