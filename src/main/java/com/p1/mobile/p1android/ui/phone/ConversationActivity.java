/*
 * Asks ContentHandler for the conversation and for the other user, with this activity as
 * requester, so updates of either one arrive in contentChanged. contentChanged is also called by
 * hand on each returned object, so whatever it already holds shows without waiting for an update.
 * The Conversation branch refreshes the adapter, keeps the scroll position after older messages
 * load, and marks the conversation read. The User branch sets the title and decides whether the
 * send bar shows. mLoadingOlder is the only state shared between the scroll listener and
 * contentChanged, and onDestroy undoes the registration made in onCreate.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadConversation;
import com.p1.mobile.p1android.content.logic.ReadConversationMessages;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteConversation;
import com.p1.mobile.p1android.ui.adapters.MessagesListAdapter;
import com.p1.mobile.p1android.ui.listeners.AfterTextChangeWatcher;
import com.p1.mobile.p1android.util.Utils;

/**
 * The conversation with one user (extra "userId", which is also the conversation's id): its
 * messages, oldest at the top, older ones loaded by a scroll to the top, and a send bar. The
 * conversation is marked read once its messages have arrived.
 */
public class ConversationActivity extends FlurryActivity implements IContentRequester {

    private String mUserId;
    private Conversation mConversation;
    private MessagesListAdapter mAdapter;
    private ListView mListView;
    private View mSendBar;
    private EditText mSendText;
    /**
     * Set by a drag to the top and cleared by the next Conversation update that finds a first
     * shown message; while it is set, contentChanged restores the scroll position.
     */
    private boolean mLoadingOlder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras must be present. One "userId" serves both as the conversation's id and as the
        // user's id.
        mUserId = getIntent().getExtras().getString("userId");

        mListView = (ListView) findViewById(R.id.conversation_messages);
        mSendBar = findViewById(R.id.send_bar);
        mSendText = (EditText) findViewById(R.id.sendbar_msg_txt);
        final Button send = (Button) findViewById(R.id.sendbar_button);
        // Starts disabled. The watcher below enables it only when the text has a non-blank
        // character, so "  " trims to "" and leaves it off.
        send.setEnabled(false);
        mSendText.addTextChangedListener(new AfterTextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                send.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }
        });
        mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action sends. Any other action returns false and is not
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Only a drag loads, so the list's own jumps never do.
            boolean userScrolled = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a touch drag sets the flag; flings and programmatic scrolls never do.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Fires once per drag: clearing userScrolled stops the repeated onScroll calls at
                // the top from asking again until the next drag starts. totalItemCount > 0 skips
                // an empty list. mLoadingOlder is set before the request, so the update it brings
                // keeps the position.
                if (userScrolled && firstVisibleItem == 0 && totalItemCount > 0) {
                    userScrolled = false;
                    mLoadingOlder = true;
                    ReadConversationMessages.fillOlderMessages(mConversation);
                }
            }
        });

        // The order matters: the adapter needs the conversation, and contentChanged uses mAdapter
        // and mListView, so both must be set before the manual calls.
        mConversation = ReadConversation.requestConversation(mUserId, this);
        mAdapter = new MessagesListAdapter(mConversation, this, this);
        mListView.setAdapter(mAdapter);
        contentChanged(mConversation);
        contentChanged(ReadUser.requestUser(mUserId, this));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: the adapter is torn down and this activity stops being the requester of
        // the conversation and the user.
        mAdapter.destroy();
        ContentHandler.getInstance().removeRequester(this);
        super.onDestroy();
    }

    private void sendMessage() {
        String text = mSendText.getText().toString();
        // The keyboard's Send action bypasses the button's enabled state, so blank text is
        // rejected here as well.
        if (text.trim().isEmpty()) {
            return;
        }
        WriteConversation.sendMessage(mConversation, text);
        mSendText.setText("");
        // Moves to the last row, where the newest message sits because the list runs oldest at the
        // top.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof Conversation) {
            boolean markRead;
            Conversation.ConversationIOSession io = mConversation.getIOSession();
            try {
                // Marks read only if the session is valid, the conversation is unread and
                // getLastAPIRequest() is 0. The reads happen inside try so that the session closes
                // even if one of them throws.
                markRead = io.isValid() && !io.isRead() && io.getLastAPIRequest() == 0;
            } finally {
                io.close();
            }
            // Older messages come in above the rows shown: keep the first shown message in place.
            String firstShown = mLoadingOlder ? mAdapter.getMessageId(mListView.getFirstVisiblePosition() + 1) : null;
            mAdapter.notifyDataSetChanged();
            if (firstShown != null) {
                mLoadingOlder = false;
                mListView.setSelection(Math.max(0, mAdapter.getMessagePosition(firstShown) - 1));
            }
            if (markRead) {
                // The decision was taken while the session was open; the write runs only after the
                // session is closed and the list is refreshed.
                WriteConversation.markConversationRead(mConversation);
            }
        } else if (content instanceof User) {
            User.UserIOSession io = ((User) content).getIOSession();
            try {
                if (io.isValid()) {
                    setActionBarTitle(io.getPreferredFullName());
                    Relationship relationship = io.getRelationship();
                    // A null relationship counts as allowing messages; otherwise the bar hides
                    // when allowsMessages() is false.
                    mSendBar.setVisibility(relationship == null || relationship.allowsMessages()
                            ? View.VISIBLE : View.GONE);
                }
            } finally {
                io.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled here rather than through FlurryActivity.showUpButton, so it follows
            // the same KEY_BACK_RESTART rule as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When started with KEY_BACK_RESTART true, the main activity is started before this one
        // finishes, instead of just closing this screen.
        if (getIntent().getExtras().getBoolean("KEY_BACK_RESTART", false)) {
            Utils.startMainActivity(this, false, false);
        }
        finish();
    }
}
