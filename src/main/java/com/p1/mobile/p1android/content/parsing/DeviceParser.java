/*
 * Reads a Device from server JSON and writes one back in the same key layout, including the nested
 * operating_system object with name and version. parseToDevice writes through the device's IO
 * session and closes it with closeAfterModification. serializeDevice only reads, and it closes the
 * session with close.
 */
package com.p1.mobile.p1android.content.parsing;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Device;

public class DeviceParser {
    public static final String TAG = DeviceParser.class.getSimpleName();
    public static final String TYPE = "type";
    public static final String ETAG = "etag";
    public static final String ID = "id";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String APP_VERSION = "app_version";
    private static final String APP_BUILD = "app_build";
    private static final String OPERATING_SYSTEM = "operating_system";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_IDENTIFIER = "device_identifier";
    private static final String LANGUAGE = "language";

    public static boolean parseToDevice(JsonObject json, Device device) {
        Device.DeviceIOSession io = device.getIOSession();

        try {
            // A wrong or missing type is only logged, and parsing continues with the same JSON.
            if(!json.has(TYPE) || !json.get(TYPE).getAsString().equals(io.getType()))
                Log.e(TAG,"Tried to unparse a json that is not an device: "+json.toString());
            // GenericParser fills the shared content fields first, before the device-specific
            // ones.
            GenericParser.parseToContent(json, io);

            // etag, app_build and device_identifier are optional, and absent or JSON null values
            // leave the current field as it is.
            if(json.has(ETAG) && !json.get(ETAG).isJsonNull()) {
                io.setEtag(json.getAsJsonPrimitive(ETAG).getAsString());
            }

            // device_token, app_version, operating_system, device_name and language are required.
            // When one is absent the lookup yields null and the call throws. The finally block
            // still closes the session and the exception reaches the caller, so true is returned
            // only after a full parse.
            io.setDeviceToken(json.getAsJsonPrimitive(DEVICE_TOKEN).getAsString());
            io.setAppVersion(json.getAsJsonPrimitive(APP_VERSION).getAsString());

            if(json.has(APP_BUILD) && !json.get(APP_BUILD).isJsonNull()) {
                io.setAppBuild(json.getAsJsonPrimitive(APP_BUILD).getAsString());
            }

            io.setOperatingSystemName(json.getAsJsonObject(OPERATING_SYSTEM).getAsJsonPrimitive(NAME).getAsString());
            io.setOperatingSystemVersion(json.getAsJsonObject(OPERATING_SYSTEM).getAsJsonPrimitive(VERSION).getAsString());
            io.setDeviceName(json.getAsJsonPrimitive(DEVICE_NAME).getAsString());

            if(json.has(DEVICE_IDENTIFIER) && !json.get(DEVICE_IDENTIFIER).isJsonNull()) {
                io.setDeviceIdentifier(json.getAsJsonPrimitive(DEVICE_IDENTIFIER).getAsString());
            }

            io.setLanguage(json.getAsJsonPrimitive(LANGUAGE).getAsString());

            io.setValid(true);
        } finally {
            io.closeAfterModification();
        }
        return true;
    }

    public static JsonObject serializeDevice(Device device) {
        Device.DeviceIOSession io = device.getIOSession();

        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty(ID, io.getId());
            jsonObject.addProperty(DEVICE_TOKEN, io.getDeviceToken());
            jsonObject.addProperty(APP_VERSION, io.getAppVersion());
            // Gson's addProperty stores a null String as JSON null, so unset optional fields still
            // appear as keys.
            jsonObject.addProperty(APP_BUILD, io.getAppBuild());


            JsonObject operatingSystem = new JsonObject();
            operatingSystem.addProperty(NAME, io.getOperatingSystemName());
            operatingSystem.addProperty(VERSION, io.getOperatingSystemVersion());
            jsonObject.add(OPERATING_SYSTEM, operatingSystem);

            jsonObject.addProperty(DEVICE_NAME, io.getDeviceName());
            jsonObject.addProperty(DEVICE_IDENTIFIER, io.getDeviceIdentifier());
            jsonObject.addProperty(LANGUAGE, io.getLanguage());

        } catch (Exception e) {
            // Any failure is printed and swallowed, so the caller may get a partly filled object.
            e.printStackTrace();
        } finally {
            io.close();
        }
        return jsonObject;
    }
}
