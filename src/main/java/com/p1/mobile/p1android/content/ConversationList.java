/*
 * Singleton content, under the fixed id "0", holding the logged-in user's conversation ids, with
 * index 0 the latest. The session returns the list itself for callers to reorder. replaceFakeId
 * swaps every occurrence of a fake conversation id for its real one.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The logged-in user's conversations, latest first.
 */
public class ConversationList extends Content {
    public static final String TYPE = "conversationList";

    private final List<String> mConversationIdList = new ArrayList<String>();

    protected ConversationList() {
        super("0");
        mIOSession = new ConversationListIOSession();
    }

    @Override
    public ConversationListIOSession getIOSession() {
        return (ConversationListIOSession) super.getIOSession();
    }

    public class ConversationListIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list; index 0 is the latest conversation.
         */
        public List<String> getConversationIdList() {
            return mConversationIdList;
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            // Swaps ids in place, so a new conversation keeps its position after getting its
            // server id.
            Collections.replaceAll(mConversationIdList, fakeId, realId);
        }
    }
}
