/*
 * Subclasses supply preloading, account creation and which fields are editable. This base holds
 * one SignupData that the form fills through the setters and that subclasses hand to their
 * creators. isCorrectlyFilled asks the subclass through mayModifyEmail and mayModifyPassword, so a
 * process that fills those fields itself skips their validation.
 */
package com.p1.mobile.p1android.signup;

import com.p1.mobile.p1android.validation.Validator;
import com.p1.mobile.p1android.validation.Validator.ValidationResult;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/** One way of creating an account: what it preloads, which fields it asks for and how it creates the account. */
public abstract class SignupProcess implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Created together with the process and serialized with it, so the entered values survive when
   * the process is saved and restored.
   */
  protected SignupData data = new SignupData();

  public abstract void preload(PreloadCallback preloadCallback);

  public abstract void createAccount(AccountCreationCallback accountCreationCallback);

  public abstract boolean hasContactMatchStep();

  public abstract List<Integer> getMatchedContacts();

  public abstract boolean mayModifyEmail();

  public abstract boolean mayModifyPassword();

  /** Email and password are only checked when this process lets the user enter them. */
  public boolean isCorrectlyFilled() {
    // Every check must return VALID, and the && chain stops at the first failure; for example, an
    // invalid surname means gender, birthdate and the later fields are never validated.
    return Validator.validateName(data.mGivenName) == ValidationResult.VALID
        && Validator.validateName(data.mSurname) == ValidationResult.VALID
        && Validator.validateGender(data.mGender) == ValidationResult.VALID
        && Validator.validateBirthdate(data.mBirthdate) == ValidationResult.VALID
        && (!mayModifyEmail() || Validator.validateEmail(data.mEmail) == ValidationResult.VALID)
        && (!mayModifyPassword() || Validator.validatePassword(data.mPassword) == ValidationResult.VALID);
  }

  public String getGivenName() {
    return data.mGivenName;
  }

  public void setGivenName(String givenName) {
    data.mGivenName = givenName;
  }

  public String getSurname() {
    return data.mSurname;
  }

  public void setSurname(String surname) {
    data.mSurname = surname;
  }

  public String getGender() {
    return data.mGender;
  }

  public void setGender(String gender) {
    data.mGender = gender;
  }

  public Date getBirthdate() {
    return data.mBirthdate;
  }

  public void setBirthdate(Date birthdate) {
    data.mBirthdate = birthdate;
  }

  public String getEmail() {
    return data.mEmail;
  }

  public void setEmail(String email) {
    data.mEmail = email;
  }

  public String getPassword() {
    return data.mPassword;
  }

  public void setPassword(String password) {
    data.mPassword = password;
  }

  /** Same field the preloaders fill as mProfilePictureUri. */
  public String getProfilePicturePath() {
    return data.mProfilePictureUri;
  }

  public void setProfilePicturePath(String path) {
    data.mProfilePictureUri = path;
  }
}
