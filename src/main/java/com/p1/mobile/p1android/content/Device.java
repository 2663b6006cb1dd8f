/*
 * Holds one device's app and system details (language, token, app version and build, OS name and
 * version, device name and identifier) as a Content object. Every field is read and written only
 * through the inner DeviceIOSession, whose setters write to the owning Device through Device.this.
 * The constructor installs that session, and getIOSession casts to it. replaceFakeId moves the
 * object from a temporary id to its real id.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class Device extends Content {
    public static final String TAG = Device.class.getSimpleName();
    public static final String TYPE = "device";
    public static final String LOCAL_ID = "local";
    private String mLanguage;
    private String mDeviceToken;
    private String mAppVersion;
    private String mAppBuild;
    private String mOperatingSystemName;
    private String mOperatingSystemVersion;
    private String mDeviceName;
    private String mDeviceIdentifier;

    protected Device(String id) {
        super(id);
        // getIOSession casts whatever the superclass returns to DeviceIOSession, so the session
        // assigned here has to be that type, or every getIOSession call throws ClassCastException.
        mIOSession = new DeviceIOSession();
        Log.d(TAG, "Device created");
    }

    @Override
    public DeviceIOSession getIOSession() {
        return (DeviceIOSession) super.getIOSession();
    }

    public class DeviceIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public void setLanguage(String language) {
            Device.this.mLanguage = language;
        }

        public String getDeviceToken() {
            return mDeviceToken;
        }

        public void setDeviceToken(String deviceToken) {
            Device.this.mDeviceToken = deviceToken;
        }

        public String getAppVersion() {
            return mAppVersion;
        }

        public void setAppVersion(String appVersion) {
            Device.this.mAppVersion = appVersion;
        }

        public String getAppBuild() {
            return mAppBuild;
        }

        public void setAppBuild(String appBuild) {
            Device.this.mAppBuild = appBuild;
        }

        public String getOperatingSystemName() {
            return mOperatingSystemName;
        }

        public void setOperatingSystemName(String operatingSystemName) {
            Device.this.mOperatingSystemName = operatingSystemName;
        }

        public String getOperatingSystemVersion() {
            return mOperatingSystemVersion;
        }

        public void setOperatingSystemVersion(String operatingSystemVersion) {
            Device.this.mOperatingSystemVersion = operatingSystemVersion;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public void setDeviceName(String deviceName) {
            Device.this.mDeviceName = deviceName;
        }

        public String getDeviceIdentifier() {
            return mDeviceIdentifier;
        }

        public void setDeviceIdentifier(String deviceIdentifier) {
            Device.this.mDeviceIdentifier = deviceIdentifier;
        }

        @Override
        public void replaceFakeId(String fakeId, String id) {
            if (getId().equals(fakeId)) {
                setId(id);
            }
        }
    }
}
