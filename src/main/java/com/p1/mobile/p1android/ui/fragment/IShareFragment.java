/*
 * Contract for fragments that share a picture and fill a result Intent.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Intent;

import com.p1.mobile.p1android.content.Share;

public interface IShareFragment {

    void sharePicture(Share share);

    void getExtras(Share share, Intent result);
}
