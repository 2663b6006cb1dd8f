/*
 * Creates an account through the migration signup endpoint and reports the outcome to an
 * AccountCreationCallback, with the same steps as the email creator. initiate stores the signup
 * data, network and callback and clears the outcome, and it must be called before the task runs.
 * The pre-execute hook shows loading, and doInBackground calls createAccount, which records
 * mSuccessful or mFailure. onPostExecute hides loading, then calls either startMainActivity or
 * failedAccountCreation with the recorded reason.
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

/** Creates accounts by migration. */
public class MigrationAccountCreator extends AsyncTaskLogic {

  private transient SignupData mSignupData;
  private transient AccountCreationCallback mCallback;
  private transient Network mP1cnNetwork;
  private transient boolean mSuccessful;
  private transient AccountCreationFailure mFailure;

  /**
   * Initialize this MigrationAccountCreator.
   *
   * @param signupData
   *          the signup data to use in account creation.
   * @param p1cnNetwork
   *          the network to use.
   * @param callback
   *          the callback to use. At the end of account creation, either startMainActivity() or failedAccountCreation() is called
   * @return this
   */
  public MigrationAccountCreator initiate(SignupData signupData, Network p1cnNetwork, AccountCreationCallback callback) {
    mSignupData = signupData;
    mP1cnNetwork = p1cnNetwork;
    mCallback = callback;
    // Clearing the outcome stops a repeated run from reporting a success or failure reason left
    // over from the previous one.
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
      JsonObject resultAuthJson = mP1cnNetwork.makeBatchRequest(NetworkUtilities.getServerUrl() + "/v2/migration/signup",
          SignupMultipartFactory.createMigrationSignupEntity(mSignupData));
      AuthData authData = AuthenticationParser.parseAuthData(resultAuthJson);
      P1Application.getInstance().changeAuthData(authData);
      // This is set only after the auth data has been parsed and applied. A NullPointerException
      // before this point leaves the run marked as failed with UNKNOWN.
      mSuccessful = true;
      FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_MIGRATION);

    } catch (NetworkException e) {
      // The taken-email check looks for the lowercase phrase "email already exists" in the
      // response text, not the EMAIL_ALREADY_EXISTS code the email creator matches. Other bad
      // requests map to UNKNOWN.
      if (e instanceof NetworkException.BadRequestException && ((BadRequestException) e).getResponseString().contains("email already exists")) {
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
