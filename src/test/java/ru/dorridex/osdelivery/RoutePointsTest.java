/*
 * Exercises the route screen opened after loading route 101: its list of three points, the buttons
 * acting on the selected point, and the screens those buttons start. Tests pick a row with select,
 * press buttons on the route screen, and for screens that return a value use
 * AppRunner.returnResult to pass the result back. Results are checked in osDataSources or in the
 * data service's tables; client 501 is at list position 0, 502 at position 1 and 503, key 2, at
 * position 2.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.util.TimerTask;

import hosts.CameraApp;

@RunWith(RobolectricTestRunner.class)
public class RoutePointsTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;
    RoutePointsActivity route;
    ListView list;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        app = new AppRunner();
        ds = OsLocalService.DataSources;
        app.load(service.url, "2026-12-17", "101");
        route = app.openRoute();
        list = route.findViewById(R.id.listViewGoods);
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }

    private void select(int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // Runs work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T click(int button, Class<T> opens) {
        route.findViewById(button).performClick();
        // Takes the activity the click started, which must be of the given class.
        return AppRunner.next(route, opens);
    }

    @Test
    public void arriveLeaveAndAllDeliveredAreSentWithTheirRows() {
        assertEquals(3, list.getCount());
        select(2);
        route.findViewById(R.id.btnGo).performClick();
        route.findViewById(R.id.btnArrive).performClick();
        route.findViewById(R.id.btnCheck).performClick();
        assertTrue(ds.IsPointFilled(503, 2));
        // All delivered after arrival marks 503 filled with colour 1.
        assertEquals("1", ds.GetRouteValue(503, 2, "Цвет"));

        OsLocalService.Instance.DoWork();
        assertNotNull(service.stored("select fact_time from points where client=503"));
        assertEquals("24", service.stored("select got from goods where client=503 and code=31"));
        // Rows are read in insert order, so exactly "go,arrive" also shows that the all-delivered
        // button adds no arrival row.
        assertEquals("go,arrive", service.stored("select group_concat(kind) from (select kind from arrivals where client=503 order by rowid)"));
    }

    @Test
    public void allDeliveredNeedsArrival() {
        select(2);
        route.findViewById(R.id.btnCheck).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without an arrival the all-delivered button leaves the point unfilled.
        assertTrue(!ds.IsPointFilled(503, 2));
    }

    @Test
    public void pickedCauseIsStoredAndMarkedToSend() {
        select(1);
        route.findViewById(R.id.btnArrive).performClick();
        SelectCauseActivity causes = click(R.id.btnDelete, SelectCauseActivity.class);
        // The cause list is the first child of the content view.
        ListView causeList = (ListView) ((android.view.ViewGroup) causes.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, causeList.getCount());
        // Picking the row with id 2 stores code 2 for point 502 and sets its colour to 1.
        causeList.performItemClick(null, 1, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(causes).getResultCode());
        AppRunner.returnResult(route, causes);
        assertEquals("2", ds.GetRouteValue(502, 1, "пнКод"));
        assertEquals("1", ds.GetRouteValue(502, 1, "Цвет"));
    }

    @Test
    public void filterNarrowsTheList() {
        Cursor shown = ((RouteListAdapter) list.getAdapter()).getCursor();
        route.findViewById(R.id.btnFilter).performClick();
        ((EditText) route.findViewById(R.id.txtFilter)).setText("Мира");
        assertEquals(1, list.getCount());
        assertTrue(shown.isClosed());
        route.findViewById(R.id.btnFilter).performClick();
        // Pressing the filter button again brings back all 3 rows.
        assertEquals(3, list.getCount());
    }

    @Test
    public void photoIsStoredWithItsKind() throws Exception {
        shadowOf(route.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(route.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera activity is registered for ACTION_IMAGE_CAPTURE in the default category so the
        // photo button's intent resolves to it.
        shadowOf(route.getPackageManager()).addIntentFilterForActivity(camera, filter);
        select(0);
        route.findViewById(R.id.btnPhoto).performClick();
        Intent capture = shadowOf(route).getNextStartedActivity();
        // the route screen is recreated while the camera app is in front
        Bundle state = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(route, state);
        // The new instance is built from the saved bundle, so it must restore the pending photo
        // from it before the camera result arrives.
        route = Robolectric.buildActivity(RoutePointsActivity.class, route.getIntent()).setup(state).get();
        // The result goes to the recreated screen, not the one that started the camera.
        shadowOf(route).receiveResult(capture, Activity.RESULT_OK, CameraApp.answer(route, capture));

        SelectCauseActivity kinds = AppRunner.next(route, SelectCauseActivity.class);
        ListView kindList = (ListView) ((android.view.ViewGroup) kinds.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, kindList.getCount());
        // Picking id 2 from the 2 photo kinds stores kind 2 with the image of client 501.
        kindList.performItemClick(null, 1, 2);
        AppRunner.returnResult(route, kinds);

        Cursor images = ds.GetUnsentImages();
        assertTrue(images.moveToFirst());
        assertEquals(2, images.getInt(images.getColumnIndex("ИдУстрФото")));
        assertEquals(501, images.getInt(images.getColumnIndex("Клиент")));
        images.close();
    }

    @Test
    public void closedScreenStopsItsHighlightTimer() {
        // HighlightTime is static and would carry into other tests, so the finally block resets it
        // whatever happens.
        OsLocalService.HighlightTime = true;
        try {
            ActivityController<RoutePointsActivity> screen = Robolectric.buildActivity(RoutePointsActivity.class).setup();
            RouteListAdapter adapter = (RouteListAdapter) ((ListView) screen.get().findViewById(R.id.listViewGoods)).getAdapter();
            screen.pause().stop().destroy();
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
            // destroy cancelled the adapter's timer.
            assertThrows(IllegalStateException.class, () -> adapter._timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        } finally {
            OsLocalService.HighlightTime = false;
        }
    }

    @Test
    public void callBackReasonReachesTheService() {
        select(1);
        SelectOrderCallbackReason reasons = click(R.id.btnCall, SelectOrderCallbackReason.class);
        ListView reasonList = (ListView) ((android.view.ViewGroup) reasons.findViewById(android.R.id.content)).getChildAt(0);
        // Row 2 with id 2 is expected to reach the service as reason 2.
        reasonList.performItemClick(null, 2, 2);
        AppRunner.returnResult(route, reasons);
        // The reason is sent without a DoWork call, so the test polls the service until it
        // appears.
        AppRunner.waitFor(() -> "2".equals(service.stored("select reason from callbacks where client=502")));
    }

    @Test
    public void mapShowsUndeliveredPointsAndNavigatorGetsTheRoute() {
        select(1);
        route.findViewById(R.id.btnMap).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_map));
        YaMapsActivity map = AppRunner.next(route, YaMapsActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0));
        // The route text lists two coordinate pairs joined by a tilde.
        assertEquals("https://yandex.ru/maps/?rtt=auto&rtext=55.751244,37.618423~55.781244,37.633423", web.getLastLoadedUrl());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_navi));
        Intent navi = shadowOf(route).getNextStartedActivity();
        // With no navigator app registered, the navigator menu item opens its store page.
        assertEquals("market://details?id=ru.yandex.yandexnavi", navi.getDataString());
        // buildRoute puts the given latitude and longitude into the destination parameters.
        assertEquals("yandexnavi://build_route_on_map?lat_to=55.781244&lon_to=37.633423",
                new YaNaviStarter().buildRoute("55.781244", "37.633423").getDataString());
    }
}
