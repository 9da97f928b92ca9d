/*
 * Adapts IcmpController to the CardReader interface, acting as the controller's own callback
 * receiver. connect registers this object with the controller and starts connecting; the device
 * list the controller reports goes to the connection handler, and the caller answers with
 * selectedReader. readCard and reconciliation build a TransactionInputData and share start, which
 * remembers the operation and the result handler. The completed, declined and error callbacks all
 * funnel into complete, which turns the controller's result into a TransactionCompletionData. The
 * connected flag only mirrors the connection events seen so far.
 */
package ru.fenvavo.cardreaderlib.readers.icmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import m4bank.ru.icmplibrary.ExternalIcmpCallbackReceiver;
import m4bank.ru.icmplibrary.IcmpController;
import m4bank.ru.icmplibrary.ValidationManager;
import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.dto.TransactionResultData;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;
import ru.fenvavo.cardreaderlib.data.TransactionComponents;
import ru.fenvavo.cardreaderlib.enums.CardTransType;
import ru.fenvavo.cardreaderlib.enums.TransactionType;
import ru.fenvavo.cardreaderlib.manager.CardReader;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderConnectionHandler;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderResponseExternalHandler;
import ru.fenvavo.cardreaderlib.readers.host.TransactionCompletionData;
import ru.fenvavo.cardreaderlib.readers.host.TransactionTypeHostReader;

/**
 * The ICMP PIN pad (UPOS) as a CardReader, on IcmpController. Every event reaches its handler on
 * the main thread; a declined or failed operation completes with ERROR_RESULT_CODE.
 */
public class IcmpCardReader implements CardReader, ExternalIcmpCallbackReceiver {
    /**
     * Result code of every unsuccessful completion; 0 means success.
     */
    public static final int ERROR_RESULT_CODE = 30110001;

    private final Context context;
    private final CardReaderConnectionHandler connectionHandler;
    /**
     * Every event for the caller is posted through this handler onto the main looper, whatever
     * thread the controller reports on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IcmpController controller = new IcmpController();
    /**
     * Both fields are set by start and read by complete; only one operation is tracked, so
     * starting another before a result arrives redirects that result to the new handler.
     */
    private CardReaderResponseExternalHandler responseHandler;
    private TransactionTypeHostReader operation;
    /**
     * True after onConnected, false after onDisconnected or onConnectionError; nothing else
     * changes it.
     */
    private boolean connected;

    public IcmpCardReader(Context context, CardReaderConnectionHandler connectionHandler) {
        this.context = context;
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void connect() {
        // init must come before connect, so the controller knows where to send its events.
        controller.init(context, this);
        controller.connect();
    }

    @Override
    public void disconnect() {
        // connected is cleared only when onDisconnected arrives, not here.
        controller.disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void selectedReader(String nameDevice) {
        // Expects one of the names earlier passed to viewDeviceOfList.
        controller.selectDeviceFromList(nameDevice);
    }

    @Override
    public void readCard(TransactionComponents components, CardReaderResponseExternalHandler handler) {
        TransactionInputData input = new TransactionInputData();
        input.setAmount(components.getAmount());
        input.setCurrencyCode(components.getCurrency());
        input.setTransactionUnicalId(components.getTransactionUnicalId());
        // Any type other than REFUND, including null, runs as a payment.
        boolean refund = components.getTransactionType() == TransactionType.REFUND;
        input.setIcmpOperationType(refund ? IcmpOperationType.REFUND : IcmpOperationType.PAYMENT);
        start(input, refund ? TransactionTypeHostReader.REFUND : TransactionTypeHostReader.PAYMENT, handler);
    }

    @Override
    public void reconciliation(CardReaderResponseExternalHandler handler) {
        TransactionInputData input = new TransactionInputData();
        input.setIcmpOperationType(IcmpOperationType.RECONCILIATION);
        // A reconciliation carries amount "0" and sets no currency or unique id.
        input.setAmount("0");
        start(input, TransactionTypeHostReader.RECONCILIATION, handler);
    }

    private void start(TransactionInputData input, TransactionTypeHostReader operation, CardReaderResponseExternalHandler handler) {
        // Operation and handler are stored before makeTransaction, so a result callback finds
        // them.
        this.operation = operation;
        responseHandler = handler;
        controller.clearExecutingMark();
        controller.makeTransaction(input);
    }

    @Override
    public void onConnected() {
        connected = true;
        // The flag is set before posting, so isConnected already returns true inside
        // onReaderConnected.
        main.post(connectionHandler::onReaderConnected);
    }

    @Override
    public void onDisconnected() {
        connected = false;
        main.post(connectionHandler::onReaderDisconnected);
    }

    @Override
    public void onConnectionError(String messageError) {
        connected = false;
        main.post(connectionHandler::onReaderError);
    }

    @Override
    public void onDeviceList(List<String> devices) {
        main.post(() -> connectionHandler.viewDeviceOfList(devices));
    }

    @Override
    public void onDeviceInformationReceived(InformationResultData data) {
    }

    @Override
    public void onTransactionCompleted(TransactionResultData data) {
        complete(data);
    }

    @Override
    public void onTransactionDecline(TransactionResultData data) {
        // A decline takes the same path as an approval; complete maps its non-success result code
        // to ERROR_RESULT_CODE while keeping the card details.
        complete(data);
    }

    @Override
    public void onTransactionError(TransactionResultData data) {
        // The error's data is dropped; the caller gets ERROR_RESULT_CODE with a fixed message
        // saying the terminal did not answer.
        complete(null);
    }

    @Override
    public void onMerchantIdGroupCompleted(MerchantIdResultData data) {
    }

    @Override
    public void onMerchantIdGroupError() {
    }

    private void complete(TransactionResultData data) {
        // The operation recorded by start tells the caller whether this was a payment, a refund or
        // a reconciliation.
        TransactionCompletionData.Builder builder = new TransactionCompletionData.Builder().transactionTypeD200(operation);
        // Example: a result code that ValidationManager.isSuccessResultCode accepts gives
        // resultCode 0, any other gives ERROR_RESULT_CODE with the RRN, card and error fields
        // still filled. Payment system and entry type are copied only when present; the entry type
        // is converted by enum name, so an ICMP value with no same-named CardTransType makes
        // valueOf throw IllegalArgumentException.
        if (data == null)
            builder.resultCode(ERROR_RESULT_CODE).errorMessage("Нет ответа от терминала");
        else
            builder.resultCode(ValidationManager.isSuccessResultCode(data.getResultCode()) ? 0 : ERROR_RESULT_CODE)
                    .authorizationCode(data.getAuthorizationCode()).rrn(data.getRrn()).transactionNumber(data.getTransactionNumber())
                    .maskedCardNumber(data.getMaskedCardNumber()).cardExpiryDate(data.getCardExpiryDate())
                    .errorMessage(data.getErrorMessage()).operationDateTime(data.getOperationDateTime())
                    .terminalNumber(data.getTerminalNumber())
                    .paymentSystemName(data.getPaymentSystemName() == null ? null : data.getPaymentSystemName().getNamePaymentSystem())
                    .cardNumberHash(data.getCardNumberHash()).requestId(data.getRequestId()).pinEntered(data.isPinEntered())
                    .sign(data.isSignature()).receipt(data.getReceipt())
                    .cardEntryType(data.getCardEntryType() == null ? null : CardTransType.valueOf(data.getCardEntryType().name()));
        TransactionCompletionData completion = builder.build();
        // Copied to a local so the posted task reaches this operation's handler even if start
        // replaces the field before the task runs.
        CardReaderResponseExternalHandler handler = responseHandler;
        main.post(() -> handler.onTransactionWithHostCompleted(completion));
    }
}
