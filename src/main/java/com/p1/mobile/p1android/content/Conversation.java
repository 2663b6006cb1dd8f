/*
 * Content for one conversation: the ids of its messages, the newest message id and a read flag.
 * The session hands out the message list itself. replaceFakeId keeps both the list and the
 * newest-message pointer in line when a sent message receives its server id.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation extends Content {
    public static final String TYPE = "conversation";

    /**
     * Final; callers change its contents through the session rather than replacing it.
     */
    private final List<String> mMessageIdList = new ArrayList<String>();
    private String mNewestMessageId;
    private boolean mRead;

    protected Conversation(String id) {
        super(id);
        mIOSession = new ConversationIOSession();
    }

    @Override
    public ConversationIOSession getIOSession() {
        return (ConversationIOSession) super.getIOSession();
    }

    public class ConversationIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list, in no particular order.
         */
        public List<String> getMessageIdList() {
            return mMessageIdList;
        }

        public String getNewestMessageId() {
            return mNewestMessageId;
        }

        public void setNewestMessageId(String messageId) {
            mNewestMessageId = messageId;
        }

        public boolean isRead() {
            return mRead;
        }

        public void setRead(boolean read) {
            mRead = read;
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            Collections.replaceAll(mMessageIdList, fakeId, realId);
            // Checked separately because the newest id is held outside the list. For example,
            // newest f7 becomes r7 when f7 is replaced.
            if (fakeId.equals(mNewestMessageId)) {
                mNewestMessageId = realId;
            }
        }
    }
}
