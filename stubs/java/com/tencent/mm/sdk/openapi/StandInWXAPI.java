// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: the API
// answers from the package manager whether the WeChat client is installed and keeps the last request.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class StandInWXAPI implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static BaseReq sLastReq;

    private final Context mContext;

    StandInWXAPI(Context context) {
        mContext = context;
    }

    /** The last request passed to sendReq by any instance, or null. */
    public static BaseReq getLastReq() {
        return sLastReq;
    }

    @Override
    public boolean registerApp(String appId) {
        return isWXAppInstalled();
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Keeps the request; returns whether a WeChat client was there to take it. */
    @Override
    public boolean sendReq(BaseReq req) {
        sLastReq = req;
        Log.i("WXAPI", "sendReq " + req.transaction);
        return isWXAppInstalled();
    }
}
