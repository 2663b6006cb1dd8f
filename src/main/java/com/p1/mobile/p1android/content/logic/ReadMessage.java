/*
 * Rejects a null id and returns the Message cached by ContentHandler for that owner. No network
 * fetch is started here.
 */
package com.p1.mobile.p1android.content.logic;

import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Message;

/**
 * Static access for requesting a Message
 */
public class ReadMessage {

    public static Message requestMessage(String messageId, IContentRequester owner) {
        if (messageId == null)
            throw new NullPointerException("Id must be non-null");

        return ContentHandler.getInstance().getMessage(messageId, owner);
    }
}
