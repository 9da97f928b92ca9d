/*
 * Client-side wrapper over the payment REST API that builds request models from caller arguments,
 * device details and location, sends them through the BaseWebService send helpers, and reports
 * results through Events. Most operations start a new Thread per call and return at once.
 * getSlipCheque and checkCardRejectStatus block the caller instead, and checkUpdates returns a
 * Flowable that performs its request when subscribed. Login and GetUser fill the shared
 * CurrentUser and access_token fields. A null response produces no callback except in
 * paymentPurchase, which reports paymentFailed(null).
 */
package ru.elsatra.PMCore.Network.Rest;

import android.os.Build;

import io.reactivex.Emitter;
import io.reactivex.Flowable;

import java.util.Calendar;

import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Helpers.LocationHelper;
import ru.elsatra.PMCore.Network.Rest.Models.PMCurrency;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardVerificationRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetDayOrdersRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GetUserRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.GiftDecodeRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.LoginRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderReversalRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.OrderSlipRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.PaymentRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardRejectStatusResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckUpdatesResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.ReversalResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SignResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.TransactionType;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;

abstract class BaseApiManager extends BaseWebService {
    /**
     * Optional listener. Every callback site checks it for null, so leaving it unset just drops
     * the results.
     */
    public ApiEvents Events;
    protected String Locale;
    public LoginResponse CurrentUser;
    /**
     * Starts as the build-selected TMS host. checkUpdates can replace it with PMEngine's URL in
     * dev builds, and that replacement then stays for later calls.
     */
    private String tmsURL = BuildHelper.TMSServer;

    private double lat;
    private double lng;

    BaseApiManager(String locale)
    {
        Locale = locale;
    }

    public void Login(final String phoneId, final String appToken, final String username, final String password, final String appName)
    {
        ClientParams cp = new ClientParams();
        final LoginRequest request = new LoginRequest();
        request.app_token = appToken;
        request.login = username;
        request.password = password;
        request.locale = Locale;
        request.phoneId = phoneId;
        // Fills the process-wide phoneId only while it is still empty, so a later login with a
        // different phoneId does not replace it.
        if (ClientParams.phoneId.equals(""))
            ClientParams.phoneId = phoneId;

        request.client_os = "Android " + Build.VERSION.RELEASE;
        // The SDK version and flavor tag are literal here and are not read from BuildHelper.
        // Example: appName "Cashier" gives "Cashier | SDK 1.2.1 srvProd".
        request.client_app_version = appName + " | SDK 1.2.1 srvProd";
        request.client_device_name = cp.getDeviceName();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread. A null result leaves CurrentUser, access_token and
                // the listener untouched.
                LoginResponse result = SendPostAndProcess("login", request, LoginResponse.class);
                if(result != null) {
                    // A response without currency gets RUB with the ₽ sign, and a KZT currency
                    // gets ₸ only when the server sent an empty symbol.
                    if(result.currency == null)
                    {
                        result.currency = new PMCurrency();
                        result.currency.code = "RUB";
                        result.currency.symbol = "₽";
                    }
                    else if(result.currency.code.equals("KZT") && result.currency.symbol.isEmpty())
                        result.currency.symbol = "₸";

                    // CurrentUser and access_token are written on this worker thread before
                    // loginSuccess fires, so a listener can read them inside the callback.
                    CurrentUser = result;
                    access_token = result.access_token;
                    if (Events != null)
                        Events.loginSuccess();
                }
            }
        }).start();
    }

    public void GetUser(final String phoneId, final String accessToken)
    {
        // The token is stored synchronously, before the request thread starts, rather than taken
        // from the response as in Login.
        access_token = accessToken;
        final GetUserRequest request = new GetUserRequest();
        request.phoneId = phoneId;
        if (ClientParams.phoneId.equals(""))
            ClientParams.phoneId = phoneId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResponse result = SendPostAndProcess("get_user", request, LoginResponse.class);
                // Uses the same currency defaulting as Login, except that KZT always gets ₸ here,
                // overwriting any symbol the server sent. access_token is not refreshed from the
                // response.
                if(result != null) {
                    if(result.currency == null)
                    {
                        result.currency = new PMCurrency();
                        result.currency.code = "RUB";
                        result.currency.symbol = "₽";
                    }
                    else if(result.currency.code.equals("KZT"))
                        result.currency.symbol = "₸";
                    CurrentUser = result;
                    if (Events != null)
                        Events.loginSuccess();
                }
            }
        }).start();
    }

    public void CheckCardVerification(final Readers model_id, final String readerSn
            , final String iceData1, final String iceData2
    )
    {
        final CheckCardVerificationRequest request = new CheckCardVerificationRequest();
        request.device_ice_data1 = iceData1;
        request.device_ice_data2 = iceData2;
        request.device_serial = readerSn;
        // The wire model id is the enum ordinal, so reordering or inserting Readers constants
        // changes the ids sent here and in paymentPurchase.
        request.device_model_id = model_id.ordinal();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckCardVerificationResponse result = SendPostAndProcess("checkcvm", PMEngine.getAnswer(), request, CheckCardVerificationResponse.class);
                if (result != null && Events != null)
                    Events.CVMCheckResult(result);
            }
        }).start();
    }

    public void paymentPurchase(String phoneId, String appName, final TransactionType type, final Readers model_id, final String readerSn
            , final PMStartPurchaseModel model, final String card, final String iceData1
            , final String iceData2, final byte[] Sign, final Object paymentInfo)
    {
        ClientParams cp = new ClientParams();

        final PaymentRequest request = new PaymentRequest();
        request.payment_amount = model.amount;
        // Location is sampled from the LocationHelper singleton when the request is built, not
        // when it is sent.
        request.payment_lat = LocationHelper.getInstance().latitude;
        request.payment_lng = LocationHelper.getInstance().longitude;
        request.payment_description = model.describe;
        request.customer_email = model.email;
        request.customer_phone = model.phone;
        request.device_serial = readerSn;
        request.device_model_id = model_id.ordinal();
        request.client_os = "Android " + Build.VERSION.RELEASE;
        request.client_app_version = appName + " | SDK 1.2.1 srvProd";
        request.client_device_name = cp.getDeviceName();
        request.payment_info = model.addInfo;
        request.merchant_id = model.merchantId;
        request.terminal_id = model.terminalId;
        request.phoneId = phoneId;
        // A non-null card string wins and goes into device_ice_data1 alone. The ice data is used
        // only when both parts are non-null; otherwise neither field is set.
        if (card != null)
            request.device_ice_data1 = card;
        else if(iceData1 != null && iceData2 != null) {
            request.device_ice_data1 = iceData1;
            request.device_ice_data2 = iceData2;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseResult result;
                // With a signature, the raw bytes are uploaded first and the returned id becomes
                // customer_sign. The purchase is sent only if that upload yields an id.
                if(Sign != null){
                    SignResponse signResponse = SendRawPostAndProcess("sign", Sign, SignResponse.class);
                    if(signResponse != null && signResponse.id != null){
                        request.customer_sign = signResponse.id;
                        result = SendPostAndProcess("purchase", request, PurchaseResult.class);
                    }else{
                        if(Events != null)
                            BaseEvents.OnEventOccured(-1001, "Не удалось отправить подпись");
                        result = null;
                    }
                }else{
                    result = SendPostAndProcess("purchase", request, PurchaseResult.class);
                }

                if (result != null) {
                    // A non-zero code means the purchase failed. A failure still carrying
                    // response_code 0 is rewritten to -2 with a no-bank-response description, so a
                    // non-null result passed to paymentFailed never has response_code 0. Example:
                    // code 5 with response_code 0 becomes response_code -2.
                    if(result.code != 0) {
                        if(result.response_code == 0){
                            result.response_code = -2;
                            result.response_description = "Нет ответа от банка";
                        }
                        if(Events != null)
                            Events.paymentFailed(result);
                    }
                    else{
                        if(Events != null)
                            Events.paymentSuccess(result);
                    }
                } else {
                    if(Events != null)
                        Events.paymentFailed(null);
                }
            }
        }).start();
    }

    public void getMonthPayments()
    {
        Calendar calendar =  Calendar.getInstance();
        // The window covers the last 30 days up to now. Example: called at 12:00 on day D,
        // date_from is 12:00 on D-30 and date_to is a fresh now taken a moment later.
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        GetDayOrdersRequest request = new GetDayOrdersRequest();
        request.date_from = calendar.getTime();
        request.date_to = Calendar.getInstance().getTime();

        new Thread(new Runnable() {
            @Override
            public void run() {
                GetPaymentsResponse result = SendPostAndProcess("payments", request, GetPaymentsResponse.class);
                if (result != null && Events != null)
                    Events.getPaymentsResult(result);
            }
        }).start();
    }

    public void paymentReversal(final String trans_id)
    {
        // Fired synchronously on the caller's thread before the request thread starts, so it comes
        // before any OrderReversaled.
        if (Events != null)
            Events.OrderReversalStarted();
        final OrderReversalRequest request = new OrderReversalRequest();
        request.trans_id = trans_id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReversalResponse result = SendPostAndProcess("reversal", request, ReversalResponse.class);
                if (result != null && Events != null)
                    Events.OrderReversaled(result.trans_id, result.response_code);
            }
        }).start();
    }

    /**
     * Blocks the caller until SendPostAndProcess returns and hands back its result directly,
     * without any Events callback.
     */
    public SlipResponse getSlipCheque(String trans_id)
    {
        final OrderSlipRequest request = new OrderSlipRequest();
        request.trans_id = trans_id;
        return SendPostAndProcess("getslipcheque", request, SlipResponse.class);
    }

    public void GiftDecode(final String readerSn, final String magdata, int modelId) {
        final GiftDecodeRequest request = new GiftDecodeRequest();
        request.sn = readerSn;
        request.ice_data1 = magdata;
        request.device_model_id = modelId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                GiftDecodeResponse result = SendPostAndProcess("gift_decode", request, GiftDecodeResponse.class);
                if (result != null && Events != null)
                    Events.GiftDataResult(result);
            }
        }).start();
    }

    /**
     * Example: manufacturer "samsung" with model "SM-G960F" gives "Samsung SM-G960F". When the
     * model already starts with the manufacturer (a case-sensitive check), only the model is used,
     * so the brand is not repeated.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is. Null or empty input yields an
     * empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Synchronous like getSlipCheque, so it runs on the calling thread.
     */
    public CheckCardRejectStatusResponse checkCardRejectStatus(final CheckCardRejectStatusRequest request) {
            CheckCardRejectStatusResponse result = SendPostAndProcess("ic_cid_check", request, CheckCardRejectStatusResponse.class);
            return result;
    }

    /**
     * The serial is parsed as hex on the caller's thread. A non-hex value, or one beyond the
     * signed 64-bit range, throws NumberFormatException before any Flowable exists. Letters come
     * out lowercase, so "000A1F" becomes "a1f".
     */
    public Flowable<Object> checkUpdates(String device) {
            // normalize the hex serial (drops leading zeros)
            device = Long.toHexString(Long.parseLong(device, 16));
            final String terminal = device;
            return Flowable.generate((Emitter<Object> obemitter) -> {
                // Checked on each subscription. Only dev builds use a non-null PMEngine TMS URL.
                if (BuildHelper.isDev && PMEngine.getTmsURL() != null)
                    tmsURL = PMEngine.getTmsURL();
                try {
                    Object result = GetProcess(tmsURL + "/v1/devices/" + terminal + "/info", CheckUpdatesResponse.class);
                    obemitter.onNext(result);
                    // Calling onComplete right after onNext makes each subscription emit exactly
                    // one item, since generate stops invoking the generator after completion.
                    obemitter.onComplete();
                } catch (Exception ex) {
                    // Any failure inside the try is replaced by a generic connection-error
                    // message, and the original exception is dropped.
                    obemitter.onError(new Throwable("Ошибка интернет подключения"));
                }
                });
    }
}
