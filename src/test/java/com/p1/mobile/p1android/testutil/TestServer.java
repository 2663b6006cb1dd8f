package com.p1.mobile.p1android.testutil;

import android.content.Context;

import com.google.gson.JsonParser;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in backend for tests: started once per JVM, its address written into the app's
 * settings, users signed up through its own signup request and the app logged in as them.
 */
public final class TestServer {
    private static StubServer sServer;
    private static int sUsers;

    private TestServer() {
    }

    /** Starts the server once and points the app at it (again for each test's application). */
    public static synchronized StubServer start() {
        try {
            if (sServer == null) sServer = StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(NetworkUtilities.PREF_SERVER_URL, sServer.url())
                .putString(NetworkUtilities.PREF_WEIBO_API_URL, sServer.url() + "/weibo").commit();
        return sServer;
    }

    /** Signs a user up by the server's email signup request (multipart) and returns its AuthData. */
    public static AuthData signUp(String email, String password, String givenName, String surname) {
        String[] fields = {"email", email, "password", password, "given_name", givenName, "surname", surname};
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--b0undary--\r\n");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(start().url() + "/v2/email/signup").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=b0undary");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException("signup answered " + c.getResponseCode());
            String json = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return AuthenticationParser.parseAuthData(JsonParser.parseString(json).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the app in with this token, as a finished login or signup does. */
    public static void logIn(AuthData authData) {
        ((P1Application) RuntimeEnvironment.getApplication()).changeAuthData(authData);
    }

    /** Signs up a new user under a fresh email (password "secret") and logs the app in as them. */
    public static synchronized AuthData logInNewUser(String givenName, String surname) {
        AuthData authData = signUp("user" + (++sUsers) + "@test.example", "secret", givenName, surname);
        logIn(authData);
        return authData;
    }
}
