/*
 * Checks loading a route from the data service and sending local data back to it. setUp starts the
 * service and grants fine location so GPS fixes can be recorded; each test loads route 101 through
 * AppRunner.load, which returns the message shown on the main screen. Results are read locally
 * through the osDataSources held by OsLocalService and remotely through SQL on the service's
 * store. OsLocalService.Instance.DoWork runs a background send pass, after which the tests check
 * what the service holds and that nothing stays unsent.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteLoadTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = new AppRunner();
        ds = OsLocalService.DataSources;
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }


    @Test
    public void firstLoadFillsTablesAndSettings() {
        // Load returns the done message on success; the counts below are the rows the service
        // sends for route 101.
        assertEquals("Готово.", app.load(service.url, "2026-12-17", "101"));
        Cursor points = ds.GetRoutePoints(false, null);
        assertEquals(3, points.getCount());
        points.close();
        Cursor goods = ds.GetGoods(501, 1, "");
        assertEquals(3, goods.getCount());
        goods.close();
        // The code contains a group separator character; the answer names the goods group and code
        // already holding it, joined by a semicolon.
        assertEquals("МОЛОКО;11", ds.IsDMCodeAlreadyAdded(501, 1, "0104600000000011215abcdefghijk\u001d93abcd"));
        assertEquals(3, ds.GetCauses().getCount());
        assertEquals(3, ds.GetOrderCallbackReason().getCount());
        assertEquals(2, ds.GetPhotoVid("1").getCount());
        assertEquals(3, ds.GetRoadType().getCount());
        assertEquals(4, ds.GetAlterGoodsCount());
        assertTrue(OsLocalService.ShowRoadButton);
        assertEquals(30, OsLocalService.HighlightTimeBefore);
        // The info line names route 101 and its 3 points.
        assertEquals("Рейс 101 на 2026-12-17, точек: 3", ((TextView) app.main.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void deliveredPointIsUploadedInBackgroundAndKeptOnReload() {
        app.load(service.url, "2026-12-17", "101");
        ds.FillGoods(502, 1);
        // After this replacement and FillGoods, the send below stores 8 for code 22 and 2 for code
        // 23 at client 502.
        ds.AddAlterGoods(502, 1, "3", "ХЛЕБ", "23", "Хлеб ржаной", "0", "45", "2", "ХЛЕБ", "22");
        ds.MarkToSend(502, 1);
        ds.MarkToSend(501, 1);
        // Records the arrival at 502; the service later holds exactly one arrive row for it.
        ds.UpdateArrive(502, 1);
        LocationManager lm = (LocationManager) app.main.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 12; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(55.7 + i / 1000.0);
            l.setLongitude(37.6);
            // Fixes are 61 seconds and 0.001 degrees of latitude apart, so no two share time or
            // place, and all 12 are expected to be kept.
            l.setTime(System.currentTimeMillis() + i * 61000L);
            // Elapsed realtime follows the fix time, converted from milliseconds to nanoseconds.
            l.setElapsedRealtimeNanos(l.getTime() * 1000000L);
            shadowOf(lm).simulateLocation(l);
        }
        // Delivers the queued location callbacks before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, ds.GetGpsPointsCount());

        OsLocalService.Instance.DoWork();

        String where = " from points where client=502 and key=1";
        assertNotNull(service.stored("select fact_time" + where));
        assertEquals("8", service.stored("select got from goods where client=502 and code=22"));
        assertEquals("2", service.stored("select got from goods where client=502 and code=23"));
        assertEquals("12345.67", service.stored("select cast(got as text) from goods where client=501 and code=322"));
        assertEquals("1", service.stored("select count(*) from arrivals where client=502 and kind='arrive'"));
        assertEquals("12", service.stored("select count(*) from gps where device is not null"));
        // Sent GPS fixes are removed locally, dropping the count from 12 to 0.
        assertEquals(0, ds.GetGpsPointsCount());
        assertTrue(Integer.parseInt(service.stored("select count(*) from log")) > 0);
        assertTrue(!ds.AreThereUnsentData());

        // a replacement good added and not yet sent comes back from the reload with its price
        ds.AddAlterGoods(501, 1, "4", "ХЛЕБ", "24", "Хлеб с отрубями", "0", "45", "1", "ХЛЕБ", "21");
        assertEquals("Готово.", app.load(service.url, "2026-12-17", "101"));
        assertTrue(ds.IsPointFilled(502, 1));
        // Reload keeps the local state of 502: filled, colour 2 and the 2 replacement loaves.
        assertEquals("2", ds.GetRouteValue(502, 1, "Цвет"));
        assertEquals("2", ds.GetValue(502, 1, "ХЛЕБ", 23, "Получено"));
        assertEquals("12345.67", ds.GetValue(501, 1, "яПРОЧИЕ", 322, "Получено"));
        // The replacement added after the send returns with its price of 45.
        assertEquals(45.0, Double.parseDouble(ds.GetValue(501, 1, "ХЛЕБ", 24, "Цена")), 0);
    }

    @Test
    public void imageKeptOutOfTheBatchStaysUnsentWithItsFile() throws Exception {
        app.load(service.url, "2026-12-17", "101");
        File[] photos = new File[2];
        for (int i = 0; i < 2; i++) {
            photos[i] = new File(app.main.getFilesDir(), "photo" + i + ".jpg");
            // Two photos of 1,200,000 bytes each; the send stores one at the service, deletes only
            // the first file and leaves the second listed as unsent.
            Files.write(photos[i].toPath(), new byte[1200000]);
            ds.AddImage(501, 1, null, "", 1, photos[i].getPath());
        }
        assertEquals("Готово.", app.clickAndWaitMessage(R.id.btnSend));
        assertEquals("1", service.stored("select count(*) from images"));
        assertTrue(!photos[0].exists() && photos[1].exists());
        Cursor unsent = ds.GetUnsentImages();
        assertEquals(1, unsent.getCount());
        unsent.close();
    }

    @Test
    public void serviceErrorReachesTheScreen() {
        app.load(service.url, "2026-12-17", "101");
        // An unknown route number comes back as a not-found message rather than an exception.
        String msg = app.load(service.url, "2026-12-17", "999");
        assertTrue(msg, msg.contains("не найден"));
        assertEquals("101", ds.getRouteKey()); // the next send still goes to the loaded route
        msg = app.load("", "2026-12-17", "101");
        // An empty URL makes the load fail, and the exception name reaches the returned message.
        assertTrue(msg, msg.contains("MalformedURLException"));
    }
}
