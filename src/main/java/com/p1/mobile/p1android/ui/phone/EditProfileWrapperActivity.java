/*
 * Registers as requester of the logged-in user and fills the fields from the first valid update
 * only, so later updates never overwrite what the user has typed. A picture picked through
 * ACTION_GET_CONTENT is first copied to a cache file. It is then processed by
 * ProcessProfilePhotoTask with 640 by 640 target bounds, and the result is kept in mNewPicture and
 * shown. Save sends the trimmed text fields, then the new picture if there is one, and finishes
 * without waiting for either.
 */
package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import eu.janmuller.android.simplecropimage.ProcessProfilePhotoTask;

/**
 * Edits the logged-in user's name, city and profile picture. The fields are filled once from the
 * user; Save sends the changes (and a picked picture) and finishes.
 */
public class EditProfileWrapperActivity extends FlurryActivity implements IContentRequester {

    private static final int REQUEST_PICTURE = 1;
    private static final int PICTURE_SIZE = 640;

    private EditText mGivenName;
    private EditText mSurname;
    private EditText mCity;
    private ImageView mPicture;
    private Bitmap mNewPicture;
    /**
     * Set by the first valid user update; it keeps later updates from replacing the user's edits.
     */
    private boolean mFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        showUpButton();
        setActionBarTitle(R.string.edit_profile);

        mGivenName = (EditText) findViewById(R.id.edit_profile_given_name);
        mSurname = (EditText) findViewById(R.id.edit_profile_surname);
        mCity = (EditText) findViewById(R.id.edit_profile_city);
        mPicture = (ImageView) findViewById(R.id.edit_profile_picture);
        mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
            }
        });
        findViewById(R.id.edit_profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Called by hand with the returned user, so a user already held fills the fields at once.
        contentChanged(ReadUser.requestLoggedInUser(this));
    }

    @Override
    protected void onDestroy() {
        ContentHandler.getInstance().removeRequester(this);
        super.onDestroy();
    }

    @Override
    public void contentChanged(Content content) {
        // The cast holds because this activity only ever requests the logged-in user.
        User.UserIOSession io = (User.UserIOSession) content.getIOSession();
        try {
            // An invalid session leaves mFilled false, so a later valid update still fills the
            // fields. The finally closes the session on this early return too.
            if (!io.isValid() || mFilled) {
                return;
            }
            mFilled = true;
            mGivenName.setText(io.getFirstName());
            mSurname.setText(io.getLastName());
            mCity.setText(io.getCity());
            // Skips the server thumbnail when a new picture has already been chosen, and also when
            // the URL is empty.
            if (mNewPicture == null && !io.getProfileThumb100Url().isEmpty()) {
                P1Application.imageLoader.loadImage(Uri.parse(io.getProfileThumb100Url()), mPicture);
            }
        } finally {
            io.close();
        }
    }

    private void save() {
        // Each field is trimmed, so " Ann " is sent as "Ann" and a blank field as "".
        WriteUser.updateProfile(mGivenName.getText().toString().trim(), mSurname.getText().toString().trim(),
                mCity.getText().toString().trim());
        // Sent only if a picked picture was processed; a failed copy or decode leaves mNewPicture
        // null.
        if (mNewPicture != null) {
            WriteUser.changeProfilePicture(mNewPicture);
        }
        Toast.makeText(this, R.string.edit_profile_feedback, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's Uri is in data, so a null result is ignored along with cancels.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            PictureTask task = new PictureTask();
            task.setContentResolver(getContentResolver(), this);
            task.setTargetBounds(PICTURE_SIZE, PICTURE_SIZE);
            task.execute(data.getData());
        }
    }

    /** The task reads the rotation from a file path, so the picked picture is copied to a file first. */
    private class PictureTask extends ProcessProfilePhotoTask {
        /**
         * The same cache file is reused for every pick, and each copy overwrites it.
         */
        private final File mFile = new File(getCacheDir(), "profile_photo.jpg");

        @Override
        protected Bitmap doInBackground(Uri... pictures) {
            try {
                InputStream in = getContentResolver().openInputStream(pictures[0]);
                OutputStream out = new FileOutputStream(mFile);
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8192-byte chunks until read returns -1. An IOException returns null,
                // so onPostExecute keeps the previous picture.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not read the picture", e);
                return null;
            }
            // The parent task then gets a file Uri instead of the picker's content Uri.
            return super.doInBackground(Uri.fromFile(mFile));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves both mNewPicture and the shown image unchanged.
            if (bitmap != null) {
                mNewPicture = bitmap;
                mPicture.setImageBitmap(bitmap);
            }
        }
    }
}
