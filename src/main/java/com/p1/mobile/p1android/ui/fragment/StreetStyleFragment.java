/*
 * Shows one picture and lets the user save it to the device or share it. The picture is the one
 * named by the launching intent's "picture_id" extra, or a street-style picture when there is
 * none. onStart requests the picture, and contentChanged takes its image URL and passes it to the
 * image loader with a Target callback. That callback switches the views between the loading,
 * success and error states. Both saving and sharing read the bitmap currently held by mImageView,
 * so they depend on a load having succeeded. onStop unregisters the fragment as a content
 * requester.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.WriteAccount;
import com.p1.mobile.p1android.content.logic.WriteShare;
import com.p1.mobile.p1android.ui.helpers.SaveToDiskTask;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.ui.phone.AbstractShareActivity;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.SdkUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class StreetStyleFragment extends Fragment implements View.OnClickListener, IContentRequester, IShareFragment,
        SaveToDiskTask.SaveToDiskListener {
    public static final String TAG = StreetStyleFragment.class.getSimpleName();
    private P1TextView mTextView;
    private ImageView mImageView;
    private String mPictureId;
    private FrameLayout mProgressLayout;
    private P1TextView mErrorText;
    private Uri mImageUri;
    /**
     * Kept in a field and reused for every request, so the fragment holds a reference to the
     * callback while a load is running.
     */
    private StreetStylePictureCallback callback = new StreetStylePictureCallback();
    private Button mSendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment attaches if the host lacks either type.
        // OpenShareDialogListener later casts getActivity() to AbstractShareActivity without
        // checking.
        if (activity instanceof ContextualBackListener == false) {
            throw new ClassCastException("Activities using " + TAG
                    + " must implement the interface ContextualBackListener");
        }
        if (activity instanceof AbstractShareActivity == false) {
            throw new ClassCastException("Activities using " + TAG
                    + " must implement the interface AbstractShareActivity");
        }
        Intent intent = activity.getIntent();
        // Without this extra mPictureId stays null, and requestPicture falls back to the
        // street-style picture.
        if (intent.hasExtra("picture_id")) {
            mPictureId = intent.getStringExtra("picture_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.street_style_fragment_layout, container, false);

        mTextView = (P1TextView) view.findViewById(R.id.streetStyleSaveTextView);
        mTextView.setOnClickListener(this);
        mImageView = (ImageView) view.findViewById(R.id.street_style_iv);
        mProgressLayout = (FrameLayout) view.findViewById(R.id.streetStyleProgressLayout);
        mErrorText = (P1TextView) view.findViewById(R.id.street_style_error_text);
        mErrorText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the picture is fetched again when the fragment comes back into
        // view.
        requestPicture();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops content callbacks reaching this fragment once its views may no longer be on
        // screen.
        ContentHandler.getInstance().removeRequester(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.streetstyle, menu);

        // Hook up on click listener and create a custom button
        MenuItem item = menu.findItem(R.id.menu_share);
        // On Honeycomb and later the action view is a custom Button whose enabled state follows
        // the image. Older versions use a plain menu click listener with no such gating.
        if (SdkUtils.hasHoneycomb()) {
            mSendButton = (Button) item.getActionView();
            mSendButton.setText(R.string.post_share);
            mSendButton.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
            mSendButton.setOnClickListener(new OpenShareDialogListener());
            // If the menu is built after the image has already loaded, the button is enabled at
            // once. Otherwise it starts disabled until toggleSuccessfullState enables it.
            mSendButton.setEnabled(mImageView.getVisibility() == View.VISIBLE);
        } else {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    new OpenShareDialogListener().onClick(getView());
                    return true;
                }

            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.streetStyleSaveTextView:
                savePictureToDevice();
                break;
            case R.id.street_style_error_text:
                // Retry from the error text: shows the progress layout first, then requests the
                // picture again.
                toggleLoadingState();
                requestPicture();
                break;
            default:
                break;
        }
    }

    private void savePictureToDevice() {
        Bitmap bitmap = getBitmap();
        // Saves whatever bitmap the image view currently shows. The result comes back through
        // saveToDiskSuccessful or saveToDiskFailed.
        new SaveToDiskTask(this).execute(bitmap);
    }

    private void requestPicture() {
        if (mPictureId != null) {
            // The returned content is passed straight to contentChanged, so data that is already
            // available is shown without waiting. This fragment stays registered as the requester
            // until onStop.
            contentChanged(ReadPicture.requestPicture(mPictureId, this));
        } else {
            contentChanged(ReadPicture.requestStreetstylePicture(this));
        }
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof Picture) {
            // The session is closed in the finally block on every path, including when it is
            // invalid or has no URL.
            Picture.PictureIOSession io = (Picture.PictureIOSession) content.getIOSession();
            try {
                if (io.isValid()) {
                    // Asks for the IMAGE_MAX_2048 format. A null URL loads nothing and leaves the
                    // views in their current state.
                    String urlString = io.getImageUrl(Picture.ImageFormat.IMAGE_MAX_2048);
                    if (urlString != null) {
                        mImageUri = Uri.parse(urlString);
                        P1Application.imageLoader.loadImage(mImageUri, callback);
                    }
                }
            } finally {
                io.close();
            }
        }
    }

    private Bitmap getBitmap() {
        // Works because onBitmapLoaded fills the view with setImageBitmap, which gives it a
        // BitmapDrawable.
        return ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
    }

    @Override
    public void sharePicture(Share share) {
        // Marks street style as read, attaches the bitmap currently shown, sends the share and
        // logs the event, in that order.
        WriteAccount.hasReadStreetstyle();
        WriteShare.addSinglePicture(share, getBitmap());
        WriteShare.send(share);
        FlurryLogger.logStreetstyleShared();
    }

    private class StreetStylePictureCallback implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            Log.d(TAG, "successfully loaded from " + loadedFrom);
            // Switches to the success state before setting the bitmap, which also enables the
            // custom send button.
            toggleSuccessfullState();
            mImageView.setImageBitmap(bitmap);

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.d(TAG, "error");
            // Shows the tappable error text, which onClick uses as a retry.
            toggleErrorState();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * The three toggle methods set every view explicitly, so exactly one of progress, error or
     * image-with-save-text is visible after each call.
     */
    private void toggleSuccessfullState() {
        mProgressLayout.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        // The custom send button only exists on Honeycomb and later
        if (mSendButton != null) {
            mSendButton.setEnabled(true);
        }

    }

    private void toggleErrorState() {
        mProgressLayout.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
    }

    private void toggleLoadingState() {
        mProgressLayout.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);

    }

    @Override
    public void saveToDiskSuccessful() {
        Toast.makeText(getActivity(), R.string.street_style_succesful_save, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void saveToDiskFailed() {
        Toast.makeText(getActivity(), R.string.street_style_failed_save, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void getExtras(Share share, Intent postIntent) {
        // The second extra carries mImageUri, the URI parsed from the loaded picture's URL, not
        // the bitmap itself.
        postIntent.putExtra("SHARED_STREET_STYLE_ID", share.getId());
        postIntent.putExtra("SHARED_STREET_STYLE_BITMAP", mImageUri);
    }

    private class OpenShareDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((AbstractShareActivity) getActivity()).onPostRequested("", null, new ArrayList<>());
        }

    }
}
