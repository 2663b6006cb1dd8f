package com.p1.mobile.p1android.signup;

/** Show on-screen indications about something that is loading. */
public interface LoadDisplayer {
  /**
   * Show a load box.
   */
  public abstract void showLoading();

  /**
   * Hide the load box.
   */
  public abstract void hideLoading();
}
