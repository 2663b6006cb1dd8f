// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: a request.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
