package com.p1.mobile.p1android.signup;

/** Builds each signup process with its preloader and account creator. */
public final class SignupProcessFactory {

  private SignupProcessFactory() {
  }

  public static SignupProcess createEmailProcess() {
    return new EmailProcess(new EmailAccountCreator());
  }

  public static SignupProcess createWeiboProcess(String weiboAccessToken, String weiboUserId) {
    return new WeiboProcess(weiboAccessToken, weiboUserId, new WeiboPreloader(), new WeiboAccountCreator());
  }

  /** The verified number and code are sent again when the account is created. */
  public static SignupProcess createPhoneNumberProcess(String countryCode, String phoneNumber, String confirmationCode) {
    PhoneNumberProcess process = new PhoneNumberProcess(new PhoneNumberAccountCreator());
    process.data.mCountryCode = countryCode;
    process.data.mPhoneNumber = phoneNumber;
    process.data.mConfirmationCode = confirmationCode;
    return process;
  }
}
