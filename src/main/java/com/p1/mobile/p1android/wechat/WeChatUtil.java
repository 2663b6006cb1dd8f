/*
 * Sends a web page link to the WeChat timeline through the given IWXAPI. The caption and
 * description come from string resources, and the thumbnail is a 125x125 filtered copy of the
 * supplied image. Whether sendReq accepted the request is only logged.
 */
package com.p1.mobile.p1android.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.p1.mobile.p1android.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeChatUtil {

    public static final String TAG = WeChatUtil.class.getSimpleName();
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static void shareToWeChat(Context ctx, IWXAPI api, Bitmap img, String url){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = ctx.getString(R.string.share_to_wechat_share_caption);
        msg.description = ctx.getString(R.string.share_to_wechat_share_description);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(img, 125, 125, true);
        msg.setThumbImage(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type prefix followed by the current time in milliseconds, so
        // two requests get the same id only if they are sent in the same millisecond.
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        boolean success = api.sendReq(req);
        Log.d("wechat share", "Success: "+ success);
    }

    private static String buildTransaction(final String type) {
        // A null type yields the millisecond count alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(type).append(System.currentTimeMillis()).toString();
    }
}
