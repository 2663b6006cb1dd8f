// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: makes the API.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInWXAPI(context);
    }
}
