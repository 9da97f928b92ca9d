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
        return minVersion == null || minVersion.isEmpty() || compareVersions(SDK_VERSION, minVersion) >= 0;
    }

    /** Compares dotted versions part by part as numbers ("1.10" after "1.9"); a missing part counts as 0. */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }
}
