/*
 * Checks a cold start. Building MainActivity makes it both MainActivity.Instance and the
 * application's current activity, and requests OsLocalService. Starting that service leaves the
 * database at the expected version with all its tables.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsServiceWhichOpensDatabaseAtCurrentVersion() {
        AppOsDelivery app = (AppOsDelivery) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity, MainActivity.Instance);
        assertEquals(activity, app.getCurrentActivity());

        // Robolectric only records the start request, so the test checks its target and then
        // creates and starts the service itself from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OsLocalService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OsLocalService.class, started).create().startCommand(0, 1);
        assertTrue(OsLocalService.Instance != null && OsLocalService.Transport != null);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("osDelivery.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(30, db.getVersion());
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in "
                + "('Settings','dlvRoutePoints','dlvRoutePointsGoods','KmSave','dlvOsm','dlvImages','RoadType')", null);
        // sqlite_master lists each table once, so a count of 7 means every one of the seven names
        // exists.
        assertEquals(7, c.getCount());
        c.close();
        db.close();
    }
}
