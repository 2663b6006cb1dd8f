package com.p1.mobile.p1android.testutil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.io.model.AuthData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** For the browse tests: shares a picture on the stand-in server as a given user. */
public final class BrowseTestUtil {

    /** Uploads a small picture and shares it with this caption; answers the picture id. */
    public static String sharePicture(AuthData user, String caption) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            String id = post(user, "pictures", "image/png", png.toByteArray()).getAsJsonObject("data")
                    .getAsJsonArray("pictures").get(0).getAsJsonObject().get("id").getAsString();
            JsonObject share = JsonParser.parseString("{\"pictures\":[\"" + id + "\"]}").getAsJsonObject();
            share.addProperty("caption", caption);
            post(user, "shares", "application/json", share.toString().getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject post(AuthData user, String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start().url() + "/v2/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + user.access_token);
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException(path + " answered " + c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
