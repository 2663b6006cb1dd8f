/*
 * Keeps the views of one address book row and fills them when a user's content arrives. When a
 * user loads, it sets the profile thumbnail and, if the relationship allows it, a follow toggle
 * that writes the change back. When the holder is rebound to new views, the old text and picture
 * are cleared first.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.User.UserIOSession;
import com.p1.mobile.p1android.content.logic.WriteRelationship;
import com.p1.mobile.p1android.ui.widget.P1Button;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.ui.widget.P1ToggleButton;

public class AddressBookViewHolder implements IContentRequester {

    public P1TextView textView;
    public ImageView imageView;
    public P1Button inviteButton;
    public P1ToggleButton followButton;

    public AddressBookViewHolder(P1TextView textView, ImageView imageView,
    		P1Button inviteButton, P1ToggleButton followButton) {
        // The fields start out null, so unless null views are passed, both checks in updateView
        // see a difference and all four views are stored and reset.
        this.updateView(textView, imageView, inviteButton, followButton);
    }

    /**
     * Binds the given views to this view holder. When both the text view and the
     * image view differ from the currently held ones, all views are taken over and
     * reset.
     *
     * @param textView
     * @param imageView
     * @param inviteButton
     * @param followButton
     */
    public void updateView(P1TextView textView, ImageView imageView,
    		P1Button inviteButton, P1ToggleButton followButton) {
        /*
         * Checks whether this is SetUp or Update.
         */
        if (!(textView == this.textView) && !(imageView == this.imageView)) {
            this.textView = textView;
            this.imageView = imageView;
            this.inviteButton = inviteButton;
            this.followButton = followButton;
            this.resetViews();
        }

        // This runs even when the branch above is skipped. If only one of the two views differs,
        // that view is swapped in, the buttons stay as they were, and nothing is reset.
        this.textView = textView;
        this.imageView = imageView;
    }

    @Override
    public void contentChanged(final Content content) {
        if (content instanceof User) {
            final UserIOSession io = ((User) content).getIOSession();
            try {
                // The thumbnail loads into whichever image view is held at the moment content
                // arrives.
                P1Application.imageLoader.loadImage(
                        Uri.parse(io.getProfileThumb100Url()), imageView);
                Relationship relationship = io.getRelationship();
                if (relationship != null && relationship.allowsFollowing()) {
                    followButton.setVisibility(View.VISIBLE);
                    // The listener is removed before setChecked so that showing the current state
                    // does not fire onCheckedChanged and send a follow toggle.
                    followButton.setOnCheckedChangeListener(null);
                    followButton.setChecked(io.getRelationship().isFollowing());
                    followButton
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView,
                                        boolean isChecked) {
                                    // isChecked is ignored and the follow state is toggled by user
                                    // id.
                                    WriteRelationship.toggleFollow(io.getId());
                                }
                            });
                } else {
                    // The button is hidden when there is no relationship or it does not allow
                    // following.
                    followButton.setVisibility(View.GONE);
                }
            } finally {
                // The session is closed even if loading the image or reading the relationship
                // throws.
                io.close();
            }

        } else {
            // For content that is not a user, only the picture falls back to the default; the text
            // and buttons are left unchanged.
            imageView.setImageResource(R.drawable.default_profile_picture);
        }
    }

    public void resetViews() {
        // Only the text and picture are reset; the buttons keep their visibility and listeners.
        textView.setText("");
        imageView.setImageResource(R.drawable.default_profile_picture);
    }

}
