package com.p1.mobile.p1android.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Selection;
import android.text.SpannableStringBuilder;

import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.ui.listeners.AutoCompleter;
import com.p1.mobile.p1android.ui.widget.HashtagSpan;
import com.p1.mobile.p1android.util.HashtagUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            public void setAutoCompleteText(String caption) {
                completions.add(caption);
            }
        });
        SpannableStringBuilder text = new SpannableStringBuilder("＃ok #ca");
        Selection.setSelection(text, text.length());
        watcher.afterTextChanged(text);

        assertEquals("#ok #ca", text.toString());
        assertFalse(text.getSpans(5, 6, HashtagSpan.class)[0].isFinished());
        assertTrue(text.getSpans(1, 2, HashtagSpan.class)[0].isFinished());

        watcher.autoComplete("cats");

        assertEquals("#ok #cats ", text.toString());
        assertEquals(Arrays.asList("ca", ""), completions);
        List<FreetextEntity> entities = HashtagUtils.getEntities(text);
        assertEquals(2, entities.size());
        assertEquals("cats", entities.get(1).getResource().id);
    }

    @Test
    public void tagAfterDecomposedAccentsIsFoundInTheNormalizedText() {
        SpannableStringBuilder text = new SpannableStringBuilder("e\u0301e\u0301e\u0301e\u0301 #ok");
        Selection.setSelection(text, 0);
        new HashtagTextWatcher().afterTextChanged(text);

        List<FreetextEntity> entities = HashtagUtils.getEntities(text);
        assertEquals(1, entities.size());
        assertEquals("ok", entities.get(0).getResource().id);
        assertEquals(5, entities.get(0).getOffset());
    }
}
