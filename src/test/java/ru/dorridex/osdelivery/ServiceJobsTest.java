/*
 * Covers main-screen jobs that talk to the data service other than route loading: reports,
 * operator messages, mileage, boot and shutdown handling, and the app update download. setUp loads
 * route 101 and clears recorded dialogs, so each wait for the latest dialog matches only one the
 * test itself caused. Checks are made on screens, notifications, local data through osDataSources
 * and SQL on the service's store.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        app = new AppRunner();
        ds = OsLocalService.DataSources;
        app.load(service.url, "2026-12-17", "101");
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }

    @Test
    public void chosenReportIsShownInTheWebView() {
        app.main.findViewById(R.id.btnReport).performClick();
        ReportActivity report = AppRunner.next(app.main, ReportActivity.class);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The report choice dialog lists 2 reports; the first is opened.
        assertEquals(2, items.getCount());
        items.performItemClick(null, 0, 0);
        WebView wv = report.findViewById(R.id.webView1);
        AppRunner.waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        // the whole page, its "#" colour included, is loaded as it is
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The page is checked whole: its title, a colour with a hash sign and the closing tag at
        // its end.
        assertTrue(page, page.contains("Доставка по точкам, маршрут 101") && page.contains("#808080") && page.endsWith("</html>"));
        // The progress bar is hidden once the page is loaded.
        assertEquals(View.INVISIBLE, report.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void operatorMessageIsStoredNotifiedAndConfirmed() {
        // One pass fetches the operator message and posts it as a notification.
        OsLocalService.Instance.DoWork();
        NotificationManager nm = (NotificationManager) app.main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(OsLocalService.NOTIFICATION);
        assertEquals("Сегодня склад закрывается в 18:00", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class).setup().destroy(); // the main screen closed with Back
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // Opening the notification removes it from the manager.
        assertEquals(0, shadowOf(nm).size());

        AppRunner.next(tapped, MainActivity.class);
        // The main screen restarted from the notification opens the message dialog.
        OsmDialogActivity dialog = AppRunner.next(MainActivity.Instance, OsmDialogActivity.class);
        assertEquals("Сегодня склад закрывается в 18:00", ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        AppRunner.waitFor(dialog::isFinishing);
        assertEquals("1", service.stored("select confirmed from osm where id='OSM-1'"));
        // After OK the message is confirmed at the service and none stays unconfirmed locally.
        assertEquals(null, ds.GetNotConfirmedOsm());
    }

    @Test
    public void mileageReachesTheService() {
        app.main.findViewById(R.id.btnRoad).performClick();
        RoadTypeActivity road = AppRunner.next(app.main, RoadTypeActivity.class);
        TableLayout tbl = road.findViewById(R.id.tbl);
        ((EditText) ((TableRow) tbl.getChildAt(1)).getChildAt(1)).setText("12000");
        ((EditText) ((TableRow) tbl.getChildAt(2)).getChildAt(1)).setText("35");
        ((EditText) ((TableRow) tbl.getChildAt(3)).getChildAt(1)).setText("80");
        TextView total = (TextView) ((TableRow) tbl.getChildAt(4)).getChildAt(1);
        // The fourth row sums the three entries: 12000 + 35 + 80 = 12115.
        assertEquals("12115", total.getText().toString());
        ShadowAlertDialog.reset();
        AppRunner.returnResult(app.main, road);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Each of the 3 stored rows carries the sum 12115.
        assertEquals("3", service.stored("select count(*) from road where sum=12115"));
        assertEquals("35", service.stored("select value from road where code=2"));
        assertEquals("Готово.", app.load(service.url, "2026-12-17", "101"));
        // The value sent for code 2 comes back on reload as 35.
        assertEquals(35.0, ds.GetRoadTypeValue(2), 0);
    }

    @Test
    public void bootStartsTheServiceAndShutdownClosesTheDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The boot broadcast must start OsLocalService.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OsLocalService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        context.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the shutdown broadcast the database is closed, so any read through it throws
        // IllegalStateException.
        try {
            ds.GetGpsPointsCount();
            throw new AssertionError("database still open");
        } catch (IllegalStateException closed) {
            // the shutdown event was recorded before the database closed
        }

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Destroying the service must start it again.
        app.service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OsLocalService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void updateDownloadWritesTheServedBuild() throws Exception {
        app.main.findViewById(R.id.btnUpdate).performClick();
        // The download finishes in the background before the installer is started.
        AppRunner.waitFor(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.main.getExternalFilesDir(null), "osdelivery.apk");
        // The saved file in the external files directory must equal byte for byte the file the
        // service serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/dataservice/files/osdelivery.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }
}
