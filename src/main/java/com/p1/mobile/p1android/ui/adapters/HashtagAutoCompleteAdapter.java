/*
 * Shows hashtag suggestions in a popup list, one row for each id in the list given to the
 * constructor. Each row's holder is a content requester: requestHashtag hands it a Hashtag, and it
 * shows "#" followed by the id. A click reports the id of the Hashtag the holder last received. A
 * recycled row's holder is deregistered before it makes its new request, and destroy deregisters
 * every holder ever created.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Hashtag;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadHashtag;
import com.p1.mobile.p1android.ui.widget.P1TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that creates the popup views for when auto complete suggestions for hashtags are shown.
 * 
 */
public class HashtagAutoCompleteAdapter extends BaseAdapter {

    public static final String TAG = HashtagAutoCompleteAdapter.class.getSimpleName();

    /**
     * Every holder created in getView is added here so that destroy can deregister it. Recycled
     * holders are not added again.
     */
    private List<HashtagViewHolder> mChildRequesters;

    private LayoutInflater mInflater;

    /**
     * The caller's list object is kept by reference. If the caller changes it, the adapter must be
     * notified.
     */
    private List<String> mHashtagList;
    private HashtagClickListener mClickListener;

    public HashtagAutoCompleteAdapter(final Context context, final List<String> hashtagList,
            final HashtagClickListener hashtagClickListener) {
        mChildRequesters = new ArrayList<HashtagViewHolder>();
        mClickListener = hashtagClickListener;
        mInflater = LayoutInflater.from(context);
        mHashtagList = hashtagList;
    }

    @Override
    public int getCount() {
        return mHashtagList.size();
    }

    @Override
    public String getItem(int position) {
        return mHashtagList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        HashtagViewHolder holder;

        if (convertView == null) {
            view =
                    mInflater.inflate(R.layout.hashtag_autocomplete_list_item, parent, false);

            holder = new HashtagViewHolder();
            holder.hashtagTitle = (P1TextView) view.findViewById(R.id.hashtag_autocomplete_title);

            // Adding as a requester
            mChildRequesters.add(holder);

            // The tag carries the holder for recycling and for the click handler.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HashtagViewHolder) view.getTag();
            // The recycled holder stops hearing from its previous hashtag.
            ContentHandler.getInstance().removeRequester(holder);
        }

        // If the returned content is already a Hashtag, the title is set right away. Later updates
        // reach the same holder.
        holder.contentChanged(ReadHashtag.requestHashtag(getItem(position), holder));

        // The click handler reads the holder from the view's tag. It reports the hashtag last
        // delivered to that holder.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The id comes from the holder's Hashtag object, not from getItem(position).
                mClickListener.onHashtagClick(((HashtagViewHolder) v.getTag()).hashtag.getId());
            }
        });

        return view;
    }

    /**
     * Holds a reference to the hashtag view and the hashtag object.
     * 
     */
    private class HashtagViewHolder implements IContentRequester {

        public Hashtag hashtag;
        public P1TextView hashtagTitle;

        @Override
        public void contentChanged(final Content content) {
            // A null or non-Hashtag delivery is ignored, so the previous title and hashtag stay in
            // place.
            if (content instanceof Hashtag) {
                hashtag = (Hashtag) content;
                Hashtag.HashtagIOSession htIOS =
                        hashtag.getIOSession();
                try {
                    this.hashtagTitle.setText("#" + htIOS.getId());
                } finally {
                    htIOS.close();
                }
            }
        }
    }

    public interface HashtagClickListener {

        /**
         * Invoked when a hashtag is clicked.
         * 
         * @param hashtagId
         */
        void onHashtagClick(final String hashtagId);
    }

    /**
     * Cleanup function that removes all the request listeners
     */
    public void destroy() {
        // The list is not cleared, so calling destroy again removes the same holders again.
        for (HashtagViewHolder hashtagViewHolder : this.mChildRequesters) {
            ContentHandler.getInstance().removeRequester(hashtagViewHolder);
        }
    }

}
