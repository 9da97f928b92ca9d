/*
 * Stand-in for Ingenico's PclService and the ICMP PIN pad behind it (a device, not to be had here):
 * the called members only. doTransactionEx answers the request TLV (FC: DC operation, DE reference,
 * 9F16 merchant) with a reply TLV (FD) computed from it and from the terminal's journal: status
 * (approved up to 50 000.00, refunds and reversals of an approved payment by its RRN), terminal id,
 * RRN, auth code, masked card, date and time; the receipt is printed through the registered
 * callbacks. A reconciliation prints the totals of the journal and, closing the day, clears it.
 */
package com.ingenico.pclservice;

import android.bluetooth.BluetoothDevice;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PclService {
    static final long LIMIT = 5000000;
    static final String TERMINAL_ID = "10203040";

    public interface ReceiptCallback {
        void shouldPrintText(String text);

        void shouldDoSignatureCapture();
    }

    /** Approved payments by terminal address: RRN -> amount in minor units. */
    private static final Map<String, Map<String, Long>> journals = new HashMap<>();

    private final BluetoothDevice terminal;
    private final List<ReceiptCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean open = true;

    public PclService(BluetoothDevice terminal) {
        this.terminal = terminal;
    }

    public void registerCallback(ReceiptCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(ReceiptCallback callback) {
        callbacks.remove(callback);
    }

    public void close() {
        open = false;
    }

    /** Serial number and part number of the terminal. */
    public boolean getTermInfo(String[] info) {
        if (!open)
            return false;
        info[0] = terminal.getAddress().replace(":", "");
        info[1] = terminal.getName();
        return true;
    }

    public boolean doTransactionEx(TransactionIn in, TransactionOut out, int appNumber, byte[] inData, long inSize,
                                   byte[] outData, long[] outSize) {
        if (!open) {
            out.setC3Error("NOT CONNECTED");
            return false;
        }
        BerTlvs request = new BerTlvParser().parse(inData, 0, (int) inSize);
        String type = value(request, "DC");
        String reference = value(request, "DE");
        BerTlvBuilder reply = new BerTlvBuilder(tag("FD"));
        Map<String, Long> journal;
        synchronized (journals) {
            journal = journals.computeIfAbsent(terminal.getAddress(), k -> new HashMap<>());
        }
        // a terminal refuses an amount that isn't a number (the library sends one for nine or more digits)
        boolean number = in.getAmount().matches("\\d+");
        long amount = number ? Long.parseLong(in.getAmount()) : 0;
        switch (type) {
            case "01":
                boolean approved = amount > 0 && amount <= LIMIT;
                card(reply, approved ? "00" : "05", approved, journal, amount, "ОПЛАТА");
                break;
            case "02":
            case "03":
                String rrn = reference == null ? null : new String(HexUtil.parseHex(reference), StandardCharsets.UTF_8);
                Long paid = rrn == null ? null : journal.get(rrn);
                boolean found = number && paid != null && (type.equals("03") || amount <= paid);
                if (found)
                    journal.remove(rrn);
                card(reply, found ? "00" : "12", false, journal, type.equals("03") || !found ? (paid == null ? 0 : paid) : amount,
                        type.equals("02") ? "ВОЗВРАТ" : "ОТМЕНА");
                break;
            case "05":
            case "06":
                long sum = 0;
                for (long a : journal.values())
                    sum += a;
                print("СВЕРКА ИТОГОВ", "Терминал: " + TERMINAL_ID, "Операций: " + journal.size(),
                        String.format(Locale.US, "Сумма: %.2f", sum / 100.0), type.equals("05") ? "Смена закрыта" : "");
                if (type.equals("05"))
                    journal.clear();
                reply.addHex(tag("CE"), "00").addText(tag("9F1C"), TERMINAL_ID);
                break;
            case "09":
                reply.addHex(tag("CE"), "00").addText(tag("DF8124"), TERMINAL_ID + "10203041");
                break;
            default:
                reply.addHex(tag("CE"), "03");
        }
        byte[] answer = reply.buildArray();
        System.arraycopy(answer, 0, outData, 0, answer.length);
        outSize[0] = answer.length;
        return true;
    }

    /** The reply of a card operation, recorded in the journal when it is an approved payment. */
    private void card(BerTlvBuilder reply, String status, boolean payment, Map<String, Long> journal, long amount, String title) {
        Date now = new Date();
        String rrn = String.format(Locale.US, "%012d", Math.abs((terminal.getAddress() + now.getTime() + amount).hashCode()) % 1000000000000L);
        String auth = String.format(Locale.US, "%06d", Math.abs(rrn.hashCode()) % 1000000);
        reply.addHex(tag("CE"), status);
        if (!status.equals("00")) {
            print(title, String.format(Locale.US, "Сумма: %.2f", amount / 100.0), "ОТКАЗ");
            return;
        }
        if (payment)
            journal.put(rrn, amount);
        reply.addText(tag("DE"), rrn).addText(tag("89"), auth).addText(tag("9F1C"), TERMINAL_ID)
                .addHex(tag("42"), "427600").addText(tag("DF5A"), "427600******1234").addText(tag("50"), "Visa")
                .addHex(tag("9F39"), "05").addHex(tag("9F34"), "420300").addText(tag("DFFF71"), "2812")
                .addText(tag("DFFF70"), String.format(Locale.US, "%06d", journal.size())).addText(tag("8A"), "00")
                .addHex(tag("9A"), new SimpleDateFormat("yyMMdd", Locale.US).format(now))
                .addHex(tag("9F21"), new SimpleDateFormat("HHmmss", Locale.US).format(now));
        print(title, "Терминал: " + TERMINAL_ID, String.format(Locale.US, "Сумма: %.2f", amount / 100.0), "Карта: 427600******1234",
                "RRN: " + rrn, "Код авторизации: " + auth, "ОДОБРЕНО");
    }

    private void print(String... lines) {
        for (ReceiptCallback callback : callbacks)
            for (String line : lines)
                callback.shouldPrintText(line);
    }

    private static BerTag tag(String hex) {
        return new BerTag(HexUtil.parseHex(hex));
    }

    private static String value(BerTlvs tlvs, String tagHex) {
        BerTlv request = tlvs.find(tag("FC"));
        BerTlv tlv = request == null ? null : request.find(tag(tagHex));
        return tlv == null ? null : tlv.getHexValue();
    }
}
