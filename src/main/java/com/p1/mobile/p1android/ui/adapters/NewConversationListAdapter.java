/*
 * Shows the user ids of a NewConversationList as rows with each user's name and thumbnail, and
 * opens a conversation when a row is tapped. notifyDataSetChanged copies the id list from the
 * list's IO session into mUserList, and getCount, getItem and getView read from that copy, so
 * nothing shows until it has been called. Each row's holder passes itself to ReadUser.requestUser
 * as a requester, so later user updates reach contentChanged. The holders are gathered in
 * mRequesters so that removeAllRequestors can detach them from ContentHandler.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.NewConversationList;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewConversationListAdapter extends BaseAdapter {
  public static final String TAG = NewConversationListAdapter.class.getSimpleName();
  private ArrayList<String> mUserList = new ArrayList<String>();
  private NewConversationList mConversationList;
  /**
   * A holder is added on every getView call, including when its row is recycled.
   */
  private ArrayList<IContentRequester> mRequesters = new ArrayList<IContentRequester>();
  
  public NewConversationListAdapter(NewConversationList newConvoList) {
    mConversationList = newConvoList;
  }

  @Override
  public int getCount() {
    return mUserList.size();
  }

  @Override
  public Object getItem(int position) {
    return mUserList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View contentView, ViewGroup parent) {
    String userId = mUserList.get(position);
    ConversationableUserHolder holder;
    if (contentView == null) {
      holder = new ConversationableUserHolder(userId, parent);
    } else {
      // A recycled row keeps its holder, which stops hearing from its previous user and is
      // registered for the new one.
      holder = (ConversationableUserHolder) contentView.getTag();
      ContentHandler.getInstance().removeRequester(holder);
      holder.userId = userId;
      User user = ReadUser.requestUser(userId, holder);
      holder.contentChanged(user);
    }
    
    // Records the holder so that removeAllRequestors can later unregister it.
    mRequesters.add(holder);

    return holder.getView();
  }

  private class ConversationableUserHolder implements IContentRequester, View.OnClickListener {
    private View contentView;
    private String userId, name, imgUrl;
    private TextView nameView;
    private ImageView imgView;

    public ConversationableUserHolder(String userId, ViewGroup root) {
      contentView = LayoutInflater.from(root.getContext()).inflate(R.layout.follow_list_item,
              root, false);
      // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
      contentView.findViewById(R.id.follow_button).setVisibility(View.INVISIBLE);
      nameView = (TextView) contentView.findViewById(R.id.follow_list_text);
      imgView = (ImageView) contentView.findViewById(R.id.follow_list_picture);
      this.userId = userId;
      contentView.setOnClickListener(this);
      User user = ReadUser.requestUser(this.userId, this);
      // Draws any user data returned at once; a null result returns early, leaving the row blank
      // until a later callback.
      contentChanged(user);
      // The tag lets getView get this holder back from a recycled row.
      contentView.setTag(this);
    }

    public View getView() {
      return contentView;
    }

    @Override
    public void contentChanged(final Content content) {
      if (content == null)
        return;

      User user = (User) content;
      User.UserIOSession uio = user.getIOSession();

      try {
        // An invalid session draws nothing, but the finally block still closes it.
        if (!uio.isValid()) {
          return;
        }

        name = uio.getPreferredFullName();
        imgUrl = uio.getProfileThumb100Url();
        // userId is replaced with the id the session reports, and onClick then uses that id.
        userId = uio.getId();

        P1Application.imageLoader.loadImage(Uri.parse(imgUrl), imgView);
        
        nameView.setText(name);
      } catch (Exception t) {
        // Any failure while drawing is only logged, and the row keeps its earlier contents.
        Log.e(TAG, "Error", t);
      } finally {
        uio.close();
      }
    }

    @Override
    public void onClick(View v) {
      User user = ReadUser.requestUser(userId, null);
      // A conversation opens only if the user allows messages and is not the logged-in user. A
      // null requester makes these one-off reads.
      if(userAllowsMessages(user) && !ReadUser.requestLoggedInUser(null).getId().equals(userId)) {
        Utils.startConversationActivity(v.getContext(), userId);
      }
    }
    
    private boolean userAllowsMessages(User user) {
      User.UserIOSession uio = user.getIOSession();

      try {
        // Having no relationship counts as allowing messages. Only a relationship that refuses
        // messages gives false. The session is closed in the finally block on every return path.
        if (uio.getRelationship() == null) {
          return true;
        } else if(uio.getRelationship().allowsMessages()) {
          return true;
        }
      } finally {
        uio.close();
      }
      
      return false;
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // The session is closed even if getUserIdList throws. mUserList is cleared and refilled, so it
    // mirrors the current ids in their order.
    NewConversationList.NewConversationIOSession cio = mConversationList.getIOSession();
    try {
      List<String> user_id_list = cio.getUserIdList();
      mUserList.clear();
      mUserList.addAll(user_id_list);
    } finally {
      cio.close();
    }
    
    // The parent call runs only after mUserList is refreshed, so the views re-read the new data.
    super.notifyDataSetChanged();
  }
  
  /**
   * mRequesters itself is not emptied, so calling this again unregisters the same holders again.
   */
  public void removeAllRequestors() {
    for(IContentRequester requester : mRequesters) {
      ContentHandler.getInstance().removeRequester(requester);
    }
  }
}
