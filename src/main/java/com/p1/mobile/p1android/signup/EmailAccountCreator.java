/*
 * Creates an email and password account with one network request and reports the outcome to an
 * AccountCreationCallback. initiate stores the signup data, network and callback and clears the
 * outcome. It must be called before the task is run, as EmailProcess does before runOn. The
 * pre-execute hook shows loading, and doInBackground calls createAccount, which records
 * mSuccessful or mFailure. onPostExecute then hides loading and reports the result from those two
 * fields.
 */
package com.p1.mobile.p1android.signup;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.net.NetworkException.BadRequestException;
import com.p1.mobile.p1android.signup.AccountCreationCallback.AccountCreationFailure;
import com.p1.mobile.p1android.util.AsyncTaskLogic;
import com.p1.mobile.p1android.util.FlurryLogger;

/** Creates an account using email & password. */
public class EmailAccountCreator extends AsyncTaskLogic {

  private transient SignupData mSignupData;
  private transient AccountCreationCallback mCallback;
  private transient Network mNetwork;
  private transient boolean mSuccessful;
  private transient AccountCreationFailure mFailure;

  /**
   * Initialize this Creator
   * 
   * @param signupData
   *          the signup data to be used in account creation.
   * @param nonAuthNetwork
   *          an non-authenticated network, with which to actually create the account. This will usually be NetworkUtilities.getNonAuthNetwork().
   * @param callback
   *          the callback to use when creation is done.
   * @return this
   */
  public EmailAccountCreator initiate(SignupData signupData, Network nonAuthNetwork, AccountCreationCallback callback) {
    mSignupData = signupData;
    mCallback = callback;
    mNetwork = nonAuthNetwork;
    // Resetting the outcome lets one creator be reused: EmailProcess keeps a single instance and
    // calls initiate on each attempt. Without the reset, a second run could report the previous
    // run's success or failure reason.
    mSuccessful = false;
    mFailure = null;
    return this;
  }

  @Override
  public void onPreExecute() {
    mCallback.showLoading();
  }

  @Override
  public void doInBackground() {
    createAccount();
  }

  @Override
  public void onPostExecute() {
    mCallback.hideLoading();
    if (mSuccessful) {
      mCallback.startMainActivity();
    } else {
      mCallback.failedAccountCreation(mFailure);
    }
  }

  protected void createAccount() {
    try {
      JsonObject resultAuthJson = mNetwork.makeBatchRequest(NetworkUtilities.getServerUrl() + "/v2/email/signup",
          SignupMultipartFactory.createEmailSignupEntity(mSignupData));
      AuthData authData = AuthenticationParser.parseAuthData(resultAuthJson);
      P1Application.getInstance().changeAuthData(authData);
      // mSuccessful is set only after the auth data has been parsed and applied. A
      // NullPointerException during parsing therefore leaves it false, and the run is reported as
      // UNKNOWN.
      mSuccessful = true;
      FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_NEW_EMAIL);

    } catch (NetworkException e) {
      // Only a bad request whose response text contains EMAIL_ALREADY_EXISTS counts as a taken
      // email. Any other bad request falls through to UNKNOWN.
      if (e instanceof NetworkException.BadRequestException && ((BadRequestException) e).getResponseString().contains("EMAIL_ALREADY_EXISTS")) {
        mFailure = AccountCreationFailure.EMAIL_TAKEN;
      } else if (e instanceof NetworkException.NetworkFailureException) {
        mFailure = AccountCreationFailure.NO_NETWORK;
      } else {
        mFailure = AccountCreationFailure.UNKNOWN;
      }
    } catch (NullPointerException e) {
      mFailure = AccountCreationFailure.UNKNOWN;
    }
  }
}
