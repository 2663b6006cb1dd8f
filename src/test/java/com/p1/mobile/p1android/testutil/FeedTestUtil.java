package com.p1.mobile.p1android.testutil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.io.model.AuthData;

import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Requests to the stand-in server as a given user, and a wait that runs the main looper until a
 * condition holds.
 */
public final class FeedTestUtil {

    private FeedTestUtil() {
    }

    /** Sends the request under /v2 as this user; answers the JSON, or null for a status other than 200. */
    public static JsonObject call(AuthData user, String method, String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start().url() + "/v2/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + user.access_token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            if (c.getResponseCode() != 200) return null;
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uploads a small wide picture and shares it with this caption; answers {shareId, pictureId}. */
    public static String[] share(AuthData user, String caption) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(40, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String pictureId = firstId(call(user, "POST", "pictures", png.toByteArray()), "pictures");
        JsonObject share = new JsonObject();
        share.addProperty("caption", caption);
        JsonArray pictures = new JsonArray();
        pictures.add(pictureId);
        share.add("pictures", pictures);
        return new String[] {firstId(call(user, "POST", "shares", share.toString().getBytes(StandardCharsets.UTF_8)), "shares"), pictureId};
    }

    private static String firstId(JsonObject answer, String plural) {
        return answer.getAsJsonObject("data").getAsJsonArray(plural).get(0).getAsJsonObject().get("id").getAsString();
    }

    /** Runs the main looper until the condition holds; fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
