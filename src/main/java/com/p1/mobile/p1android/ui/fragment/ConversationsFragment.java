/*
 * Lists the user's conversations from a ConversationList the fragment registers with, keeping a
 * copy of the ids that ConversationAdapter and the click listeners read by position. Each visible
 * row is a ConversationRow that registers itself for its conversation, for the user named by the
 * conversation's id and for the newest message, and redraws from all three on any change. A
 * compose button puts NewConversationFragment in a child frame that replaces the list while the
 * child back stack is non-empty. The list is refreshed on each resume and each time the tab is
 * shown again.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ConversationList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.DeleteConversation;
import com.p1.mobile.p1android.content.logic.ReadConversation;
import com.p1.mobile.p1android.content.logic.ReadMessage;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab: the logged-in user's conversations, latest first, with the other user, the newest
 * message and an unread marker. A tap opens the conversation, a long press offers to delete it,
 * and the compose button opens NewConversationFragment in a child frame.
 */
public class ConversationsFragment extends Fragment implements IContentRequester {
    public static final String TAG = ConversationsFragment.class.getSimpleName();

    private ConversationList mConversationList;
    private final List<String> mConversationIds = new ArrayList<String>();
    private final List<ConversationRow> mRows = new ArrayList<ConversationRow>();
    private BaseAdapter mAdapter;
    private View mContent;
    private View mChildFrame;
    private View mProgressBar;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversations_fragment, container, false);
        mContent = view.findViewById(R.id.conversations_content);
        mChildFrame = view.findViewById(R.id.conversations_child_frame);
        mProgressBar = view.findViewById(R.id.conversations_progressbar);
        mEmptyView = view.findViewById(R.id.conversations_empty);

        ListView listView = (ListView) view.findViewById(R.id.conversations_list);
        mAdapter = new ConversationAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions index mConversationIds, the copy the adapter draws from, so the tapped
                // row and the opened conversation match.
                Utils.startConversationActivity(getActivity(), mConversationIds.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showDeleteDialog(mConversationIds.get(position));
                // Returning true consumes the long press, so the item click above does not also
                // open the conversation.
                return true;
            }
        });

        view.findViewById(R.id.conversations_compose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.conversations_child_frame, NewConversationFragment.newInstance())
                        .addToBackStack(null).commit();
            }
        });
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showChildFrame(getChildFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        // Sets the initial state, since the listener only reports later changes. For example, an
        // empty back stack shows the list and hides the frame.
        showChildFrame(getChildFragmentManager().getBackStackEntryCount() > 0);

        // The fragment is registered as requester here, and contentChanged then draws whatever the
        // list already holds.
        mConversationList = ReadConversation.requestConversationList(this);
        contentChanged(mConversationList);
        return view;
    }

    /** Coming back to the tab or from a conversation shows the server's latest state. */
    @Override
    public void onResume() {
        super.onResume();
        ReadConversation.refreshConversationList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Being shown again refreshes as onResume does; being hidden requests nothing.
            ReadConversation.refreshConversationList();
        }
    }

    @Override
    public void onDestroyView() {
        ContentHandler.getInstance().removeRequester(this);
        for (ConversationRow row : mRows) {
            ContentHandler.getInstance().removeRequester(row);
        }
        mRows.clear();
        super.onDestroyView();
    }

    private void showChildFrame(boolean show) {
        mChildFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        // The two views always get opposite visibility, so the list and the child never show
        // together.
        mContent.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showDeleteDialog(final String conversationId) {
        String[] items = { getString(R.string.conversations_delete) };
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only item is at index 0, so any pick deletes. mConversationIds is
                        // not touched here; the rows change only through contentChanged.
                        DeleteConversation.deleteConversation(conversationId);
                    }
                }).create();
        // Tapping outside closes the dialog without deleting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void contentChanged(Content content) {
        // The argument is not read. Every call redraws from mConversationList, so any change
        // reported to this fragment reloads all the ids.
        ConversationList.ConversationListIOSession io = mConversationList.getIOSession();
        try {
            mConversationIds.clear();
            mConversationIds.addAll(io.getConversationIdList());
            // Loaded means data arrived or the load failed. For example, a failed first load with
            // no ids hides the progress bar and shows the empty view, while a pending load shows
            // only the progress bar.
            boolean loaded = io.isValid() || io.hasFailedNetworkOperation();
            mProgressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
            mEmptyView.setVisibility(loaded && mConversationIds.isEmpty() ? View.VISIBLE : View.GONE);
        } finally {
            io.close();
        }
        // Notified after the session is closed, with the new ids already in place.
        mAdapter.notifyDataSetChanged();
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mConversationIds.size();
        }

        @Override
        public Object getItem(int position) {
            return mConversationIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationRow row;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.conversations_list_item,
                        parent, false);
                row = new ConversationRow(convertView);
                convertView.setTag(row);
                mRows.add(row);
            } else {
                row = (ConversationRow) convertView.getTag();
                ContentHandler.getInstance().removeRequester(row);
            }
            // getConversation is given the row as requester, and its result is drawn at once.
            row.contentChanged(ContentHandler.getInstance().getConversation(mConversationIds.get(position), row));
            return convertView;
        }
    }

    /**
     * One row; it listens to its conversation, the other user (the conversation's id) and the
     * newest message, and draws all three on any change.
     */
    private class ConversationRow implements IContentRequester {
        private final ImageView mPicture;
        private final TextView mName;
        private final TextView mTime;
        private final TextView mMessage;
        private final View mUnread;
        private Conversation mConversation;
        /**
         * URL last loaded into mPicture, so a change that leaves the picture the same does not
         * load it again.
         */
        private String mImageUrl;

        ConversationRow(View view) {
            mPicture = (ImageView) view.findViewById(R.id.conversations_item_picture);
            mName = (TextView) view.findViewById(R.id.conversations_item_name);
            mTime = (TextView) view.findViewById(R.id.conversations_item_time);
            mMessage = (TextView) view.findViewById(R.id.conversations_item_message);
            mUnread = view.findViewById(R.id.conversations_item_unread);
        }

        @Override
        public void contentChanged(Content content) {
            // Only a Conversation replaces mConversation. A user or message change redraws from
            // the conversation already held.
            if (content instanceof Conversation) {
                mConversation = (Conversation) content;
            }
            String newestMessageId;
            Conversation.ConversationIOSession io = mConversation.getIOSession();
            try {
                newestMessageId = io.getNewestMessageId();
                // INVISIBLE rather than GONE keeps the marker's space, so the row's layout does
                // not shift when it is read.
                mUnread.setVisibility(io.isRead() ? View.INVISIBLE : View.VISIBLE);
            } finally {
                io.close();
            }

            // The conversation's id is used as the user id, and the row is passed as requester on
            // each redraw.
            User.UserIOSession userIO = ReadUser.requestUser(mConversation.getId(), this).getIOSession();
            try {
                mName.setText(userIO.getPreferredFullName());
                String url = userIO.getProfileThumb100Url();
                // A null URL or the same URL as last time skips the load. For example, a change of
                // name alone loads no image.
                if (url != null && !url.equals(mImageUrl)) {
                    P1Application.imageLoader.loadImage(Uri.parse(url), mPicture);
                    mImageUrl = url;
                }
            } finally {
                userIO.close();
            }

            // With no newest message both texts are cleared, so a recycled row shows nothing from
            // its previous conversation, and no message is requested.
            if (newestMessageId == null) {
                mMessage.setText(null);
                mTime.setText(null);
                return;
            }
            Message.MessageIOSession messageIO = ReadMessage.requestMessage(newestMessageId, this).getIOSession();
            try {
                // Both the emoticon and relative-time helpers take the activity, so this needs the
                // fragment to be attached.
                mMessage.setText(Utils.getEmoticons(getActivity(), messageIO.getValue()));
                mTime.setText(Utils.getRelativeTime(messageIO.getCreatedTime(), getActivity()));
            } finally {
                messageIO.close();
            }
        }
    }
}
