// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: the API
// answers from the package manager whether the WeChat client is installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class StandInWXAPI implements IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Context mContext;

    StandInWXAPI(Context context) {
        mContext = context;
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

    /** Returns whether a WeChat client was there to take the request. */
    @Override
    public boolean sendReq(BaseReq req) {
        Log.i("WXAPI", "sendReq " + req.transaction);
        return isWXAppInstalled();
    }
}
