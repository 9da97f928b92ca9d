/*
 * Starts OsLocalService once the device finishes booting. On shutdown or quick power-off it
 * records a -300.0 event and closes the database. Any other action is ignored.
 */
package ru.dorridex.osdelivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
    BootReceiver _here=this;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceLauncher = new Intent(context, OsLocalService.class);
            context.startService(serviceLauncher);
            Log.v(getClass().getName(),"Service loaded while device boot.");
        }else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())){
            // The event is added first so it reaches the database before CloseDatabase runs.
            OsLocalService.DataSources.AddEvent( -300.0);
            OsLocalService.DataSources.CloseDatabase();
        }
    }

}
