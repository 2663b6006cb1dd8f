/*
 * Tests the Network classes against an in-process HTTP server whose reply is set by the request
 * path. A numeric first segment sets the status, and the URL-decoded second segment becomes the
 * body. A first segment of zip gzips that body. Any other path gets the request URI and the
 * Authorization header echoed back as JSON. A new server on a free port is started before each
 * test and stopped after it.
 */
package com.p1.mobile.p1android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.logic.ReadContentUtil;
import com.p1.mobile.p1android.io.model.AuthData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class BasicNetworkTest {
    private HttpServer mServer;
    private String mBase;

    /** Answers /{status}/{body}; /zip/.. gzips; other paths echo the path and Authorization. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; mBase is then built from the bound address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // A limit of 3 keeps everything after the second slash as one segment; "/404/%7B%7D"
            // splits into "", "404" and "%7B%7D".
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
            String body = "{\"path\":\"" + exchange.getRequestURI() + "\",\"auth\":\""
                    + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
            int status = 200;
            // Only numeric and zip paths take their body from the path; the status stays 200 for
            // zip.
            if (parts[1].matches("\\d+|zip")) {
                status = parts[1].equals("zip") ? 200 : Integer.parseInt(parts[1]);
                body = URLDecoder.decode(parts[2], "UTF-8");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (parts[1].equals("zip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(bytes);
                }
                bytes = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // A length of -1 tells the server that a 204 has no body; every other status is sent
            // with a fixed Content-Length.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
            exchange.getResponseBody().write(status == 204 ? new byte[0] : bytes);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url(String status, String body) throws Exception {
        // URLEncoder encodes slashes and braces, so the whole body stays within the third path
        // segment.
        return mBase + "/" + status + "/" + URLEncoder.encode(body, "UTF-8");
    }

    @Test
    public void loggedInRequestGoesToTheServerSettingWithBearerToken() {
        P1Application.getInstance().getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(NetworkUtilities.PREF_SERVER_URL, mBase + "/").commit();
        AuthData authData = new AuthData();
        authData.access_token = "token-1";
        authData.user_id = "7";
        // changeAuthData supplies both the bearer token checked in the echo and the logged-in user
        // id read below.
        P1Application.getInstance().changeAuthData(authData);

        JsonObject resp = NetworkUtilities.getNetwork()
                .makeGetRequest(ReadContentUtil.netFactory.createGetUserRequest("7"));

        assertEquals("/v2/users/7", resp.get("path").getAsString());
        assertEquals("Bearer token-1", resp.get("auth").getAsString());
        assertEquals("7", NetworkUtilities.getLoggedInUserId());
    }

    @Test
    public void statusCodesMapToExceptions() throws Exception {
        Network network = NetworkUtilities.getNonAuthNetwork();
        assertThrows(NetworkException.NotFoundException.class, () -> network.makeGetRequest(url("404", "{}")));
        String body = assertThrows(NetworkException.BadRequestException.class, () -> network
                .makePostRequest(url("400", "EMAIL_ALREADY_EXISTS"), new JsonObject())).getResponseString();
        assertEquals("EMAIL_ALREADY_EXISTS", body);
        // A 401 maps to the plain NetworkException and not to a subclass, which is why the exact
        // class is compared.
        assertEquals(NetworkException.class, assertThrows(NetworkException.class,
                () -> network.makeDeleteRequest(url("401", "{}"))).getClass());
        // A 200 whose body is a JSON array and not an object is rejected as not JSON.
        assertThrows(NetworkException.NotJsonException.class, () -> network.makeGetRequest(url("200", "[1,2]")));
        // A 204 with no body yields null and not an exception.
        assertNull(network.makePutRequest(url("204", ""), null));
    }

    @Test
    public void gzipBodyIsUnzipped() throws Exception {
        // The non-ASCII text checks that the unzipped bytes are decoded as UTF-8.
        JsonObject resp = NetworkUtilities.getNonAuthNetwork().makeGetRequest(url("zip", "{\"name\":\"\u4e2d\u6587\"}"));
        assertEquals("\u4e2d\u6587", resp.get("name").getAsString());
    }
}
