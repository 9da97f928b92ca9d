package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.elsatra.PMCore.PMEngine;

/** Starts the app as the launcher does and drives its screens. */
final class AppRunner implements AutoCloseable {
    final MainActivity main;
    final ServiceController<OsLocalService> service;

    AppRunner() {
        // the statics of an earlier test's app would point at its closed database, and FileProvider's
        // cached roots at its files, and the payment engine's update manager at its reader and settings
        OsLocalService.DataSources = null;
        ReflectionHelpers.setStaticField(PMEngine.class, "upMan", null);
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(OsLocalService.class, started).create().startCommand(0, 1);
    }

    /** Enters the settings on the main screen, presses "load route" and returns the message shown. */
    String load(String url, String date, String routeKey) {
        ((EditText) main.findViewById(R.id.txtUrl)).setText(url);
        ((EditText) main.findViewById(R.id.txtDate)).setText(date);
        ((EditText) main.findViewById(R.id.txtRouteKey)).setText(routeKey);
        return clickAndWaitMessage(R.id.btnLoad);
    }

    /** Presses "route" on the main screen and returns the route screen. */
    RoutePointsActivity openRoute() {
        main.findViewById(R.id.btnRoute).performClick();
        return next(main, RoutePointsActivity.class);
    }

    /** Selects the point on the route screen, marks the arrival and opens its goods. */
    static GoodsActivity openGoods(RoutePointsActivity route, int position) {
        ListView list = route.findViewById(R.id.listViewGoods);
        list.performItemClick(list.getChildAt(position), position, position);
        route.findViewById(R.id.btnArrive).performClick();
        route.findViewById(R.id.btnEdit).performClick();
        return next(route, GoodsActivity.class);
    }

    String clickAndWaitMessage(int button) {
        ShadowAlertDialog.reset();
        main.findViewById(button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return message();
    }

    /** The message of the latest dialog, once the main looper has run what is pending. */
    static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The first card-payment answer recorded for the points, or null. */
    static String terminalResponse() {
        Cursor c = OsLocalService.DataSources.GetTerminalResponses();
        String res = c.moveToFirst() ? c.getString(c.getColumnIndex("Ответ")) : null;
        c.close();
        return res;
    }

    /** Builds the activity that `from` started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's button (the latest dialog when null). */
    static void press(AlertDialog dialog, int which) {
        (dialog == null ? ShadowAlertDialog.getLatestAlertDialog() : dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    @Override
    public void close() {
        service.destroy();
    }
}
