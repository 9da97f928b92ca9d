package ru.elsatra.PMCore.Helpers;

import android.os.Build;

/**
 * What the client tells the server about itself: device id, OS, SDK version and device name.
 */
public class ClientParams {
    public static final String SDK_VERSION = "1.2.1";
    public static String phoneId = "";

    public String get_client_os() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String get_client_app_version() {
        return "SDK " + SDK_VERSION;
    }

    public String get_client_device_name() {
        return getDeviceName();
    }

    public String getDeviceName() {
        String model = Build.MODEL;
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    /** Whether this SDK is at least the given minimum version ("1.2.0"); an empty minimum is always met. */
    public Boolean checkVersion(String minVersion) {
        if (minVersion == null || minVersion.isEmpty())
            return true;
        String[] min = minVersion.split("\\."), own = SDK_VERSION.split("\\.");
        for (int i = 0; i < Math.max(min.length, own.length); i++) {
            int m = i < min.length ? Integer.parseInt(min[i]) : 0, o = i < own.length ? Integer.parseInt(own[i]) : 0;
            if (m != o)
                return o > m;
        }
        return true;
    }
}
