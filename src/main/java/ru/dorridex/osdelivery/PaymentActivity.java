/*
 * Lets the user pick a Bluetooth card reader, check it for reader updates and take a card payment
 * for an amount passed in the launching intent. onCreate loads the last used reader name and calls
 * updateDeviceList, which fills a spinner from bonded devices, may start a scan and wires the
 * update-check button. The purchase button then hands a PMStartPurchaseModel to PMEngine. Progress
 * comes back through callback objects assigned to the static PMEngine.Events, updaterEvents and
 * readerUpdateEvents fields, so whichever flow ran last owns them, and both buttons reassign the
 * ones they rely on before starting. The _inProcess flag spans a whole purchase, blocking the back
 * button and a second purchase until an error, failure, cancel, success or thrown exception clears
 * it.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import net.steamcrafted.loadtoast.LoadToast;

import ru.dorridex.osdelivery.Helpers.BluetoothHelper;
import ru.dorridex.osdelivery.Helpers.DialogHelper;
import ru.dorridex.osdelivery.Helpers.NetworkHelper;
import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PMCore.ReaderUpdateEvents;
import ru.elsatra.PMCore.Update.UpdaterEvents;

/**
 * Screen state lives in fields shared by the listeners and engine callbacks: selectedReader is
 * what both the update check and the purchase use, and lt, dh and checkupdatesButton are assigned
 * in updateDeviceList before any callback touches them.
 */
public class PaymentActivity extends BaseActivity  {

    Button btnPurchase;
    TextView txtAmount;
    Spinner spinner;
    DialogHelper dh;
    /**
     * Reader used by both flows. It stays null until a spinner item with an address is chosen or a
     * bonded device matches the saved name, and both buttons refuse to proceed while it is null.
     */
    BluetoothDevice selectedReader = null;
    LoadToast lt;
    public Button     checkupdatesButton;

    @Override
    public void onBackPressed() {
        // While a purchase is running the back press is swallowed, so the activity cannot be left
        // mid-transaction.
        if (_inProcess) return;
        super.onBackPressed();
    }

    @Override
    protected void Init() {

    }


    final String TAG = "PaymentActivity";

    public final int PERMISSION_LOCATION = 10;

    boolean scanBegan = false;

    boolean permissionsAsked = false;

    /**
     * True from the start of a purchase until an outcome arrives; it also makes btnPurchase ignore
     * a second tap.
     */
    boolean _inProcess = false;
    boolean _success = false;

    /**
     * Name of the reader to preselect, loaded from OsLocalService in onCreate and saved back
     * whenever the user picks a device. It is compared by exact name, so two readers with the same
     * name both match.
     */
    String _payDeviceName = "";
    /**
     * Reused by doToast, so a new status message replaces the text of the shown toast instead of
     * queuing another one.
     */
    Toast _toast = null;

    /**
     * Rebuilds the reader list and rewires the update-check button on each call. devices and the
     * adapter are kept index-aligned: the adapter starts with one placeholder entry and is cleared
     * just before the first real device is added, so spinner position N maps to devices.get(N).
     * Bonded devices are added first; a scan starts only when no reader got selected or when force
     * is true. Example: with a saved name matching a bonded device and force false, the method
     * returns after wiring the button and no scan runs.
     */
    public void updateDeviceList(Context context, boolean force){
        final TextView tv = findViewById(R.id.textViewSearchingDevices);
        spinner = findViewById(R.id.spinner);

        final ProgressBar pb = findViewById(R.id.progressBarUpdateList);
        checkupdatesButton = findViewById(R.id.btnSettings);

        // A fresh DialogHelper and LoadToast replace the previous ones on each call, and the
        // update callbacks read the fields, so they always drive the ones made here.
        dh = new DialogHelper();

        lt = new LoadToast(context)
                .setText("Проверяем...")
                .setTranslationY(1280);

        final ArrayList<BluetoothDeviceData> devices = new ArrayList<>();
        final ArrayList<String> finalBtNames = new ArrayList<>();
        // Placeholder shown while no reader is known. It is never put in devices, which is why
        // onItemSelected returns early while devices is empty.
        finalBtNames.add("Pin-Pad'ов не обнаружено!");

        final ArrayAdapter<String> adapter= new ArrayAdapter<String>
                (context, android.R.layout.simple_spinner_item, finalBtNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Selecting the placeholder does nothing; otherwise position indexes devices
                // directly, because the adapter was cleared before the first device went in.
                if (devices.isEmpty()) return;

                BluetoothDeviceData selected = devices.get(position);
                Log.d(TAG, "Bluetooth device selected: " + selected.name);
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(selected.address != null) {
                    selectedReader = mBluetoothAdapter.getRemoteDevice(selected.address);
                    // Remembers the choice by the name the adapter reports, or an empty string
                    // when it has none, so the same reader is preselected on the next visit.
                    OsLocalService.DataSources.setPayDevice(_payDeviceName = selectedReader.getName() != null ? selectedReader.getName() : "");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // fill from already paired devices

        Log.d(TAG,"iterating bonded devices");
        ArrayList<BluetoothDevice> devicesPaired=PMEngine.getBondedDevices();
        Log.d(TAG," bonded devices count: "  +  devicesPaired.size());
        // A device whose address is already in devices is skipped, so a device listed twice among
        // the bonded ones is added once.
        for (BluetoothDevice devicePaired : devicesPaired) {

            Log.d(TAG,"iterating bonded device " +devicePaired.getName()   );
            boolean isIn=false;
            for (BluetoothDeviceData device : devices)
            {
                if(device.address.equals(devicePaired.getAddress())){
                    isIn=true;
                    break;
                }
            }

            if(isIn)continue;

            String address = devicePaired.getAddress();
            if(address != null) {

                // First real entry: the placeholder is dropped so adapter positions line up with
                // devices.
                if(devices.isEmpty())
                    adapter.clear();

                BluetoothDeviceData devicePairedData = new BluetoothDeviceData(
                        devicePaired.getName(),
                        address
                );

                Log.d(TAG,"adding  bonded device " + devicePaired.getName() + " : " +address   );
                adapter.add(devicePairedData.name);
                devices.add(devicePairedData);
                // select paired device
                if(_payDeviceName.equals(devicePairedData.name)) {
                    // setSelection may also fire onItemSelected, which stores the name again;
                    // selectedReader is assigned here directly so the early return below already
                    // sees a chosen reader.
                    spinner.setSelection(devices.indexOf(devicePairedData));
                    selectedReader = devicePaired;
                }
            }
        }


        checkupdatesButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View who) {

                // Both Bluetooth and internet are required. Internet is tested first when choosing
                // the message, so with both off the user sees the internet error.
                if(!BluetoothHelper.getBluetooth(BluetoothAdapter.getDefaultAdapter())
                        || !NetworkHelper.getInternetAccess(context)) {
                    if(!NetworkHelper.getInternetAccess(context))
                        DialogHelper.ShowMessageDialog(context, "Ошибка интернет подключения!");
                    else
                        DialogHelper.ShowMessageDialog(context, "Ошибка bluetooth-соединения. Проверьте настройки Bluetooth.");
                    return;
                }

                // Reassigned on every click because the purchase button replaces these handlers
                // with ones that only log.
                PMEngine.updaterEvents = new UpdaterEvents() {
                    @Override
                    public void checkUpdates(Boolean is_need) {

                        ((Activity)context).runOnUiThread(() -> requestUpdate(context,is_need));

                    }

                    @Override
                    public void errorOccured(int errCode, String errDescription) {

                        // The check failed: re-enable the button, turn the load toast to its error
                        // state and drop the reader connection opened below.
                        if(checkupdatesButton != null)
                            checkupdatesButton.setEnabled(true);

                        if(lt != null)
                            lt.error();

                        PMEngine.disconnectReader();

                    }
                };

                // Outcome of an actual reader update started later from requestUpdate; each
                // outcome goes through DialogHelper.UpdateCompleted with its own message.
                PMEngine.readerUpdateEvents = new ReaderUpdateEvents() {
                    @Override
                    public void DisableInternet() {

                        DialogHelper.UpdateCompleted(dh, context, "Отсутствует подключение к интернету.");

                    }

                    @Override
                    public void UpdateResult(Boolean is_success) {

                        DialogHelper.UpdateCompleted(dh, context, "Обновление завершено.");

                    }

                    @Override
                    public void errorOccured(int errCode, String errDescription) {

                        DialogHelper.UpdateCompleted(dh, context,"Обновление завершено.");

                    }
                };


                // Disabled until a result arrives so the check cannot start twice; the success,
                // error, failed-connection and no-reader paths below each enable it again.
                checkupdatesButton.setEnabled(false);
                lt.show();

                // The reader selected in the spinner, scanned or bonded. With none selected
                // device is null, which is reported as "terminal not connected".
                BluetoothDevice device = selectedReader;

                if(device != null) {
                    final Long startT = System.currentTimeMillis();

                    // The connection runs on an io thread and its result is delivered on the main
                    // thread. A non-empty string counts as connected; an empty string or an error
                    // counts as a failed connection.
                    Flowable flowable = PMEngine.connectReaderRx(context, device)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());

                    flowable.subscribe(
                            result -> {

                                // Logs the connect time in milliseconds, e.g. 1500 when the reader
                                // answered 1.5 s after the click.
                                Log.e(TAG, String.valueOf(System.currentTimeMillis() - startT));

                                if ( ((String) result).length() > 0 ) {
                                    // When hasUpdate is false PMEngine.checkUpdates is asked, and
                                    // its answer comes back through updaterEvents.checkUpdates;
                                    // when it is true the offer is shown at once with is_need
                                    // true. The reader is cast to Vi218, so getReader has to
                                    // return that type here.
                                    if (!PMEngine.hasUpdate(context, (Vi218) PMEngine.getReader()))
                                        PMEngine.checkUpdates(context,PMEngine.getReader());
                                    else
                                        requestUpdate(context, true);
                                }
                                else
                                    fail_connection(context);


                            },
                            throwable -> fail_connection(context)
                    );

                } else {
                    // No reader chosen: undo the busy state set above and ask the user to pick one
                    // from the list.
                    dh.DismissProgressDialog();
                    checkupdatesButton.setEnabled(true);
                    DialogHelper.ShowMessageDialog(context,"Терминал не подключен. Выберите его из списка.");
                    if(lt != null)
                        lt.error();
                }

            }
        });//checkupdatesButton.setOnClickListener


        // A reader is already chosen and no refresh was asked for, so no scan is started; the
        // refresh button passes force true.
        if(selectedReader != null && !force) return;

        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);

        // Scan callbacks: each found device is merged into the same devices and adapter pair,
        // deduplicated by address.
        PMEngine.Events = new PMEngineEvents() {
            @Override
            public void deviceListUpdated(BluetoothDevice newDevice) {

                Log.d("PaymentActivity","deviceListUpdated"+": " + newDevice.getName() + ":" + newDevice.getAddress());

                boolean isIn=false;

                String adr = newDevice.getAddress();
                // An address already listed is not added again, but it is still reselected if it
                // carries the saved name.
                for (BluetoothDeviceData device : devices)
                    if(device.address.equals(adr)) {

                        isIn = true;

                        if(_payDeviceName.equals(device.name))
                            spinner.setSelection(devices.indexOf(device));

                    }

                if(isIn) return;

                // Same placeholder removal as for bonded devices, so positions stay aligned.
                if(devices.isEmpty())
                adapter.clear();

                String nm = newDevice.getName();
                // Unnamed devices are listed under their address, so the spinner gets a readable
                // entry for them.
                if(nm == null)
                    nm = adr;

                BluetoothDeviceData device = new BluetoothDeviceData(nm, adr);

                // devices gets the entry before the adapter, so the index passed to setSelection
                // already exists in devices; both lists grow by one, keeping positions aligned.
                devices.add(device);


                if(_payDeviceName.equals(device.name))
                    spinner.setSelection(devices.indexOf(device));

                adapter.add(nm);

                // select paired device
                if(_payDeviceName.equals(device.name))
                    spinner.setSelection(devices.indexOf(device));

            }

            @Override
            public void deviceScanFinished() {

                // Cleared before the UI update so the watchdog thread below does not stop a scan
                // that already ended.
                scanBegan = false;

                ((PaymentActivity)context).runOnUiThread(new Runnable() {
                    public void run() {

                        // Brings back the refresh button that its own click handler hid, and hides
                        // the searching indicator.
                        Button imgbtn = findViewById(R.id.buttonUpdateList);
                            imgbtn.setVisibility(View.VISIBLE);

                        ProgressBar pb = findViewById(R.id.progressBarUpdateList);
                            pb.setVisibility(View.GONE);

                        TextView  tv = findViewById(R.id.textViewSearchingDevices);
                            tv.setVisibility(View.GONE);

                    }});

            }
        };

        // Set before either thread starts, so the watchdog sees the scan as running.
        scanBegan = true;

        new Thread(new Runnable() {
            public void run() {
                PMEngine.beginScanDevices(context.getApplicationContext());
            }
        }).start();

        // Watchdog: after 5000 ms the scan is stopped only if it is still running and found
        // nothing; if any device turned up, the scan is left to finish on its own.
        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(scanBegan && devices.isEmpty())
                    PMEngine.stopScanDevices(context.getApplicationContext());
            }
        }).start();

    } //updateDeviceList


    /**
     * Ends a failed update-check connection: re-enables the button, shows the load toast error,
     * tells the user and closes the reader link. Both Rx handlers that call it run on the main
     * thread.
     */
    final void fail_connection(Context who){

        checkupdatesButton.setEnabled(true);
        lt.error();
        Toast.makeText(who,
                "Не удалось подключиться к терминалу.",
                Toast.LENGTH_LONG).show();

        PMEngine.disconnectReader();

    }

    private void askPermissions(Context context) {

    } //private void askPermissions()

    /**
     * Sets up the screen from the launching intent: 'amount' is shown as text and later parsed as
     * a double by the purchase button, while 'ref_1', 'Client' and 'Key' are read only on a
     * successful payment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);

        txtAmount = (TextView) findViewById(R.id.txtAmount);
        txtAmount.setText(getIntent().getStringExtra("amount"));

        btnPurchase = (Button)findViewById(R.id.btnPurchase);

        // askPermissions is reached once here per instance and again on every list refresh.
        if(!permissionsAsked)
        {
            permissionsAsked = true;
            askPermissions(this);
        }

        // Must run before updateDeviceList, which compares bonded and scanned device names against
        // it to preselect a reader.
        _payDeviceName = OsLocalService.DataSources.getPayDevice();

        Button imgbtn = findViewById(R.id.buttonUpdateList);
        final Context activity = this;

        updateDeviceList(this, false);

        imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                askPermissions(activity);
                // Hidden until deviceScanFinished shows it again, so this button cannot start
                // another scan while one runs.
                imgbtn.setVisibility(View.GONE);
                updateDeviceList(activity,true);

            }
        });


        Button btnBT = (Button)findViewById(R.id.btnBluetooth);
        btnBT.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opens the system Bluetooth settings screen by its explicit component name so the
                // user can pair a reader; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // One progress dialog for the whole purchase: intermediate statuses show their name in it,
        // and the error and success paths hide it.
        final ProgressDialog dialog = new ProgressDialog(this);

        btnPurchase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(_inProcess) return;

                // Replaces the update-check callbacks with ones that only log, so an update event
                // during the purchase does not open the dialogs of the check button.
                PMEngine.updaterEvents = new UpdaterEvents() {
                    @Override
                    public void checkUpdates(Boolean is_need) {

                        final String TAG = "checkUpdates";

                        Logger.Companion.d(TAG, String.valueOf(is_need));

                    }

                    @Override
                    public void errorOccured(int errCode, String errDescription) {

                        final String TAG = "checkUpdates errorOccured";

                        Logger.Companion.d(TAG, errCode + "  " + errDescription);
                    }
                };

                PMEngine.readerUpdateEvents = new ReaderUpdateEvents() {
                    @Override
                    public void DisableInternet() {

                        DialogHelper.UpdateCompleted(dh, PaymentActivity.this, "Отсутствует подключение к интернету.");

                    }

                    @Override
                    public void UpdateResult(Boolean is_success) {

                        DialogHelper.UpdateCompleted(dh, PaymentActivity.this, "Обновление завершено.");

                    }

                    @Override
                    public void errorOccured(int errCode, String errDescription) {

                        DialogHelper.UpdateCompleted(dh, PaymentActivity.this, "Обновление завершено.");

                    }
                };

                // Validation happens before _inProcess is set, so a rejected tap leaves the screen
                // free for another try.
                if (txtAmount.getText().length() < 1) {

                    Toast.makeText(getApplicationContext(),
                            "Ошибка: введите сумму.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ( selectedReader == null) {
                    Toast.makeText(getApplicationContext(),
                            "Ошибка: выберите ридер.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Set before the engine callbacks are installed and the purchase begins; the
                // error, failure, success, cancel and catch paths clear it.
                _inProcess = true;

                PMEngine.Events = new PMEngineEvents() {

                    @Override
                    public void errorOccured(int code,String description) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.hide();
                                new AlertDialog.Builder(activity)
                                        .setTitle("Ошибка")
                                        .setMessage(description)
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            }});
                        // Cleared at once, while the alert itself is shown later on the UI thread.
                        _inProcess = false;
                    }


                    @Override
                    public void updateRequired() {
                        // Offers a reader update during a purchase. Yes updates if the internet is
                        // reachable, otherwise reports the missing connection and disconnects; no
                        // just disconnects. The update outcome is shown by the readerUpdateEvents
                        // set above.
                        dh.ShowAskDialog(PaymentActivity.this,
                                "Для вашего ридера доступны обновления. Обновить сейчас?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        dh.ShowProgressDialog(PaymentActivity.this);
                                        dialogInterface.dismiss();

                                        if (NetworkHelper.getInternetAccess(getApplicationContext()))
                                            PMEngine.updateReader(selectedReader);
                                        else {

                                            dh.DismissProgressDialog();
                                            DialogHelper.ShowMessageDialog(getApplicationContext(), "Отсутствует подключение к интернету.");
                                            PMEngine.disconnectReader();
                                        }

                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dh.DismissProgressDialog();
                                        PMEngine.disconnectReader();
                                    }
                                });
                    }

                    @Override
                    public void paymentStatusUpdated(PMEngine.PMStatus status,Object additionalInfo) {

                        // Signature capture runs in SignatureActivity with request code 0;
                        // onActivityResult acts only on a cancel, which ends the purchase state.
                        if(status == PMEngine.PMStatus.SignatureRequired){

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    startActivityForResult(
                                            new Intent(PaymentActivity.this, SignatureActivity.class),
                                            0
                                    );

                                }});

                        }
                        else if(status == PMEngine.PMStatus.PaymentSuccess){
                            // Success path, in order: show the success alert, fetch the slip,
                            // store the transaction, report by response code, set the result and
                            // finish.
                            _success = true;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.hide();
                                    new AlertDialog.Builder(activity)
                                            .setTitle("Статус платежа")
                                            .setMessage("Платёж успешно прошёл")
                                            // Specifying a listener allows you to take an action before dismissing the dialog.
                                            // The dialog is automatically dismissed when a dialog button is clicked.
                                            .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                }});

                            // For this status additionalInfo is cast to PurchaseResult, so the
                            // engine has to pass one.
                            PurchaseResult result = (PurchaseResult)additionalInfo;

                            // This runs on the callback's thread, not the UI thread. Without a
                            // slip the payment is still recorded, with an empty order_info.
                            final SlipResponse   resp = PMEngine.getSlipCheque(result.trans_id);

                            // A null slip or a non-zero code only produces a toast; the flow goes
                            // on and stores the payment anyway.
                            if(resp == null || resp.code != 0)
                            {

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        String message = "неизвестная ошибка";

                                        if(resp != null)
                                            message = resp.message;

                                        Toast.makeText(getApplicationContext(),
                                                "Не удалось получить слип чек: " + message,
                                                Toast.LENGTH_LONG).show();
                                    }});
                            }

                            String slipChk = "";

                            if(resp != null && resp.code == 0) {

                                Gson gson = new Gson();

                                // The cheque object is stored as JSON text, which becomes
                                // order_info.
                                slipChk =  gson.toJson(resp.cheque);
                            }

                            // The stored record is semicolon-separated key:value pairs, e.g.
                            // response code 0, ref_1 A12, trans_id T1 and amount 150.0 give
                            // transaction_response_code:0;extra:customer=A12;transaction_number:T1;amount:150.0;order_info:
                            // followed by the slip JSON.
                            String transaction_response_code  = Integer.toString(result.response_code);
                            String extra = "customer=" +  getIntent().getStringExtra("ref_1");
                            String transaction_number = result.trans_id;
                            String amount= Double.toString(result.amount);
                            String order_info= slipChk;

                            // Missing extras default to -1, the same values doToast logs with.
                            int  _client = getIntent().getIntExtra("Client",-1);
                            int  _key = getIntent().getIntExtra("Key",-1);

                            OsLocalService.DataSources.AddLog(_client, _key, "UpdatePay: "+ transaction_response_code +" ("+_client+"/"+ _key +")" );
                            OsLocalService.DataSources.AddTerminalResposes(_client, _key,
                                    "transaction_response_code:"+ transaction_response_code +";extra:"+extra+";transaction_number:"+transaction_number+";amount:"+amount+";order_info:"+order_info);
                            // Messages go to the activity the app object currently tracks, which
                            // need not be this one.
                            Context ctx = (Context)_myApp.getCurrentActivity();

                            // Only response code "0" counts as approved: the amount is saved and
                            // the current screen refreshed if it implements IContentChanged. Any
                            // other code, e.g. 51, is formatted into the error message.
                            if("0".equals(transaction_response_code)){
                                OsLocalService.MessageBox(ctx, "Оплата прошла успешно.");
                                OsLocalService.DataSources.SetAmount(_client, _key, amount);
                                if (ctx instanceof OsLocalService.IContentChanged){
                                    ((OsLocalService.IContentChanged)ctx).RefreshData();
                                }
                            } else {
                                OsLocalService.MessageBox(ctx, String.format("Оплата завершилась ошибкой %s.",transaction_response_code));
                            }

                            // RESULT_OK is set for any PaymentSuccess, whatever the response code.
                            PaymentActivity.this.setResult(Activity.RESULT_OK);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Without a slip there is nothing to show.
                                    if(order_info.isEmpty()) return;

                                    new AlertDialog.Builder(activity)
                                            .setTitle("Слип чек")
                                            .setMessage(order_info)
                                            // Specifying a listener allows you to take an action before dismissing the dialog.
                                            // The dialog is automatically dismissed when a dialog button is clicked.
                                            .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                }});

                            // finish runs right away, while the slip dialog above was only queued
                            // on the UI thread.
                            PaymentActivity.this.finish();
                            _inProcess = false;

                        } else if(status == PMEngine.PMStatus.PaymentFailed){

                            // Logs and shows the failure, then frees the screen for another
                            // attempt.
                            doToast("Платеж не прошел.");
                            _inProcess = false;
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    // Any other status is shown by its name in the shared progress
                                    // dialog, which stays up until an error or success hides it.
                                    dialog.setMessage(status.toString());
                                    dialog.show();

                                }});

                        }
                    }
                };

                PMStartPurchaseModel model = new PMStartPurchaseModel();
                // The amount text is parsed as a double, e.g. "150.50" becomes 150.5.
                model.amount = Double.valueOf(txtAmount.getText().toString());
                model.describe = "";
                model.email = "";
                model.phone = "";
                model.device = selectedReader;

                try {
                    // Only an exception thrown synchronously by purchase is caught here; later
                    // outcomes arrive through PMEngine.Events.
                    PMEngine.purchase(getApplicationContext(),model);

                } catch (Exception err) {

                    err.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Не удалось произвести покупку: " + err.toString(),
                            Toast.LENGTH_LONG).show();
                    _inProcess = false;
                    return;
                }

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only a cancel from SignatureActivity is handled; other results leave the purchase to the
        // engine callbacks.
        if(resultCode == RESULT_CANCELED){
            doToast("Платеж отменен");
            _inProcess = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Logs the message with client and key -1, then shows it on the UI thread, so engine callbacks
     * on other threads can call it.
     */
    private void doToast(String message) {

        OsLocalService.DataSources.AddLog(-1, -1, "paymentStatus: " + message);

        final String txt = message;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_toast == null)
                     _toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG);

                _toast.setText(txt);
                _toast.show();
             }
        });

    }

    private void updateCompleted(DialogHelper dh, Context who, String message){

        final String txt = message;

        dh.DismissProgressDialog();
        DialogHelper.ShowMessageDialog(who, txt);
        PMEngine.disconnectReader();

    }

    /**
     * Reports a failed reconnect before an update and closes the progress dialog; its callers
     * disconnect the reader themselves.
     */
    final void failConnectUpdate(Context who){

        Toast.makeText(who,
        "Не удалось подключиться к терминалу.",
                Toast.LENGTH_LONG).show();
        dh.DismissProgressDialog();

    }

    /**
     * Finishes an update check on the UI thread: re-enables the button, marks the load toast
     * successful, then either offers the update or says there is none and disconnects. Accepting
     * reconnects to selectedReader and starts PMEngine.updateReader, whose outcome arrives through
     * readerUpdateEvents.
     */
    final void requestUpdate(Context who, Boolean is_need){

        runOnUiThread(new Runnable() {
            public void run() {

                checkupdatesButton.setEnabled(true);
                lt.success();

                if(is_need){
                    dh.ShowAskDialog(PaymentActivity.this,
                    "Для вашего ридера доступны обновления. Обновить сейчас?",
                    new DialogInterface.OnClickListener() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            dh.ShowProgressDialog(PaymentActivity.this);

                            dialogInterface.dismiss();

                            if(selectedReader != null) {

                                // A fresh connection is made before updating; a non-empty string
                                // result means connected, as for the check button.
                                Flowable flowable = PMEngine.connectReaderRx(who, selectedReader)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread());

                                flowable.subscribe(
                                result -> {
                                        if ( ((String) result).length() > 0 )
                                            PMEngine.updateReader(selectedReader);
                                        else{
                                            failConnectUpdate(who);
                                            PMEngine.disconnectReader();
                                        }

                                    },
                                throwable -> {

                                        if(checkupdatesButton != null)
                                            checkupdatesButton.setEnabled(true);

                                        if(lt != null)
                                            lt.error();

                                        failConnectUpdate(who);
                                        PMEngine.disconnectReader();

                                    }
                                );

                            }

                        }},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Declining closes any progress dialog and the reader link opened for
                            // the check.
                            dh.DismissProgressDialog();
                            PMEngine.disconnectReader();
                        }});
                }
                else{
                    Toast.makeText(who,
                    "Для вашего ридера нет обновлений.",
                            Toast.LENGTH_LONG).show();
                    PMEngine.disconnectReader();
                }
            }
        });

    } //final void requestUpdate

}
