/*
 * Feeds a three-column picture grid from a BrowseList: the first NUM_COLUMNS positions are place
 * holders, and each later position maps to a picture id copied out of the list by
 * notifyDataSetChanged. getView binds thumbnails through PictureThumbnailHolder and passes it
 * mHolders, which clearRequesters walks to unregister them. As binding nears the end of the grid,
 * getView asks ReadBrowse for the next page.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.logic.ReadBrowse;
import com.p1.mobile.p1android.ui.helpers.PictureThumbnailHolder;
import com.p1.mobile.p1android.ui.view.PlaceHolderView;
import com.p1.mobile.p1android.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Square picture thumbnails of a BrowseList. The first row holds PlaceHolderViews, whose items are
 * null, so the grid starts below a bar of the given height.
 */
public class BrowsePictureGridAdapter extends BaseAdapter {

    public static final String TAG = BrowsePictureGridAdapter.class.getSimpleName();

    /** The numColumns of browse_fragment_layout's grid. */
    private static final int NUM_COLUMNS = 3;
    /** The next page is asked for when a cell within this many of the end is bound. */
    private static final int FILL_DISTANCE = NUM_COLUMNS * 4;

    private final Context mContext;
    private final int mTopPaddingResource;
    private final int mCellSize;
    private BrowseList mBrowseList;
    private final List<String> mPictureIds = new ArrayList<String>();
    private final List<PictureThumbnailHolder> mHolders = new ArrayList<PictureThumbnailHolder>();

    public BrowsePictureGridAdapter(BrowseList list, Context context, int topPaddingResource) {
        mContext = context;
        mTopPaddingResource = topPaddingResource;
        // Each cell is a third of the screen width, e.g. a 1080-pixel screen gives 360-pixel
        // squares.
        mCellSize = ScreenUtil.getScreenWidth(context) / NUM_COLUMNS;
        setBrowseList(list);
    }

    public void setBrowseList(BrowseList list) {
        mBrowseList = list;
        notifyDataSetChanged();
    }

    /**
     * Copies the list's ids, so the grid only changes on this call.
     */
    @Override
    public void notifyDataSetChanged() {
        // The session is closed in finally, so it is released even if reading the ids throws.
        BrowseList.BrowseListIOSession io = mBrowseList.getIOSession();
        try {
            mPictureIds.clear();
            mPictureIds.addAll(io.getIdList());
        } finally {
            io.close();
        }
        super.notifyDataSetChanged();
    }

    public void clearRequesters() {
        for (PictureThumbnailHolder holder : mHolders) {
            ContentHandler.getInstance().removeRequester(holder);
        }
    }

    @Override
    public int getCount() {
        // With 30 ids the count is 33: three place holders plus one cell per id.
        return NUM_COLUMNS + mPictureIds.size();
    }

    @Override
    public Object getItem(int position) {
        return position < NUM_COLUMNS ? null : mPictureIds.get(position - NUM_COLUMNS);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, a place holder view is never handed to PictureThumbnailHolder as
        // convertView, and a thumbnail view is never returned as a place holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < NUM_COLUMNS ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < NUM_COLUMNS) {
            return convertView != null ? convertView
                    : new PlaceHolderView(mContext, mTopPaddingResource);
        }
        convertView = PictureThumbnailHolder.getView(mContext, convertView, mCellSize, mHolders,
                (String) getItem(position));
        // With 33 cells and a FILL_DISTANCE of 12, binding any position from 21 on asks for more.
        // This runs on every such bind, not once per page.
        if (position >= getCount() - FILL_DISTANCE) {
            ReadBrowse.fillBrowseList(mBrowseList);
        }
        return convertView;
    }
}
