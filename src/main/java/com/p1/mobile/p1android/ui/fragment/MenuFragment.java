/*
 * Drives the notifications side menu: a list of the logged-in user's notification stories and,
 * above it, a streetstyle row shown while the account has a pending streetstyle picture. The
 * fragment registers itself for the notification list and the account, and also for each user and
 * picture its rows load. Every update lands in contentChanged, which copies story ids into
 * mStoryIds and ends by refreshing StoryAdapter. Rows rebuild a Story snapshot through getStory on
 * every draw, and the same snapshot decides the tap target in onItemClick and the read check in
 * onClosed. onDestroyView unregisters the fragment and the streetstyle helper.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.NotificationList;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.NotificationStory.Kind;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.content.logic.ReadNotification;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteNotification;
import com.p1.mobile.p1android.ui.helpers.StreetStyleNotification;
import com.p1.mobile.p1android.ui.phone.CommentsActivity;
import com.p1.mobile.p1android.ui.phone.StreetStyleActivity;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The notifications side menu: the logged-in user's stories, newest first, under a streetstyle row
 * while a streetstyle picture is pending. A tap opens what the story is about; closing the menu
 * marks every story read.
 */
public class MenuFragment extends Fragment implements SlidingMenu.OnClosedListener, IContentRequester,
        AdapterView.OnItemClickListener {
    public static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Story ids in the order the notification list gives them; the adapter's positions index
     * straight into this list.
     */
    private final List<String> mStoryIds = new ArrayList<String>();
    private final StoryAdapter mAdapter = new StoryAdapter();
    private View mStreetStyleRow;
    /**
     * Exists only while the account reports a pending streetstyle; showStreetStyleRow creates it
     * and drops it.
     */
    private StreetStyleNotification mStreetStyleNotification;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_fragment, container, false);
        ListView list = (ListView) v.findViewById(R.id.menu_notification_list);
        list.setEmptyView(v.findViewById(R.id.menu_empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mStreetStyleRow = v.findViewById(R.id.menu_streetstyle);
        mStreetStyleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                Intent intent = new Intent(row.getContext(), StreetStyleActivity.class);
                // The row is visible only while mStreetStyleNotification exists, so the helper is
                // set whenever this row can be tapped.
                intent.putExtra("picture_id", mStreetStyleNotification.getPictureId());
                startActivity(intent);
            }
        });
        // Both requests hand their current content straight to contentChanged, so cached stories
        // and the streetstyle state show before any update arrives.
        contentChanged(ReadNotification.requestNotificationList(this));
        contentChanged(ReadAccount.requestAccount(this));
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ContentHandler.getInstance().removeRequester(this);
        ContentHandler.getInstance().removeRequester(mStreetStyleNotification);
        mStreetStyleNotification = null;
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof NotificationList) {
            NotificationList.NotificationListIOSession io = ((NotificationList) content).getIOSession();
            try {
                mStoryIds.clear();
                mStoryIds.addAll(io.getNotificationIdList());
            } finally {
                io.close();
            }
        } else if (content instanceof Account) {
            boolean pending;
            Account.AccountIOSession io = ((Account) content).getIOSession();
            try {
                pending = io.isValid() && io.hasPendingStreetstyle();
            } finally {
                io.close();
            }
            showStreetStyleRow(pending);
        }
        // Runs for every update, including the users and pictures that rows request, so a late
        // name, avatar or thumbnail redraws the list.
        mAdapter.notifyDataSetChanged();
    }

    private void showStreetStyleRow(boolean pending) {
        // Only a change between pending and not pending creates or removes the helper; repeated
        // pending updates keep the same one.
        if (pending && mStreetStyleNotification == null) {
            mStreetStyleNotification = new StreetStyleNotification();
            mStreetStyleNotification.setView(mStreetStyleRow);
        } else if (!pending && mStreetStyleNotification != null) {
            ContentHandler.getInstance().removeRequester(mStreetStyleNotification);
            mStreetStyleNotification = null;
        }
        mStreetStyleRow.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    /**
     * The menu was closed: the stories it showed count as read, here and on the server.
     */
    @Override
    public void onClosed() {
        // Stops at the first unread story and sends one markNotificationsRead for all of them;
        // with no stories, or with every story read, nothing is sent. Each check loads the story
        // through getStory.
        for (String id : mStoryIds) {
            if (!getStory(id).read) {
                WriteNotification.markNotificationsRead();
                return;
            }
        }
    }

    /**
     * Follows open the follower's profile, messages the conversation, comments and likes on
     * comments the picture's comments, other likes the picture.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Story story = getStory(mStoryIds.get(position));
        // The checks run in order. A message story opens the conversation; follows, and any story
        // without a picture, open the profile; comments and likes on comments open the comments;
        // the rest open the picture viewer. Example: a LIKE whose linked object is a picture
        // reaches the last branch, but the same like with no resolvable picture opens the liker's
        // profile.
        if (story.kind == Kind.OTHER && story.created.type == IdTypePair.Type.MESSAGE) {
            Utils.startConversationActivity(getActivity(), story.userId);
        } else if (story.kind == Kind.FOLLOW || story.pictureId == null) {
            Utils.openProfile(getActivity(), story.userId);
        } else if (story.kind == Kind.COMMENT || story.linked.type == IdTypePair.Type.COMMENT) {
            Intent intent = new Intent(getActivity(), CommentsActivity.class);
            intent.putExtra("pictureId", story.pictureId);
            startActivity(intent);
        } else {
            Intent intent = new Intent("com.p1.mobile.p1android.USER_PICTURES");
            intent.putExtra("pictureId", story.pictureId);
            startActivity(intent);
        }
    }

    /** What one row needs of a story, read in one session. */
    private static class Story {
        Kind kind;
        NotificationStory.Relevance relevance;
        String userId;
        IdTypePair created;
        IdTypePair linked;
        String pictureId;
        Date time;
        boolean read;
    }

    /**
     * Passes null as the requester and copies every field the menu needs before closing the
     * session.
     */
    private static Story getStory(String id) {
        Story story = new Story();
        IdTypePair top;
        NotificationStory.NotificationIOSession io = ContentHandler.getInstance().getNotificationStory(id, null)
                .getIOSession();
        try {
            story.kind = io.getKind();
            story.relevance = io.getRelevance();
            story.userId = io.getSourceUserId();
            story.created = io.getCreatedObject();
            story.linked = io.getLinkedObject();
            story.time = io.getCreatedTime();
            story.read = io.isRead();
            top = io.getTopLevelObject();
        } finally {
            io.close();
        }
        // pictureId is chosen in order: a linked picture, then a top-level picture, then the first
        // picture of a top-level share; otherwise it stays null. Example: a story linked to a
        // comment whose top-level object is a share with pictures p1 and p2 gets p1.
        if (story.linked.type == IdTypePair.Type.PICTURE) {
            story.pictureId = story.linked.id;
        } else if (top.type == IdTypePair.Type.PICTURE) {
            story.pictureId = top.id;
        } else if (top.type == IdTypePair.Type.SHARE) {
            Share.ShareIOSession shareIO = ContentHandler.getInstance().getShare(top.id, null).getIOSession();
            try {
                story.pictureId = shareIO.getPictureIds().isEmpty() ? null : shareIO.getPictureIds().get(0);
            } finally {
                shareIO.close();
            }
        }
        return story;
    }

    /**
     * Returns the string resource shown after the user's name. It covers a follow, a like of a
     * comment or of a picture, and a comment as owner or as another commenter; every other kind
     * reads as a message.
     */
    private static int getActionText(Story story) {
        switch (story.kind) {
        case FOLLOW:
            return R.string.noti_started_following_you;
        case LIKE:
            return story.linked.type == IdTypePair.Type.COMMENT ? R.string.menu_liked_your_comment
                    : R.string.noti_one_liked_your_picture;
        case COMMENT:
            return story.relevance == NotificationStory.Relevance.OWNER ? R.string.menu_commented_on_your_picture
                    : R.string.menu_also_commented;
        default:
            return R.string.menu_sent_you_a_message;
        }
    }

    private class StoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mStoryIds.size();
        }

        @Override
        public Object getItem(int position) {
            return mStoryIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one; every field below is set on each call, so
            // nothing from the previous story stays.
            View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.notification_list_item, parent, false);
            Story story = getStory(mStoryIds.get(position));
            String name;
            String avatarUrl;
            // Registers the fragment for the story's user, so the user's arrival reaches
            // contentChanged and redraws the row; an invalid user shows an empty name.
            User.UserIOSession userIO = ReadUser.requestUser(story.userId, MenuFragment.this).getIOSession();
            try {
                name = userIO.isValid() ? userIO.getPreferredFullName() : "";
                avatarUrl = userIO.getProfileThumb100Url();
            } finally {
                userIO.close();
            }
            ((TextView) row.findViewById(R.id.noti_main_text)).setText(name + " "
                    + row.getResources().getString(getActionText(story)));
            ((TextView) row.findViewById(R.id.noti_time_stamp)).setText(Utils.getRelativeTime(story.time,
                    row.getContext()));
            ImageView avatar = (ImageView) row.findViewById(R.id.noti_user_img);
            if (avatarUrl != null) {
                P1Application.imageLoader.loadImage(Uri.parse(avatarUrl), avatar);
            } else {
                // Cancels the loader's request for this view before the default picture goes in,
                // since a recycled row may still carry a request for a previous avatar.
                P1Application.imageLoader.cancelRequest(avatar);
                avatar.setImageResource(R.drawable.default_profile_picture);
            }
            ImageView event = (ImageView) row.findViewById(R.id.noti_event_img);
            String pictureUrl = null;
            // Only stories with a resolved picture request it; the square 180 thumbnail is hidden
            // when there is no picture or no URL yet.
            if (story.pictureId != null) {
                Picture.PictureIOSession pictureIO = ReadPicture.requestPicture(story.pictureId, MenuFragment.this)
                        .getIOSession();
                try {
                    pictureUrl = pictureIO.getImageUrl(Picture.ImageFormat.IMAGE_SQUARE_180);
                } finally {
                    pictureIO.close();
                }
            }
            if (pictureUrl != null) {
                P1Application.imageLoader.loadImage(Uri.parse(pictureUrl), event);
            } else {
                P1Application.imageLoader.cancelRequest(event);
            }
            event.setVisibility(pictureUrl != null ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
