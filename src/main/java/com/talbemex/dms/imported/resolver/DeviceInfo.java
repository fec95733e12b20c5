/*
 * Collects app and device facts and turns them into a JSON payload. buildDeviceInfo first calls
 * getAppInfo to fill the name and version fields, then reads or creates a per-install device id
 * through getDeviceId. That id is hashed with HMAC-SHA256 before it goes into the payload, keyed
 * by the package name. The boolean flag picks between two field sets. Either way the payload ends
 * with the app name and version.
 */
package com.talbemex.dms.imported.resolver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.talbemex.dms.internal.resolver.TalbemexResolver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * These stay null until getAppInfo runs, so the getters only give values after that call or
     * after buildDeviceInfo.
     */
    private String mAppName = null, mAppVersion = null, mSdkVersion = null;

    private Context mContext;
    /**
     * The name of the file in the app's private file storage that keeps the generated id across
     * launches.
     */
    private static final String Device_Id_File ="device.id";
    /**
     * The fallback HMAC key, used only when the package name is null or empty.
     */
    private static final String DEVICEID_HASHKEY = "YOUR_DEVICE_ID_HASH_KEY";
    public DeviceInfo(Context context) {
        mContext = context;
    }


    /**
     * Sets name and version to "Unknown" first. A NameNotFoundException therefore leaves readable
     * defaults rather than nulls.
     */
    public void getAppInfo() {
        mAppName = "Unknown";
        mAppVersion = "Unknown";
        try {
            PackageManager packageManager;
            String packageName = mContext.getPackageName();
            packageManager = mContext.getPackageManager();
            if ((packageName != null) && (packageManager != null)) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                mAppVersion = packageInfo.versionName;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo != null) {
                    mAppName = packageManager.getApplicationLabel(appInfo).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set after the try block, so the SDK version is filled even when the package lookup
        // fails.
        mSdkVersion = "2.9";
    }


    public String getAppName() {
        return mAppName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }


    public String getSdkVersion() {
        return mSdkVersion;
    }



    /**
     * A missing file makes FileReader throw; that is caught here and leads to creating a new id. A
     * file read in full is reused, so the id stays stable until the file is deleted.
     */
    private String getDeviceId() {
        File file = mContext.getFileStreamPath(Device_Id_File);
        String deviceId = null;
        try {
            FileReader reader = new FileReader(file);
            char[] buf = new char[(int) file.length()];
            int n = reader.read(buf);
            // Compares the character count with the file's byte length. For a 36-character UUID
            // written in single-byte characters both are 36, so the stored id is accepted.
            if ( n == file.length()) {
                deviceId = new String(buf, 0, n);
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            try {
                // Passing false overwrites the file, replacing any partial or unreadable content
                // with the new UUID.
                FileWriter writer = new FileWriter(file, false);
                writer.write(deviceId);
                writer.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
        }
        return deviceId;
    }

    public JSONObject buildDeviceInfo(boolean addMobileInfoFlag) {
        JSONObject payload = new JSONObject();
        Resources res = mContext.getResources();

        // Must run before the fields below are read, since mAppName and mAppVersion are only set
        // here.
        getAppInfo();

        String appId = mContext.getPackageName();
        if (appId == null || appId.isEmpty()) {
            appId = DEVICEID_HASHKEY;
        }
        String deviceId = getDeviceId();
        if (deviceId == null) {
            deviceId = "None";
        } else {
            // Only the HMAC of the stored UUID, keyed by the package name, is sent. The same
            // install therefore gives a different identifier under each app id.
            deviceId = TalbemexEncoder.encodeString(deviceId, appId, TalbemexEncoder.ALGORITHM_TYPE.SHA256);
        }

        Locale locale = res.getConfiguration().locale;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "None";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "None";
        }
        String systemName = "Android";

        // The API level number as text, for example "28", not the release name.
        String systemVersion = "" + Build.VERSION.SDK_INT;

        try {
            payload.put("DeviceIdentifier", deviceId);
            payload.put("SystemName", systemName);
            payload.put("SystemVersion", systemVersion);
            payload.put("Manufacturer", manufacturer);
            payload.put("Model", model);
            // With the flag, the payload gets SDK, app and resolver-user fields. Without it, it
            // gets empty location strings and the locale.
            if (addMobileInfoFlag) {
                payload.put("MobileSDKVersion", getSdkVersion());
                payload.put("AppId", appId);
                // A non-empty resolver user takes precedence; otherwise the app label from
                // getAppInfo is used.
                String overrideRsdkUS = TalbemexResolver.getUser();
                if ((overrideRsdkUS != null) && (!overrideRsdkUS.equals(""))) {
                    payload.put("ResolverSDKUser", overrideRsdkUS);
                } else {
                    payload.put("ResolverSDKUser", getAppName());
                }
            } else {
                payload.put("Latitude", "");
                payload.put("Longitude", "");
                payload.put("Language", locale);
            }

            payload.put("AppName", mAppName);
            payload.put("AppVersion", mAppVersion);

    } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

}
