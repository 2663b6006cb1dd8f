// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: a link.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
