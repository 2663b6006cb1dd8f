/*
 * Acts as both the AbstractShareActivity and its own IShareFragment, so onPostRequested calls back
 * into sharePicture and getExtras here. The picture comes either from the camera app, which writes
 * to a fixed file, or from a content picker; both go through startActivityForResult.
 * onActivityResult decodes the picture down-sampled and hands it to onPictureTaken, which stores
 * it in mPicture and enables the post button. Whenever the user backs out of the pick dialog or
 * the picker while mPicture is still null, the screen finishes.
 */
package com.p1.mobile.p1android.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.logic.WriteShare;
import com.p1.mobile.p1android.ui.fragment.IShareFragment;
import com.p1.mobile.p1android.ui.listeners.CameraFragmentListener;
import com.p1.mobile.p1android.ui.listeners.ImagePicker;
import com.p1.mobile.p1android.ui.widget.HashtagCompleteTextView;
import com.p1.mobile.p1android.util.BitmapUtils;

import java.io.File;
import java.io.IOException;

/**
 * The camera button's screen: takes a photo or picks one from the gallery, then posts it with a
 * caption, whose hashtags become the share's entities. It fills and sends the share itself.
 */
public class CustomGalleryActivity extends AbstractShareActivity implements ImagePicker, CameraFragmentListener,
        IShareFragment, View.OnClickListener {
    /**
     * onActivityResult treats any code other than REQUEST_CODE_GALLERY as a camera result.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 1;
    private static final int REQUEST_CODE_GALLERY = 2;
    /** The picture is sampled down while its longest side stays at least this. */
    private static final int PICTURE_SIZE = 1024;

    private ImageView mPictureView;
    private HashtagCompleteTextView mCaption;
    private View mPostButton;
    private Bitmap mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_activity);
        mPictureView = (ImageView) findViewById(R.id.gallery_picture);
        mCaption = (HashtagCompleteTextView) findViewById(R.id.gallery_caption);
        mPostButton = findViewById(R.id.gallery_post);
        mPictureView.setOnClickListener(this);
        mPostButton.setOnClickListener(this);
        setActionBarTitle(R.string.posting_title);
        showUpButton();
        // The dialog opens only on a fresh start, not when the activity is re-created from saved
        // state.
        if (savedInstanceState == null) {
            showImagePickDialog();
        }
    }

    @Override
    public void showImagePickDialog() {
        new AlertDialog.Builder(this).setItems(R.array.posting_picture_sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of posting_picture_sources is the camera, and any other index opens the
                // gallery picker. The camera writes to the file given as EXTRA_OUTPUT, so its
                // result intent is not read.
                if (which == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPictureFile()));
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                } else {
                    onShowGalleries();
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing to post without a picture.
                if (mPicture == null) {
                    finish();
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick finishes the screen only if no picture was taken earlier.
        // Re-picking from a shown picture and cancelling therefore keeps the old picture.
        if (resultCode != RESULT_OK) {
            if (mPicture == null) {
                finish();
            }
            return;
        }
        // A gallery result carries its Uri in data; a camera result is read back from
        // getPictureFile. getPictureFile chooses its path from the storage state at each call, so
        // the camera path is the same only if that state has not changed.
        Uri picture = requestCode == REQUEST_CODE_GALLERY ? data.getData() : Uri.fromFile(getPictureFile());
        try {
            // On an IOException the toast is shown and any earlier mPicture stays in place.
            onPictureTaken(BitmapUtils.getCorrectlyOrientedImage(this, picture.toString(), PICTURE_SIZE));
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + picture, e);
            onCameraError();
        }
    }

    /** Where the camera app writes the photo. */
    private File getPictureFile() {
        // Uses the external storage root when it is mounted, otherwise the app's private files
        // directory. The same name is used each time, so every photo overwrites the last.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), "camera_photo.jpg");
        }
        return new File(getFilesDir(), "camera_photo.jpg");
    }

    @Override
    public void onPictureTaken(Bitmap bmp) {
        mPicture = bmp;
        mPictureView.setImageBitmap(bmp);
        mPostButton.setEnabled(true);
    }

    @Override
    public void onShowGalleries() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    @Override
    public void onCameraError() {
        Toast.makeText(this, R.string.posting_picture_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v == mPostButton) {
            // This screen attaches no venue. The entities come from the caption's hashtags.
            onPostRequested(mCaption.getText().toString(), null, mCaption.getEntities());
        } else {
            showImagePickDialog();
        }
    }

    @Override
    protected IShareFragment getShareFragment() {
        return this;
    }

    @Override
    public void sharePicture(Share share) {
        // Runs inside onPostRequested before the feed intent is built, with whatever mPicture
        // holds at that moment.
        WriteShare.addSinglePicture(share, mPicture);
        WriteShare.send(share);
    }

    @Override
    public void getExtras(Share share, Intent result) {
        // The feed shows the new share; no further screen follows.
    }
}
