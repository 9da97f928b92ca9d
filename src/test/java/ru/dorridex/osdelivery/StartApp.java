/*
 * Starts the app under Robolectric as a single test that asserts nothing. It builds an AppRunner,
 * drains the main looper, then prints which Application and service classes came up. When the
 * "url" system property is set, it also loads a route and walks from the route screen to the first
 * point's goods and on to the date-time screen. Each screen goes through print, which dumps the
 * visible texts via the recursive printTexts and renders the window into a PNG. The runner is
 * closed at the end of a run that throws nothing.
 */
package ru.dorridex.osdelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start of the app under Robolectric (not one of the tests): the manifest's Application,
 * the launcher activity and OsLocalService; prints the screen's texts and writes target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner();
        // Runs the tasks queued on the main looper, so that startup work posted there is done
        // before the classes below are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // Reads the static Instance, so the service must exist by now; if Instance is null,
        // getClass throws here.
        System.out.println("Service: " + OsLocalService.Instance.getClass().getName());
        String url = System.getProperty("url");
        if (url != null) {
            // The date and route key fall back to getProperty's second argument when -Ddate or
            // -DrouteKey is not given.
            System.out.println("load route: " + app.load(url, System.getProperty("date", "2026-12-17"), System.getProperty("routeKey", "101")));
            // Expects the load to have left an alert dialog showing; with no dialog shown,
            // getLatestAlertDialog gives null and this line throws.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        print(app.main);
        if (url != null) {
            RoutePointsActivity route = app.openRoute();
            print(route);
            // the first point: arrived, its goods, then the order date screen
            GoodsActivity goods = AppRunner.openGoods(route, 0);
            goods.findViewById(R.id.btnDateTime).performClick();
            print(AppRunner.next(goods, DateTimeActivity.class));
        }
        app.close();
    }

    /**
     * The PNG is named after the activity's simple name, so a second print of the same class
     * overwrites it. The bitmap takes the decor view's laid-out size: an unlaid view with zero
     * width or height makes createBitmap throw. The target folder must already exist, or
     * FileOutputStream throws.
     */
    static void print(Activity activity) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk in child order. An invisible or gone view is skipped together with its
     * whole subtree. Only TextViews with non-empty text print, Buttons and EditTexts included,
     * each tagged with its runtime class's simple name.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
