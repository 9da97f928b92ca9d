package ru.dorridex.osdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophCallback;
import com.obmeto.toph.kassa_lib.TophClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import hosts.KassaApp;
import hosts.LifePayApp;
import hosts.TophApp;

@RunWith(RobolectricTestRunner.class)
public class PaymentAppsTest {
    DataServiceStandIn service;
    AppRunner app;
    osDataSources ds;
    /**
     * Set by pay and used afterwards to deliver results and find the next started activity.
     */
    GoodsActivity goods;

    @Before
    public void setUp() throws Exception {
        service = new DataServiceStandIn();
        app = new AppRunner();
        ds = OsLocalService.DataSources;
    }

    @After
    public void tearDown() {
        app.close();
        service.close();
    }

    /** Loads the route with the bank key entered on the main screen, arrives at 501/1 and presses "pay". */
    private Intent pay(String bankKey) {
        ((EditText) app.main.findViewById(R.id.txtBankKey)).setText(bankKey);
        app.load(service.url, "2026-12-17", "101");
        goods = AppRunner.openGoods(app.openRoute(), 0);
        // Resetting dialogs before paying means AppRunner.message reads a dialog opened by this
        // payment.
        ShadowAlertDialog.reset();
        goods.findViewById(R.id.btnPay).performClick();
        return shadowOf(goods).getNextStartedActivity();
    }

    private String paid() {
        return ds.GetValue(501, 1, "яПРОЧИЕ", 324, "Получено");
    }

    @Test
    public void tophPaymentIsRecorded() {
        Intent request = pay("toph");
        // The amount is sent in hundredths: 12345.67 becomes 1234567.
        assertEquals(1234567L, request.getLongExtra("com.obmeto.toph.kassa_api.key.AMOUNT", 0));
        shadowOf(goods).receiveResult(request, TophApp.resultCode(request, true), TophApp.answer(request, true));
        assertEquals("Оплата прошла успешно.", AppRunner.message());
        assertEquals("12345.67", paid());
        assertEquals(0.0, Double.parseDouble(ds.GetValue(501, 1, "яПРОЧИЕ", 322, "Получено")), 0);
        assertTrue(AppRunner.terminalResponse().startsWith("amount:1234567;authCode:"));
    }

    @Test
    public void cashRegisterPaymentIsRecorded() throws Exception {
        Intent request = pay("kassa");
        assertEquals("ru.garvera.integration.action.PAYMENT", request.getAction());
        shadowOf(goods).receiveResult(request, Activity.RESULT_OK, KassaApp.answer(request, true));
        assertEquals("Оплата прошла успешно.", AppRunner.message());
        assertEquals("12345.67", paid());
        assertTrue(AppRunner.terminalResponse().contains("message:Чек пробит"));
    }

    @Test
    public void lifePayPaymentIsRecorded() {
        Intent request = pay("lifepay");
        shadowOf(goods).receiveResult(request, Activity.RESULT_OK, LifePayApp.answer(request, "0"));
        // The LifePay answer makes the goods screen start LifePayActivity; building it with that
        // intent and running setup completes the flow that shows the message.
        Robolectric.buildActivity(LifePayActivity.class, shadowOf(goods).getNextStartedActivity()).setup();
        assertEquals("Оплата прошла успешно.", AppRunner.message());
        assertEquals("12345.67", paid());
        assertEquals("transaction_response_code:0;amount:12345.67;order_info:LifePay order for 12345.67", AppRunner.terminalResponse());
    }

    @Test
    public void refusedPaymentsRecordNoAmount() throws Exception {
        Intent request = pay("toph");
        shadowOf(goods).receiveResult(request, TophApp.resultCode(request, false), TophApp.answer(request, false));
        assertEquals("Оплата не прошла: Отказано", AppRunner.message());

        // setBankKey switches payment apps without reloading the route, so the same goods screen
        // starts a different app on the next press.
        ds.setBankKey("kassa");
        goods.findViewById(R.id.btnPay).performClick();
        request = shadowOf(goods).getNextStartedActivity();
        shadowOf(goods).receiveResult(request, Activity.RESULT_OK, KassaApp.answer(request, false));
        assertEquals("Оплата не прошла: Недостаточно средств", AppRunner.message());

        ds.setBankKey("lifepay");
        goods.findViewById(R.id.btnPay).performClick();
        request = shadowOf(goods).getNextStartedActivity();
        // LifePay code "51" yields an error message naming that code, and after all three refusals
        // the amount field is still empty.
        shadowOf(goods).receiveResult(request, Activity.RESULT_OK, LifePayApp.answer(request, "51"));
        Robolectric.buildActivity(LifePayActivity.class, shadowOf(goods).getNextStartedActivity()).setup();
        assertEquals("Оплата завершилась ошибкой 51.", AppRunner.message());
        assertEquals("", paid());
    }

    @Test
    public void tophCancelAndCutOffComeBackToTheirCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TophClient toph = new TophClient(activity);
        List<Object> results = new ArrayList<>();
        TophCallback<SharedEntities.ResultCode> callback = new TophCallback<SharedEntities.ResultCode>() {
            @Override
            public void onResult(SharedEntities.ResultCode result) {
                results.add(result);
            }

            @Override
            public void onError(SharedEntities.ResultCode errorCode) {
                results.add("error " + errorCode);
            }
        };
        // 10.50 is sent as 1050; processActivityResult returns true for the request codes 300 and
        // 400 used here, and the success goes to onResult while the refusal reaches onError as
        // CANCELED.
        toph.cancelPayment(new BigDecimal("10.50"), "REF1", callback);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1050L, request.getLongExtra("com.obmeto.toph.kassa_api.key.AMOUNT", 0));
        assertTrue(toph.processActivityResult(300, TophApp.resultCode(request, true), TophApp.answer(request, true)));
        toph.cutOff(callback);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(toph.processActivityResult(400, TophApp.resultCode(request, false), TophApp.answer(request, false)));
        assertEquals("[SUCCESS, error CANCELED]", results.toString());
    }
}
