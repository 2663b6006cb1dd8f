/*
 * Lets the user enter an email address, optionally prefilled with the text passed to newInstance,
 * and saves it to the logged-in account. newInstance puts that text in the arguments, onCreate
 * reads it, and onActivityCreated fetches the account, fills the field and opens the keyboard. The
 * Done button then lowercases, trims and validates the input, writes it and returns to the
 * previous screen. Title changes need the host to be a FlurryActivity; a failed cast is only
 * logged.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.content.logic.WriteAccount;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;
import com.p1.mobile.p1android.validation.Validator;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeEmailFragment extends Fragment {

    public static final String TAG = ChangeEmailFragment.class.getSimpleName();

    private static final String CONTENT_KEY = "content";

    private Account mLoggedInAccount;
    private Button mDoneButton;
    private EditText mEmailEditText;
    private String mContentStr;

    public static Fragment newInstance(String text) {
        Fragment fragment = new ChangeEmailFragment();
        // Null text leaves the arguments unset, so mContentStr stays null and the field starts
        // empty.
        if (text != null) {
            Bundle args = new Bundle();
            args.putString(CONTENT_KEY, text);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Only stored here; the edit text does not exist until onCreateView, so it is filled
            // in onActivityCreated.
            mContentStr = (String) getArguments().get(CONTENT_KEY);
        }

        super.onCreate(savedInstanceState);
        // A host that is not a FlurryActivity makes the cast throw, leaving the title unchanged.
        try {
            ((FlurryActivity) getActivity()).setActionBarTitle(R.string.change_email_title);
        } catch (ClassCastException cce) {
            Log.e(TAG, "error!", cce);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.change_email_fragment, container, false);
        mEmailEditText = (EditText) view.findViewById(R.id.et_change_email);
        mDoneButton = (Button) view.findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeEmail();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This account is what ChangeEmail later passes to WriteAccount.changeEmail.
        mLoggedInAccount = ReadAccount.requestAccount(null);
        if (mContentStr != null) {
            mEmailEditText.setText(mContentStr);
        }

        mEmailEditText.requestFocus();
        // The keyboard is shown after a 200 ms delay, and the one-shot timer cancels itself once
        // it has fired.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        mEmailEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEmailEditText, 0);
                timer.cancel();
            }
        }, 200);
    }


    private void ChangeEmail(){

        String newEmail = mEmailEditText.getText().toString().toLowerCase().trim();
        // Any result other than VALID only shows a toast, so nothing is written and the screen
        // stays open.
        if (!Validator.validateEmail(newEmail).equals(Validator.ValidationResult.VALID)) {
            Toast.makeText(getActivity(), R.string.invalid_email_format, Toast.LENGTH_SHORT).show();
        }
        else {
            WriteAccount.changeEmail(mLoggedInAccount, newEmail);
            Toast.makeText(getActivity(), R.string.edit_profile_feedback, Toast.LENGTH_SHORT).show();
            // Reached only after the change has been written and the confirmation toast is shown.
            backToLastFragment();
        }

    }

    /**
     * Restores the settings title, hides the keyboard and pops the back stack to return to the
     * previous fragment.
     */
    private void backToLastFragment(){
        try
        {
            ((FlurryActivity)getActivity()).setActionBarTitle(R.string.setting_title);
        }
        catch (ClassCastException cce) {
            Log.e(TAG, "error!", cce);
        }
        mEmailEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The edit text's window token identifies the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(),0);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fm.popBackStack();
        ft.commit();
    }

}
