/*
 * Application that stores one current Activity reference, null until it is set; the setter accepts
 * any value, including null.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.app.Application;

public class AppOsDelivery extends Application {

    private Activity _currentActivity = null;

    public Activity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }
}
