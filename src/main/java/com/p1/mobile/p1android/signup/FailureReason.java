package com.p1.mobile.p1android.signup;

/** Reasons why signup data is not valid. */
public enum FailureReason {
  /** No email address. */
  NO_EMAIL,
  /** Incorrect email address. */
  FAULTY_EMAIL,
  /** No password. */
  NO_PASSWORD,
  /** No given name. */
  NO_GIVEN_NAME,
  /** No surname. */
  NO_SURNAME,
  /** No gender. */
  NO_GENDER,
  /** No birthdate. */
  NO_BIRTHDATE
}
