package com.p1.mobile.p1android.signup;

/**
 * Account creators call this callback upon account creation. Additionally, classes that implement this tend to want to display load boxes, hence this is a
 * LoadDisplayer too.
 */
public interface AccountCreationCallback extends LoadDisplayer {

  /**
   * Start Signup Following Stage.
   */
  public abstract void startSignupFollowing();

  /**
   * Start Main Activity. Called when account creation succeeds.
   */
  public abstract void startMainActivity();

  /**
   * What went wrong? What reasons are there?
   */
  public static enum AccountCreationFailure {
    /** Can't connect to the network. */
    NO_NETWORK,
    /** Email is already taken, when creating an account with email - password. */
    EMAIL_TAKEN,
    /** Sent a bad confirmation code to the server. */
    BAD_CONFIRMATION_CODE,
    /** Confirmation code expired. */
    EXPIRED_CONFIRMATION_CODE,
    /** Not known. */
    UNKNOWN
  }

  /**
   * This is called when the backend returns an error. We should communicate this error to the user. For example, "email is taken" isn't very helpful,
   * "Specified email is already taken" is better.
   * 
   * @param failureReason
   *          the AccountCreationFailure reason enum that explains what went wrong when creating the account.
   */
  public abstract void failedAccountCreation(AccountCreationFailure failureReason);
}
