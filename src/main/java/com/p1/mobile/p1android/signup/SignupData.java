package com.p1.mobile.p1android.signup;

import java.io.Serializable;
import java.util.Date;

/** What the user enters, or a preloader fills in, for a new account. */
public class SignupData implements Serializable {

  private static final long serialVersionUID = 1L;

  String mGivenName;
  String mSurname;
  /** "male" or "female". */
  String mGender;
  Date mBirthdate;
  String mEmail;
  String mPassword;
  /** An absolute file path, despite the name. */
  String mProfilePictureUri;

  String mCountryCode;
  String mPhoneNumber;
  String mConfirmationCode;
}
