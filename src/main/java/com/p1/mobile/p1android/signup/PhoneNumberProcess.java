/*
 * Signup process for a phone number verified beforehand. Preloading completes at once and there is
 * no contact-matching step. Email and password stay editable, so they are validated. Account
 * creation hands the shared SignupData to a PhoneNumberAccountCreator running on a new
 * AsyncTaskLogicRunner.
 */
package com.p1.mobile.p1android.signup;

import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.util.AsyncTaskLogicRunner;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** Account Creation Process for a verified phone number. */
public class PhoneNumberProcess extends SignupProcess implements Serializable {

  private PhoneNumberAccountCreator mCreator;

  public PhoneNumberProcess(PhoneNumberAccountCreator creator) {
    mCreator = creator;
  }

  @Override
  public void preload(PreloadCallback preloadCallback) {
    // The number was verified before this process was made; nothing else to load.
    preloadCallback.preloadCompleted();
  }

  @Override
  public void createAccount(AccountCreationCallback accountCreationCallback) {
    // The non-auth network is used because no account exists yet to supply a bearer token.
    mCreator.initiate(data, NetworkUtilities.getNonAuthNetwork(), accountCreationCallback).runOn(new AsyncTaskLogicRunner());
  }

  @Override
  public boolean hasContactMatchStep() {
    return false;
  }

  @Override
  public List<Integer> getMatchedContacts() {
    return Collections.emptyList();
  }

  @Override
  public boolean mayModifyEmail() {
    return true;
  }

  @Override
  public boolean mayModifyPassword() {
    return true;
  }
}
