/*
 * Drives card-reader payments for an Android app through one static facade whose static fields
 * hold the session state that every call shares. This state includes the logged-in user, the
 * current reader and its serial, the purchase model, the EMV halves, raw magnetic data and the
 * signature. init must run first, because it creates the API manager and wires its callbacks to
 * the public Events listener. The normal order is login, then purchase. In purchase, validation
 * runs, then a worker thread builds a Vi218 reader, registers card callbacks and connects. Chip
 * data goes to a CVM check, which either submits the payment or asks for a signature that
 * continuePurchase sends. Gift-card decoding, the lazily created UpdateManager and Rx websocket
 * connect and disconnect variants use the same fields.
 */
package ru.elsatra.PMCore;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.welbera.keypos.BlueKeypos;

import io.reactivex.Flowable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.BaseReader;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Helpers.LocationHelper;
import ru.elsatra.PMCore.Network.Rest.ApiEvents;
import ru.elsatra.PMCore.Network.Rest.IBaseWebEvents;
import ru.elsatra.PMCore.Network.Rest.Models.Request_Lib;
import ru.elsatra.PMCore.Network.Rest.Models.Requests.CheckCardRejectStatusRequest;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardRejectStatusResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.TransactionType;
import ru.elsatra.PMCore.Network.Rest.PayMeApiManager;
import ru.elsatra.PMCore.Update.ManagerDataSource;
import ru.elsatra.PMCore.Update.UpdateManager;
import ru.elsatra.PMCore.Update.UpdaterEvents;
import ru.elsatra.PMCore.Update.UpdaterFabric;

public class PMEngine {

    public static String EXTRA_CONNECTED_ADDRESS;
    public static String EXTRA_DEVICE_ADDRESS;
    public static String EXTRA_DEVICE_NAME;

    /**
     * Receives every status, error and result notification. Every call site in this class checks
     * it for null, so leaving it unset silences notifications without failing.
     */
    public static PMEngineEvents Events;
    /**
     * Replaced by init with a fresh BlueKeypos built from the init context.
     */
    private static BlueKeypos keypos;
    public static void set_keypos(BlueKeypos _keypos) {
        keypos = _keypos;
    }
    public static BlueKeypos get_keypos() {
        return keypos;
    }

    /**
     * Base URL for reader updates. updateReader falls back to BuildHelper.TMSServer while this is
     * null.
     */
    private static String tmsURL;
    public static void setTmsURL(String url) {tmsURL = url;}
    public static String getTmsURL() {return tmsURL;}

    private static String answer = "";
    public static String getAnswer(){ return answer; }
    public static void setAnswer(String ans) {answer = ans;}

    /**
     * Toggled by offSSL and onSSL. This class only exposes the flag through getSSL.
     */
    private static boolean SSL = true;

    public static void offSSL() { SSL = false;}
    public static void onSSL () {SSL = true;}
    public static boolean getSSL() {return SSL;}

    private static String appName = "";

    public static String getAppName() {return appName;}

    /**
     * Created only in init, so login, purchase, payment queries and update checks all need init to
     * have run first.
     */
    private static PayMeApiManager apiManager;
    /**
     * deviceId is sent with login, user lookup and purchase requests, and init assigns it from
     * Settings.Secure.ANDROID_ID. appToken is stored by init and used only by the credential
     * login.
     */
    private static String deviceId, appToken;
    /**
     * Copied from apiManager in the loginSuccess callback. validatePurchaseModel reads its limits
     * and updateReader reads its access_token, so both need a completed login.
     */
    public static LoginResponse CurrentUser;

    private static String address;

    public static void setAddress(String addr) {address = addr;}
    public static String getAddress() { return address; }

    private static String kabuki;

    public static void setKabuki(String kab) {kabuki = kab;}

    public static String getKabuki() { return kabuki; }

    /**
     * Serial reported by the reader in ReaderReady. It is sent with CVM checks, purchases and gift
     * decoding, and the disconnect paths reset it to an empty string.
     */
    private static String readerSn = "";

    /**
     * The reader of the current operation. connectReader, getGiftData and purchase each replace it
     * with a new Vi218, and disconnectReader nulls it.
     */
    private static BaseReader reader;

    public static void setReader(BaseReader _reader) {
        reader = _reader;
    }

    public static BaseReader getReader() {
        return reader;
    }

    public static CheckVersionEvents checkversionEvents;

    /**
     * Reader model derived from the Bluetooth device. Each flow's callbacks switch on it, and
     * disconnectReader does not clear it.
     */
    private static Readers readerModelId;
    /**
     * Purchase data of the current operation. CVM-check and continuePurchase submissions send it
     * to the server, and disconnectReader keeps it.
     */
    private static PMStartPurchaseModel model;

    /**
     * Signature bytes sent with the purchase. Each flow clears it at its start, so the automatic
     * no-signature submission in CVMCheckResult normally sends null.
     */
    private static byte[] signature;
    /**
     * iceData1 and iceData2 hold the two underscore-separated halves of the Vi218 chip data. card
     * holds the raw magnetic data, and a non-null value marks the magnetic path, so the payment
     * result callbacks skip transactionResult.
     */
    private static String iceData1, iceData2, card;

    /**
     * Values passed to Events.paymentStatusUpdated to report the progress of connection, card
     * reading, signature and payment.
     */
    public enum PMStatus {
        ReaderConnecting,
        ReaderConnectionFailed,
        ReaderConnectionSuccess,
        ProcessingData,
        SignatureRequired,
        PaymentSuccess,
        PaymentFailed,
        Payment
    }

    private static String TAG = "PMEngine";

    public static ReaderUpdateEvents readerUpdateEvents;

    /**
     * Defaults to apache, and init switches it to okhttp.
     */
    public static Request_Lib choise_lib = Request_Lib.apache;

    private static boolean updates_requared = false;

    public static void setReaderSn(String serial){
        readerSn = serial;
    }

    public static void setTestDeviceId(String _deviceId){
        deviceId = _deviceId;
    }

    /**
     * Disconnects the reader if there is one and clears the serial and card data. It keeps model,
     * signature and readerModelId, which the next flow overwrites.
     */
    public static void disconnectReader(){
        if(reader!=null)
            reader.disconnect();
        reader = null;
        readerSn = "";
        iceData1 = null;
        iceData2 = null;
        card = null;
    }

    /**
     * Set only by the handler that overrideOnlinePIN installs, and read through getOnlinePIN.
     */
    private static Boolean OnlinePINEnabled = false;

    public static OnlinePINEvents onlinePINEvents;

    public static Boolean getOnlinePIN() {
        return OnlinePINEnabled;
    }

    /**
     * Shared UpdateManager created on first use by hasUpdate or getInfo. Later calls reuse it, and
     * the reader argument of those later calls is ignored.
     */
    private static UpdateManager upMan;
    public static UpdaterEvents updaterEvents;

    /**
     * Builds the manager on first call with the private preferences file
     * "ru.elsatra.PMCore.updater" and the given reader, then asks it whether an update exists.
     */
    public static Boolean hasUpdate(Context context, Vi218 reader) {
        if (upMan == null)
            upMan =
                    new UpdateManager(new UpdaterFabric(),
                            new ManagerDataSource(),
                            context.getSharedPreferences("ru.elsatra.PMCore.updater", Context.MODE_PRIVATE),
                            reader, context);
        return upMan.hasUpdate();
    }

    /**
     * Only forwards the flag, so hasUpdate or getInfo must already have created upMan.
     */
    public static void setUpdate(Context context, Vi218 reader, Boolean has_updates) {
        upMan.setUpdates(has_updates);
    }

    /**
     * If the manager reports the update as required, records a refusal and returns true, and
     * paymentSuccess then raises updateRequired. Otherwise it records an ignore and returns false.
     */
    private static Boolean checkCounter() { //false - update skip
        if (upMan.isUpdateRequired()) {
            refuseUpdate();
            return true;
        } else {
            ignoreUpdate();
            return false;
        }
    }

    /**
     * The private path, used by purchase, installs the online-PIN handler before the check, so the
     * transaction starts only when that handler fires. The public path leaves the current handler
     * in place.
     */
    private static void getInfo(Context context, Vi218 viReader, Boolean is_public) {

        if (!is_public)
            overrideOnlinePIN();

        if (upMan == null)
            upMan =
                    new UpdateManager(new UpdaterFabric(),
                            new ManagerDataSource(),
                            context.getSharedPreferences("ru.elsatra.PMCore.updater", Context.MODE_PRIVATE),
                            viReader, context);

        upMan.checkUpdatesFor(is_public);
    }

    /**
     * Runs the public update check. The cast means the reader must be a Vi218 instance.
     */
    public static void checkUpdates(Context context, BaseReader reader) {
        getInfo(context, (Vi218) reader, true);
    }

    /**
     * Requires upMan to exist, which means hasUpdate or an update check has already run.
     */
    public static Boolean getReceiveUpdates() { return upMan.getUpdatesFor(); }

    /**
     * Turns the management server URL into a websocket URL and hands it to the manager with the
     * user's access token, so login and a created upMan are both required.
     */
    public static void updateReader(BluetoothDevice device) {

        if (tmsURL == null)
            tmsURL = BuildHelper.TMSServer;

        Pattern wsprotocol = Pattern.compile("(http)(s)?");
        String tmsWSURL = wsprotocol.matcher(tmsURL).replaceFirst("ws$2");

        // Swaps the first occurrence of the default terminal host for its websocket counterpart.
        // Other hosts pass through unchanged.
        Pattern wsDomain = Pattern.compile("terminal.vendor.example");
        tmsWSURL = wsDomain.matcher(tmsWSURL).replaceFirst("ws-terminal.vendor.example");
        upMan.updateReader(tmsWSURL, device, CurrentUser.access_token);
    }

    public static void ignoreUpdate() {
        upMan.ignoreUpdate();
    }

    public static void refuseUpdate() {
        upMan.refuseUpdate();
    }

    public static Boolean checkUpdateSuccess() {
        return upMan.checkUpdateSuccess();
    }

    /**
     * Connects a reader without starting a transaction. ReaderReady only reports success and
     * stores the serial, and the card-data callbacks do nothing. The work runs on a new thread, so
     * the call returns at once.
     */
    public static void connectReader(final Context context, final BluetoothDevice device) {
        readerModelId = BaseBluetoothDevice.getDeviceModel(device);

        new Thread(new Runnable() {
            @Override
            public void run() {
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;

                // A fresh model holding only the device, so a later CVM-check submission would
                // send no amount from here.
                model = new PMStartPurchaseModel();
                model.device = device;

                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                // Only Vi218 gets a reader instance and an error hook, which forwards reader
                // errors to Events with code 0.
                switch (readerModelId) {
                    case Vi218:
                        reader = new Vi218();
                        Vi218 viReader = (Vi218) reader;
                        viReader.BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null) Events.errorOccured(0, message);
                            }
                        };
                        break;
                }
                // Callbacks must be attached before initConnection so that the ready and error
                // events are delivered.
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String serial) {
                        try {
                            if (Events != null)
                                Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);

                            readerSn = serial;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void CardInserted() { }

                    @Override
                    public void ICDataReceived(String token, String tlvdata, CardTypes cardType, String last4Digits) { }

                    @Override
                    public void MagDataReceived(String token, String magdata) { }

                    @Override
                    public void OnErrorOccured(String error) {
                        if (Events != null)
                            Events.errorOccured(0, error);
                    }
                };

                if (PMEngine.Events != null)
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);

                reader.initConnection(context, device);
            }
        }).start();
    }

    /**
     * Lower-case hex through commons-codec, for example bytes {0x1A, 0xFF} give "1aff".
     */
    public static String bytesToHex(byte[] bytes) {
        return new String(Hex.encodeHex(bytes));
    }

    /**
     * Throws DecoderException on an odd length or a non-hex character, for example "abc".
     */
    public static byte[] hexStringToByteArray(String s) throws DecoderException {
        return Hex.decodeHex(s.toCharArray());
    }

    public static String getReaderSn() {
        return readerSn;
    }

    /**
     * Installs a no-op online-PIN handler, so no update-check PIN step starts a transaction. It
     * always creates a Vi218, but returns a connection stream only when the device model is Vi218
     * and null otherwise.
     */
    public static Flowable<String> connectReaderRx(final Context context, final BluetoothDevice device) {
        PMEngine.onlinePINEvents = new OnlinePINEvents() {
            @Override
            public void setOnlinePIN(Boolean enable_Online) { }
        };
        readerModelId = BaseBluetoothDevice.getDeviceModel(device);
        reader = new Vi218();
        if (readerModelId == Readers.Vi218)
            return reader.initConnectionForWebsocket(context, device);

        return null;
    }

    /**
     * Expects readerModelId to have been set by an earlier connect. Unlike disconnectReader it
     * keeps the reader reference and returns that reader's disconnect stream, or null when no
     * Vi218 is connected.
     */
    public static Flowable<Boolean> disconnectReaderRx() {
        Logger.Companion.d("readerModelId", readerModelId.toString());
        readerSn = "";
        iceData1 = null;
        iceData2 = null;
        card = null;

        if (reader != null && readerModelId == Readers.Vi218)
            return reader.disconnectForWebsocket();

        return null;
    }

    /**
     * Stores app identity, creates the API manager for the given locale, reads the Android ID and
     * wires every API callback to Events. Everything that uses apiManager depends on this having
     * run.
     */
    @SuppressLint("HardwareIds")
    public static void init(@Nullable final Context context, String applicationToken, String applicationName, String locale)
    {
        appName = applicationName;
        appToken = applicationToken;

        apiManager = new PayMeApiManager(locale);

        // A missing context or an unset deviceId lands in this catch, so init carries on.
        try {
            if (deviceId.isEmpty())
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        keypos = new BlueKeypos(context);
        PMEngine.set_keypos(keypos);

        //Возможно стоит пробросить из вне?
        PMEngine.choise_lib = Request_Lib.okhttp;

        // Replaces deviceId with ANDROID_ID on every init. A null context is caught here and
        // logged.
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (NullPointerException e) {
            Logger.Companion.e("PMEngine.init", e.getMessage());
        }

        // When the server reports the SDK version as unsupported, emits error -1010 with a Russian
        // message saying so.
        checkversionEvents = new CheckVersionEvents() {
            @Override
            public void checkVersion(Boolean isSupported) {
                if (!isSupported && Events != null)
                    Events.errorOccured(-1010, "Версия SDK не поддерживается сервером");
            }
        };

        // Forwards any API-level error. If a transaction is under way, a Vi218 reader is told the
        // transaction failed and the reader is then disconnected.
        apiManager.BaseEvents = new IBaseWebEvents() {
            @Override
            public void OnEventOccured(int code, String desc) {
                if (Events != null)
                    Events.errorOccured(code, desc);

                // All three must be set. Otherwise there is no reader transaction to end, and only
                // the error is reported.
                if(reader != null && model != null && readerModelId != null) {
                    switch (readerModelId) {
                        case Vi218:
                            ((Vi218) reader).transactionResult(false, null);
                            break;
                    }
                    disconnectReader();
                }
            }
        };

        apiManager.Events = new ApiEvents() {
            @Override
            public void loginSuccess() {
                // The user is published to Events only when the manager actually holds one.
                CurrentUser = apiManager.CurrentUser;
                if (CurrentUser != null && PMEngine.Events != null) {
                    PMEngine.Events.loginSuccess(CurrentUser);
                }
            }

            @Override
            public void CVMCheckResult(CheckCardVerificationResponse isSignRequred) {
                // A null response is treated as a connection failure: code -1001 with a Russian
                // message, followed by a disconnect inside that branch.
                if (isSignRequred != null) {
                    // With no signature needed, the purchase goes out at once with card null and
                    // the stored EMV halves. Otherwise SignatureRequired is reported and the app
                    // must call continuePurchase.
                    if (!isSignRequred.sign_required)
                        apiManager.paymentPurchase(
                                deviceId,
                                appName,
                                TransactionType.BankCard,
                                readerModelId,
                                readerSn,
                                model,
                                null,
                                iceData1,
                                iceData2,
                                signature,
                                null);
                    else if (Events != null) Events.paymentStatusUpdated(PMStatus.SignatureRequired, null);
                } else if (Events != null) {
                    Events.errorOccured(-1001, "Ошибка интернет подключения");
                    disconnectReader();
                }
            }

            @Override
            public void paymentSuccess(PurchaseResult result) {
                // Only the chip path, where card is null, returns the server's emv_data to the
                // reader as a successful result.
                if (reader != null && readerSn != null && card == null) {
                    switch (readerModelId) {
                        case Vi218:
                            ((Vi218) reader).transactionResult(true, result.emv_data);
                            break;
                    }
                }
                if (Events != null) {
                    // hasUpdate short-circuits, so checkCounter records a refusal or an ignore
                    // only when an update exists. updateRequired fires before the success status.
                    if (hasUpdate(context, (Vi218) getReader()) && checkCounter())
                            Events.updateRequired();

                    Logger.Companion.d("hasUpdate", String.valueOf(hasUpdate(context, (Vi218) getReader())));

                    Events.paymentStatusUpdated(PMStatus.PaymentSuccess, result);
                    Events.paymentDataReceived(result);
                }
                // The reader is released after success whether or not a listener is set.
                disconnectReader();
            }

            @Override
            public void paymentFailed(PurchaseResult result) {
                // The reader is told of the failure and disconnected only on the chip path.
                // Listeners get the status and the result either way.
                if (reader != null && readerSn != null && card == null) {
                    switch (readerModelId) {
                        case Vi218:
                            ((Vi218) reader).transactionResult(false, result.emv_data);
                            disconnectReader();
                            break;
                    }
                }
                if (Events != null) {
                    Events.paymentStatusUpdated(PMStatus.PaymentFailed, result);
                    Events.paymentDataReceived(result);
                }
            }

            @Override
            public void getPaymentsResult(GetPaymentsResponse result) {
                if (Events != null) { Events.getPaymentsResult(result); }
            }

            @Override
            public void OrderReversaled(String trans_id, int code) {
                if (Events != null) {
                    Events.reversalPaymentResult(trans_id, code);
                }
            }

            @Override
            public void GiftDataResult(GiftDecodeResponse giftData) {
                if (Events != null) {
                    // Only the decrypted_data string of the response reaches the listener.
                    Events.giftDataReceived(giftData.decrypted_data);
                }
            }

            @Override
            public void checkUpdates(Boolean is_needUpdates) {
                if (Events != null) {
                    Events.checkUpdates(is_needUpdates);
                }
            }
        };
    }


    //проверяем наличие обновлений для подключённого ридера
    public static Flowable<Object> isNeedUpdates() {
        // Uses the current serial, which is an empty string after any disconnect.
        return apiManager.checkUpdates(PMEngine.getReaderSn());
    }


    //проверяем наличие обновлений для ридера с указанным серийным номером
    public static Flowable<Object> isNeedUpdates(String readerSN) {
        // Checks the serial given by the caller, so it does not need a connected reader.
        return apiManager.checkUpdates(readerSN);
    }

    /**
     * Credential login sends deviceId, appToken and appName.
     */
    public static void login(String login, String password) {
        apiManager.Login(deviceId, appToken, login, password, appName);
    }

    /**
     * Token login sends only deviceId and the existing access token.
     */
    public static void login(String access_token) {
        apiManager.GetUser(deviceId, access_token);
    }

    /**
     * Names of available Bluetooth devices that BaseBluetoothDevice recognises as readers. It
     * returns an empty list when the set is null or nothing matches.
     */
    public static ArrayList<String> getDevices() {
        Set<BluetoothDevice> devices = BaseBluetoothDevice.GetAvailableDevices();
        ArrayList<String> device_names = new ArrayList<>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (BaseBluetoothDevice.isReader(device)) {
                    device_names.add(device.getName());
                }
            }
        }
        return device_names;
    }

    /**
     * Same filter as getDevices, but returns the device objects rather than their names.
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = BaseBluetoothDevice.GetAvailableDevices();
        ArrayList<BluetoothDevice> device_objects = new ArrayList<>();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (BaseBluetoothDevice.isReader(device)) {
                    device_objects.add(device);
                }
            }
        }
        return device_objects;
    }

    public static void beginScanDevices(Context context) {
        Logger.Companion.d("PMEngine.beginScanDev", "Beginning devices scan");
        BaseBluetoothDevice.beginScanDevices(context);
    }

    public static void stopScanDevices(Context context) {
        Logger.Companion.d("PMEngine.stopScanDev", "Ending devices scan");
        BaseBluetoothDevice.stopScanDevices(context);
    }

    /**
     * Reads a gift card from the magnetic stripe. After connecting it authorizes a zero amount
     * dated today and starts the transaction at once, and the stripe data is then sent for
     * decoding. The decoded result reaches Events through GiftDataResult.
     */
    public static void getGiftData(final Context context, final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;

                model = new PMStartPurchaseModel();
                model.device = device;

                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                switch (readerModelId) {
                    case Vi218:
                        reader = new Vi218();
                        Vi218 viReader = (Vi218) reader;
                        viReader.BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null) Events.errorOccured(0, message);
                            }
                        };
                        break;
                }
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String serial) {
                        if (Events != null) Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);
                        readerSn = serial;
                        // The date is formatted as two-digit year, month and day with Locale.US,
                        // so the digits are ASCII whatever the device locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
                        Calendar cal = Calendar.getInstance();
                        // The transaction starts straight after authorization because this flow
                        // has no online-PIN step.
                        reader.authorize("1234567812345678", 0L, sdf.format(cal.getTime()));
                        reader.startTransaction();
                    }

                    @Override
                    public void CardInserted() {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                    }

                    @Override
                    public void ICDataReceived(String token, String tlvdata, CardTypes cardType, String last4Digits) {
                        // Chip data is rejected with code -1 and a Russian message asking for a
                        // magnetic-stripe card. The reader stays connected.
                        if (Events != null) Events.errorOccured(-1, "Используйте карту магнитной полосой");
                    }

                    @Override
                    public void MagDataReceived(String token, String magdata) {
                        // Kept so that disconnect can clear it. The decode request is keyed by the
                        // reader serial.
                        card = magdata;
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                        apiManager.GiftDecode(readerSn, magdata, 0);
                    }

                    @Override
                    public void OnErrorOccured(String error) {
                        if (Events != null)
                            Events.errorOccured(0, error);
                    }
                };

                if (PMEngine.Events != null)
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);

                reader.initConnection(context, device);
            }
        }).start();
    }

    /**
     * Checks run in order and the first failure throws, so only one message comes back.
     * CurrentUser must be logged in because its limits are read.
     */
    public static void validatePurchaseModel(PMStartPurchaseModel startPurchaseModel) throws Exception {
        // The bounds are inclusive: an amount equal to min_transaction or max_transaction passes.
        if (startPurchaseModel.amount < CurrentUser.limits.min_transaction)
            throw new Exception("Слишком малая сумма транзакции, проверьте ваши лимиты!");

        if (startPurchaseModel.amount > CurrentUser.limits.max_transaction)
            throw new Exception("Слишком большая сумма транзакции, проверьте ваши лимиты!");

        if (startPurchaseModel.email != null &&
                !startPurchaseModel.email.isEmpty() &&
                !Patterns.EMAIL_ADDRESS.matcher(startPurchaseModel.email).matches())
            throw new Exception("Некорректный емейл!");

        // Email and phone are optional, and null or empty values skip their check. Only the phone
        // length is tested, from 10 to 15 characters: a 9-character phone fails and a 10-character
        // one passes.
        if (startPurchaseModel.phone != null &&
                !startPurchaseModel.phone.isEmpty() &&
                    (startPurchaseModel.phone.length() < 10 || startPurchaseModel.phone.length() > 15))
            throw new Exception("Некорректный номер телефона!");

        // Checked last, so a missing device is reported only when the amount and contacts pass.
        if (startPurchaseModel.device == null)
            throw new Exception("Не указан Pin-Pad!");
    }

    /**
     * When setOnlinePIN is invoked, stores the flag, reports the reader as ready and starts the
     * transaction on the current reader. In the purchase flow this is what starts the card read.
     */
    private static void overrideOnlinePIN() {
        onlinePINEvents = new OnlinePINEvents() {
            @Override
            public void setOnlinePIN(Boolean enable_Online) {
                OnlinePINEnabled = enable_Online;
                if (Events != null)
                    Events.paymentStatusUpdated(PMStatus.ReaderConnectionSuccess, null);
                reader.startTransaction();
            }
        };
    }

    /**
     * Validation runs on the caller's thread. A failure is reported as error 0 with the exception
     * message and nothing else happens. Connection and card handling run on a worker thread.
     */
    public static void purchase(final Context context, final PMStartPurchaseModel startPurchaseModel) {
        try {
            validatePurchaseModel(startPurchaseModel);
        } catch (Exception e) {
            // Returns before any thread starts, so the previous state is untouched.
            if (Events != null) Events.errorOccured(0, e.getMessage());
            return;
        }

        // The thread resets the per-transaction state, builds the reader, attaches callbacks and
        // connects to the model's device.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The caller's model object is kept by reference and is later sent with the
                // purchase.
                model = startPurchaseModel;
                iceData1 = null;
                iceData2 = null;
                card = null;
                signature = null;

                // The model comes from the validated purchase request, so its device is not null
                // here.
                readerModelId = BaseBluetoothDevice.getDeviceModel(model.device);

                switch (readerModelId) {
                    case Vi218:
                        reader = new Vi218();
                        Logger.Companion.d("PMEngine.purchase", "using Vi218 reader");
                        Vi218 viReader = (Vi218) reader;
                        // Unlike the other flows, a reader error here also disconnects the reader.
                        viReader.BaseEvents = new Vi218.BaseReaderEvents() {
                            @Override
                            public void ErrorOccured(String message) {
                                if (Events != null) Events.errorOccured(0, message);
                                disconnectReader();
                            }
                        };
                        break;
                }
                reader.Events = new BaseReader.ICRK2Events() {
                    @Override
                    public void ReaderReady(String serial) {
                        try {
                            // The serial has to be stored before getInfo, because the update check
                            // and later requests use it.
                            readerSn = serial;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
                            Calendar cal = Calendar.getInstance();
                            // The amount is converted to minor units with rounding: 0.29 * 100.0
                            // is 28.999999999999996 in double arithmetic, which Math.round gives
                            // as 29, where truncation would give 28.
                            reader.authorize("1234567812345678", Math.round(startPurchaseModel.amount * 100.0), sdf.format(cal.getTime()));
                            // Private update check. It installs the online-PIN handler, whose
                            // callback starts the transaction.
                            getInfo(context, (Vi218) reader, false);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void CardInserted() {
                        if (Events != null) {
                            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        }
                    }

                    @Override
                    public void ICDataReceived(String token, String tlvdata, CardTypes cardType, String last4Digits) {

                        if (Events != null) Events.paymentStatusUpdated(PMStatus.ProcessingData, null);
                        switch (readerModelId) {
                            case Vi218:
                                // Splits the chip data on underscores: "AAA_BBB" gives "AAA" and
                                // "BBB". Anything after a second underscore is dropped.
                                iceData1 = tlvdata.split("_")[0];
                                iceData2 = tlvdata.split("_")[1];

                                apiManager.CheckCardVerification(readerModelId, readerSn, iceData1, iceData2);
                                break;
                        }
                    }

                    @Override
                    public void MagDataReceived(String token, String magdata) {
                        // A non-null card marks the magnetic path for the result callbacks and for
                        // continuePurchase.
                        card = magdata;

                        String decodedMagData = null;


                        switch (readerModelId) {
                            case Vi218:
                                String trackData = magdata;

                                // первые три байта (hex) - длины зашифрованных дорожек, открытые данные идут после них
                                int track1ln = Integer.parseInt(trackData.substring(0, 2), 16);
                                int track2ln = Integer.parseInt(trackData.substring(2, 4), 16);
                                int track3ln = Integer.parseInt(trackData.substring(4, 6), 16);

                                // Total encrypted length in bytes. Header bytes 0A, 14 and 00 give
                                // 10 + 20 + 0 = 30.
                                int fullLenght = track1ln + track2ln + track3ln;

                                // Each byte is two hex characters, so the start index is
                                // fullLenght * 2, for example 60. The last four hex characters,
                                // two bytes, are cut off before splitting on the text "1A".
                                String[] splittedUnsecuredData = trackData.substring(fullLenght * 2, trackData.length() - 4).split("1A");
                                // Takes the last piece, for example "41421A4344" splits into
                                // "4142" and "4344", and "4344" is used.
                                String unsecuredData = splittedUnsecuredData[splittedUnsecuredData.length - 1];

                                try {
                                    // Decodes hex to text with the platform default charset:
                                    // "4344" gives "CD". If decoding fails, decodedMagData stays
                                    // null.
                                    decodedMagData = new String(hexStringToByteArray(unsecuredData));
                                } catch (DecoderException e) {
                                    e.printStackTrace();
                                }

                                Logger.Companion.d("PMEngine.MagDataRec", decodedMagData);
                                break;
                        }

                        // On the magnetic path a signature is always requested. The decoded clear
                        // data is passed as the status payload, and continuePurchase then sends
                        // the raw data in card.
                        if (Events != null)
                            Events.paymentStatusUpdated(PMStatus.SignatureRequired, decodedMagData);
                    }

                    @Override
                    public void OnErrorOccured(String error) {
                        if (Events != null)
                            Events.errorOccured(0, error);
                    }
                };

                if (PMEngine.Events != null) {
                    Events.paymentStatusUpdated(PMStatus.ReaderConnecting, null);
                }

                reader.initConnection(context, model.device);
            }
        }).start();

        // Runs on the caller's thread right after the worker thread starts, in parallel with the
        // connection.
        LocationHelper.getInstance().updateLocation(context);
    }

    public static Boolean checkVersion(String version) {
        ClientParams cp = new ClientParams();
        return cp.checkVersion(version);
    }

    /**
     * Stores the view's PNG bytes as the signature and submits the purchase. card is null on the
     * chip path and holds the raw stripe data on the magnetic path.
     */
    public static void continuePurchase(PMSignatureView signature) {
        if (Events != null)
            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);

        PMEngine.signature = signature.getPngImage();

        apiManager.paymentPurchase(
                deviceId,
                appName,
                (TransactionType.BankCard),
                readerModelId,
                readerSn,
                model,
                card,
                iceData1,
                iceData2,
                PMEngine.signature,
                null);
    }

    /**
     * Same submission as the view overload, but takes signature bytes prepared by the caller.
     */
    public static void continuePurchase(byte[] signature) {
        if (Events != null)
            Events.paymentStatusUpdated(PMStatus.ProcessingData, null);

        PMEngine.signature = signature;

        apiManager.paymentPurchase(
                deviceId,
                appName,
                (TransactionType.BankCard),
                readerModelId,
                readerSn,
                model,
                card,
                iceData1,
                iceData2,
                PMEngine.signature,
                null);

    }

    /**
     * Only disconnects the reader and clears card data. No server request is made.
     */
    public static void cancelPurchase() {
        disconnectReader();
    }

    /**
     * The wired getPaymentsResult callback forwards the server's answer to Events.
     */
    public static void getPayments() {
        apiManager.getMonthPayments();
    }

    public static void paymentReversal(String trans_id) {
        apiManager.paymentReversal(trans_id);
    }

    /**
     * Unlike the void requests, this one and checkCardRejectStatus hand the manager's response
     * straight back to the caller.
     */
    public static SlipResponse getSlipCheque(String trans_id) {
        return apiManager.getSlipCheque(trans_id);
    }

    public static CheckCardRejectStatusResponse checkCardRejectStatus(CheckCardRejectStatusRequest r) {
        return apiManager.checkCardRejectStatus(r);
    }
}
