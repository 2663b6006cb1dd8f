/*
 * Robolectric unit tests of hashtags in text. They check HashtagTextWatcher marking and completing
 * tags while typing, and HashtagUtils reading entities back out of the text. They also check
 * SpannableStringFactory linking comment entities and HashtagAutoCompleteAdapter rows under
 * recycling. No server is involved; the last test idles the main looper so listener callbacks run.
 */
package com.p1.mobile.p1android.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.ui.adapters.HashtagAutoCompleteAdapter;
import com.p1.mobile.p1android.ui.listeners.AutoCompleter;
import com.p1.mobile.p1android.ui.widget.HashtagSpan;
import com.p1.mobile.p1android.util.HashtagUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HashtagTextWatcherTest {

    @Test
    public void typedTagIsCompletedAndBecomesAnEntity() {
        final List<String> completions = new ArrayList<String>();
        HashtagTextWatcher watcher = new HashtagTextWatcher();
        watcher.setAutoCompleter(new AutoCompleter() {
            @Override
            public void setAutoCompleteText(String typedHashtag) {
                completions.add(typedHashtag);
            }
        });
        // Starts with a full-width hash sign, which the assertion below shows is rewritten to "#";
        // the cursor at the end sits inside the second tag.
        SpannableStringBuilder text = new SpannableStringBuilder("＃ok #ca");
        Selection.setSelection(text, text.length());
        watcher.afterTextChanged(text);

        assertEquals("#ok #ca", text.toString());
        // The span at 5..6 lies in "#ca", which the cursor is still in, so it is unfinished; the
        // one at 1..2 in "ok" is finished.
        assertFalse(text.getSpans(5, 6, HashtagSpan.class)[0].isFinished());
        assertTrue(text.getSpans(1, 2, HashtagSpan.class)[0].isFinished());

        // Replaces "ca" with "cats" plus a space; the completer is then given "", the second
        // recorded text.
        watcher.autoComplete("cats");

        assertEquals("#ok #cats ", text.toString());
        assertEquals(Arrays.asList("ca", ""), completions);
        List<FreetextEntity> entities = HashtagUtils.getEntities(text);
        assertEquals(2, entities.size());
        assertEquals("cats", entities.get(1).getResource().id);
    }

    @Test
    public void tagAfterDecomposedAccentsIsFoundInTheNormalizedText() {
        // Four letters, each written as e plus a combining accent, take eight chars before the
        // space and the tag.
        SpannableStringBuilder text = new SpannableStringBuilder("e\u0301e\u0301e\u0301e\u0301 #ok");
        Selection.setSelection(text, 0);
        new HashtagTextWatcher().afterTextChanged(text);

        List<FreetextEntity> entities = HashtagUtils.getEntities(text);
        assertEquals(1, entities.size());
        assertEquals("ok", entities.get(0).getResource().id);
        // Offset 5 counts in the normalized text: four composed letters and a space, not the nine
        // chars that come before "#" in the raw text.
        assertEquals(5, entities.get(0).getOffset());
    }

    @Test
    public void entityEndingPastTheLastCodePointGetsNoLink() {
        // With both numbers 3 the entity ends at 6, which fits the six chars of the text but
        // passes its five code points, since the first two chars form one surrogate pair.
        List<FreetextEntity> entities = Arrays.asList(new FreetextEntity(3, 3, new IdTypePair("ab", IdTypePair.Type.HASHTAG)));
        SpannableStringBuilder comment = SpannableStringFactory.createComment("\uD83D\uDE00 #ab", entities, null);
        assertEquals(0, comment.getSpans(0, comment.length(), ClickableSpan.class).length);
    }

    @Test
    public void recycledSuggestionRowKeepsItsNewHashtag() {
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        HashtagAutoCompleteAdapter adapter = new HashtagAutoCompleteAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList("early", "late"), null);
        // The row first made for "early" is recycled for "late".
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // An update for the row's old hashtag, delivered by idling the main looper, must not put
        // "#early" back.
        ContentHandler.getInstance().getHashtag("early", null).notifyListeners();
        ShadowLooper.idleMainLooper();
        assertEquals("#late", ((TextView) row.findViewById(R.id.hashtag_autocomplete_title)).getText().toString());
    }
}
