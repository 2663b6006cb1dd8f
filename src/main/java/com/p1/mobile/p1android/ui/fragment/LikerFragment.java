/*
 * Lists the users who liked a picture, or, for a share, the likers of the share's first picture,
 * using UserListFragment's list and adapter. onCreateView parses the "type" argument as a
 * LikeContentType and requests either the share or the picture. It feeds the result straight into
 * contentChanged, so cached data shows at once. A share update resolves its first picture id and
 * requests that picture. A picture update stores the picture in mPicture and hands its like user
 * ids to the adapter.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadShare;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;

/**
 * Who liked a picture, or a share (the likes of its first picture). A row can be followed, and a
 * tap opens the profile.
 */
public class LikerFragment extends UserListFragment {
    public static final String TAG = LikerFragment.class.getSimpleName();

    /** Sent by name, so the order does not matter. */
    public enum LikeContentType {
        SHARE, PICTURE
    }

    /**
     * Set by the first picture update; while it is null, a share update may still request the
     * share's first picture.
     */
    private Picture mPicture;

    /**
     * @param type the name of a LikeContentType
     */
    public static LikerFragment newInstance(String id, String type) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        LikerFragment fragment = new LikerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = createList(inflater, container);
        ((FlurryActivity) getActivity()).setActionBarTitle(R.string.likers_title);

        String id = getArguments().getString("id");
        // Enum.valueOf throws for a null or unknown name, so the argument must be a constant name
        // such as "SHARE".
        if (LikeContentType.valueOf(getArguments().getString("type")) == LikeContentType.SHARE) {
            contentChanged(ReadShare.requestShare(id, this));
        } else {
            contentChanged(ReadPicture.requestPicture(id, this));
        }
        return list;
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof Share) {
            String firstPictureId = null;
            Share.ShareIOSession io = ((Share) content).getIOSession();
            try {
                if (io.isValid() && !io.getPictureIds().isEmpty()) {
                    firstPictureId = io.getPictureIds().get(0);
                }
            } finally {
                io.close();
            }
            // mPicture == null limits this to one request: the nested call sets mPicture, so later
            // share updates skip it.
            if (firstPictureId != null && mPicture == null) {
                contentChanged(ReadPicture.requestPicture(firstPictureId, this));
            }
        } else {
            // Any content that is not a Share is taken to be a Picture; an invalid one leaves the
            // adapter as it was.
            mPicture = (Picture) content;
            Picture.PictureIOSession io = mPicture.getIOSession();
            try {
                if (io.isValid()) {
                    mAdapter.setUserIds(io.getLikeUserIds());
                }
            } finally {
                io.close();
            }
        }
    }
}
