package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import m4bank.ru.icmplibrary.ExternalIcmpCallbackReceiver;
import m4bank.ru.icmplibrary.IcmpController;
import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.dto.TransactionResultData;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;

@RunWith(RobolectricTestRunner.class)
public class IcmpPaymentTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;
    /**
     * Bluetooth address of the paired terminal; only its last byte varies, taken as
     * System.nanoTime modulo 256 and printed as two hex digits, so 10 gives "0A".
     */
    String terminal;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        // each test pairs a terminal of its own, with a journal of its own
        terminal = String.format("00:11:22:33:44:%02X", (int) (System.nanoTime() % 256));
        // the ICMP library keeps the adapter of an earlier test in a static
        java.lang.reflect.Field adapter = m4bank.ru.icmplibrary.BluetoothManager.class.getDeclaredField("adapter");
        // setAccessible lets the reflected field be written whatever its access, and null serves
        // as the instance because the field is static.
        adapter.setAccessible(true);
        adapter.set(null, null);
        // The shadow adapter is enabled and given exactly one bonded device, the single entry
        // pickTerminalAndWait expects at the top of the list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(terminal);
        // The name shows in the list entry as the address followed by " - iCMP-122", and as the
        // part number in the controller test's device information.
        shadowOf(device).setName("iCMP-122");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        app = new AppRunner();
        ds = OsLocalService.DataSources;
        ((EditText) app.main.findViewById(R.id.txtBankKey)).setText("sber");
        // The bank key is already typed on the main screen when load runs.
        app.load(service.url, "2026-12-17", "101");
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }

    /** Picks the paired terminal from the list and waits for the operation's message. */
    private String pickTerminalAndWait() {
        // Idling the main looper lets the terminal list dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(terminal + " - iCMP-122", list.getListView().getAdapter().getItem(0));
        // Resetting before the click makes the wait below see only dialogs opened after the
        // terminal is chosen.
        ShadowAlertDialog.reset();
        shadowOf(list).clickOnItem(0);
        // The wait ends on the first dialog with a message view that is not a ProgressDialog, so a
        // progress dialog shown while the terminal works is passed over.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return AppRunner.message();
    }

    private GoodsActivity goods() {
        // Route index 0 opens the goods of point 501/1, on which the payment amounts are checked.
        return AppRunner.openGoods(app.openRoute(), 0);
    }

    @Test
    public void paymentFromTheGoodsScreenRecordsResponseAndAmount() {
        GoodsActivity goods = goods();
        ShadowAlertDialog.reset();
        goods.findViewById(R.id.btnPay).performClick();
        assertEquals("Оплата прошла успешно.", pickTerminalAndWait());
        assertEquals("12345.67", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));
        String response = AppRunner.terminalResponse();
        assertTrue(response, response != null && response.startsWith("amount:12345.67;uniqueID:") && response.contains("resultCode=0")
                && response.contains("terminalNumber='10203040'") && response.contains("ОДОБРЕНО"));
    }

    @Test
    public void declinedPaymentRecordsNoAmountAndTheNextGoesThrough() {
        GoodsActivity goods = goods();
        SberbankReader reader = new SberbankReader(goods);
        ShadowAlertDialog.reset();
        // A failed operation must leave the amount field empty and must not stop the next Pay on
        // the same reader, which is expected to succeed with 42.00.
        reader.Pay(goods, 501, 1, "1000000000.00");
        assertEquals("Операция завершилась ошибкой.", pickTerminalAndWait());
        assertEquals("", ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено"));
        reader.Pay(goods, 501, 1, "42.00");
        assertEquals("Оплата прошла успешно.", pickTerminalAndWait());
    }

    @Test
    public void reconciliationPrintsTheDayTotals() {
        GoodsActivity goods = goods();
        ShadowAlertDialog.reset();
        // With a terminal of its own per test, the reconciliation totals are expected to count
        // only this single payment of 150.50.
        new SberbankReader(goods).Pay(goods, 501, 1, "150.50");
        pickTerminalAndWait();
        // Reconciliation starts from the main screen and goes through the same terminal list as a
        // payment.
        app.main.findViewById(R.id.btnReconciliation).performClick();
        String msg = pickTerminalAndWait();
        assertTrue(msg, msg.startsWith("Операция сверки прошла успешно.") && msg.contains("Операций: 1") && msg.contains("Сумма: 150.50"));
    }

    @Test
    public void controllerCallsComeBackToTheirCallbacks() {
        // Callbacks may run on other threads, so events is a synchronized list and each step waits
        // until it has grown by exactly one entry before checking that entry.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        Thread caller = Thread.currentThread();
        IcmpController controller = new IcmpController();
        controller.init(RuntimeEnvironment.getApplication(), new ExternalIcmpCallbackReceiver() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onConnectionError(String messageError) { events.add(messageError); }
            // The device list is replaced by a marker string when it arrives on the test's own
            // thread, so matching events.get(0) against the list also proves it came on another
            // thread.
            public void onDeviceList(List<String> devices) { events.add(Thread.currentThread() == caller ? "on the caller's thread" : devices); }
            public void onDeviceInformationReceived(InformationResultData data) { events.add(data.getSn() + "/" + data.getPn()); }
            public void onTransactionCompleted(TransactionResultData data) { events.add(data); }
            public void onTransactionDecline(TransactionResultData data) { events.add("declined " + data.getResultCode()); }
            public void onTransactionError(TransactionResultData data) { events.add("error"); }
            public void onMerchantIdGroupCompleted(MerchantIdResultData data) { events.add(data.getMerchantIdDataList()); }
            public void onMerchantIdGroupError() { events.add("merchant error"); }
        });
        // connect and the device choice work on threads of their own and answer through the callbacks
        controller.connect();
        AppRunner.waitFor(() -> events.size() == 1);
        assertEquals(Collections.singletonList(terminal + " - iCMP-122"), events.get(0));
        controller.selectDeviceFromList(terminal + " - iCMP-122");
        AppRunner.waitFor(() -> events.size() == 2);
        assertEquals("connected", events.get(1));

        controller.getInformation();
        AppRunner.waitFor(() -> events.size() == 3);
        // The serial number is expected to be the terminal address without its colons, and the
        // part number the device name.
        assertEquals(terminal.replace(":", "") + "/iCMP-122", events.get(2));

        TransactionInputData payment = new TransactionInputData();
        payment.setIcmpOperationType(IcmpOperationType.PAYMENT);
        payment.setAmount("20000");
        payment.setCurrencyCode("643");
        controller.makeTransaction(payment);
        AppRunner.waitFor(() -> events.size() == 4);
        TransactionResultData paid = (TransactionResultData) events.get(3);
        assertEquals("0", paid.getResultCode());
        assertTrue(paid.getReceipt(), paid.getReceipt().contains("ОДОБРЕНО"));

        TransactionInputData refund = new TransactionInputData();
        refund.setIcmpOperationType(IcmpOperationType.REFUND);
        refund.setAmount("5000");
        // The refund refers to the payment by its RRN; the same input sent again as a reversal is
        // expected to be declined with result code 12.
        refund.setOperationNumber(paid.getRrn());
        controller.makeTransaction(refund);
        AppRunner.waitFor(() -> events.size() == 5);
        assertEquals("0", ((TransactionResultData) events.get(4)).getResultCode());

        refund.setIcmpOperationType(IcmpOperationType.REVERSAL);
        controller.makeTransaction(refund);
        AppRunner.waitFor(() -> events.size() == 6);
        assertEquals("declined 12", events.get(5));

        // Two merchant ids are expected for the terminal; disconnect then ends the sequence as the
        // eighth event.
        controller.getMerchantIdGroup();
        AppRunner.waitFor(() -> events.size() == 7);
        assertEquals(java.util.Arrays.asList("10203040", "10203041"), events.get(6));

        controller.disconnect();
        AppRunner.waitFor(() -> events.size() == 8);
        assertEquals("disconnected", events.get(7));
    }
}
