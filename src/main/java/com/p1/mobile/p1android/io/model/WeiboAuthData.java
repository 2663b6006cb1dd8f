/*
 * Public fields holding an access token, expiry values and a user id.
 */
package com.p1.mobile.p1android.io.model;

public class WeiboAuthData {

    public String access_token;
    public int expires_in;
    public String remind_in;
    public String uid;
}
