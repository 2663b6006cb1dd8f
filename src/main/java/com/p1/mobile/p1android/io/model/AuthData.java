/*
 * Public fields for an access token, refresh token, expiry and user id.
 */
package com.p1.mobile.p1android.io.model;

public class AuthData {

    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
    public String user_id;

}
