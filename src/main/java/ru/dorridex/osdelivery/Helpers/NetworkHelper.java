package ru.dorridex.osdelivery.Helpers;

import android.content.Context;

import ru.elsatra.PMCore.Update.WelberaUpdater;

public class NetworkHelper {

    /** Whether a Wi-Fi or mobile network is connected. */
    public static boolean getInternetAccess(Context context) {
        return new WelberaUpdater().getInternetAccess(context);
    }
}
