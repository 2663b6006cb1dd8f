/*
 * Walks a user through phone sign-up. A country-code spinner and a number field feed
 * PhoneVerification, which sends an SMS code and later checks the code typed in, reporting back
 * through the listener callbacks. A verified code builds a phone-number SignupProcess, preloads
 * it, and starts SignupAccountDetailsActivity for a result; RESULT_OK from that screen opens
 * MainActivity. The number field may be prefilled from the device's line number, with the country
 * found by a built-in prefix check or a geocoded last known location. A background thread ticks
 * each second to drive the resend countdown held in the static deadline.
 */
package com.p1.mobile.p1android.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.CountryCode;
import com.p1.mobile.p1android.signup.PhoneVerification;
import com.p1.mobile.p1android.signup.PreloadCallback;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.signup.SignupProcessFactory;
import com.p1.mobile.p1android.ui.adapters.CountryCodeAdapter;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.SdkUtils;

import java.io.IOException;
import java.util.List;

/**
 * Serves as both the verification listener and the preload callback, passing itself to
 * PhoneVerification and SignupProcess so their results arrive through methods here.
 */
public class PhoneVerificationActivity extends FlurryActivity implements PhoneVerification.IVerificationListener, PreloadCallback {

	public static final String TAG = PhoneVerificationActivity.class.getSimpleName();
	
	private static final int SECOND = 1000;
	/**
	 * Resend lockout in milliseconds: 60 × 1000 = 60000, shown to the user as a 60-second
	 * countdown.
	 */
	private static final int SEND_DELAY = SECOND * 60;
	/**
	 * Matched in onActivityResult to recognise the result of SignupAccountDetailsActivity.
	 */
	private static final int SIGNUP_REQUEST_CODE = 1000;
	/**
	 * Device numbers shorter than this are not prefilled; the check also ensures the
	 * three-character prefix read in checkForPredefinedCountryCodes is in range.
	 */
	private static final int PHONE_NUMBER_MINIMUM_LENGTH = 7;
	
	/**
	 * Holds the time the resend delay ends. It is static, so it outlives this activity instance; 0
	 * means no delay has been started.
	 */
	private static long sDelayEndTimestamp = 0;
	
	private EditText mPhoneNumberView;
	private Button mSendButton;
	private EditText mConfirmationCodeView;
	private Button mNextButton;
	private Spinner mCountryCodeView;
	private TextView mSendDelayTimerView;
	
	/**
	 * Ticks once a second for the life of the activity and is stopped in onDestroy.
	 */
	private TimerUpdateThread mTimerUpdateThread;
	
	/**
	 * Raw number from the SIM, kept so fillPhoneNumber can strip the country code from it once the
	 * country is known.
	 */
	private String mDevicePhoneNumber;
	/**
	 * Country name used to look up the spinner entry; set by the prefix check or the geocoder,
	 * null until then.
	 */
	private String mDeviceCountryName;
	
	/**
	 * Built from the current spinner and field values when an SMS is requested, or on the first
	 * verify attempt if none exists yet.
	 */
	private PhoneVerification mPhoneVerification;
	private SignupProcess mSignup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_verification_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mPhoneNumberView = (EditText) findViewById(R.id.et_phone_number);
		
		mConfirmationCodeView = (EditText) findViewById(R.id.et_verification_code);
		mSendButton = (Button) findViewById(R.id.btn_send_sms);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trySendSms();
			}
		});
		
		mPhoneNumberView = (EditText) findViewById(R.id.et_phone_number);
		
		mConfirmationCodeView= (EditText) findViewById(R.id.et_verification_code);
		mConfirmationCodeView.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mConfirmationCodeView.getText().toString().trim().isEmpty()) {
					mNextButton.setEnabled(false);
				} else {
					mNextButton.setEnabled(true);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		mCountryCodeView = (Spinner) findViewById(R.id.spinner_country_code);
		// Kept disabled until initCountryCodes has attached the adapter and chosen a default.
		mCountryCodeView.setEnabled(false);
		// The adapter must be set before prefill, because fillPhoneNumber reads it from the
		// spinner and does nothing when it is null.
		initCountryCodes();
		initPhoneNumberPrefill();
		
		mSendDelayTimerView = (TextView)findViewById(R.id.tv_send_timer);
		
		// Started here and ended in onDestroy; each tick posts updateSendTimer to the UI thread.
		mTimerUpdateThread = new TimerUpdateThread();
		mTimerUpdateThread.start();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.phonenumber_signup, menu);		
		
		MenuItem item = menu.findItem(R.id.next);
		// From Honeycomb on, the item shows a real Button as its action view, so it can be enabled
		// and disabled along with the code field; older versions only get a click listener on the
		// menu item.
		if (SdkUtils.hasHoneycomb()) {
			mNextButton = (Button) item.getActionView();
			mNextButton.setText(R.string.next);
			mNextButton.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
			mNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tryVerifyCode();
				}
			});
			// Starts disabled because the code field is empty; the text watcher set in onCreate
			// turns it on.
			mNextButton.setEnabled(false);
		} else {
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					tryVerifyCode();
					return true;
				}
			});
		}
		
		return true;
	}
	
	private void initPhoneNumberPrefill() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mDevicePhoneNumber = tMgr.getLine1Number();
		// A null or short number skips prefill entirely. The built-in prefix check runs first, and
		// only if it fails is the last known location geocoded, which finishes later on a
		// background task.
		if (mDevicePhoneNumber != null && mDevicePhoneNumber.length() >= PHONE_NUMBER_MINIMUM_LENGTH) {
			if (!checkForPredefinedCountryCodes(mDevicePhoneNumber)) {
				Location location = getLastKnownLocation();
				if (location != null) {
					getCountryOfLocationForNumberPrefill(location);
				}
			}
		}
	}
	
	private boolean checkForPredefinedCountryCodes(String phoneNumber) {
		// Compares the first three characters of the number with entry 1 of the china array; entry
		// 0 holds the name that the adapter is searched by.
		if (phoneNumber.substring(0, 3).equals(getResources().getStringArray(R.array.china)[1])) {
			mDeviceCountryName = getResources().getStringArray(R.array.china)[0];
			fillPhoneNumber();
			return true;
		}
		return false;
	}
	
	/**
	 * Only reads cached fixes and never requests a new one, so it returns null when neither
	 * provider has a fix.
	 */
	private Location getLastKnownLocation() {
		// Get the location manager
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// Try GPS provider first
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			// Fall back to network provider
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return location;
	}

	private void getCountryOfLocationForNumberPrefill(final Location location) {		
		// A Geocoder lookup can block on the network, so it runs in doInBackground; views are only
		// touched in onPostExecute on the main thread.
		AsyncTask<Void, Void, String> countryCodeTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
		        Geocoder gcd = new Geocoder(PhoneVerificationActivity.this);
		        String countryName = null;
		        try {
		        	// Asks for at most one address; an IOException or an empty result leaves
		        	// countryName null, and nothing is prefilled.
		        	List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		        	if (addresses != null && !addresses.isEmpty()) {
		        		countryName = addresses.get(0).getCountryName();
		        	}
		        } catch (IOException e) {
		        	e.printStackTrace();
		        } 
		        
		        return countryName;
			}
			
			@Override
		    protected void onPostExecute(String countryName) {
		        if (countryName != null) {
		        	// Lowercased before the adapter lookup in fillPhoneNumber.
		        	mDeviceCountryName = countryName.toLowerCase();
		        	fillPhoneNumber();
		        }
		    }
			
		};
		countryCodeTask.execute();
	}
	
	/**
	 * Finds the spinner entry for mDeviceCountryName. If that entry's code is a prefix of the
	 * device number, it puts the remainder into the number field and selects the entry. Example: a
	 * three-character code matching the start of a ten-character number fills in the last seven
	 * characters.
	 */
	private void fillPhoneNumber() {
		CountryCodeAdapter adapter = (CountryCodeAdapter) mCountryCodeView.getAdapter();
		if (adapter != null) {
			int indexOfCountry = adapter.indexOf(mDeviceCountryName);
			// Only an index above zero leads to a prefill; a code that does not match the start of
			// the number leaves both views unchanged.
			if (indexOfCountry > 0) {
				String countryCode = adapter.getItem(indexOfCountry).getCode();
				if (countryCode != null && validateCountryCodeWithPhoneNumber(mDevicePhoneNumber, countryCode)) {
					mPhoneNumberView.setText(mDevicePhoneNumber.substring(countryCode.length()));
					mCountryCodeView.setSelection(indexOfCountry);
				}
			}
		}
	}
	
	private boolean validateCountryCodeWithPhoneNumber(String phoneNumber, String countryCode) {
		// True when the number begins with exactly the code's characters.
		return (phoneNumber.substring(0, countryCode.length()).equals(countryCode));
	}
	
	private void initCountryCodes() {
		CountryCodeAdapter adapter = new CountryCodeAdapter(this);
		mCountryCodeView.setAdapter(adapter);
		
		// The default selection is the china entry, which stays when no device country is found.
		mCountryCodeView.setSelection(adapter.indexOf(getResources().getStringArray(R.array.china)[0]));
		
		if (mDeviceCountryName != null) {
			fillPhoneNumber();
		}
				
		mCountryCodeView.setEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mTimerUpdateThread.end();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Any other request code or result, including a cancel, leaves the user on this screen.
	    if(requestCode == SIGNUP_REQUEST_CODE && resultCode == Activity.RESULT_OK){
	        onSuccessfulLogin();
	    }
	}
	
	/**
	 * Passes RESULT_OK back to whoever started this activity, then opens the main screen.
	 */
	public void onSuccessfulLogin() {
		Log.d(TAG, "Login success");
		
		setResult(Activity.RESULT_OK);
		
		MainActivity.startMainActivity(this);
	}
	
	/**
	 * Reads the selected CountryCode and the raw field text at call time, so a later change to
	 * either needs a new PhoneVerification.
	 */
	private void initiatePhoneVerification() {		
	    String countryCode = ((CountryCode)mCountryCodeView.getSelectedItem()).getCode();
	    String phoneNumber = mPhoneNumberView.getText().toString();
	    mPhoneVerification = new PhoneVerification(countryCode, phoneNumber);
	}
	
	private void trySendSms() {
		
		if (mPhoneNumberView.getText().length() == 0) {
			Toast.makeText(this, R.string.phone_missing_number, Toast.LENGTH_LONG).show();
		} else {
			// Locks the send button and sets the deadline at once, before the server answers;
			// success restarts the full delay, and failure unlocks the button again.
			mSendButton.setEnabled(false);
			mSendButton.setText(R.string.phone_sms_sent);
			sDelayEndTimestamp = System.currentTimeMillis() + SEND_DELAY;
			
			initiatePhoneVerification();
			
			// Results arrive through sendSmsSuccessful or sendSmsFailed.
			mPhoneVerification.requestSendSms(this);
		}
	}
	
	private void tryVerifyCode() {
		if (mPhoneNumberView.getText().length() == 0) {
			Toast.makeText(this, R.string.phone_missing_number, Toast.LENGTH_LONG).show();
		} else {
			// Lets a user who already has a code verify without an SMS having been sent from this
			// instance.
			if (mPhoneVerification == null) {
				initiatePhoneVerification();
			}
					
			String verificationCode = mConfirmationCodeView.getText().toString();
			if (verificationCode.length() == 0) {
				Toast.makeText(this, R.string.phone_missing_confirmation_code, Toast.LENGTH_LONG).show();
			} else {
				// Blocks repeat taps until verificationSuccessful or verificationFailed re-enables
				// the button.
				mNextButton.setEnabled(false);
				
				mPhoneVerification.verify(this, verificationCode);
			}
		}
	}
	
	private void startSendButtonTimer() {
		// Restarts the 60-second delay from the server's confirmation rather than from the tap.
		sDelayEndTimestamp = System.currentTimeMillis() + SEND_DELAY;
		
		mSendDelayTimerView.setVisibility(View.VISIBLE);
		// Shows the first value immediately instead of waiting for the next tick.
		updateSendTimer();
	}
	
	/**
	 * Used both when the delay runs out and when sending fails.
	 */
	private void cancelSendButtonTimer() {
		mSendButton.setEnabled(true);
		mSendButton.setText(R.string.phone_send_sms);
		mSendDelayTimerView.setVisibility(View.INVISIBLE);
	}
	
	private void updateSendTimer() {
		// There is nothing to count down while the button is already enabled or no delay was ever
		// started.
		if (mSendButton.isEnabled() || sDelayEndTimestamp == 0) {
			return;
		}
		
		// Example: with 999 ms left, 999 / 1000 is 0, so the button unlocks; with 59500 ms left,
		// it shows 59. The text is still written after unlocking, but the view is then invisible.
		if (getRemainingTimerDelay() == 0)  {
			cancelSendButtonTimer();
		} 
		
		String timerText = getString(R.string.phone_timer_text, getRemainingTimerDelay());
		mSendDelayTimerView.setText(timerText);
	}
	
	private int getRemainingTimerDelay() {
		// Integer division rounds down to whole seconds; a passed deadline gives zero or a
		// negative value, which max clamps to 0.
		return (int)Math.max(0, (sDelayEndTimestamp - System.currentTimeMillis()) / SECOND);
	}

	public void sendSmsSuccessful() {
		
		FlurryLogger.logSignupSmsSent();
		
		startSendButtonTimer();
	}
	
	public void sendSmsFailed(PhoneVerification.SmsFailureReason reason) {
		
		// Unlocks resending right away for every reason, then shows a message matching the reason.
		cancelSendButtonTimer();
		
		switch (reason) {
		case NO_NETWORK:
			Toast.makeText(this, R.string.signup_details_error_connection_failure, Toast.LENGTH_LONG).show();
			break;
		case NUMBER_TAKEN:
			Toast.makeText(this, R.string.phone_number_exists, Toast.LENGTH_LONG).show();
			break;
		case INVALID_NUMBER:
			Toast.makeText(this, R.string.phone_invalid_number, Toast.LENGTH_LONG).show();
			break;
		case DAILY_RATE_LIMIT_REACHED:
			Toast.makeText(this, R.string.phone_daily_sms_limit_reached, Toast.LENGTH_LONG).show();
			break;
		case UNKNOWN:
			Toast.makeText(this, R.string.phone_send_unknown_error, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	
	public void verificationSuccessful(String verifiedCountryCode, String verifiedNumber, String verifiedCode) { // activated when phone verified
		// Re-enabled because tryVerifyCode disabled it while the check ran.
		mNextButton.setEnabled(true);
		
		mSignup = SignupProcessFactory.createPhoneNumberProcess(verifiedCountryCode, verifiedNumber, verifiedCode);
		
		// The process reaches the next screen both through this static field and, after preload,
		// as an intent extra.
		SignupAccountDetailsActivity.sActiveSignupProcess = mSignup;
		// preloadCompleted starts the next screen once the preload finishes.
		mSignup.preload(this);
				
		FlurryLogger.logPhoneSignupEntered();
	}
	
	public void verificationFailed(PhoneVerification.VerificationFailureReason reason) {
		// Re-enabled so the user can correct the code and try again.
		mNextButton.setEnabled(true);
		
		switch (reason) {
		case NO_NETWORK:
			Toast.makeText(this, R.string.signup_details_error_connection_failure, Toast.LENGTH_LONG).show();
			break;
		case INVALID_NUMBER:
			Toast.makeText(this, R.string.phone_invalid_number, Toast.LENGTH_LONG).show();
			break;
		case INVALID_CODE:
			Toast.makeText(this, R.string.phone_invalid_confirmation_code, Toast.LENGTH_LONG).show();
			break;
		case EXPIRED_CONFIRMATION_CODE:
			Toast.makeText(this, R.string.phone_confirmation_code_expired, Toast.LENGTH_LONG).show();
			break;
		case UNKNOWN:
			Toast.makeText(this, R.string.phone_verify_unknown_error, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void showLoading() { }

	@Override
	public void hideLoading() { }
	
	public void preloadCompleted() {
		Intent intent = new Intent(this, SignupAccountDetailsActivity.class);
		intent.putExtra("signup_process", mSignup);
		// The request code lets onActivityResult recognise the signup screen's result.
		startActivityForResult(intent, SIGNUP_REQUEST_CODE);
	}
	
	public void preloadFailed() { }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
		

	    switch (item.getItemId()) {
	        // Up navigation just closes this screen.
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Polls once a second off the UI thread, posting the actual view work back to it.
	 */
	private class TimerUpdateThread extends Thread {
		/**
		 * Set by end() and checked only after each sleep, so the thread may stay asleep up to a
		 * second after onDestroy but posts nothing once it sees the flag.
		 */
		private boolean mShouldEnd;
		
		public void end() {
			mShouldEnd = true;
		}
		
		@Override
		public void run() {	
			while(true) {
				try {
					sleep(SECOND);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short, and the loop carries on.
					e.printStackTrace();
				}
				
				if (mShouldEnd) {
					break;
				}
				
				asyncUpdateSendTimer();
			}
		}
		
		private void asyncUpdateSendTimer() {
			// Views may only be changed on the UI thread, so the update is posted through the
			// timer view.
			mSendDelayTimerView.post(new Runnable() {
				
				@Override
				public void run() {
					updateSendTimer();
				}
			});
		}
	}
}
