/*
 * Builds the Me tab. It shows the logged-in user's name, city and thumbnail, the follower and
 * following counts, and the thumbnail of the first recommended user, with tiles leading to
 * settings, friend finding, the follow lists and the user's own profile. Data comes through four
 * requesters: the fragment itself for the user, CountRequester for both counts,
 * RecommendedRequester for the recommendation list and RecommendedUserRequester for that user.
 * Each request's returned content is passed straight into the matching contentChanged, so held
 * data shows at once, and later updates arrive through the same callbacks. onDestroyView removes
 * all four from ContentHandler.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.RecommendedUsersList;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadFollow;
import com.p1.mobile.p1android.content.logic.ReadRecommendedUsers;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.phone.FindFriendsActivity;
import com.p1.mobile.p1android.ui.phone.SettingActivity;
import com.p1.mobile.p1android.ui.phone.UserProfileWrapperActivity;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.TextUtil;
import com.p1.mobile.p1android.util.Utils;

import java.util.List;

/**
 * Fragment that displays user information in the Me tab
 */
public class MeFragment extends Fragment implements IContentRequester {
    private P1TextView mProfileName;
    private P1TextView mFollowing;
    private P1TextView mFollowers;
    private P1TextView mProfileLocation;
    private ImageView mProfileImg;
    
    private ImageView mRecommendedImg;
    
    /**
     * There is one requester per kind of content, so each callback knows which session type to
     * cast to. They are inner classes that write into this fragment's views.
     */
    private RecommendedRequester requester = new RecommendedRequester();
    private RecommendedUserRequester recommendedUserRequester = new RecommendedUserRequester();
    private CountRequester countRequester = new CountRequester();
    
    public static MeFragment newInstance() {
        return new MeFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.me_fragment, null);
        
        mProfileName = ((P1TextView)v.findViewById(R.id.me_profile_name));
        mFollowing = (P1TextView)v.findViewById(R.id.me_following_count);
        // The listener runs on every layout pass of the view tree. The count is rounded again
        // whenever new text causes a layout, and the listener is never removed.
        ViewTreeObserver followingVTO = mFollowing.getViewTreeObserver();
        followingVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextUtil.roundFollowNumber(mFollowing);
            }
        });
        mFollowers = (P1TextView)v.findViewById(R.id.me_followers_count);
        ViewTreeObserver followersVTO = mFollowers.getViewTreeObserver();
        followersVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextUtil.roundFollowNumber(mFollowers);
            }
        });
        mProfileLocation = ((P1TextView)v.findViewById(R.id.me_profile_location));
        
        mProfileImg = (ImageView) v.findViewById(R.id.me_profile_img);
        mRecommendedImg = (ImageView) v.findViewById(R.id.recommended_img);
        
        v.findViewById(R.id.me_settings).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FlurryLogger.logEnterSettingsClick();
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
            }
        });
        
        v.findViewById(R.id.me_find_people).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // FULL mode here, against LIST_ONLY for the recommended tile below, sets how much
                // of the friend finder is shown.
                Utils.startFindFriendsActivity(getActivity(), FindFriendsActivity.Mode.FULL);
            }
        });
        
        v.findViewById(R.id.me_followers_tile).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Utils.startFollowersActivity(getActivity());
            }
        });
        
        v.findViewById(R.id.me_following_tile).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Utils.startFollowingActivity(getActivity());
            }
        });
        
        v.findViewById(R.id.me_recommended_for_you).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Utils.startFindFriendsActivity(getActivity(), FindFriendsActivity.Mode.LIST_ONLY);
            }
        });
        
        v.findViewById(R.id.me_header).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserProfileWrapperActivity.class);
                // Opens the profile screen for the logged-in user's own id.
                intent.putExtra("userId", NetworkUtilities.getLoggedInUserId());
                getActivity().startActivity(intent);
            }
        });
        
        // A direct call draws a user that is already held. The same method later serves as the
        // update callback.
        contentChanged(ReadUser.requestLoggedInUser(this));
        requester.contentChanged(ReadRecommendedUsers.requestRecommendedUsers(requester));
        // Both counts share one requester. Its contentChanged tells them apart by the list type.
        countRequester.contentChanged(ReadFollow.requestLoggedInFollowersCount(countRequester));
        countRequester.contentChanged(ReadFollow.requestLoggedInFollowingCount(countRequester));
        
        return v;
    }

    @Override
    public void contentChanged(Content content) {
        // The cast relies on this requester only being registered for the logged-in user.
        User.UserIOSession io = (User.UserIOSession) content.getIOSession();
        try {
            // Invalid content leaves the views unchanged. Returning inside try still closes the
            // session through finally.
            if (!io.isValid()) {
                return;
            }
            
            mProfileName.setText(io.getPreferredFullName());
            mProfileLocation.setText(io.getCity());
            // The thumbnail loads only when a URL is present. Otherwise the image view keeps what
            // it already shows.
            if (io.getProfileThumb100Url() != null)
                P1Application.imageLoader.loadImage(Uri.parse(io.getProfileThumb100Url()), mProfileImg);
        }finally {
            io.close();
        }
    }
    
    @Override
    public void onDestroyView() {
        // Removing every requester stops callbacks into views that are no longer shown.
        super.onDestroyView();
        ContentHandler.getInstance().removeRequester(requester);
        ContentHandler.getInstance().removeRequester(countRequester);
        ContentHandler.getInstance().removeRequester(recommendedUserRequester);
        ContentHandler.getInstance().removeRequester(this);
    }
    
    class CountRequester implements IContentRequester {

        @Override
        public void contentChanged(Content content) {
            FollowList.FollowListIOSession io = (FollowList.FollowListIOSession) content.getIOSession();
            try {
                // An invalid list leaves the current count text in place.
                if (!io.isValid()) {
                    return;
                }
                // A list typed FOLLOWERS fills the followers count, and any other type fills the
                // following count.
                if (io.getType().equals(FollowList.FOLLOWERS)) {
                    // The pagination total is written as plain digits, for example 1234 becomes
                    // "1234". The layout listener then rounds it.
                    mFollowers.setText(new StringBuilder().append(io.getPaginationTotal()).toString());
                } else {
                    mFollowing.setText(new StringBuilder().append(io.getPaginationTotal()).toString());
                }
            }finally {
                io.close();
            }
        }
        
    }
    
    class RecommendedRequester implements IContentRequester {

        @Override
        public void contentChanged(Content content) {
            RecommendedUsersList.RecommendedUsersIOSession io = (RecommendedUsersList.RecommendedUsersIOSession) content.getIOSession();
            try {
                if (!io.isValid()) {
                    return;
                }
                List<String> userIdList = io.getUserIdList();
                // Only the first recommended user is shown. An empty list leaves the image
                // unchanged.
                if (userIdList.size() > 0) {
                    String userId = userIdList.get(0);
                    // The user lookup goes through recommendedUserRequester, so the thumbnail loads
                    // now if held and again when the user arrives.
                    recommendedUserRequester.contentChanged(ReadUser.requestUser(userId, recommendedUserRequester));
                }
            }finally {
                io.close();
            }
        }

    }
    
    class RecommendedUserRequester implements IContentRequester {
        @Override
        public void contentChanged(Content content) {
            // The cast relies on this requester only receiving the recommended user it asked for.
            User.UserIOSession io = (User.UserIOSession) content.getIOSession();
            try {
                if (!io.isValid()) {
                    return;
                }
                
                // A null URL leaves the recommended image as it was.
                String profilePic = io.getProfileThumb100Url();
                if (profilePic != null)
                    P1Application.imageLoader.loadImage(Uri.parse(profilePic), mRecommendedImg);
            }finally {
                io.close();
            }
        }

    }
}
