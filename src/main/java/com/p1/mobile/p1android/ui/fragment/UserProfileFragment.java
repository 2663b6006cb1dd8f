/*
 * Shows one user's profile: name, city, a follow toggle, the profile picture on a photo stack and
 * a three-column grid of the user's pictures. onCreateView binds the views, then registers this
 * fragment for the user, the profile picture and the paginated picture list, passing cached
 * results straight to contentChanged. contentChanged routes by content type: a User goes to
 * bindUser, which may request the profile picture; the picture list refreshes mPictureIds and the
 * grid. Only the Picture whose id matches mProfilePictureId loads into the photo stack. The grid
 * adapter asks for more pictures near the end, and onDestroyView unregisters the fragment and
 * every thumbnail cell.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.UserPicturesList;
import com.p1.mobile.p1android.content.logic.ProfilePictureRequester;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.ReadUserPictures;
import com.p1.mobile.p1android.content.logic.WriteRelationship;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.helpers.PictureThumbnailHolder;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;
import com.p1.mobile.p1android.ui.view.PhotoStackImageView;
import com.p1.mobile.p1android.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile: the profile picture on a photo stack, name and city, a follow button for
 * others who may be followed, and a grid of the user's pictures that opens the picture viewer.
 */
public class UserProfileFragment extends Fragment implements IContentRequester, AdapterView.OnItemClickListener {
    public static final String TAG = UserProfileFragment.class.getSimpleName();

    private String mUserId;
    /**
     * Id of the picture shown on the photo stack; bindUser changes it only when the user's profile
     * picture id differs, and contentChanged ignores Pictures with any other id.
     */
    private String mProfilePictureId;
    /**
     * Last URL loaded into mProfilePicture, so repeated updates of the same picture do not reload
     * the image.
     */
    private String mProfilePictureUrl;
    private UserPicturesList mPicturesList;
    private final List<String> mPictureIds = new ArrayList<String>();
    /**
     * Thumbnail holders handed to PictureThumbnailHolder.getView; onDestroyView unregisters each
     * one as a requester and clears the list.
     */
    private final List<PictureThumbnailHolder> mCells = new ArrayList<PictureThumbnailHolder>();
    private PhotoStackImageView mProfilePicture;
    private TextView mName;
    private TextView mCity;
    private ToggleButton mFollowButton;
    private BaseAdapter mAdapter;

    public static Fragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);
        mUserId = getArguments().getString("userId");
        mProfilePicture = (PhotoStackImageView) view.findViewById(R.id.profile_picture);
        mName = (TextView) view.findViewById(R.id.profile_name);
        mCity = (TextView) view.findViewById(R.id.profile_city);
        mFollowButton = (ToggleButton) view.findViewById(R.id.profile_follow_button);
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle's own flip is overwritten by the user update that toggleFollow sends.
                WriteRelationship.toggleFollow(mUserId);
            }
        });
        GridView grid = (GridView) view.findViewById(R.id.profile_pictures);
        mAdapter = new PictureGridAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);

        // The views are found above before these calls because contentChanged and bindUser write
        // into them straight away.
        contentChanged(ReadUser.requestUser(mUserId, this));
        ProfilePictureRequester.requestProfilePicture(mUserId, this);
        // mPicturesList is assigned before the explicit contentChanged because that branch reads
        // the field, not its argument.
        mPicturesList = ReadUserPictures.requestUserPicturesList(mUserId, this);
        contentChanged(mPicturesList);
        return view;
    }

    @Override
    public void onDestroyView() {
        ContentHandler.getInstance().removeRequester(this);
        for (PictureThumbnailHolder cell : mCells) {
            ContentHandler.getInstance().removeRequester(cell);
        }
        mCells.clear();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("com.p1.mobile.p1android.USER_PICTURES");
        intent.putExtra("pictureId", mPictureIds.get(position));
        // The picture list is sent as an IdTypePair of this user's id and USER_PICTURE_LIST, next
        // to the tapped picture's id.
        intent.putExtra("listIdType", new IdTypePair(mUserId, IdTypePair.Type.USER_PICTURE_LIST));
        startActivity(intent);
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof User) {
            bindUser((User) content);
        } else if (content instanceof UserPicturesList) {
            UserPicturesList.UserPicturesListIOSession io = mPicturesList.getIOSession();
            try {
                mPictureIds.clear();
                mPictureIds.addAll(io.getPaginatedIds());
            } finally {
                io.close();
            }
            mAdapter.notifyDataSetChanged();
        } else if (content instanceof Picture && content.getId().equals(mProfilePictureId)) {
            Picture.PictureIOSession io = ((Picture) content).getIOSession();
            String url;
            try {
                url = io.isValid() ? io.getImageUrl(Picture.ImageFormat.IMAGE_MEDIUM) : null;
            } finally {
                io.close();
            }
            if (url != null && !url.equals(mProfilePictureUrl)) {
                mProfilePictureUrl = url;
                P1Application.imageLoader.loadImage(Uri.parse(url), mProfilePicture);
            }
        }
    }

    private void bindUser(User user) {
        String name;
        String profilePictureId;
        User.UserIOSession io = user.getIOSession();
        try {
            // An invalid user returns before touching any view, leaving the name, city and button
            // as they were; the finally block still closes the session.
            if (!io.isValid()) {
                return;
            }
            name = io.getPreferredFullName();
            mName.setText(name);
            mCity.setText(io.getCity());
            profilePictureId = io.getProfilePictureId();
            Relationship relationship = io.getRelationship();
            // Following is offered only when a relationship exists, it allows following and the
            // profile is not the logged-in user's own; the null check also guards the isFollowing
            // call below.
            boolean followable = relationship != null && relationship.allowsFollowing()
                    && !mUserId.equals(NetworkUtilities.getLoggedInUserId());
            mFollowButton.setVisibility(followable ? View.VISIBLE : View.GONE);
            mFollowButton.setChecked(followable && relationship.isFollowing());
        } finally {
            io.close();
        }
        ((FlurryActivity) getActivity()).setActionBarTitle(name);
        // The picture is requested only when the id is new; for example, repeated user updates
        // with the same profile picture id cause no new request.
        if (profilePictureId != null && !profilePictureId.equals(mProfilePictureId)) {
            mProfilePictureId = profilePictureId;
            contentChanged(ReadPicture.requestPicture(profilePictureId, this));
        }
    }

    private class PictureGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPictureIds.size();
        }

        @Override
        public String getItem(int position) {
            return mPictureIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is a third of the screen width; for example, a 1080 px screen gives 360 px
            // cells.
            convertView = PictureThumbnailHolder.getView(getActivity(), convertView,
                    ScreenUtil.getScreenWidth(getActivity()) / 3, mCells, getItem(position));
            // The last six positions ask for the next page: with 30 ids, drawing positions 24 to
            // 29 calls fillUserPicturesList, and so may every redraw there.
            if (position >= getCount() - 6) {
                ReadUserPictures.fillUserPicturesList(mPicturesList);
            }
            return convertView;
        }
    }
}
