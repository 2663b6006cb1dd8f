/*
 * Gives one device token per install, computed once per process and kept in a static field under a
 * lock. It looks first at the memory copy, then at the value stored in the app's shared
 * preferences, and only then derives a new one and stores it.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.p1.mobile.p1android.P1Application;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One token per install: kept in the "p1pref" file, seeded from ANDROID_ID when that is usable.
 */
public class DeviceUuidFactory {

    private static final String PREF_DEVICE_UUID = "device_uuid";
    /** The ANDROID_ID that many devices of one buggy release share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static String sToken;

    public static synchronized String generateDeviceToken() {
        if (sToken == null) {
            Context context = P1Application.getP1ApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE);
            sToken = prefs.getString(PREF_DEVICE_UUID, null);
            if (sToken == null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // A usable ANDROID_ID gives a name-based UUID, so the same id always yields the
                // same token; a missing, empty or shared id gets a random one.
                sToken = (androidId == null || androidId.isEmpty() || SHARED_ANDROID_ID.equals(androidId))
                        ? UUID.randomUUID().toString()
                        : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
                // commit writes synchronously, so the token is on disk before this returns.
                prefs.edit().putString(PREF_DEVICE_UUID, sToken).commit();
            }
        }
        return sToken;
    }
}
