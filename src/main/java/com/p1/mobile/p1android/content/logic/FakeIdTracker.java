/*
 * Maps each fake id to the contents that hold it. update then replaces that id in each content
 * through its session, re-keys in ContentHandler any content whose own id was fake, and notifies
 * listeners. track must run before update for the same fake id, since update drops the mapping.
 */
package com.p1.mobile.p1android.content.logic;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers which content is identified by, or refers to, a fake id, and swaps in the real id
 * once the server has assigned it.
 */
public class FakeIdTracker {
    private final Map<String, List<Content>> mTracked = new HashMap<String, List<Content>>();

    public synchronized void track(String fakeId, Content content) {
        List<Content> contents = mTracked.get(fakeId);
        if (contents == null) {
            contents = new ArrayList<Content>();
            mTracked.put(fakeId, contents);
        }
        // Compared by identity, so the same instance is listed once while a distinct but equal
        // instance is still added.
        for (Content tracked : contents) {
            if (tracked == content) {
                return;
            }
        }
        contents.add(content);
    }

    public void update(String fakeId, String realId) {
        List<Content> contents;
        synchronized (this) {
            // Removed under the lock and processed outside it, so a second update for the same id
            // finds nothing and returns, and a track call during the loop starts a fresh list.
            contents = mTracked.remove(fakeId);
        }
        if (contents == null) {
            return;
        }
        for (Content content : contents) {
            // Read before replaceFakeId runs, so it reflects the id the content had when it was
            // tracked.
            boolean ownId = fakeId.equals(content.getId());
            Content.ContentIOSession io = content.getIOSession();
            try {
                io.replaceFakeId(fakeId, realId);
            } finally {
                // Closed in finally so the session is released even if replacement throws.
                io.close();
            }
            if (ownId) {
                ContentHandler.getInstance().replaceId(content, fakeId, realId);
            }
            content.notifyListeners();
        }
    }
}
