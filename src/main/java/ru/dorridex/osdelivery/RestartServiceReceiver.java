/*
 * Restarts OsLocalService from the application context whenever a broadcast reaches this receiver,
 * and logs each receipt at error level.
 */
package ru.dorridex.osdelivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("RestartServiceReceiver", "onReceive");
        context.startService(new Intent(context.getApplicationContext(), OsLocalService.class));

    }

}
