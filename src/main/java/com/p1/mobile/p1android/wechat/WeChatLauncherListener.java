/*
 * Waits for a share's public link, then opens WeChatSharingActivity with that link, the image Uri
 * and a shrunken JPEG snapshot of the current screen. The constructor registers for the share and
 * checks it at once, and later updates arrive through contentChanged. A link that arrives while
 * paused is held until resume, and hasTriggered stops a second launch. Once a launch has happened,
 * pause unregisters the listener and drops the Activity.
 */
package com.p1.mobile.p1android.wechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.logic.ReadShare;
import com.p1.mobile.p1android.ui.phone.WeChatSharingActivity;

import java.io.ByteArrayOutputStream;

public class WeChatLauncherListener implements IContentRequester {

    public static final String TAG = WeChatLauncherListener.class.getSimpleName();
    private boolean isRunning = true;
    /**
     * Set before the launch attempt, so even a failed start blocks any further launch.
     */
    private boolean hasTriggered = false;
    private Uri mBitmapUri;
    private Activity mActivity;
    private String mPublicLink;

    public WeChatLauncherListener(Activity act, String shareId, Uri bitmapUri){
        mActivity = act;
        mBitmapUri = bitmapUri;
        // The returned share is checked right away, so a link that is already present launches
        // without waiting for a callback.
        contentChanged(ReadShare.requestShare(shareId, this));
        Log.d(TAG, "WeChatListener on share id: " + shareId);
    }

    public void resume(){
        isRunning = true;
        // Launches a link that was deferred while paused, then clears it so a later resume does
        // not launch again.
        if (mPublicLink!= null && mPublicLink.length() > 0){
            launchShareActivity(mPublicLink);
            mPublicLink = null;
        }
    }

    /**
     * Returns true once a launch has happened, and in that case the listener is also unregistered
     * and its Activity reference cleared.
     */
    public boolean pause(){
        isRunning = false;
        if (hasTriggered)
            destroy();
        return hasTriggered;
    }

    public void destroy(){
        mActivity = null;
        ContentHandler.getInstance().removeRequester(this);
    }

    @Override
    public void contentChanged(Content content) {
        Share.ShareIOSession io = ((Share) content).getIOSession();
        try{
            if (io.isValid()){
                if (!hasTriggered){
                    String publicLink = io.getPublicLink();

                    if (publicLink != null && publicLink.length() > 0){
                        startWeChatShareActivity(publicLink);
                    }
                }
            }
        }
        finally {
            // Closes the IO session even if reading the link throws.
            io.close();
        }
    }

    private void startWeChatShareActivity(String publicLink){
        if (isRunning){
            launchShareActivity(publicLink);
        } else {
            mPublicLink = publicLink;
        }
    }

    private void launchShareActivity(String publicLink){
        try {
            hasTriggered = true;
            Intent intent = new Intent(mActivity, WeChatSharingActivity.class);
            intent.putExtra("image", mBitmapUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The quarter-size snapshot goes out as quality-95 JPEG bytes in the "background"
            // extra.
            getBackground().compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] byteArray = stream.toByteArray();
            intent.putExtra("background", byteArray);
            intent.putExtra("url", publicLink);
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    private Bitmap getBackground() {
        View v = mActivity.getWindow().getDecorView();
        Bitmap bg = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bg);
        v.draw(c);
        // Scales to a quarter in each dimension without filtering, so a 1080x1920 view becomes
        // 270x480.
        return Bitmap.createScaledBitmap(bg, bg.getWidth()/4, bg.getHeight()/4, false);
    }
}
