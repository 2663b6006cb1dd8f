// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves: the
// send-message request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
