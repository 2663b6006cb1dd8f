/*
 * Shows a preview of an image to be shared over a blurred background; when done is pressed, it can
 * post the image and a link to WeChat before closing. The image URI and link come from the
 * SHARE_IMG and URL extras. Loading waits for the first pre-draw so the view's measured size can
 * drive the center crop, and the Target callback then shows the bitmap and enables the done
 * button. The background is decoded from the IMAGE_BACKGROUND bytes or taken from a bundled
 * drawable, then blurred with RenderScript. regToWx must run before the installed check, and
 * without the WeChat app the checkbox becomes a plain text share.
 */
package com.p1.mobile.p1android.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.widget.P1Button;
import com.p1.mobile.p1android.ui.widget.P1CheckBox;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.wechat.WeChatUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatSharingActivity extends Activity {

    public static final String URL = "url";
    public static final String SHARE_IMG = "image";
    public static final String IMAGE_BACKGROUND = "background";

    /** For sharing **/
    private IWXAPI mApi;

    private ImageView mImageView;
    private P1CheckBox mToggleShare;
    private P1Button mDoneBtn;
    private String mShareUrl;
    private Uri mBitmapUri;
    private Bitmap mBackgroundImage;
    // Target for loading the share image
    private Target callback = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap result, Picasso.LoadedFrom from) {
            mImageView.setImageBitmap(result);
            mImageView.requestLayout();
            mDoneBtn.setEnabled(true);
            mDoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares only when the box is checked and WeChat is installed; the screen
                    // closes in every case.
                    if (mToggleShare.isChecked() && mApi.isWXAppInstalled()) {
                        shareToWeChat(result);
                    }
                    finish();
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryLogger.logWechatActivityStarted();
        setContentView(R.layout.wechat_share_activity_layout);

        mImageView = ((ImageView) findViewById(R.id.wechat_share_img));
        mToggleShare = ((P1CheckBox) findViewById(R.id.wechat_toggle));
        mDoneBtn = (P1Button) findViewById(R.id.share_done_btn);
        mDoneBtn.setEnabled(false);

        Intent intent = getIntent();
        // Both extras are needed to start the image load; without them the done button never
        // becomes enabled.
        if (intent != null && intent.hasExtra(SHARE_IMG) && intent.hasExtra(URL)) {
            mBitmapUri = intent.getParcelableExtra(SHARE_IMG);
            mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the load starts only once; returning
                    // false cancels this frame's draw, and the image arrives on a later frame.
                    mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    P1Application.imageLoader.loadImageCenterCrop(mBitmapUri,
                            mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight(), callback);
                    return false;
                }
            });
            mShareUrl = intent.getStringExtra(URL);

        }

        if (intent.hasExtra(IMAGE_BACKGROUND)) {
            byte[] backgroundImageBytes = intent.getByteArrayExtra(IMAGE_BACKGROUND);
            // The bytes are decoded into a full bitmap before blurring; blurBitmap leaves this
            // bitmap unchanged and returns a copy.
            mBackgroundImage = BitmapFactory.decodeByteArray(backgroundImageBytes, 0,
                    backgroundImageBytes.length);

            View root = mImageView.getRootView();
            BitmapDrawable background = new BitmapDrawable(getResources(),
                    blurBitmap(mBackgroundImage));
            setBackground(root, background);
        } else {
            // Without a supplied background, the bundled landing page image is blurred instead.
            mBackgroundImage = ((BitmapDrawable) getResources().getDrawable(
                    R.drawable.landing_page_background)).getBitmap();
            View root = mImageView.getRootView();
            BitmapDrawable background = new BitmapDrawable(getResources(),
                    blurBitmap(mBackgroundImage));
            setBackground(root, background);
        }
        regToWx();

        if (!mApi.isWXAppInstalled()) {
            // If we don't have the WeChat client installed then make this a
            // standard share button
            mToggleShare.setText(R.string.share_to_wechat_share_friends_title);
            mToggleShare.setButtonDrawable(R.drawable.ic_action_share);
            mToggleShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regularShare();
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void setBackground(View root, BitmapDrawable background) {
        // View.setBackground exists only from API 16 (JELLY_BEAN); older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setBackground(background);
        } else {
            root.setBackgroundDrawable(background);
        }
    }

    /**
     * Copies the input into a mutable bitmap of the same config, uses it as the output allocation,
     * runs the blur intrinsic at radius 12 (the intrinsic allows at most 25) and copies the result
     * back. A new RenderScript context is created on each call and destroyed before returning.
     */
    private Bitmap blurBitmap(Bitmap bm) {
        RenderScript rs = RenderScript.create(this);
        Bitmap out = bm.copy(bm.getConfig(), true);
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bm);
        Allocation tmpOut = Allocation.createFromBitmap(rs, out);
        theIntrinsic.setRadius(12f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(out);
        rs.destroy();
        return out;
    }

    /**
     * Register to wechat!
     */
    private void regToWx() {
        // The same app id is used to create the API object and to register it; onCreate's
        // installed check and the done handler both rely on mApi being set here.
        mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        mApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Share the image to wechat.
     * 
     * @param img
     *            The image to share.
     */
    private void shareToWeChat(Bitmap img) {
        FlurryLogger.logWechatShare();
        // Passes the bitmap the Target loaded and the link from the URL extra.
        WeChatUtil.shareToWeChat(this, mApi, img, mShareUrl);
    }

    /**
     * Open up a string only share option that asks the user where to share.
     */
    private void regularShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_to_wechat_share_friends_message)
                + " " + mShareUrl);
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            // It's no big deal if we can't share
        }
    }
}
