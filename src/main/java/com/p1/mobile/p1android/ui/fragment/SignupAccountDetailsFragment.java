/*
 * Runs the account-details step of signup. It fills a form with given name, surname, gender,
 * birthdate, email, password and a profile picture, mirrors those values into a SignupProcess, and
 * checks each field through inline ErrorDisplayer subclasses. onCreateView takes the SignupProcess
 * from saved state or from the host activity's intent. That must happen before
 * initializeErrorDisplayers, restoreSignupProcessState and hideUnnecessaryViews run, because all
 * three read it. Tapping done copies the text fields into the process and then shows every error,
 * offers to add a picture, or asks the process to create the account with this fragment as the
 * callback. An address-book read starts with the activity and is cancelled when the view is
 * destroyed.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.logic.ReadContact;
import com.p1.mobile.p1android.model.AddressBookContact;
import com.p1.mobile.p1android.signup.AccountCreationCallback;
import com.p1.mobile.p1android.signup.ErrorDisplayer;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.ui.helpers.ReadAddressBookTask;
import com.p1.mobile.p1android.ui.listeners.ImagePicker;
import com.p1.mobile.p1android.ui.widget.P1EditText;
import com.p1.mobile.p1android.util.DateUtil;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.OnFocusChangeMultiplexer;
import com.p1.mobile.p1android.validation.Validator;
import com.p1.mobile.p1android.validation.Validator.ValidationResult;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as its own date-set listener, contact-match listener and account-creation callback, so
 * DatePickerDialog, ReadContact and SignupProcess report straight back to methods of this class.
 */
public class SignupAccountDetailsFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        ReadContact.ContactMatchListener, AccountCreationCallback {
    public static final String TAG = SignupAccountDetailsFragment.class.getSimpleName();

    public static final int REQUEST_CODE_GALLERY = 1;

    public static final int REQUEST_CODE_TAKE_PICTURE = 2;

    public static final int REQUEST_CODE_CROP_IMAGE = 3;

    private SignupProcess mSignupProcess;

    private ErrorDisplayer mEmailErrorDisplayer;

    private ErrorDisplayer mPasswordErrorDisplayer;

    private TextView mGivennameView;

    private TextView mSurnameView;

    private TextView mGivennameErrorView;

    private TextView mSurnameErrorView;

    private Button mDoneButton;

    private ErrorDisplayer mGivennameErrorDisplayer;

    private ErrorDisplayer mSurnameErrorDisplayer;

    private RadioButton mMaleButton;

    private RadioButton mFemaleButton;

    private TextView mGenderErrorView;

    private ErrorDisplayer mGenderErrorDisplayer;

    private TextView mBirthdateView;

    private TextView mBirthdateErrorView;

    private ErrorDisplayer mBirthdateErrorDisplayer;

    private TextView mEmailErrorView;

    private EditText mEmailView;

    private TextView mPasswordErrorView;

    private EditText mPasswordView;

    /**
     * Started in onActivityCreated and cancelled in onDestroyView, so it spans roughly the life of
     * the fragment's view.
     */
    private AsyncTask<Void, Void, List<AddressBookContact>> mReadAddressBookTask;

    /**
     * Assigned by showLoading and dereferenced by hideLoading, so showLoading must run before
     * hideLoading.
     */
    private ProgressDialog mDialog;

    /**
     * Built at field initialisation, so it exists before onCreateView installs it as the password
     * field's only focus listener. Both the scroll-to-bottom listener and the password
     * ErrorDisplayer are added to it afterwards.
     */
    private OnFocusChangeMultiplexer mPasswordFocusChangeListener = new OnFocusChangeMultiplexer();

    private ScrollView mScrollView;

    private ImageView mProfileImageView;

    /**
     * Supplied from outside through setImagePicker. While it is null, taps on the picture and the
     * dialog's upload button do nothing.
     */
    private ImagePicker mImagePicker;

    public static SignupAccountDetailsFragment newInstance() {
        return new SignupAccountDetailsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume finished");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.signup_account_details, null);

        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);

        mGivennameView = (P1EditText) view.findViewById(R.id.et_signup_givenname);
        mSurnameView = (P1EditText) view.findViewById(R.id.et_signup_surname);
        mGivennameErrorView = (TextView) view.findViewById(R.id.tv_givenname_error);
        mSurnameErrorView = (TextView) view.findViewById(R.id.tv_surname_error);

        mDoneButton = (Button) view.findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tryCreateAccount();
            }
        });

        mGenderErrorView = (TextView) view.findViewById(R.id.tv_gender_error);

        mMaleButton = (RadioButton) view.findViewById(R.id.rb_male);
        // Events with isChecked false are ignored, so only the newly selected button writes a
        // gender into the process.
        mMaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setGenderMale();
            }
        });

        mFemaleButton = (RadioButton) view.findViewById(R.id.rb_female);
        mFemaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setGenderFemale();
            }
        });

        mBirthdateView = (TextView) view.findViewById(R.id.tv_birthday);
        mBirthdateErrorView = (TextView) view.findViewById(R.id.tv_birthday_error);

        mEmailErrorView = (TextView) view.findViewById(R.id.tv_email_error);
        mEmailView = (EditText) view.findViewById(R.id.et_email);

        mPasswordErrorView = (TextView) view.findViewById(R.id.tv_password_error);
        mPasswordView = (EditText) view.findViewById(R.id.et_password);
        mPasswordView.setOnFocusChangeListener(mPasswordFocusChangeListener);
        // When the user has focused onto the password, we want this to be
        // shown on screen. This is done by making the ScrollView scroll as much
        // as possible. We use a hack where we just scroll "too much".
        mPasswordFocusChangeListener.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "Attempt scroll to bottom");
                if (hasFocus) {
                    // ScrollView.scrollTo clamps to the scrollable range, so the oversized 5000
                    // lands exactly at the bottom whenever the content is shorter than that. The
                    // 200 ms delay defers the scroll to a later pass of the UI thread.
                    mScrollView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, 5000);
                        }
                    }, 200);
                }
            }
        });

        mProfileImageView = (ImageView) view.findViewById(R.id.profile_picture);
        

        Log.d(TAG, "Saved instance state is " + savedInstanceState);

        /*
         * If the instance is restored, the signup process is taken from the
         * saved state.
         */
        if (savedInstanceState != null && savedInstanceState.containsKey("signup_process")) {
            setSignupProcess((SignupProcess) savedInstanceState.getSerializable("signup_process"));
        }
        // Else we get the new one by an intent.
        else {
            setSignupProcess((SignupProcess) getActivity().getIntent().getSerializableExtra("signup_process"));
        }

        // The displayers must exist before restoreSignupProcessState runs. Setting texts fires
        // their text watchers, and checking a radio button calls setGenderMale or setGenderFemale,
        // which dereference mGenderErrorDisplayer.
        initializeErrorDisplayers();
        restoreSignupProcessState();
        // Runs after initializeErrorDisplayers, which already skips the email and password
        // validators under the same mayModify checks.
        hideUnnecessaryViews(view);
        setupImagePickButton();

        return view;
    }

    public void setImagePicker(ImagePicker imagePicker) {
        mImagePicker = imagePicker;
    }

    /**
     * Clearing the URI first forces a reload. ImageView ignores a setImageURI call with the URI it
     * already shows, so a new image written to the same path would otherwise not appear.
     */
    public void setProfilePicture(final String picturePath) {
        mSignupProcess.setProfilePicturePath(picturePath);
        mProfileImageView.setImageURI(null);
        mProfileImageView.setImageURI(Uri.parse(picturePath));
    }

    private void setupImagePickButton() {
        mProfileImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mImagePicker != null) {
                    mImagePicker.showImagePickDialog();
                }
            }
        });
    }

    /**
     * Pushes the process values into the views. A gender other than "male" or "female", including
     * null, leaves both buttons unchecked. A null birthdate leaves the label text untouched.
     */
    public void restoreSignupProcessState() {

        mGivennameView.setText(mSignupProcess.getGivenName());
        mSurnameView.setText(mSignupProcess.getSurname());

        if ("male".equals(mSignupProcess.getGender()))
            mMaleButton.setChecked(true);
        else if ("female".equals(mSignupProcess.getGender()))
            mFemaleButton.setChecked(true);

        updateBirthdateView(mSignupProcess.getBirthdate());

        mEmailView.setText(mSignupProcess.getEmail());
        mPasswordView.setText(mSignupProcess.getPassword());
        
        if (mSignupProcess.getProfilePicturePath() != null) {
            mProfileImageView.setImageURI(Uri.parse(mSignupProcess.getProfilePicturePath()));
        }
    }

    /**
     * Hides each layout together with its divider. The views still exist, so
     * transferViewStateToSignupProcess can keep reading their text.
     */
    private void hideUnnecessaryViews(View view) {
        if (!mSignupProcess.mayModifyEmail()) {
            view.findViewById(R.id.email_layout).setVisibility(View.GONE);
            view.findViewById(R.id.email_bottom_divider).setVisibility(View.GONE);
        }
        if (!mSignupProcess.mayModifyPassword()) {
            view.findViewById(R.id.password_layout).setVisibility(View.GONE);
            view.findViewById(R.id.password_bottom_divider).setVisibility(View.GONE);
        }
    }

    public SignupProcess getSignupProcess() {
        return mSignupProcess;
    }

    public void setSignupProcess(SignupProcess process) {
        mSignupProcess = process;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, like GregorianCalendar's, so they pass straight
        // through. Picking 15 March 1990 arrives as month 2 and becomes midnight local time on
        // that day.
        Date selectedDate = (new GregorianCalendar(year, monthOfYear, dayOfMonth)).getTime();

        // A date equal to the youngest allowed birthdate is accepted. Anything later only shows a
        // toast, leaving both the process and the label unchanged.
        if (selectedDate.compareTo(new Date(DateUtil.getYoungestBirthdate())) <= 0) {
            mSignupProcess.setBirthdate(selectedDate);
            updateBirthdateView(selectedDate);
        } else {
            Toast.makeText(getActivity(), R.string.signup_details_error_too_young, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateBirthdateView(Date date) {
        if (date != null) {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTime(date);
            // Calendar.MONTH is zero-based, hence the +1. 15 March 1990 is shown as "1990/3/15",
            // with no zero padding. Changing this text fires the birthdate ErrorDisplayer's text
            // watcher.
            mBirthdateView.setText(new StringBuilder().append(selectedDate.get(Calendar.YEAR)).append("/")
                    .append(selectedDate.get(Calendar.MONTH) + 1).append("/")
                    .append(selectedDate.get(Calendar.DAY_OF_MONTH)).toString());
        }
    }

    private void setGenderMale() {
        mSignupProcess.setGender("male");
        // Re-runs the gender check, whose validate reads the value just stored in the process.
        mGenderErrorDisplayer.tryShowError();
    }

    private void setGenderFemale() {
        mSignupProcess.setGender("female");
        mGenderErrorDisplayer.tryShowError();
    }

    /**
     * Each anonymous subclass supplies only validate(). The name, email and password checks read
     * live view text, while the gender and birthdate checks read the process. Names, gender and
     * birthdate get a message for MISSING only; email and password also get one for BAD_FORMAT.
     * The gender displayer has no view listener and is refreshed only by the gender setters and
     * tryShowAllErrors.
     */
    public void initializeErrorDisplayers() {
        /*
         * Here we extend ErrorDisplayer on the fly to avoid creating a new
         * class for each view.
         */

        mGivennameErrorDisplayer = new ErrorDisplayer(mGivennameErrorView) {
            @Override
            protected ValidationResult validate() {
                return Validator.validateName(mGivennameView.getText().toString());
            }
        };
        mGivennameErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_givenname);
        mGivennameView.setOnFocusChangeListener(mGivennameErrorDisplayer);
        mGivennameView.addTextChangedListener(mGivennameErrorDisplayer);

        mSurnameErrorDisplayer = new ErrorDisplayer(mSurnameErrorView) {
            @Override
            protected ValidationResult validate() {
                return Validator.validateName(mSurnameView.getText().toString());
            }
        };
        mSurnameErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_surname);
        mSurnameView.setOnFocusChangeListener(mSurnameErrorDisplayer);
        mSurnameView.addTextChangedListener(mSurnameErrorDisplayer);

        mGenderErrorDisplayer = new ErrorDisplayer(mGenderErrorView) {

            @Override
            protected ValidationResult validate() {
                return Validator.validateGender(mSignupProcess.getGender());
            }

        };
        mGenderErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_gender);

        mBirthdateErrorDisplayer = new ErrorDisplayer(mBirthdateErrorView) {
            @Override
            protected ValidationResult validate() {
                return Validator.validateBirthdate(mSignupProcess.getBirthdate());
            }
        };
        mBirthdateErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_birthday);
        // The birthdate label is not typed into, so this watcher fires when updateBirthdateView
        // sets its text.
        mBirthdateView.addTextChangedListener(mBirthdateErrorDisplayer);

        // When the process forbids changing email or password, the matching displayer stays null.
        // tryShowAllErrors and failedAccountCreation check for that.
        if (mSignupProcess.mayModifyEmail()) {
            mEmailErrorDisplayer = new ErrorDisplayer(mEmailErrorView) {
                @Override
                protected ValidationResult validate() {
                    return Validator.validateEmail(mEmailView.getText().toString());
                }
            };
            mEmailErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_email);
            mEmailErrorDisplayer.setMessage(ValidationResult.BAD_FORMAT, R.string.signup_details_error_bad_email);
            mEmailView.setOnFocusChangeListener(mEmailErrorDisplayer);
            mEmailView.addTextChangedListener(mEmailErrorDisplayer);
        }
        if (mSignupProcess.mayModifyPassword()) {
            mPasswordErrorDisplayer = new ErrorDisplayer(mPasswordErrorView) {

                @Override
                protected ValidationResult validate() {
                    return Validator.validatePassword(mPasswordView.getText().toString());
                }
            };

            mPasswordErrorDisplayer.setMessage(ValidationResult.MISSING, R.string.signup_details_error_no_password);
            mPasswordErrorDisplayer.setMessage(ValidationResult.BAD_FORMAT,
                    R.string.signup_details_error_short_password);

            // Registered through the multiplexer rather than with setOnFocusChangeListener, which
            // would replace the scroll-to-bottom listener.
            mPasswordFocusChangeListener.addOnFocusChangeListener(mPasswordErrorDisplayer);

            mPasswordView.addTextChangedListener(mPasswordErrorDisplayer);
        }
    }

    /**
     * Forces every existing displayer to run its check at once, including fields the user never
     * focused.
     */
    public void tryShowAllErrors() {
        mGivennameErrorDisplayer.tryShowError();
        mSurnameErrorDisplayer.tryShowError();
        mGenderErrorDisplayer.tryShowError();
        mBirthdateErrorDisplayer.tryShowError();

        if (mEmailErrorDisplayer != null)
            mEmailErrorDisplayer.tryShowError();
        if (mPasswordErrorDisplayer != null)
            mPasswordErrorDisplayer.tryShowError();
    }

    public void tryCreateAccount() {
        // The text fields reach the process only here and in onSaveInstanceState. Gender and
        // birthdate were already stored by their listeners.
        transferViewStateToSignupProcess();

        if (mSignupProcess.isCorrectlyFilled()) {

            // A complete form without a picture never creates the account on this tap. It only
            // offers the image picker, and the next tap proceeds once setProfilePicture has stored
            // a path.
            if (mSignupProcess.getProfilePicturePath() == null) {
                showAddPicture();
            } else {
                createAccount();
            }
        } else {
            FlurryLogger.logSignupBadlyFilledInformation();
            tryShowAllErrors();
            Toast.makeText(getActivity(), R.string.signup_details_error_missing_fields, Toast.LENGTH_LONG).show();
        }
    }

    public void showAddPicture() {
        // A null listener on the negative button just lets the dialog dismiss, leaving the form as
        // it was.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.signup_add_picture)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.signup_upload, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mImagePicker != null) {
                            mImagePicker.showImagePickDialog();
                        }
                    }
                }).create();
        dialog.show();
    }

    private void createAccount() {
        // Passes this fragment as the AccountCreationCallback, so showLoading, hideLoading,
        // failedAccountCreation and startMainActivity below receive the outcome.
        mSignupProcess.createAccount(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the text first so that typing not yet pushed into the process is included in the
        // serialized copy.
        transferViewStateToSignupProcess();

        Log.d(TAG, "onSaveInstanceState. Name is " + mSignupProcess.getGivenName());
        outState.putSerializable("signup_process", mSignupProcess);
        super.onSaveInstanceState(outState);
    }

    private void transferViewStateToSignupProcess() {
        // Also copies email and password when their layouts are hidden. Those views were filled
        // from the process, so the same values are written back.
        mSignupProcess.setGivenName(mGivennameView.getText().toString());
        mSignupProcess.setSurname(mSurnameView.getText().toString());
        mSignupProcess.setEmail(mEmailView.getText().toString());
        mSignupProcess.setPassword(mPasswordView.getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored " + savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    //
    // AccountCreationCallback methods
    //

    @Override
    public void showLoading() {
        // Indeterminate with cancelable false, so the user cannot dismiss the spinner while the
        // request runs. The empty title shows only the message.
        mDialog = ProgressDialog.show(getActivity(), "", getString(R.string.signup_details_loading), true, false);
    }

    @Override
    public void hideLoading() {
        mDialog.dismiss();
    }

    @Override
    public void failedAccountCreation(AccountCreationFailure reason) {
        // Only an EMAIL_TAKEN result is shown inline, under the email field, and only when that
        // field is editable. The other reasons use a toast, and the two confirmation-code cases
        // share one message and one log call.
        switch (reason) {
            case NO_NETWORK:
                Toast.makeText(getActivity(), R.string.signup_details_error_connection_failure, Toast.LENGTH_LONG)
                        .show();
                break;
            case EMAIL_TAKEN:
                FlurryLogger.logSignupEmailTakenFailure();
                if (mEmailErrorDisplayer != null)
                    mEmailErrorDisplayer.showError(R.string.signup_details_error_email_taken);
                break;
            case BAD_CONFIRMATION_CODE:
                Toast.makeText(getActivity(), R.string.signup_details_error_bad_confirmation_code, Toast.LENGTH_LONG)
                        .show();
                FlurryLogger.logSignupExpiredCode();
                break;
            case EXPIRED_CONFIRMATION_CODE:
                Toast.makeText(getActivity(), R.string.signup_details_error_bad_confirmation_code, Toast.LENGTH_LONG)
                        .show();
                FlurryLogger.logSignupExpiredCode();
                break;
            case UNKNOWN:
                FlurryLogger.logSignupUnknownFailure();
                Toast.makeText(getActivity(), R.string.signup_details_error_unknown, Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }

    @Override
    public void startMainActivity() {
        // Launches nothing itself. It starts contact matching with this fragment as listener,
        // whose onContactsMatched does nothing, then returns RESULT_OK to the caller and closes
        // the host activity.
        ReadContact.matchWithAPI(this);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void startSignupFollowing() {
        // Empty
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onPostExecute runs on the UI thread and marks every contact that was read as remembered.
        mReadAddressBookTask = new ReadAddressBookTask(getActivity()) {
            @Override
            protected void onPostExecute(List<AddressBookContact> addressBookContacts) {
                for (AddressBookContact abContact : addressBookContacts) {
                    abContact.rememberContact();
                }
            }

        }.execute();
    }

    @Override
    public void onContactsMatched() {
        // Empty
    }

    @Override
    public void onDestroyView() {
        // cancel(false) lets a running background read finish without an interrupt. A cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so no contacts are remembered
        // after the view is gone.
        mReadAddressBookTask.cancel(false);
        super.onDestroyView();
    }
}
