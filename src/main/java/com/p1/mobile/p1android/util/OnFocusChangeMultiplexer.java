package com.p1.mobile.p1android.util;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets several listeners share a view's single focus listener slot; they are called in the order
 * they were added.
 */
public class OnFocusChangeMultiplexer implements View.OnFocusChangeListener {

    private final List<View.OnFocusChangeListener> mListeners = new ArrayList<View.OnFocusChangeListener>();

    public void addOnFocusChangeListener(View.OnFocusChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        for (View.OnFocusChangeListener listener : mListeners) {
            listener.onFocusChange(v, hasFocus);
        }
    }
}
