/*
 * The app's start screen: it edits the data-service settings, loads a route, sends unsent data and
 * road mileage, downloads a newer build and opens the other screens. Each job that talks to the
 * data service runs in a ServiceTask off the UI thread and returns null, "" or an error text; that
 * value picks the message shown, and the fields are then refilled from OsLocalService.DataSources.
 * The screen starts OsLocalService and fills its fields only if the data layer already exists.
 * Otherwise the service's onCreate refreshes the screen through the static Instance once it has
 * built the data layer.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends BaseActivity {

    /**
     * Set in Init and read by the service to refresh this screen when it starts after the
     * activity.
     */
    public static MainActivity Instance;
    /**
     * Read by the service's background round, on the main thread, to refresh the route screen
     * after unsent data went out.
     */
    public static RoutePointsActivity RoutePoints;

    private EditText _txtUrl, _txtLogin, _txtPassword, _txtDate, _txtRouteKey, _txtNavigator, _txtBankKey;
    private TextView _txtInfo;

    @Override
    protected void Init() {
        Instance = this;
        setContentView(R.layout.activity_main);
        _txtInfo = findViewById(R.id.txtInfo);
        _txtUrl = findViewById(R.id.txtUrl);
        _txtLogin = findViewById(R.id.txtLogin);
        _txtPassword = findViewById(R.id.txtPassword);
        _txtDate = findViewById(R.id.txtDate);
        _txtRouteKey = findViewById(R.id.txtRouteKey);
        _txtNavigator = findViewById(R.id.txtNavigator);
        _txtBankKey = findViewById(R.id.txtBankKey);

        findViewById(R.id.btnLoad).setOnClickListener(v -> {
            String date = _txtDate.getText().toString().trim(), routeKey = _txtRouteKey.getText().toString().trim();
            // The reload flag is computed before anything changes. Only url, login, password,
            // navigator and bank key are stored here; the date and route key are stored by
            // LoadRoute, and only after its queries succeed.
            boolean reload = SaveSettings(date, routeKey);
            new ServiceTask() {
                @Override
                protected String doInBackground(Void... voids) {
                    return LoadRoute(reload, date, routeKey);
                }
            }.execute();
        });
        findViewById(R.id.btnRoute).setOnClickListener(v -> startActivity(new Intent(this, RoutePointsActivity.class)));
        findViewById(R.id.btnSend).setOnClickListener(v -> new ServiceTask() {
            @Override
            protected String doInBackground(Void... voids) {
                osWebTransport.Result result = new osWebTransport.Result();
                // Marks the changed rows for sending before the send. A false return with no error
                // text becomes "", so the user sees "nothing to send" rather than "done"; a false
                // return with an error shows that error.
                OsLocalService.DataSources.UpdateChangedToSend();
                if (!OsLocalService.DataSources.SendRouteData(result, true) && result.Error.isEmpty())
                    return "";
                return result.Error.isEmpty() ? null : result.Error;
            }
        }.execute());

        findViewById(R.id.btnReport).setOnClickListener(v -> startActivity(new Intent(this, ReportActivity.class)));
        findViewById(R.id.btnOsm).setOnClickListener(v -> startActivity(new Intent(this, OsmActivity.class)));
        // Road types are sent in onActivityResult whenever this request code comes back, whatever
        // result code the road screen set.
        findViewById(R.id.btnRoad).setOnClickListener(v ->
                startActivityForResult(new Intent(this, RoadTypeActivity.class), RoadTypeActivity.CodeToFinish));
        findViewById(R.id.btnUpdate).setOnClickListener(v -> UpdateApp());
        // This button is visible only when the bank key is "sber"; RefreshData sets that.
        findViewById(R.id.btnReconciliation).setOnClickListener(v -> new SberbankReader(this).Reconciliation(this));

        // On a first start DataSources is still null here, so RefreshData is skipped; the
        // service's onCreate calls it once the data layer is built.
        startService();
        if (OsLocalService.DataSources != null)
            RefreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the operator-message dialog each time the screen comes back while an unconfirmed
        // message remains.
        if (OsLocalService.DataSources != null && OsLocalService.DataSources.GetNotConfirmedOsm() != null)
            startActivity(new Intent(this, OsmDialogActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points to this activity, so a newer instance's registration
        // survives an older one being destroyed.
        if (Instance == this)
            Instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RoadTypeActivity.CodeToFinish)
            new ServiceTask() {
                @Override
                protected String doInBackground(Void... voids) {
                    return SendRoadTypes();
                }
            }.execute();
    }

    /** Sends the mileage by road type to the data service; returns the error text, or null when done. */
    String SendRoadTypes() {
        osDataSources ds = OsLocalService.DataSources;
        String exec = "";
        Cursor c = ds.GetRoadType();
        // Builds one SaveRoad line per road-type row and sends them all in one query. Locale.US
        // forces a dot as the decimal separator, so 12.5 km is written as 12.50 whatever the
        // device locale.
        while (c.moveToNext()) {
            int code = c.getInt(c.getColumnIndex("Код"));
            exec += String.format(Locale.US, OsLocalService.ExecProc + "SaveRoad '%s', %s, %d, %.2f, %d, %.2f\n", osDataSources.escapeSql(ds.getDate()),
                    ds.getRouteKey(), ds.GetRoadTypeAlgorithm(), ds.GetRoadTypeSum(), code, ds.GetRoadTypeValue(code));
        }
        c.close();
        osWebTransport.Result res = OsLocalService.Transport.DoQuery(exec);
        return res.Error.isEmpty() ? null : res.Error;
    }

    /** Downloads the newer build the data service offers beside itself and hands it to the installer. */
    private void UpdateApp() {
        File apk = new File(getExternalFilesDir(null), "osdelivery.apk");
        String url;
        try {
            // Resolved relative to the data-service URL: its last path segment is replaced by
            // apk/osdelivery.apk. A base URL ending in a slash keeps all of its segments.
            url = new URL(new URL(OsLocalService.DataSources.getUrl()), "apk/osdelivery.apk").toString();
        } catch (MalformedURLException ex) {
            OsLocalService.ShowError(this, ex.toString());
            return;
        }
        new HttpAsyncTask(this) {
            @Override
            protected void onPostExecute(String result) {
                // The download task's result is the file path on success. Any other result is
                // shown as a message and the installer is not started.
                if (!apk.getPath().equals(result)) {
                    OsLocalService.MessageBox(MainActivity.this, result);
                    return;
                }
                // The file is passed as a content URI from the app's FileProvider authority. The
                // read grant lets the package installer open it.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(MainActivity.this, "ru.dorridex.osdelivery.fileprovider", apk),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }
        }.execute(url, apk.getPath());
    }

    public void startService() {
        startService(new Intent(this, OsLocalService.class));
    }

    /** Shows the settings and the route's info kept in the data layer. */
    public void RefreshData() {
        osDataSources ds = OsLocalService.DataSources;
        _txtUrl.setText(ds.getUrl());
        _txtLogin.setText(ds.getLogin());
        _txtPassword.setText(ds.getPassword());
        _txtDate.setText(ds.getDate());
        _txtRouteKey.setText(ds.getRouteKey());
        _txtNavigator.setText(ds.getNavigator());
        _txtBankKey.setText(ds.getBankKey());
        _txtInfo.setText(ds.getInfo());
        // The road button follows a flag taken from the server's settings.
        findViewById(R.id.btnRoad).setVisibility(OsLocalService.ShowRoadButton ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnReconciliation).setVisibility("sber".equals(ds.getBankKey()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the entered settings but the route's date and key, which a successful load keeps; true when
     * the same route is already loaded, so a load is a reload.
     */
    private boolean SaveSettings(String date, String routeKey) {
        osDataSources ds = OsLocalService.DataSources;
        // A reload only when points are already stored for the same date and key. For example,
        // entering route key 15 while route 15 of that date is loaded gives true; a new key gives
        // false.
        boolean reload = ds.AreThereRoutePoints() && date.equals(ds.getDate()) && routeKey.equals(ds.getRouteKey());
        ds.setUrl(_txtUrl.getText().toString().trim());
        ds.setLogin(_txtLogin.getText().toString().trim());
        // The password is not trimmed, so leading or trailing spaces in it are kept.
        ds.setPassword(_txtPassword.getText().toString());
        ds.setNavigator(_txtNavigator.getText().toString().trim());
        ds.setBankKey(_txtBankKey.getText().toString().trim());
        return reload;
    }

    /** Loads the route, its settings and look-up lists; returns the error text, or null when done. */
    String LoadRoute(boolean reload, String date, String routeKey) {
        osDataSources ds = OsLocalService.DataSources;
        osWebTransport transport = OsLocalService.Transport;

        // Settings come first. Each row is a name and value pair, and fillSettings applies the new
        // values before the route itself is handled.
        osWebTransport.Result res = transport.DoQuery(ds.GetSettingsQueryString(date, routeKey));
        if (!res.Error.isEmpty())
            return res.Error;
        for (Object row : res.SelectionResult)
            ds.setSettingsValue(((String[]) row)[0], ((String[]) row)[1]);
        ds.fillSettings();

        int points;
        if (reload) {
            // Reload path: the stored route is updated in place, and the point count is read back
            // from the local table.
            if (!ds.UpdateCurrentRoute())
                return "Не удалось обновить маршрут";
            Cursor c = ds.GetRoutePoints(false, null);
            points = c.getCount();
            c.close();
        } else {
            // All three queries must succeed before the date, key and rows are stored, so a
            // failure leaves the previously loaded route untouched.
            osWebTransport.Result resPoints = transport.DoQuery(ds.GetRoutePointsQueryString(date, routeKey));
            if (!resPoints.Error.isEmpty())
                return resPoints.Error;
            osWebTransport.Result resGoods = transport.DoQuery(ds.GetRoutePointsGoodsQueryString(date, routeKey));
            if (!resGoods.Error.isEmpty())
                return resGoods.Error;
            osWebTransport.Result resKm = transport.DoQuery(ds.GetKmLoadString(date, routeKey));
            if (!resKm.Error.isEmpty())
                return resKm.Error;
            ds.setDate(date);
            ds.setRouteKey(routeKey);
            ds.UpdateRoutePoints(resPoints.SelectionResult);
            ds.UpdateGoods(resGoods.SelectionResult);
            ds.UpdateKmSave(resKm.SelectionResult);
            points = resPoints.SelectionResult.length;
        }

        // The order matters: rows[i] is consumed by index below. All five lists are fetched before
        // any of them is stored, so a failed fetch stores none of them.
        String[] lists = {"GetCauses", "GetAlterGoods", "GetRoadTypes", "GetPhotoVid", "GetOrderCallbackReasons"};
        Object[][] rows = new Object[lists.length][];
        for (int i = 0; i < lists.length; i++) {
            res = transport.DoQuery(OsLocalService.ExecProc + lists[i]);
            if (!res.Error.isEmpty())
                return res.Error;
            rows[i] = res.SelectionResult;
        }
        ds.UpdateCauses(rows[0]);
        ds.UpdateAlterGoods(rows[1]);
        if (!reload) // a reload keeps the mileage entered on the route
            ds.InsertRoadType(rows[2]);
        ds.UpdatePhotoVid(rows[3]);
        ds.UpdateOrderCallbackReason(rows[4]);

        // For example, route key 15 with 7 points gives "Рейс 15 на <date>, точек: 7".
        ds.setInfo(String.format("Рейс %s на %s, точек: %d", routeKey, date, points));
        return null;
    }

    /** Sends the customer's call-back reason for the point to the data service. */
    public static void OrderCallBack(Activity activity, int reason, int client, int key) {
        osDataSources ds = OsLocalService.DataSources;
        // The date is quoted and escaped, while the route key and the three integers go in bare.
        // The query is built on the calling thread.
        String query = String.format(OsLocalService.ExecProc + "OrderCallBack '%s', %s, %d, %d, %d",
                osDataSources.escapeSql(ds.getDate()), ds.getRouteKey(), client, key, reason);
        // Sent on a plain thread. MessageBox and ShowError post to the main thread themselves, so
        // calling them from here works.
        new Thread(() -> {
            osWebTransport.Result res = OsLocalService.Transport.DoQuery(query);
            if (res.Error.isEmpty())
                OsLocalService.MessageBox(activity, "Причина звонка отправлена.");
            else
                OsLocalService.ShowError(activity, res.Error);
        }).start();
    }

    /** Runs a data-service job off the UI thread; shows its error, a done message or "nothing to send" (""). */
    abstract class ServiceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String error) {
            // Runs on the UI thread and refreshes the fields first, even when the job failed.
            RefreshData();
            if (error == null)
                OsLocalService.MessageBox(MainActivity.this, "Готово.");
            else if (error.isEmpty())
                OsLocalService.MessageBox(MainActivity.this, "Нет неотправленных данных.");
            else
                OsLocalService.ShowError(MainActivity.this, error);
        }
    }
}
