/*
 * Keeps this installation's device record on the server in step with the local app and phone
 * details, and deletes it on request. updateDevice, after a delay on the low-priority network
 * handler, fetches the user's devices and stores them. It then finds the one whose token matches
 * this phone and posts a new record, patches a stale one, or leaves a current one alone.
 * getMyDevice, isUnchanged and writeMyDeviceData all read or fill the same fields through a Device
 * IO session, which each closes in a finally block.
 */
package com.p1.mobile.p1android.content.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Device;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.DeviceParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.util.DeviceUuidFactory;

import java.util.Collection;
import java.util.Locale;

public class WriteDevice {
  public final static String TAG = WriteDevice.class.getSimpleName();

  /**
   * Wait in milliseconds before the first attempt of updateDevice runs; 3000 means three seconds.
   */
  private static final int DELAY_MILLIS = 3000;
  private static final String ANDROID = "Android";

  public static void updateDevice() {
    // Any parse failure, including a NullPointerException from a missing "data" or "devices" key,
    // ends in the catch blocks below, which log it and call RetryRunnable's retry.
    ContentHandler.getInstance().getLowPriorityNetworkHandler().postDelayed(new RetryRunnable(){
      @Override
      public void run() {
        String devicesRequest = ReadContentUtil.netFactory.createDevicesRequest();
        try {
          Network network = NetworkUtilities.getNetwork();

          // Get all devices for current myId
          JsonObject jsonResponse = network.makeGetRequest(devicesRequest);
          JsonArray devices = jsonResponse.getAsJsonObject("data").getAsJsonArray("devices");
          // The fetched devices must be saved before getMyDevice runs, since it searches only the
          // devices ContentHandler already holds.
          ReadContentUtil.saveExtraDevices(devices);

          Device myDevice = WriteDevice.getMyDevice();
          if (myDevice == null) {
            // If we have no device we need to create a new one.
            myDevice = ContentHandler.getInstance().getDevice(Device.LOCAL_ID, null);
            ContentHandler.getInstance().getFakeIdTracker().track(Device.LOCAL_ID, myDevice);
            writeMyDeviceData(myDevice);
            JsonObject json = DeviceParser.serializeDevice(myDevice);

            jsonResponse = network.makePostRequest(devicesRequest, json);
            jsonResponse = jsonResponse.getAsJsonObject("data");

            // Apply (and thus finalize server side changes)
            devices = jsonResponse.getAsJsonArray("devices");
            // Only the first returned device is applied because of the break; if the array is
            // empty, the placeholder id is never updated.
            for (JsonElement jsonElement : devices) {
              JsonObject device = jsonElement.getAsJsonObject();
              String newId = device.get("id").getAsString();
              // Re-maps the placeholder id to the server's id before the device is filled from the
              // response.
              ContentHandler.getInstance().getFakeIdTracker().update(Device.LOCAL_ID, newId);
              DeviceParser.parseToDevice(device, myDevice);
              Log.d(TAG, "Successfully posted a new device");
              break;
            }
          } else if (!isUnchanged(myDevice)) {
            // The request is built from the id already stored, before writeMyDeviceData overwrites
            // the other fields.
            String patchRequest = ReadContentUtil.netFactory.createDeviceRequest(myDevice.getId());
            writeMyDeviceData(myDevice);
            JsonObject json = DeviceParser.serializeDevice(myDevice);

            // Assume that the device already exists in database, let's patch it.
            network.makePatchRequest(patchRequest, json);
            Log.d(TAG, "Successfully patched device " + myDevice.getId());
          } else {
            // If the connected device is unchanged we won't try the patch request.
            Log.d(TAG, "Device is unchanged");
          }
        } catch (JsonSyntaxException e) {
          Log.e(TAG, "Bad network response", e);
          retry();
        } catch (NullPointerException e) {
          Log.e(TAG, "Bad network response", e);
          retry();
        } catch (Exception e) {
          Log.e(TAG, "Bad network response", e);
          retry();
        }
      }}, DELAY_MILLIS);
  }

  /**
   * Returns without any network call when no stored device matches this phone.
   */
  public static void deleteMyDevice() {
    Device myDevice = getMyDevice();
    if (myDevice == null) {
      return;
    }
    // Taken now: the caller logs out right after, which forgets the token and the stored devices.
    final String deleteRequest = ReadContentUtil.netFactory.createDeviceRequest(myDevice.getId());
    final Network network = NetworkUtilities.getNetwork();
    ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new RetryRunnable() {
      @Override
      public void run() {
        try {
          network.makeDeleteRequest(deleteRequest);
          Log.d(TAG, "Successfully deleted device");
        } catch (Exception e) {
          Log.e(TAG, "Bad network response", e);
          retry();
        }
      }
    });
  }

  /**
   * Returns the first stored device whose token equals this phone's generated token, skipping the
   * unsent placeholder; returns null when nothing matches. The session is closed in the finally
   * block even when the loop continues.
   */
  private static Device getMyDevice() {
    Collection<Device> devices = ContentHandler.getInstance().getAllDevices();
    for (Device device : devices) {
      Device.DeviceIOSession io = device.getIOSession();
      try {
        if (io.getId().equals(Device.LOCAL_ID)) {
          continue;
        }

        if (!io.getDeviceToken().equals(DeviceUuidFactory.generateDeviceToken())) {
          continue;
        }
      } finally {
        io.close();
      }
      return device;
    }

    return null;
  }

  /**
   * Any field that differs makes the result false, and the && chain stops at the first mismatch. A
   * null stored field or a null package info throws NullPointerException, which is caught and also
   * reported as changed, so the device gets patched.
   */
  private static boolean isUnchanged(Device myDevice) {
    Device.DeviceIOSession io = myDevice.getIOSession();
    try {
      PackageInfo pInfo = getPackageInfo();
      return io.getAppBuild().equals(generateAppBuild()) && //
          io.getAppVersion().equals(pInfo.versionName) && //
          io.getDeviceIdentifier().equals(DeviceUuidFactory.generateDeviceToken()) && //
          io.getDeviceName().equals(android.os.Build.MODEL) && //
          io.getDeviceToken().equals(DeviceUuidFactory.generateDeviceToken()) && //
          io.getLanguage().equals(getLanguage()) && //
          io.getOperatingSystemName().equals(ANDROID) && //
          io.getOperatingSystemVersion().equals(Build.VERSION.RELEASE);
    } catch (NullPointerException e) {
      Log.w(TAG, "Nullpointer when comparing device", e);
      return false;
    } finally {
      io.close();
    }
  }

  /**
   * Sets every field that isUnchanged checks, so a device just written compares as unchanged on
   * the next update.
   */
  private static void writeMyDeviceData(Device myDevice) {
    Device.DeviceIOSession io = myDevice.getIOSession();

    try {
      PackageInfo pInfo = getPackageInfo();
      io.setAppBuild(generateAppBuild());
      io.setAppVersion(pInfo.versionName);
      io.setDeviceIdentifier(DeviceUuidFactory.generateDeviceToken());
      io.setDeviceName(android.os.Build.MODEL);
      io.setDeviceToken(DeviceUuidFactory.generateDeviceToken());
      io.setLanguage(getLanguage());
      io.setOperatingSystemName(ANDROID);
      io.setOperatingSystemVersion(Build.VERSION.RELEASE);
    } finally {
      io.close();
    }

  }

  private static String generateAppBuild() {
    PackageInfo pInfo = getPackageInfo();

    String buildSuffix = "";
    if (buildSuffix.isEmpty()) {
      // For example, versionName "1.2" and versionCode 5 give "1.2_5".
      return pInfo.versionName + "_" + pInfo.versionCode;
    } else {
      return pInfo.versionName + "_" + pInfo.versionCode + "_";
    }
  }

  private static String getLanguage() {
    // Only a default language of "zh" maps to "zh-CN"; any other, such as French "fr", maps to
    // "en-US".
    return Locale.getDefault().getLanguage().equals("zh") ? "zh-CN" : "en-US";
  }

  private static PackageInfo getPackageInfo() {
    Context context = P1Application.getP1ApplicationContext();

    PackageInfo pInfo = null;
    try {
      // Flag 0 asks for the basic package info only; on NameNotFoundException the method returns
      // null.
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return pInfo;
  }
}
