/*
 * Drives the card-payment flow end to end under Robolectric. setUp starts the data service and a
 * payment API, pairs a simulated card reader, loads route 101 and opens the goods screen of its
 * first point. The helpers build on each other: pay calls paymentScreen, which calls login, so
 * each test stops at the step it needs. The payment tests then check the activity result code, the
 * terminal response string, the received amount stored for client 501 and, where relevant, what
 * reached the data service. Other tests cover a reader firmware update, scanning for readers and a
 * failed sign-in.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import hosts.PaymentApi;
import hosts.RfcommDevices;
import hosts.WelberaReaderDevice;
import ru.elsatra.PMCore.PMEngine;

/**
 * The shadow class from RfcommDevices handles RFCOMM devices, so the reader paired in setUp is the
 * one the app talks to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevices.ShadowRfcommDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPaymentTest {
    /**
     * Data service at service.url; tests query its store with SQL through stored.
     */
    DataServiceStandIn service;
    PaymentApi api;
    WelberaReaderDevice reader;
    AppRunner app;
    osDataSources ds;
    GoodsActivity goods;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        // The payment API is built with version 1.1.0 and a list of command strings; the firmware
        // test expects the reader to report that same version after updating from 1.0.0.
        api = new PaymentApi("1.1.0", Arrays.asList("80500100000400000008", "805002000008465720312E312E30", "80500300"));
        reader = new WelberaReaderDevice("1234567890", "Vi218", "1.0.0");
        // The pairing name equals the pay device set below, which is how the app finds this
        // reader.
        RfcommDevices.pair("00:11:22:33:44:66", "Vi218-0042", reader);
        // A fixed ANDROID_ID makes any value the app derives from the device id the same in every
        // run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        app = new AppRunner();
        ds = OsLocalService.DataSources;
        ((EditText) app.main.findViewById(R.id.txtBankKey)).setText("reader");
        app.load(service.url, "2026-12-17", "101");
        // These settings are written after load, into the data sources the load has just filled.
        ds.setSettingsValue("PayServer", api.url());
        ds.setPayDevice("Vi218-0042");
        // Position 0 of the route list opens the goods of client 501, whose received amount the
        // payment tests check.
        goods = AppRunner.openGoods(app.openRoute(), 0);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        api.close();
        service.close();
    }

    /** The pay button, then the sign-in; returns the sign-in screen. */
    private LoginActivity login(String password) {
        goods.findViewById(R.id.btnPay).performClick();
        LoginActivity login = AppRunner.next(goods, LoginActivity.class);
        ((TextView) login.findViewById(R.id.txtLogin)).setText(PaymentApi.LOGIN);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        // Returns without waiting: callers wait either for the next started activity or for a
        // toast, depending on whether the sign-in should pass.
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The payment screen, after a successful sign-in. */
    private PaymentActivity paymentScreen() {
        LoginActivity login = login(PaymentApi.PASSWORD);
        // Sign-in answers asynchronously; peekNextStartedActivity does not consume the intent, so
        // AppRunner.next can still take it.
        AppRunner.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return AppRunner.next(login, PaymentActivity.class);
    }

    private PaymentActivity pay() {
        PaymentActivity payment = paymentScreen();
        // 12345.67 is the amount each successful test later finds stored as received for client
        // 501.
        assertEquals("12345.67", ((TextView) payment.findViewById(R.id.txtAmount)).getText().toString());
        payment.findViewById(R.id.btnPurchase).performClick();
        return payment;
    }

    @Test
    public void chipPurchaseIsRecordedAndUploaded() {
        // The card is presented before pay, so it is already on the reader when the purchase
        // starts.
        reader.present(WelberaReaderDevice.Card.chip("4276000000000001"));
        PaymentActivity payment = pay();
        AppRunner.waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The response is a semicolon-separated list of key:value pairs; code 0 and transaction
        // T000001 mark the approved chip purchase, and the whole response is the failure message.
        assertTrue(AppRunner.terminalResponse(), AppRunner.terminalResponse().startsWith("transaction_response_code:0;extra:customer=7701000001;transaction_number:T000001;amount:12345.67;order_info:"));
        assertEquals("12345.67", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));

        // One background pass uploads the recorded response; afterwards the service's
        // terminal_responses table holds transaction T000001.
        OsLocalService.Instance.DoWork();
        assertTrue(service.stored("select resp from terminal_responses").contains("transaction_number:T000001"));
    }

    @Test
    public void purchaseWithoutSlipIsStillRecorded() {
        // With slipsDown set the test expects the same result code, response tail and stored
        // amount as the plain chip purchase.
        api.slipsDown = true;
        reader.present(WelberaReaderDevice.Card.chip("4276000000000001"));
        PaymentActivity payment = pay();
        AppRunner.waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertTrue(AppRunner.terminalResponse(), AppRunner.terminalResponse().endsWith("transaction_number:T000001;amount:12345.67;order_info:"));
        assertEquals("12345.67", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));
    }

    @Test
    public void declinedCardRecordsNoAmount() {
        // This card number, differing from the approved one only in its last digit, must end in
        // the failure toast, no terminal response and an empty received value.
        reader.present(WelberaReaderDevice.Card.chip("4276000000000002"));
        pay();
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Платеж не прошел.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppRunner.terminalResponse());
        assertEquals("", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));
    }

    @Test
    public void magstripeCardIsSignedThenCompleted() {
        reader.present(WelberaReaderDevice.Card.magstripe("4111111111111111"));
        PaymentActivity payment = pay();
        AppRunner.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        SignatureActivity signature = AppRunner.next(payment, SignatureActivity.class);
        // All three events share downTime t and are 10 ms apart, forming one down-move-up stroke
        // on the signature view.
        long t = SystemClock.uptimeMillis();
        signature.signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        ((android.view.ViewGroup) signature.signature.getParent()).getChildAt(1).performClick();
        // After the signature is confirmed the payment screen finishes on its own.
        AppRunner.waitFor(payment::isFinishing);
        // The card number appears masked: 4111111111111111 keeps its first six and last four
        // digits, giving 411111******1111.
        assertTrue(AppRunner.terminalResponse(), AppRunner.terminalResponse().contains("transaction_response_code:0") && AppRunner.terminalResponse().contains("411111******1111"));
        assertEquals("12345.67", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));
    }

    @Test
    public void offeredFirmwareIsInstalledThenNoMoreOffered() {
        // a reader whose serial in hex has its high bit set (b2d05e00)
        reader = new WelberaReaderDevice("3000000000", "Vi218", "1.0.0");
        // Pairing again under the same address and name points the pay device from setUp at this
        // reader.
        RfcommDevices.pair("00:11:22:33:44:66", "Vi218-0042", reader);
        PaymentActivity payment = paymentScreen();
        // the phone is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, so it is written by reflection for code that
        // checks the network by name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) payment.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Cleared first so the wait below can only see the offer dialog raised by the settings
        // button.
        ShadowAlertDialog.reset();
        payment.findViewById(R.id.btnSettings).performClick();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepts the offer shown in the latest dialog.
        AppRunner.press(null, DialogInterface.BUTTON_POSITIVE);
        // Cleared again so the next wait needs a new dialog, the completion message, not the offer
        // still recorded.
        ShadowAlertDialog.reset();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Обновление завершено.", AppRunner.message());
        assertEquals("1.1.0", reader.getFirmwareVersion());
        assertTrue(PMEngine.checkUpdateSuccess());

        // Toasts are cleared so the wait matches only the toast from this second click: once
        // installed, no update is offered.
        ShadowToast.reset();
        payment.findViewById(R.id.btnSettings).performClick();
        AppRunner.waitFor(() -> "Для вашего ридера нет обновлений.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void namelessScannedReaderCanBeChosenAndTheListRebuilt() {
        PaymentActivity payment = paymentScreen();
        payment.findViewById(R.id.buttonUpdateList).performClick();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // The broadcast is sent only after the scan has registered its receiver; sent earlier it
        // would reach nobody.
        AppRunner.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(found.putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        // Runs the main looper so the broadcast is delivered and the spinner rebuilt before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = payment.findViewById(R.id.spinner);
        // The scanned device has no name, so its entry at position 1 shows its address.
        assertEquals("00:11:22:33:44:55", spinner.getItemAtPosition(1));
        // The listener is called directly to select the scanned reader.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        // the list is built again
        payment.findViewById(R.id.buttonUpdateList).performClick();
        // After the list is rebuilt the stored pay device is empty.
        assertEquals("", ds.getPayDevice());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        LoginActivity login = login("wrong");
        AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось авторизоваться: Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        // the login is kept, the password only when its box is checked
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(login);
        assertEquals(PaymentApi.LOGIN, ds.getPayLogin());
        assertEquals("", ds.getPayPsw());
    }
}
