// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: the sharing API.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
