/*
 * Shows pictures one per page in a ViewPager and keeps the pages in step with a picture list from
 * the content layer. The activity is the list's requester: each contentChanged copies the list's
 * ids into mPictureIds, rebuilds every page and returns the pager to the picture that was current.
 * Each page is the requester of its own picture and redraws its caption, counts and image when
 * that picture changes. Paging near the end asks the list for more ids, and onDestroy unregisters
 * the activity and every live page before logging the counters.
 */
package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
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
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.PictureListWrapper;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.ui.helpers.SpannableStringFactory;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picture viewer (action USER_PICTURES): pages through the list named by the "listIdType"
 * extra, starting at "pictureId"; without a list, the one picture. Each page links to the likers
 * and the comments of its picture.
 */
public class UserPicturesActivity extends FlurryActivity implements IContentRequester,
        SpannableStringFactory.HashtagPicturesActivityStarter {

    /**
     * This activity is the list's requester, so the list's changes come back through
     * contentChanged.
     */
    private PictureListWrapper mList;
    /**
     * The ids the pager shows, in order; the adapter's count and each page's id come from here.
     */
    private final List<String> mPictureIds = new ArrayList<String>();
    /**
     * Pages currently instantiated, kept so onDestroy can unregister the picture request of each
     * one.
     */
    private final List<PicturePage> mPages = new ArrayList<PicturePage>();
    /**
     * The picture on screen; contentChanged uses it to find the pager position again after the ids
     * are replaced.
     */
    private String mPictureId;
    private ViewPager mPager;
    /**
     * Counts page selections; it and mCommentsShown are logged in onDestroy.
     */
    private int mPicturesSeen;
    private int mCommentsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_pictures_activity);
        showUpButton();
        setActionBarTitle(R.string.user_pictures_title);

        mPictureId = getIntent().getStringExtra("pictureId");
        IdTypePair listIdType = (IdTypePair) getIntent().getSerializableExtra("listIdType");
        if (listIdType == null) {
            // Without a list extra, the shown picture becomes a one-item list of type PICTURE.
            listIdType = new IdTypePair(mPictureId, IdTypePair.Type.PICTURE);
        }
        mPager = (ViewPager) findViewById(R.id.user_pictures_pager);
        mPager.setAdapter(new PicturePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPictureId = mPictureIds.get(position);
                mPicturesSeen++;
                // Within the last two pages more ids are requested: with 10 ids, selecting
                // position 8 or 9 calls fillList.
                if (position >= mPictureIds.size() - 2) {
                    mList.fillList();
                }
            }
        });
        mList = PictureListWrapper.requestPictureList(listIdType, this);
        // Called once directly so the pager holds the starting picture before the list reports any
        // change.
        contentChanged(null);
    }

    /**
     * Until the list holds the shown picture, that picture is shown alone.
     */
    @Override
    public void contentChanged(Content content) {
        List<String> ids = mList.getPictureIdList();
        mPictureIds.clear();
        // While the list lacks the current id, that id is shown alone, so the viewer stays on it
        // instead of jumping to another picture.
        mPictureIds.addAll(ids.contains(mPictureId) ? ids : Collections.singletonList(mPictureId));
        mPager.getAdapter().notifyDataSetChanged();
        // Jumps without smooth scrolling to wherever the current picture sits in the new ids.
        mPager.setCurrentItem(mPictureIds.indexOf(mPictureId), false);
    }

    @Override
    protected void onDestroy() {
        ContentHandler.getInstance().removeRequester(this);
        // Pages still alive here would otherwise stay registered with ContentHandler.
        for (PicturePage page : mPages) {
            ContentHandler.getInstance().removeRequester(page);
        }
        FlurryLogger.logPictureViewed(mPicturesSeen, 0, mCommentsShown);
        super.onDestroy();
    }

    @Override
    public void startHashtagPicturesActivity(String hashtag) {
        FlurryLogger.logHashtagClickPictureView();
        Utils.startHashtagPicturesActivity(this, hashtag);
    }

    private class PicturePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPictureIds.size();
        }

        /** Pages are rebuilt when the list changes. */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so each
            // page's id matches mPictureIds.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PicturePage page = new PicturePage(container, mPictureIds.get(position));
            container.addView(page.mView);
            mPages.add(page);
            // The picture returned by the request is drawn at once; later changes arrive through
            // the page's own contentChanged.
            page.contentChanged(ReadPicture.requestPicture(page.mPictureId, page));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PicturePage page = (PicturePage) object;
            container.removeView(page.mView);
            // Unregistered so a page scrolled away gets no more updates.
            mPages.remove(page);
            ContentHandler.getInstance().removeRequester(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the pager's key; its inflated view is what the container holds.
            return view == ((PicturePage) object).mView;
        }
    }

    private class PicturePage implements IContentRequester, View.OnClickListener {
        private final View mView;
        private final ImageView mImage;
        private final TextView mCaption;
        private final TextView mLikes;
        private final TextView mComments;
        private final String mPictureId;
        /**
         * The URL last given to the image loader, so repeated content changes do not reload the
         * same image.
         */
        private String mLoadedUrl;

        PicturePage(ViewGroup container, String pictureId) {
            mPictureId = pictureId;
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.user_pictures_page, container, false);
            mView.setTag(pictureId);
            mImage = (ImageView) mView.findViewById(R.id.user_pictures_image);
            mCaption = (TextView) mView.findViewById(R.id.user_pictures_caption);
            mCaption.setMovementMethod(LinkMovementMethod.getInstance());
            mLikes = (TextView) mView.findViewById(R.id.user_pictures_likes);
            mComments = (TextView) mView.findViewById(R.id.user_pictures_comments);
            mLikes.setOnClickListener(this);
            mComments.setOnClickListener(this);
        }

        @Override
        public void contentChanged(Content content) {
            Picture.PictureIOSession io = ((Picture) content).getIOSession();
            String url;
            try {
                // An invalid session draws nothing; the finally block still closes it.
                if (!io.isValid()) {
                    return;
                }
                // Screens wider than 640 px ask for the 2048 format, narrower ones the medium
                // format.
                url = io.getImageUrl(Utils.getFullSizeImageFormat(UserPicturesActivity.this));
                mCaption.setText(io.getCaption() == null ? "" : SpannableStringFactory.createCaption(
                        io.getCaption(), null, io.getEntities(), UserPicturesActivity.this));
                int likes = io.getTotalLikes();
                // Count plus a singular or plural suffix: 1 uses _like, while 0 or 2 use _likes.
                mLikes.setText(likes + getString(likes == 1 ? R.string._like : R.string._likes));
                int comments = io.getTotalComments();
                mComments.setText(comments + getString(comments == 1 ? R.string.capital_comment : R.string.capital_comments));
            } finally {
                io.close();
            }
            // Loading starts after the session is closed, and only for a non-null URL that differs
            // from the last one.
            if (url != null && !url.equals(mLoadedUrl)) {
                mLoadedUrl = url;
                P1Application.imageLoader.loadImage(Uri.parse(url), mImage);
            }
        }

        @Override
        public void onClick(View v) {
            // Only the likes and comments views have this listener, so any other view is the
            // comments view.
            if (v == mLikes) {
                Utils.startLikerActivity(UserPicturesActivity.this, mPictureId, LikerFragment.LikeContentType.PICTURE);
            } else {
                mCommentsShown++;
                startActivity(new Intent(UserPicturesActivity.this, CommentsActivity.class).putExtra("pictureId", mPictureId));
            }
        }
    }
}
