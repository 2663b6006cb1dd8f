package com.p1.mobile.p1android.signup;

/** Told when a signup process has loaded what it needs before the details form opens. */
public interface PreloadCallback extends LoadDisplayer {

  public abstract void preloadCompleted();

  public abstract void preloadFailed();
}
