package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import hosts.PaymentApi;
import hosts.RfcommDevices;
import hosts.WelberaReaderDevice;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PMCore.Reporting.ReportSinglton;
import ru.elsatra.PMCore.Update.UpdaterEvents;

/** PMEngine's calls as a library caller makes them, against the payment service and reader stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevices.ShadowRfcommDevice.class)
public class PMEngineCallsTest {
    /**
     * Callbacks can come from other threads, so the list is synchronized; each entry is the
     * callback's object, a status, or a short string such as "transId:code" or "error 404".
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    PaymentApi api;
    WelberaReaderDevice reader;
    BluetoothDevice device;
    Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        api = new PaymentApi("1.0.0", Collections.emptyList());
        reader = new WelberaReaderDevice("1234567890", "Vi218", "1.0.0");
        // The reader answers as the paired device "Vi218-0077", the name getDevices is expected to
        // return.
        device = RfcommDevices.pair("00:11:22:33:44:77", "Vi218-0077", reader);
        PMEngine.setAddress(api.url());
        PMEngine.setKabuki(api.url());
        // The TMS URL drops one trailing slash, so an address ending in "/" is passed without it;
        // BuildHelper.TMSServer then takes the same value.
        PMEngine.setTmsURL(api.url().replaceAll("/$", ""));
        BuildHelper.TMSServer = PMEngine.getTmsURL();
        PMEngine.init(context, null, "test", "ru");
        PMEngine.updaterEvents = new UpdaterEvents();
        PMEngine.Events = new PMEngineEvents() {
            public void loginSuccess(LoginResponse userInfo) { events.add(userInfo); }
            public void paymentStatusUpdated(PMEngine.PMStatus status, Object info) { events.add(status); }
            public void getPaymentsResult(GetPaymentsResponse result) { events.add(result); }
            public void reversalPaymentResult(String transId, int code) { events.add(transId + ":" + code); }
            public void giftDataReceived(String giftData) { events.add("gift " + giftData); }
            public void errorOccured(int code, String description) { events.add("error " + code); }
            public void deviceScanFinished() { events.add("scan finished"); }
        };
        PMEngine.login(PaymentApi.LOGIN, PaymentApi.PASSWORD);
        // The token login test reads PMEngine.CurrentUser once this wait has seen the
        // LoginResponse.
        AppRunner.waitFor(() -> events.stream().anyMatch(e -> e instanceof LoginResponse));
    }

    @After
    public void tearDown() throws Exception {
        api.close();
    }

    /**
     * Waits until some event is of the type, then returns the earliest such event in list order;
     * the trailing throw is reached only if none is found after the wait.
     */
    private <T> T await(Class<T> type) {
        AppRunner.waitFor(() -> events.stream().anyMatch(type::isInstance));
        for (Object e : events)
            if (type.isInstance(e))
                return type.cast(e);
        throw new AssertionError();
    }

    @Test
    public void historyAndReversalOfAPurchaseMadeBefore() {
        reader.present(WelberaReaderDevice.Card.chip("4276000000000001"));
        PMStartPurchaseModel model = new PMStartPurchaseModel();
        model.amount = 250;
        model.device = device;
        // Clearing before the purchase keeps earlier events out of the wait for PaymentSuccess.
        events.clear();
        PMEngine.purchase(context, model);
        AppRunner.waitFor(() -> events.contains(PMEngine.PMStatus.PaymentSuccess));

        PMEngine.getPayments();
        PurchaseResult paid = await(GetPaymentsResponse.class).payments.get(0);
        assertEquals(250.0, paid.amount, 0);
        // Reversing the same transaction twice is expected to succeed with code 0 the first time
        // and to report error 404 the second.
        PMEngine.paymentReversal(paid.trans_id);
        AppRunner.waitFor(() -> events.contains(paid.trans_id + ":0"));
        events.clear();
        PMEngine.paymentReversal(paid.trans_id);
        AppRunner.waitFor(() -> events.contains("error 404"));
    }

    @Test
    public void tokenLoginGiftCardRejectCheckConnectionDevicesAndReport() {
        String token = PMEngine.CurrentUser.access_token;
        events.clear();
        PMEngine.login(token);
        assertEquals(token, await(LoginResponse.class).access_token);

        reader.present(WelberaReaderDevice.Card.magstripe("6000111122223333"));
        // The magstripe card presented just before is what getGiftData is expected to read back in
        // the "gift" event.
        PMEngine.getGiftData(context, device);
        AppRunner.waitFor(() -> events.contains("gift 6000111122223333=2812"));

        CheckCardRejectStatusRequest request = new CheckCardRejectStatusRequest();
        request.device_ice_data1 = "5A084276000000000002";
        assertTrue(PMEngine.checkCardRejectStatus(request).rejected);

        events.clear();
        PMEngine.connectReader(context, device);
        AppRunner.waitFor(() -> events.contains(PMEngine.PMStatus.ReaderConnectionSuccess));
        assertEquals("499602d2", PMEngine.getReaderSn());
        // After cancelPurchase the engine is expected to hold no reader.
        PMEngine.cancelPurchase();
        assertNull(PMEngine.getReader());

        assertEquals(Collections.singletonList("Vi218-0077"), PMEngine.getDevices());

        // the websocket connection used by the firmware update is closed by its disconnect
        assertEquals("499602d2", PMEngine.connectReaderRx(context, device).blockingFirst());
        assertTrue(PMEngine.disconnectReaderRx().blockingFirst());

        // a scan that ends stops listening for its end
        events.clear();
        // The broadcast marks Bluetooth discovery ending; idling the main looper delivers it,
        // after which exactly one "scan finished" event is expected and no receiver for that
        // action may remain registered.
        PMEngine.beginScanDevices(context);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("scan finished"), events);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).isEmpty());

        ReportSinglton.report.setSend(true).setMessage("reader 499602d2 ok").Send();
        AppRunner.waitFor(() -> api.reports.stream().anyMatch(r -> r.contains("reader 499602d2 ok")));
    }
}
