/*
 * Shows the logged-in user's name and thumbnail with the linked Weibo id, and lets the user unlink
 * that Weibo account. The Weibo user id is put into the argument bundle by newInstance and read
 * back in onCreate. Each onResume requests the user and the Weibo network content with this
 * fragment as requester, and passes each returned Content straight into contentChanged, which is
 * also the requester callback. onPause removes the fragment as requester. The unlink button passes
 * the id to WriteWeibo, with this fragment as the WeiboUnlinkListener.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.LinkedNetwork;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadLinkedNetwork;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteWeibo;
import com.p1.mobile.p1android.ui.listeners.WeiboUnlinkListener;
import com.p1.mobile.p1android.ui.widget.P1Button;

/**
 * A fragment to show the settings layout. The layout that allows user to unlink weibo link
 */
public class WeiboSettingsFragment extends Fragment implements IContentRequester, WeiboUnlinkListener {

    public final static String TAG = WeiboSettingsFragment.class.getSimpleName();
    public static final String WEIBO_USER_ID_KEY = "weibo_user_id";

    private String mWeiboUserId;

    private ImageView mUserThumb;
    private TextView mUserWeiboHandle;
    private TextView mUserFullName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null for a fragment not built through newInstance, so this line would
        // then throw.
        mWeiboUserId = getArguments().getString(WEIBO_USER_ID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.settings_weibo_layout, container, false);

        mUserFullName = (TextView) rootView.findViewById(R.id.tv_setting_username);
        mUserWeiboHandle = (TextView) rootView.findViewById(R.id.tv_setting_weibo_handle);
        mUserThumb = (ImageView) rootView.findViewById(R.id.iv_setting_thumb_image);

        P1Button unlinkButton = (P1Button) rootView.findViewById(R.id.btn_setting_weibo_unlink);
        // The click reads mWeiboUserId when it happens, after onCreate has set it.
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WriteWeibo.unlinkWeiboAccount(mWeiboUserId, WeiboSettingsFragment.this);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering the returned content here shows what is already held without waiting for a
        // later callback. It relies on onCreateView having set the views, which happens before
        // onResume.
        contentChanged(ReadUser.requestLoggedInUser(this));
        contentChanged(ReadLinkedNetwork.requestWeiboNetwork(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters while paused, so the next onResume requests both contents again.
        ContentHandler.getInstance().removeRequester(WeiboSettingsFragment.this);
    }

    public static Fragment newInstance(String weiboUserId) {
        Fragment f = new WeiboSettingsFragment();

        // Supply the weibo user id as an argument.
        Bundle args = new Bundle();
        args.putString(WEIBO_USER_ID_KEY, weiboUserId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof User) {
            User.UserIOSession io = (User.UserIOSession) content.getIOSession();
            // Closing in finally releases the session even if setting text or loading the image
            // throws.
            try {
                // An invalid session leaves the name and thumbnail as they were.
                if (io.isValid()) {
                    mUserFullName.setText(io.getPreferredFullName());
                    P1Application.imageLoader.loadImage(Uri.parse(io.getProfileThumb100Url()),
                            mUserThumb);
                }
            } finally {
                io.close();
            }
        } else if (content instanceof LinkedNetwork) {
            LinkedNetwork.LinkedNetworkIOSession io = (LinkedNetwork.LinkedNetworkIOSession) content.getIOSession();
            try {
                Log.d(TAG, "contentChanged isValid=" + io.isValid() + " isLinked=" + io
                        .isLinkedToThisNetwork());
                // The id is written only when the session is valid and the account is linked to
                // this network. Otherwise the view keeps its previous text.
                if (io.isValid() && io.isLinkedToThisNetwork()) {
                    mUserWeiboHandle.setText(io.getNetworkUserId());
                }
            } finally {
                io.close();
            }
        }
    }

    @Override
    public void weiboUnlinkSuccessful() {
        // On success the screen closes, since the account it shows is no longer linked. A screen
        // the user has already left has nothing to close.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void weiboUnlinkFailed() {

    }
}
