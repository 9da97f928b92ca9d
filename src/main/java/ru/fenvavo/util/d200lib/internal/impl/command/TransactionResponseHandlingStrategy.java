/*
 * Decodes a transaction reply, read from fixed byte offsets, into a TransactionResultData and
 * passes it to the callback receiver. Text fields are copied out, converted from CP866 to
 * windows-1251 bytes, decoded and trimmed. Numeric fields are read with
 * ByteUtils.bytesToIntReversed, and the card hash becomes a hex string. Whatever ReceiptHolder
 * holds when handle runs is attached as the receipt, so the printer traffic that fills it has to
 * be handled before this reply arrives.
 */
package ru.fenvavo.util.d200lib.internal.impl.command;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.fenvavo.util.d200lib.dto.TransactionResultData;
import ru.fenvavo.util.d200lib.enums.CardEntryType;
import ru.fenvavo.util.d200lib.internal.InternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.util.ByteUtils;
import ru.fenvavo.util.d200lib.util.StringUtils;

import static ru.fenvavo.util.d200lib.util.ArrayUtils.copyOfRange;
import static ru.fenvavo.util.d200lib.util.ArrayUtils.fromCp866ToWin1251;

/**
 * An <code>CommandResponseHandlingStrategy</code> implementation used to
 * handle transaction command response.
 */
public class TransactionResponseHandlingStrategy implements CommandResponseHandlingStrategy {

	/**
	 * The date value must print as eight digits for yyyyMMdd and the time as up to six for HHmmss,
	 * so together they fill the fourteen-character pattern.
	 */
	private static final String D200_DATE_TIME_PATTERN = "yyyyMMddHHmmss";
	/**
	 * Charset used to decode text fields after they have been converted from CP866.
	 */
	private static final String WIN1251 = "windows-1251";

	private final InternalD200CallbackReceiver callbackReceiver;
	private final ReceiptHolder receiptHolder;

	/**
	 * Each field spans [INDEX, INDEX + LENGTH). The text fields run back to back from 9 to 92
	 * (9+7=16, 16+13=29, 29+5=34 and so on). Byte 100, bytes 162 to 194 and bytes 199 to 209 are
	 * never read.
	 */
	private static final int TRANSACTION_RESULT_INDEX = 7;
	private static final int TRANSACTION_RESULT_LENGTH = 2;
	private static final int AUTHORIZATION_CODE_INDEX = 9;
	private static final int AUTHORIZATION_CODE_LENGTH = 7;
	private static final int RRN_INDEX = 16;
	private static final int RRN_LENGTH = 13;
	private static final int TRANSACTION_NUMBER_INDEX = 29;
	private static final int TRANSACTION_NUMBER_LENGTH = 5;
	private static final int CARD_NUMBER_INDEX = 34;
	private static final int CARD_NUMBER_LENGTH = 20;
	private static final int CARD_EXPIRY_DATE_INDEX = 54;
	private static final int CARD_EXPIRY_DATE_LENGTH = 6;
	private static final int ERROR_MESSAGE_INDEX = 60;
	private static final int ERROR_MESSAGE_LENGTH = 32;
	private static final int TRANSACTION_DATE_INDEX = 92;
	private static final int TRANSACTION_DATE_LENGTH = 4;
	private static final int TRANSACTION_TIME_INDEX = 96;
	private static final int TRANSACTION_TIME_LENGTH = 4;
	private static final int TERMINAL_NUMBER_INDEX = 101;
	private static final int TERMINAL_NUMBER_LENGTH = 9;
	private static final int CARD_NAME_INDEX = 110;
	private static final int CARD_NAME_LENGTH = 32;
	private static final int CARD_NUMBER_HASH_INDEX = 142;
	private static final int CARD_NUMBER_HASH_LENGTH = 20;
	private static final int REQUEST_ID_INDEX = 195;
	private static final int REQUEST_ID_LENGTH = 4;
	private static final int FLAGS_INDEX = 210;
	private static final int FLAGS_LENGTH = 4;

	/**
	 * Covers bits 16 and 17 of the flags, and a PIN counts as entered if either bit is set. Bit 31
	 * lies outside the mask, so the masked value is never negative and "> 0" is a valid test.
	 */
	private static final int PIN_ENTERED_MASK = 0x00030000;

	public TransactionResponseHandlingStrategy(InternalD200CallbackReceiver callbackReceiver, ReceiptHolder receiptHolder) {
		this.callbackReceiver = callbackReceiver;
		this.receiptHolder = receiptHolder;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void handle(byte[] response) {
		Log.i("D200", "Hex command execution result: " + StringUtils.byteArrayToHexString(response));

		// The result code comes from bytes 7 and 8, combined by bytesToIntReversed.
		int transactionResult = ByteUtils.bytesToIntReversed(copyOfRange(response, TRANSACTION_RESULT_INDEX, TRANSACTION_RESULT_INDEX + TRANSACTION_RESULT_LENGTH));
		// trim strips all characters up to and including a space from both ends, which includes
		// NUL padding at the end of a field.
		String authorizationCode = new String(fromCp866ToWin1251(copyOfRange(response, AUTHORIZATION_CODE_INDEX, AUTHORIZATION_CODE_INDEX + AUTHORIZATION_CODE_LENGTH)), Charset.forName(WIN1251)).trim();
		String rrn = new String(fromCp866ToWin1251(copyOfRange(response, RRN_INDEX, RRN_INDEX + RRN_LENGTH)), Charset.forName(WIN1251)).trim();
		String transactionNumber = new String(fromCp866ToWin1251(copyOfRange(response, TRANSACTION_NUMBER_INDEX, TRANSACTION_NUMBER_INDEX + TRANSACTION_NUMBER_LENGTH)), Charset.forName(WIN1251)).trim();
		String cardNumber = new String(fromCp866ToWin1251(copyOfRange(response, CARD_NUMBER_INDEX, CARD_NUMBER_INDEX + CARD_NUMBER_LENGTH)), Charset.forName(WIN1251)).trim();
		String cardExpiryDate = new String(fromCp866ToWin1251(copyOfRange(response, CARD_EXPIRY_DATE_INDEX, CARD_EXPIRY_DATE_INDEX + CARD_EXPIRY_DATE_LENGTH)), Charset.forName(WIN1251)).trim();
		String errorMessage = new String(fromCp866ToWin1251(copyOfRange(response, ERROR_MESSAGE_INDEX, ERROR_MESSAGE_INDEX + ERROR_MESSAGE_LENGTH)), Charset.forName(WIN1251)).trim();
		int transactionDate = ByteUtils.bytesToIntReversed(copyOfRange(response, TRANSACTION_DATE_INDEX, TRANSACTION_DATE_INDEX + TRANSACTION_DATE_LENGTH));
		int transactionTime = ByteUtils.bytesToIntReversed(copyOfRange(response, TRANSACTION_TIME_INDEX, TRANSACTION_TIME_INDEX + TRANSACTION_TIME_LENGTH));
		String terminalNumber = new String(fromCp866ToWin1251(copyOfRange(response, TERMINAL_NUMBER_INDEX, TERMINAL_NUMBER_INDEX + TERMINAL_NUMBER_LENGTH)), Charset.forName(WIN1251)).trim();
		String cardName = new String(fromCp866ToWin1251(copyOfRange(response, CARD_NAME_INDEX, CARD_NAME_INDEX + CARD_NAME_LENGTH)), Charset.forName(WIN1251)).trim();
		// trim only cleans the ends, so a NUL inside the name cuts it there. For example,
		// "VISA\0\0xx" survives trim unchanged, indexOf returns 4, and the name becomes "VISA".
		int nullTerminatedIndex = cardName.indexOf("\0");
		if (nullTerminatedIndex != -1) {
			cardName = cardName.substring(0, nullTerminatedIndex);
		}
		// The 20 hash bytes are kept as raw hex rather than decoded as text.
		String cardNumberHash = StringUtils.byteArrayToHexString(copyOfRange(response, CARD_NUMBER_HASH_INDEX, CARD_NUMBER_HASH_INDEX + CARD_NUMBER_HASH_LENGTH));
		int requestId = ByteUtils.bytesToIntReversed(copyOfRange(response, REQUEST_ID_INDEX, REQUEST_ID_INDEX + REQUEST_ID_LENGTH));

		Date transactionDateTime;
		// If the combined string does not parse, operationDateTime is null. SimpleDateFormat uses
		// the default locale and time zone.
		try {
			// time is padded to HHmmss so that leading zeros before 10:00 are kept
			transactionDateTime = new SimpleDateFormat(D200_DATE_TIME_PATTERN).parse(String.valueOf(transactionDate) + String.format(Locale.US, "%06d", transactionTime));
		} catch (ParseException e) {
			transactionDateTime = null;
		}

		boolean pinEntered;
		CardEntryType cardEntryType;
		try {
			// Any exception while reading or interpreting the flags falls back to no PIN and
			// MAGNETIC_STRIPE. The earlier fields have no such fallback.
			int flags = ByteUtils.bytesToIntReversed(copyOfRange(response, FLAGS_INDEX, FLAGS_INDEX + FLAGS_LENGTH));
			pinEntered = (flags & PIN_ENTERED_MASK) > 0;
			cardEntryType = CardEntryType.getFromFlags(flags);
		} catch (Exception e) {
			pinEntered = false;
			cardEntryType = CardEntryType.MAGNETIC_STRIPE;
		}

		// Exactly one result object is built and delivered for each reply handled.
		TransactionResultData result = new TransactionResultData.Builder()
				.resultCode(transactionResult)
				.authorizationCode(authorizationCode)
				.rrn(rrn)
				.transactionNumber(transactionNumber)
				.maskedCardNumber(cardNumber)
				.cardExpiryDate(cardExpiryDate)
				.errorMessage(errorMessage)
				.operationDateTime(transactionDateTime)
				.terminalNumber(terminalNumber)
				.paymentSystemName(cardName)
				.cardNumberHash(cardNumberHash)
				.requestId(requestId)
				.cardEntryType(cardEntryType)
				.pinEntered(pinEntered)
				.receipt(receiptHolder.getReceipt())
				.build();

		callbackReceiver.onTransactionCompleted(result);
	}
}
