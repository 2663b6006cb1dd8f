package com.p1.mobile.p1android.ui.phone;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.ui.fragment.SignupAccountDetailsFragment;
import com.p1.mobile.p1android.ui.listeners.ImagePicker;
import com.p1.mobile.p1android.util.DateUtil;
import com.p1.mobile.p1android.util.FlurryLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import eu.janmuller.android.simplecropimage.ProcessProfilePhotoTask;

/**
 * Hosts the signup details form, which reads its process from the "signup_process" extra, and
 * gives it the profile picture and birthdate pickers. The form sets RESULT_OK and finishes.
 */
public class SignupAccountDetailsActivity extends FlurryActivity implements ImagePicker {

    /** Set by the phone flow before this activity starts; the form itself reads the extra. */
    public static SignupProcess sActiveSignupProcess;

    private static final int PICTURE_SIZE = 640;

    private SignupAccountDetailsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);

        if (savedInstanceState == null) {
            mFragment = SignupAccountDetailsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
        } else {
            mFragment = (SignupAccountDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // The picker is not saved with the fragment, so it is set again after a restart.
        mFragment.setImagePicker(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The form's view exists once the fragment has started. Nothing in it opens the date picker.
        findViewById(R.id.tv_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdatePicker();
            }
        });
    }

    private void showBirthdatePicker() {
        Calendar date = DateUtil.getDefaultBirthdate();
        if (mFragment.getSignupProcess().getBirthdate() != null) {
            date.setTime(mFragment.getSignupProcess().getBirthdate());
        }
        new DatePickerDialog(this, mFragment, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void showImagePickDialog() {
        new AlertDialog.Builder(this).setItems(R.array.signup_picture_sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isCamera = which == 0;
                FlurryLogger.logSignupStartSettingPicture(isCamera);
                if (isCamera) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPictureFile()));
                    startActivityForResult(intent, SignupAccountDetailsFragment.REQUEST_CODE_TAKE_PICTURE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, SignupAccountDetailsFragment.REQUEST_CODE_GALLERY);
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SignupAccountDetailsFragment.REQUEST_CODE_GALLERY && data != null) {
            startPictureTask(data.getData());
        } else if (requestCode == SignupAccountDetailsFragment.REQUEST_CODE_TAKE_PICTURE) {
            startPictureTask(Uri.fromFile(getPictureFile()));
        }
    }

    private void startPictureTask(Uri picture) {
        PictureTask task = new PictureTask();
        task.setContentResolver(getContentResolver(), this);
        task.setTargetBounds(PICTURE_SIZE, PICTURE_SIZE);
        task.execute(picture);
    }

    /** Where the camera writes and the picked picture ends up; the camera app must be able to write it. */
    private File getPictureFile() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), "signup_photo.jpg");
        }
        return new File(getFilesDir(), "signup_photo.jpg");
    }

    /** Shrinks and turns the picture upright, and stores it as a JPEG in the picture file. */
    private class PictureTask extends ProcessProfilePhotoTask {
        private final File mFile = getPictureFile();

        @Override
        protected Bitmap doInBackground(Uri... pictures) {
            Uri fileUri = Uri.fromFile(mFile);
            try {
                // The task reads the rotation from a file path, so a picked picture is copied first.
                if (!fileUri.equals(pictures[0])) {
                    copy(getContentResolver().openInputStream(pictures[0]), new FileOutputStream(mFile));
                }
                Bitmap bitmap = super.doInBackground(fileUri);
                if (bitmap != null) {
                    OutputStream out = new FileOutputStream(mFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                }
                return bitmap;
            } catch (IOException e) {
                Log.w(TAG, "Could not store the picture", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mFragment.setProfilePicture(mFile.getAbsolutePath());
                FlurryLogger.logSignupSuccessfullySetPicture();
            }
        }

        private void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        }
    }
}
