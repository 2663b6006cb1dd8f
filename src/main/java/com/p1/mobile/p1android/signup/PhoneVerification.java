/*
 * Each call starts a new PhoneRequestTask, which posts the country code and number, plus the code
 * when verifying, without auth and hands back the caught NetworkException or null. The anonymous
 * subclasses turn that result into a single listener call, and toReason maps failures onto a
 * reason enum by constant name. The number is fixed per instance, while the code is given per
 * verify call and passed back on success.
 */
package com.p1.mobile.p1android.signup;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkUtilities;

/**
 * Asks the server to text a confirmation code to a phone number, and checks a code the user typed.
 * Listeners are called on the UI thread.
 */
public class PhoneVerification {

  public interface IVerificationListener {
    void sendSmsSuccessful();

    void sendSmsFailed(SmsFailureReason reason);

    void verificationSuccessful(String verifiedCountryCode, String verifiedNumber, String verifiedCode);

    void verificationFailed(VerificationFailureReason reason);
  }

  /** Apart from NO_NETWORK and UNKNOWN, each name is the marker the server puts in a 400 body. */
  public enum SmsFailureReason {
    /**
     * toReason tests these names against the 400 body in declaration order, and the first name the
     * body contains wins.
     */
    NO_NETWORK, NUMBER_TAKEN, INVALID_NUMBER, DAILY_RATE_LIMIT_REACHED, UNKNOWN
  }

  public enum VerificationFailureReason {
    /**
     * Matched against a failed verify body in the same way as the SMS reasons.
     */
    NO_NETWORK, INVALID_NUMBER, INVALID_CODE, EXPIRED_CONFIRMATION_CODE, UNKNOWN
  }

  private final String mCountryCode;
  private final String mPhoneNumber;

  public PhoneVerification(String countryCode, String phoneNumber) {
    mCountryCode = countryCode;
    mPhoneNumber = phoneNumber;
  }

  public void requestSendSms(final IVerificationListener listener) {
    new PhoneRequestTask("/v2/phone/sms", null) {
      @Override
      protected void onPostExecute(NetworkException failure) {
        if (failure == null) {
          listener.sendSmsSuccessful();
        } else {
          listener.sendSmsFailed(toReason(SmsFailureReason.class, failure));
        }
      }
    }.execute();
  }

  public void verify(final IVerificationListener listener, final String code) {
    new PhoneRequestTask("/v2/phone/verify", code) {
      @Override
      protected void onPostExecute(NetworkException failure) {
        if (failure == null) {
          listener.verificationSuccessful(mCountryCode, mPhoneNumber, code);
        } else {
          listener.verificationFailed(toReason(VerificationFailureReason.class, failure));
        }
      }
    }.execute();
  }

  /**
   * Constants are looked up by name, so every enum passed here must declare NO_NETWORK and
   * UNKNOWN, or valueOf throws.
   */
  private static <T extends Enum<T>> T toReason(Class<T> reasons, NetworkException failure) {
    if (failure instanceof NetworkException.NetworkFailureException) {
      return Enum.valueOf(reasons, "NO_NETWORK");
    }
    // A 400 body containing "INVALID_NUMBER" gives INVALID_NUMBER, while any other failure type,
    // or a 400 with no known marker, gives UNKNOWN.
    if (failure instanceof NetworkException.BadRequestException) {
      String response = ((NetworkException.BadRequestException) failure).getResponseString();
      for (T reason : reasons.getEnumConstants()) {
        if (response.contains(reason.name())) {
          return reason;
        }
      }
    }
    return Enum.valueOf(reasons, "UNKNOWN");
  }

  /** Posts the number (and the code, when there is one); gives the failure, or null on success. */
  private abstract class PhoneRequestTask extends AsyncTask<Void, Void, NetworkException> {
    private final String mPath;
    private final String mCode;

    PhoneRequestTask(String path, String code) {
      mPath = path;
      mCode = code;
    }

    @Override
    protected NetworkException doInBackground(Void... params) {
      JsonObject json = new JsonObject();
      json.addProperty("country_code", mCountryCode);
      json.addProperty("phone_number", mPhoneNumber);
      // The SMS request passes a null code, so its body carries only the two phone fields.
      if (mCode != null) {
        json.addProperty("code", mCode);
      }
      try {
        // The response body is ignored; any answer that throws no NetworkException counts as
        // success.
        NetworkUtilities.getNonAuthNetwork().makePostRequest(NetworkUtilities.getServerUrl() + mPath, json);
        return null;
      } catch (NetworkException e) {
        return e;
      }
    }
  }
}
