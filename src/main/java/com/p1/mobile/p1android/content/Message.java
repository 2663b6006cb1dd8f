/*
 * Holds one chat message: owner id, text, creation time and a sending flag, readable and writable
 * only through the MessageIOSession from getIOSession. Each getter returns null or false until its
 * setter runs.
 */
package com.p1.mobile.p1android.content;

import java.util.Date;

public class Message extends Content {
    public static final String TYPE = "message";

    private String mOwnerId;
    private String mValue;
    private Date mCreatedTime;
    /**
     * True while the caller marks the message as being sent; nothing here clears it, so whoever
     * sets it must reset it.
     */
    private boolean mSending;

    protected Message(String id) {
        super(id);
        mIOSession = new MessageIOSession();
    }

    @Override
    public MessageIOSession getIOSession() {
        return (MessageIOSession) super.getIOSession();
    }

    public class MessageIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public void setOwnerId(String ownerId) {
            mOwnerId = ownerId;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public Date getCreatedTime() {
            return mCreatedTime;
        }

        public void setCreatedTime(Date createdTime) {
            mCreatedTime = createdTime;
        }

        public boolean isSending() {
            return mSending;
        }

        public void setSending(boolean sending) {
            mSending = sending;
        }
    }
}
