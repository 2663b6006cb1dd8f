package com.p1.mobile.p1android.signup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.validation.Validator;

/**
 * Shows and hides the error display. Also calculates whether an error should be displayed. This is performed by calling the validate method.
 */
public abstract class ErrorDisplayer implements View.OnFocusChangeListener, TextWatcher {

  private TextView mErrorView;

  /**
   * One slot per ValidationResult ordinal. A value of 0 means no message, which is never a valid
   * resource id, so results without a message hide the error.
   */
  private int[] mErrorMessageResources;

  /**
   * Make an ErrorDisplayer
   * 
   * @param errorView
   *          A TextView which will display the errors.
   */
  public ErrorDisplayer(TextView errorView) {
    mErrorView = errorView;
    mErrorMessageResources = new int[Validator.ValidationResult.values().length];
  }

  /**
   * Sets the error message to resource stringResource for validation state validation.
   * 
   * @param validation
   *          the validation result for which the error message stringResource is displayed
   * @param stringResource
   *          the error message corresponding to this validation
   */
  public void setMessage(Validator.ValidationResult validation, int stringResource) {
    // Passing 0 clears the message for this result.
    mErrorMessageResources[validation.ordinal()] = stringResource;
  }

  /**
   * Let this error tracker show the error if necessary.
   */
  public void tryShowError() {
    // Unlike afterTextChanged, this makes the view visible.
    Validator.ValidationResult result = validate();
    int resource = mErrorMessageResources[result.ordinal()];
    if (resource == 0) {
      hideError();
    } else {
      showError(resource);
    }
  }

  /**
   * Calculate validation.
   * 
   * @return the validation result, used to pick the error message to display.
   */
  protected abstract Validator.ValidationResult validate();

  @Override
  public void afterTextChanged(Editable s) {
    // Typing only hides the error or changes its text. An error that is hidden stays hidden until
    // tryShowError runs, for example on focus loss.
    Validator.ValidationResult result = validate();
    int resource = mErrorMessageResources[result.ordinal()];
    if (resource == 0) {
      hideError();
    } else {
      updateError(resource);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      tryShowError();
    }
  }

  /**
   * Shows an error with the specified message.
   * 
   * @param stringResource
   *          the string corresponding to the error
   */
  public void showError(int stringResource) {
    // Logged only on the change from GONE, so showing an error again or replacing it does not log
    // a second time.
    if (mErrorView.getVisibility() == View.GONE) {
      FlurryLogger.logSignupErrorMesageDisplayed(stringResource, mErrorView.getContext());
    }
    mErrorView.setVisibility(View.VISIBLE);
    mErrorView.setText(stringResource);
  }

  /**
   * Permits changing the text without hiding & re-showing the error.
   * 
   * @param stringResource
   *          the string resource to use as error.
   */
  private void updateError(int stringResource) {
    mErrorView.setText(stringResource);
  }

  /**
   * Hides the visible error, if any
   */
  private void hideError() {
    mErrorView.setVisibility(View.GONE);
  }
}
