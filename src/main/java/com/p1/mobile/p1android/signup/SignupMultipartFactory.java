/*
 * Each public builder starts from createDataJson and wraps the result with createEntity. Only the
 * phone builder adds fields: country code, number and verification code. The email, migration and
 * Weibo builders produce identical bodies from the same SignupData. The boundary comes from
 * BatchUtil, which keeps one value per process.
 */
package com.p1.mobile.p1android.signup;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.net.BatchUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Signup request bodies: a "data" part with the form as JSON and, when there is one, a "picture"
 * part with the profile picture. The boundary must be the one BasicNetwork puts in the header.
 */
public final class SignupMultipartFactory {

  private SignupMultipartFactory() {
  }

  public static MultipartEntity createEmailSignupEntity(SignupData data) {
    return createEntity(data, createDataJson(data));
  }

  public static MultipartEntity createMigrationSignupEntity(SignupData data) {
    return createEntity(data, createDataJson(data));
  }

  public static MultipartEntity createWeiboSignupEntity(SignupData data) {
    return createEntity(data, createDataJson(data));
  }

  public static MultipartEntity createPhoneSignupEntity(SignupData data) {
    JsonObject json = createDataJson(data);
    json.addProperty("country_code", data.mCountryCode);
    json.addProperty("phone_number", data.mPhoneNumber);
    json.addProperty("verification_code", data.mConfirmationCode);
    return createEntity(data, json);
  }

  private static JsonObject createDataJson(SignupData data) {
    JsonObject json = new JsonObject();
    json.addProperty("email", data.mEmail);
    json.addProperty("password", data.mPassword);
    json.addProperty("given_name", data.mGivenName);
    json.addProperty("surname", data.mSurname);
    json.addProperty("gender", data.mGender);
    if (data.mBirthdate != null) {
      // Written as yyyy-MM-dd with a US locale so that the digits do not follow the device locale;
      // a new formatter is made on each call because SimpleDateFormat instances are not
      // thread-safe. A null birthdate leaves the key out entirely.
      json.addProperty("birthdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(data.mBirthdate));
    }
    return json;
  }

  private static MultipartEntity createEntity(SignupData data, JsonObject json) {
    // The UTF-8 charset governs how the part headers, such as the picture's file name, are
    // encoded.
    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, BatchUtil.getBoundary(), Charset.forName("UTF-8"));
    entity.addPart("data", new StringBody(json.toString(), ContentType.APPLICATION_JSON));
    // With no path there is no picture part at all; a path that is set is sent as image/jpeg under
    // its file name, whatever the file actually holds.
    if (data.mProfilePictureUri != null) {
      File picture = new File(data.mProfilePictureUri);
      entity.addPart("picture", new FileBody(picture, ContentType.create("image/jpeg"), picture.getName()));
    }
    return entity;
  }
}
