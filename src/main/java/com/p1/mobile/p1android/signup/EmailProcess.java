package com.p1.mobile.p1android.signup;

import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.util.AsyncTaskLogicRunner;

import java.io.Serializable;
import java.util.List;

/** Account Creation Process for email / password accounts. */
public class EmailProcess extends SignupProcess implements Serializable {

  public static final String TAG = EmailProcess.class.getSimpleName();

  private EmailAccountCreator mCreator;

  /**
   * Create a new EmailProcess
   * 
   * @param creator
   *          the AccountCreator to use.
   */
  public EmailProcess(EmailAccountCreator creator) {
    mCreator = creator;
  }

  @Override
  public void preload(PreloadCallback preloadCallback) {
    // nothing to preload :)
    preloadCallback.preloadCompleted();
  }

  @Override
  public void createAccount(AccountCreationCallback accountCreationCallback) {
    Network nonAuthNetwork = NetworkUtilities.getNonAuthNetwork();
    // The same creator instance is reused across calls. initiate resets its state, and each run
    // gets a new runner.
    mCreator.initiate(data, nonAuthNetwork, accountCreationCallback).runOn(new AsyncTaskLogicRunner());
  }

  @Override
  public boolean hasContactMatchStep() {
    // Email signup has no contact match step. Callers must not call getMatchedContacts on this
    // process.
    return false;
  }

  @Override
  public List<Integer> getMatchedContacts() {
    throw new UnsupportedOperationException();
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
