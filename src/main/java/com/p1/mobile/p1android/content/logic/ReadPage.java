package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.List;

/**
 * Reads one page of a content's ids on the network thread and saves the answer's objects through
 * ReadContentUtil.saveAllObjects. The in-flight mark is cleared and listeners are told after
 * failure too; with markFailure, hasFailedNetworkOperation tells whether the page failed.
 */
abstract class ReadPage<S extends Content.ContentIOSession> implements Runnable {

    private final Content mContent;
    private final String mTag;
    private final String mFailure;
    private final boolean mMarkFailure;

    ReadPage(Content content, String tag, String failure, boolean markFailure) {
        mContent = content;
        mTag = tag;
        mFailure = failure;
        mMarkFailure = markFailure;
    }

    /** Built inside the content's session. */
    abstract String createRequest(S io);

    /** Takes the page from the whole answer, inside the content's session. */
    abstract void addPage(S io, JsonObject resp);

    /** Checked by start() together with the in-flight mark. */
    boolean hasMore(S io) {
        return true;
    }

    /** Posts the read unless one is in flight or hasMore says the list is complete. */
    void start() {
        boolean shouldGet;
        S io = getIOSession();
        try {
            shouldGet = (io.getLastAPIRequest() == 0) && hasMore(io);
            if (shouldGet) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }
        if (shouldGet) {
            post();
        }
    }

    /** Posts the read even while another is in flight. */
    void restart() {
        S io = getIOSession();
        try {
            io.refreshLastAPIRequest();
        } finally {
            io.close();
        }
        post();
    }

    /** Posts the read; the caller has set the in-flight mark. */
    void post() {
        ContentHandler.getInstance().getNetworkHandler().post(this);
    }

    @Override
    public void run() {
        String request;
        S io = getIOSession();
        try {
            request = createRequest(io);
        } finally {
            io.close();
        }

        try {
            JsonObject resp = NetworkUtilities.getNetwork().makeGetRequest(request);
            ReadContentUtil.saveAllObjects(resp.getAsJsonObject("data"));

            io = getIOSession();
            try {
                addPage(io, resp);
                if (mMarkFailure) {
                    io.setHasFailedNetworkOperation(false);
                }
            } finally {
                io.close();
            }
        } catch (Exception ex) {
            Log.e(mTag, mFailure, ex);
            if (mMarkFailure) {
                io = getIOSession();
                try {
                    io.setHasFailedNetworkOperation(true);
                } finally {
                    io.close();
                }
            }
        } finally {
            io = getIOSession();
            try {
                io.clearLastAPIRequest();
            } finally {
                io.close();
            }
            mContent.notifyListeners();
        }
    }

    /** Each subclass of Content returns its own session type. */
    @SuppressWarnings("unchecked")
    private S getIOSession() {
        return (S) mContent.getIOSession();
    }

    static boolean isValid(Content content) {
        Content.ContentIOSession io = content.getIOSession();
        try {
            return io.isValid();
        } finally {
            io.close();
        }
    }

    static List<String> ids(JsonObject resp, String key) {
        return GenericParser.parseIds(resp.getAsJsonObject("data").getAsJsonArray(key));
    }

    static int total(JsonObject resp) {
        return resp.getAsJsonObject("pagination").get("total").getAsInt();
    }

    /** Appends the ids not yet listed, in server order. */
    static void addNew(List<String> list, List<String> ids) {
        for (String id : ids) {
            if (!list.contains(id)) {
                list.add(id);
            }
        }
    }
}
