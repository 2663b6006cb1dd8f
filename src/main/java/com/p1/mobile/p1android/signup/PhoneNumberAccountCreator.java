/*
 * Runs phone signup as an AsyncTaskLogic. initiate stores the inputs and resets the result,
 * onPreExecute shows loading, doInBackground posts the multipart form and stores the new login,
 * and onPostExecute reports success or the failure on the callback. The result passes from the
 * background step to the UI step through mSuccessful and mFailure, so initiate must run before
 * each execution.
 */
package com.p1.mobile.p1android.signup;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkException.BadRequestException;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.signup.AccountCreationCallback.AccountCreationFailure;
import com.p1.mobile.p1android.util.AsyncTaskLogic;
import com.p1.mobile.p1android.util.FlurryLogger;

/** Creates an account for a verified phone number; the confirmation code is checked again by the server. */
public class PhoneNumberAccountCreator extends AsyncTaskLogic {

  /**
   * The fields are transient, so they hold only the state of the current run and are not written
   * when the creator is serialized along with its process.
   */
  private transient SignupData mSignupData;
  private transient AccountCreationCallback mCallback;
  private transient Network mNetwork;
  private transient boolean mSuccessful;
  private transient AccountCreationFailure mFailure;

  public PhoneNumberAccountCreator initiate(SignupData signupData, Network nonAuthNetwork, AccountCreationCallback callback) {
    mSignupData = signupData;
    mCallback = callback;
    mNetwork = nonAuthNetwork;
    // Reset so that a reused creator does not report the previous run's result.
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
      JsonObject resultAuthJson = mNetwork.makeBatchRequest(NetworkUtilities.getServerUrl() + "/v2/phone/signup",
          SignupMultipartFactory.createPhoneSignupEntity(mSignupData));
      AuthData authData = AuthenticationParser.parseAuthData(resultAuthJson);
      P1Application.getInstance().changeAuthData(authData);
      // Set only after the auth data is parsed and stored, so an exception in either step leaves
      // it false and a failure is reported.
      mSuccessful = true;
      FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_NEW_PHONE_NUMBER);

    } catch (NetworkException e) {
      // Only a 400 keeps a body, so other failures match no marker and fall through to NO_NETWORK
      // or UNKNOWN; for example, a 400 body containing "EMAIL_ALREADY_EXISTS" yields EMAIL_TAKEN.
      String response = e instanceof BadRequestException ? ((BadRequestException) e).getResponseString() : "";
      if (response.contains("EXPIRED_CONFIRMATION_CODE")) {
        mFailure = AccountCreationFailure.EXPIRED_CONFIRMATION_CODE;
      } else if (response.contains("INVALID_CODE")) {
        mFailure = AccountCreationFailure.BAD_CONFIRMATION_CODE;
      } else if (response.contains("EMAIL_ALREADY_EXISTS")) {
        mFailure = AccountCreationFailure.EMAIL_TAKEN;
      } else if (e instanceof NetworkException.NetworkFailureException) {
        mFailure = AccountCreationFailure.NO_NETWORK;
      } else {
        mFailure = AccountCreationFailure.UNKNOWN;
      }
    } catch (NullPointerException e) {
      // A NullPointerException raised while requesting or parsing is reported as UNKNOWN instead
      // of escaping the background step.
      mFailure = AccountCreationFailure.UNKNOWN;
    }
  }
}
