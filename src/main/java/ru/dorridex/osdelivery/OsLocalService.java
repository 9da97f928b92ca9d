/*
 * The app's long-running service: it builds the shared data layer and data-service client in
 * onCreate, records GPS fixes, and every WorkInterval milliseconds runs a background round. Each
 * round sends unsent route data, the GPS track and optionally the log, then fetches operator
 * messages and notifies about them. Static fields give every screen access to the data layer, the
 * client and the flags that server settings switch. Flags shared across threads are volatile. Show
 * posts every dialog or toast to the main thread, so any thread may call MessageBox or ShowError.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import ru.elsatra.PMCore.Helpers.ClientParams;

/**
 * The app's background service; it also holds the app-wide statics: the data layer, the data-service
 * client and the flags that the server's settings switch.
 */
public class OsLocalService extends Service {

    /**
     * Prefix of every procedure call sent to the data service; names are appended directly, e.g.
     * "exec dba.GetOsm".
     */
    public static final String ExecProc = "exec dba.";
    public static final String HtmlHead = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>";
    public static final int CurrDbVersion = 30;
    public static final int intent_code_swiff = 88;
    public static final int NOTIFICATION = 1;

    /**
     * Set in onCreate; HideNotification does nothing while it is null.
     */
    public static OsLocalService Instance;
    public static osDataSources DataSources;
    public static osWebTransport Transport;

    public static boolean DebugMode = false;
    public static boolean AppTypeAgent = false;
    public static boolean IsPayLoggedIn = false;
    public static int Pos = 0;

    /**
     * Volatile so that a value written on one thread is seen by the UI and worker threads.
     */
    public static volatile boolean UseLog = false;
    public static volatile boolean ShowAuthButton = false;
    public static volatile boolean ShowChequeButton = false;
    public static volatile boolean ShowPayButton = false;
    public static volatile boolean ShowBarcodeButton = false;
    public static volatile boolean ShowDmButton = false;
    public static volatile boolean ShowRoadButton = false;
    public static volatile boolean ShowPhotoButton = false;
    public static volatile boolean ShowPaymentWarning = false;
    public static volatile boolean HighlightTime = false;
    public static volatile int HighlightTimeBefore = 0;
    public static volatile boolean SendZero = false;
    public static volatile boolean InstantGetBarcode = false;
    public static volatile String[] ReadonlyCodes = new String[0];
    public static volatile String[] ResetToZero = new String[0];

    /**
     * UpdateLifePay calls RefreshData on a screen that implements this interface after a
     * successful payment.
     */
    public interface IContentChanged {
        void RefreshData();

        void SaveResults();

        void BeginUpdate();

        void EndUpdate();
    }

    public static class OsmMessage {
        public final String id;
        public final String msg;
        public final Date date;

        public OsmMessage(String id, String msg, Date date) {
            this.id = id;
            this.msg = msg;
            this.date = date;
        }
    }

    /**
     * Last GPS position; 0 until the first fix arrives.
     */
    public static volatile double CurrLat = 0;
    public static volatile double CurrLong = 0;
    /**
     * Milliseconds the worker sleeps before each round.
     */
    static long WorkInterval = 30000;

    private volatile boolean _running;
    private Thread _worker;
    private LocationManager _locationManager;

    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix is also queued in the data layer with the time and battery level, and a
            // later round sends it as a SaveGps line.
            CurrLat = location.getLatitude();
            CurrLong = location.getLongitude();
            DataSources.AddGpsPoint(CurrLat, CurrLong, GetCurrentTime(), 1, location.getAccuracy(), GetBatteryLevel());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Instance and DataSources must be set before the worker starts and before MainActivity is
        // refreshed, because both read them.
        Instance = this;
        DataSources = new osDataSources(this);
        DataSources.fillSettings();
        Transport = new osWebTransport(this);

        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Fixes at most every 60 s or 50 m, delivered on the main looper. Without location
            // permission the service runs with no track.
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, _locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ex) {
            Log.w("OsLocalService", "no location updates: " + ex);
        }

        _running = true;
        // Each round sleeps first and then works. An interrupt from onDestroy ends the thread; any
        // other exception is logged and the loop goes on.
        _worker = new Thread(() -> {
            while (_running) {
                try {
                    Thread.sleep(WorkInterval);
                    DoWork();
                } catch (InterruptedException ex) {
                    return;
                } catch (Exception ex) {
                    Log.e("OsLocalService", "background work", ex);
                }
            }
        }, "OsLocalService");
        _worker.start();

        if (MainActivity.Instance != null)
            MainActivity.Instance.RefreshData();
    }

    @Override
    public void onDestroy() {
        _running = false;
        // Interrupting wakes the worker from its sleep so it exits at once instead of after up to
        // WorkInterval.
        _worker.interrupt();
        _locationManager.removeUpdates(_locationListener);
        sendBroadcast(new Intent(this, RestartServiceReceiver.class));
        super.onDestroy();
    }

    /** One round of the background work: the unsent route data, the GPS track, the log. */
    void DoWork() {
        if (DataSources.AreThereUnsentData() && DataSources.SendRouteData(null, false))
            new Handler(Looper.getMainLooper()).post(() -> {
                if (MainActivity.RoutePoints != null)
                    MainActivity.RoutePoints.RefreshData();
            });
        // Repeats while SendRows reports a full batch, draining the GPS queue within one round; an
        // empty body is intended.
        while (SendRows(DataSources.GetGpsPoints(), DataSources::RemoveGpsPoints, "SaveGps '@@device_id@@', %s, %s, '%s', %s, %s, %s", "lat", "lon", "time", "gpsFix", "hdop", "batt"))
            ;
        if (UseLog)
            while (SendRows(DataSources.GetLog(), DataSources::RemoveLog, "SaveLog '@@device_id@@', '%s', '%s'", "Time", "Log"))
                ;
        osWebTransport.Result osm = Transport.DoQuery(ExecProc + "GetOsm");
        if (osm.Error.isEmpty() && osm.SelectionResult.length > 0) {
            String text = "";
            for (Object row : osm.SelectionResult) {
                // Every message is stored, but the notification shows only the text of the last
                // row.
                DataSources.AddOsm(((String[]) row)[0], ((String[]) row)[1]);
                text = ((String[]) row)[1];
            }
            DataSources.DeleteOsm();
            ShowNotification(text);
        }
    }

    private void ShowNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on. Creating the same channel id again leaves the existing
        // one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("osm", "Сообщения оператора", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, NotificationActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The same id is used each time, so a new message replaces the previous notification.
        nm.notify(NOTIFICATION, new NotificationCompat.Builder(this, "osm").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Сообщение оператора").setContentText(text).setContentIntent(intent).setAutoCancel(true).build());
    }

    public static void HideNotification(int id) {
        if (Instance != null)
            ((NotificationManager) Instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** Records the LifePay app's answer for the point as the card payment screen records its own. */
    public void UpdateLifePay(int client, int key, Activity view, Intent intent) {
        String code = intent.getStringExtra("transaction_response_code");
        String amount = intent.getStringExtra("amount");
        // The raw answer is recorded before the response code is checked, so failed payments are
        // kept too.
        DataSources.AddTerminalResposes(client, key,
                "transaction_response_code:" + code + ";amount:" + amount + ";order_info:" + intent.getStringExtra("order_info"));
        // Only response code "0" counts as success and stores the amount for the point.
        if ("0".equals(code)) {
            MessageBox(view, "Оплата прошла успешно.");
            DataSources.SetAmount(client, key, amount);
            if (view instanceof IContentChanged)
                ((IContentChanged) view).RefreshData();
        } else
            MessageBox(view, String.format("Оплата завершилась ошибкой %s.", code));
    }

    /** Asks the data service for the app's current version: "" when a newer build is to be downloaded, else the message to show. */
    public String GetApkVersion() {
        osWebTransport.Result res = Transport.DoQuery(ExecProc + "GetApkVersion '" + BuildConfig.VERSION_NAME + "'");
        if (!res.Error.isEmpty())
            return res.Error;
        // An empty result gives version "", which yields the "latest version" message. Only a
        // server version that compares greater than the installed one yields "".
        String version = res.SelectionResult.length > 0 ? ((String[]) res.SelectionResult[0])[0] : "";
        return !version.isEmpty() && ClientParams.compareVersions(version, BuildConfig.VERSION_NAME) > 0 ? "" : "Установлена последняя версия " + BuildConfig.VERSION_NAME + ".";
    }

    /** Sends the cursor's rows, one procedure line each, and removes them once sent; true when a full batch went. */
    private boolean SendRows(Cursor c, Consumer<String> remove, String line, String... columns) {
        // Builds one procedure line per row and sends them all in one query. A null column is
        // written as the bare word null, and other values are escaped.
        String exec = "", lastId = null;
        int count = c.getCount();
        while (c.moveToNext()) {
            Object[] args = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String v = c.getString(c.getColumnIndex(columns[i]));
                args[i] = v == null ? "null" : osDataSources.escapeSql(v);
            }
            exec += String.format(ExecProc + line + "\n", args);
            lastId = c.getString(c.getColumnIndex("_id"));
        }
        c.close();
        // Nothing is sent for an empty cursor. If the query fails, the rows stay queued for a
        // later round.
        if (lastId == null || !Transport.DoQuery(exec).Error.isEmpty())
            return false;
        // The remove callback gets the _id of the last row sent.
        remove.accept(lastId);
        // True only when the cursor held exactly 10 rows and they were sent, which tells the
        // caller to loop again for the rest.
        return count == 10;
    }

    private double GetBatteryLevel() {
        BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // Battery charge in percent; 0 when the battery service is missing.
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean IsWiFi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network or a non-Wi-Fi one.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String GetCurrentTime() {
        // Locale.US keeps the digits ASCII, in the "yyyy-MM-dd HH:mm:ss" form that is sent to the
        // server.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void MessageBox(final Context context, final String message) {
        Show(context, null, message);
    }

    public static void ShowError(final Context context, final String message) {
        Show(context, "Ошибка", message);
    }

    private static void Show(final Context context, final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A dialog needs a live Activity. A finishing activity or a non-activity context, such
            // as this service, gets a long toast instead.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null);
                if (title != null)
                    builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
