/*
 * Drives a card terminal through the reader library for either a card payment or a reconciliation
 * of totals. Pay or Reconciliation records the chosen operation in payOrReconcil, shows a progress
 * dialog and activates the reader. The library then calls back with a device list, shown as a
 * picker, followed by a connection result and the transaction outcome. A successful payment saves
 * the terminal response and the amount against client and key, then refreshes the caller if it
 * supports that. The completion, terminal-id and unsupported callbacks stop the reader. Dialogs
 * appear on dialogContext, the context passed to the latest Pay or Reconciliation.
 */
package ru.dorridex.osdelivery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.UUID;

import ru.fenvavo.cardreaderlib.data.TerminalIdResultDataConv;
import ru.fenvavo.cardreaderlib.data.TransactionComponents;
import ru.fenvavo.cardreaderlib.enums.TransactionType;
import ru.fenvavo.cardreaderlib.manager.CardReader;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderResponseExternalHandler;
import ru.fenvavo.cardreaderlib.manager.methods.output.GetMerchantIdGroupHandler;
import ru.fenvavo.cardreaderlib.readers.host.TransactionCompletionData;
import ru.fenvavo.connectionreaders.activate.ManagerStateReader;
import ru.fenvavo.connectionreaders.activate.enums.ReaderType;
import ru.fenvavo.connectionreaders.activate.handler.ConnectionReader;

public class SberbankReader implements ConnectionReader, CardReaderResponseExternalHandler, GetMerchantIdGroupHandler{

	/**
	 * The same value is passed as both the currency and the country code in
	 * addTransactionComponents.
	 */
	public static String countryCode = "643";
	/**
	 * Matches amount00, which Pay builds as the sum multiplied by 100.
	 */
	public static String currencyExponent = "2";
	/**
	 * amount keeps the sum as the caller typed it, for messages and saving. amount00 holds the sum
	 * in hundredths and is what the terminal receives.
	 */
	String amount = "0";	String amount00 = "";
	String defaultUnicalId = "111";
	/**
	 * onConnected sets PAYMENT before a payment's components are built.
	 */
	public TransactionType transactionType = TransactionType.REFUND;
	public ReaderType readerType = ReaderType.ICMP_UPOS;
	static boolean selectDevice = true;
	private Context context = null;
	public Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so it is shared by all instances and replaced on every DoOperation.
	 */
	public static CardReader cardReader;
	public static ManagerStateReader managerStateReader;
	private ProgressDialog _pd = null;
	private SberbankReader _here = this;
	String selectedDevice;
	boolean payOrReconcil;
	/**
	 * Identify the record that a successful payment is saved against.
	 */
	int client, key;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds this reader. Building on a thread without a looper throws.
	 */
	private Handler _handler;

	public SberbankReader(Context context) {
		// The manager reports device lists and connection events back to this object.
		managerStateReader = new ManagerStateReader(context, this);
		this.context = context;
		_handler = new Handler();
	}

	public void Pay(Context context, int client, int key, String sum){
		payOrReconcil = true;
		// Throws NumberFormatException if sum is not a number. "150.5" gives amount00 "15050".
		double dSum = Double.parseDouble(sum);
		amount = sum;
		amount00 = String.format("%.0f", dSum * 100);
		this.client = client;
		this.key = key;
		DoOperation(context);
	}

	public void Reconciliation(Context context){
		payOrReconcil = false;
		DoOperation(context);

	}

	private void DoOperation(Context context) {
		// Must be set before ShowInfo, which creates the progress dialog on this context.
		dialogContext = context;
		ShowInfo("Получение списка терминалов...");
		readerType = ReaderType.ICMP_UPOS;
		// Starts the flow. The terminal list arrives later through onDeviceList.
		cardReader = managerStateReader.activateReader(readerType);
	}

	public AlertDialog onCreateDialog(Context context, List<String> list) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Dialog);
		SberbankReader sberbankReader = _here;
		// The list adapter is built on the dialog builder's own (dark) context, so its rows match the dialog.
		mBuilder.setTitle("Выберите терминал").
				setCancelable(true).
				setAdapter(new ArrayAdapter<>(mBuilder.getContext(), android.R.layout.simple_list_item_single_choice, list),
						(dialog, which) -> {
							// The manager connects to the chosen terminal, which leads to
							// onConnected or onConnectedError.
							selectedDevice = list.get(which);
							managerStateReader.selectReaderFromList(selectedDevice);
							sberbankReader.ShowInfo("Соединение с терминалом...");
						});
		AlertDialog mDialog = mBuilder.create();
		return mDialog;
	}

	public TransactionComponents addTransactionComponents() {
		// A new random id is made for each transaction and kept, so the saved payment record
		// carries the same id.
		defaultUnicalId = UUID.randomUUID().toString();
		TransactionComponents transactionComponents = new TransactionComponents();
		transactionComponents.setCurrency(countryCode);
		transactionComponents.setCountryCode(countryCode);
		transactionComponents.setCurrencyExponent(currencyExponent);
		transactionComponents.setTransactionUnicalId(defaultUnicalId);
		transactionComponents.setAmount(amount00);
		transactionComponents.setTransactionType(transactionType);
		return transactionComponents;
	}

	/**
	 * Вызов onConnected при установке соединения с терминалом
	 *
	 * @param cardReader - объект считывателя с методами старта операций
	 */
	@Override
	public void onConnected(CardReader cardReader) {
		if (payOrReconcil) {
			// Must be set before addTransactionComponents reads transactionType.
			transactionType = TransactionType.PAYMENT;
			ShowInfo(String.format("Идет оплата терминалом. Сумма: %s. Вставьте карту.", amount));
			cardReader.readCard(addTransactionComponents(), this);
		} else {
			ShowInfo(String.format("Идет сверка итогов.", amount));
			cardReader.reconciliation(this);
		}
	}

	@Override
	public void onDisconnected(CardReader cardReader) {
		HideInfo();
	}

	/**
	 * Вызов onConnectedError при ошибке соединения с терминалом
	 *
	 * @param cardReader - объект считывателя с методами старта операций
	 */
	@Override
	public void onConnectedError(CardReader cardReader) {
		HideInfo();
		// The message is posted through _handler rather than shown directly from the callback.
		_handler.post(() -> OsLocalService.MessageBox(dialogContext, "Ошибка соединения с терминалом."));
	}

	@Override
	public void onDeviceList(List<String> list) {
		HideInfo();
		// The progress dialog is dismissed first so it does not cover the terminal picker.
		onCreateDialog(dialogContext, list).show();
	}

	/**
	 * Получение данных транзакции и вывод информации об операции на терминале
	 * @param data данные транзакции
	 */
	@Override
	public void onTransactionWithHostCompleted(TransactionCompletionData data) {
		// Only this one result code counts as a failure; any other code is treated as success.
		if (data.getResultCode() == 30110001){
			OsLocalService.MessageBox(dialogContext, "Операция завершилась ошибкой.");
		} else if (payOrReconcil) {
			// The saved text is the amount, the unique id and the result data, followed by a blank
			// line and the receipt: "amount:150.5;uniqueID:<id>;...".
			String trans = "amount:"+amount+";uniqueID:"+defaultUnicalId+";" + data.toString() +"\n\n"+ data.getReceipt();
			OsLocalService.DataSources.AddTerminalResposes(client, key, trans);
			OsLocalService.DataSources.SetAmount(client, key, amount);
			// Only callers that implement IContentChanged are refreshed.
			if (dialogContext instanceof OsLocalService.IContentChanged)
				((OsLocalService.IContentChanged) dialogContext).RefreshData();
			OsLocalService.MessageBox(dialogContext, "Оплата прошла успешно.");
		} else
			OsLocalService.MessageBox(dialogContext, "Операция сверки прошла успешно.\n\n"+ data.getReceipt());
		// Runs after all three branches, so the reader is released whatever the outcome.
		managerStateReader.stopReader();

	}

	/**
	 * Вызов onCompleteResultTerminalId при успешном экваппинге на терминале
	 *
	 * @param merchantIdResultData - информация о выбранном мерчанте
	 */
	@Override
	public void onCompleteResultTerminalId(TerminalIdResultDataConv merchantIdResultData) {
		managerStateReader.stopReader();
	}

	/**
	 * Вызов onErrorResultTerminalId при неудачном экваппинге на терминале
	 */
	@Override
	public void onErrorResultTerminalId() {
		managerStateReader.stopReader();

	}

	@Override
	public void unsupportedMethod() {
		managerStateReader.stopReader();

	}

	public void ShowInfo(String text) {
		if (text != ""){
			// One non-cancelable, indeterminate dialog is created on first use. Later calls only
			// change its message.
			if (_pd == null)
				_pd = new ProgressDialog(dialogContext);
			_pd.setMessage(text);
			_pd.setCancelable(false);
			_pd.setIndeterminate(true);
			_pd.show();
		}
	}
	/**
	 * Clears _pd, so the next ShowInfo builds a new dialog on the current dialogContext.
	 */
	public void HideInfo() {if (_pd != null) _pd.dismiss(); _pd = null;}

	/**
	 * Taken from the latest Pay or Reconciliation call, and used for every dialog and message box
	 * this reader shows.
	 */
	private Context dialogContext;
}
