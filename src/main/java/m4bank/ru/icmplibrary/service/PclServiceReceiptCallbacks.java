/*
 * Implements the PCL receipt callback. Each printed text is appended with a newline, so "A" then
 * "B" gives A, newline, B, newline; a signature request sets a flag.
 */
package m4bank.ru.icmplibrary.service;

import com.ingenico.pclservice.PclService;

/**
 * Собирает строки, которые устройство печатает во время операции, в текст чека, и отмечает запрос подписи.
 */
public class PclServiceReceiptCallbacks implements PclService.ReceiptCallback {
    private PclService pclService;
    private final StringBuilder receipt = new StringBuilder();
    private boolean sign;

    public void setPclService(PclService pclService) {
        this.pclService = pclService;
    }

    /**
     * All methods share the instance lock, so clearing, appending and reading never interleave.
     * The flag stays set until the next clear.
     */
    public synchronized void clear() {
        receipt.setLength(0);
        sign = false;
    }

    @Override
    public synchronized void shouldPrintText(String text) {
        receipt.append(text).append('\n');
    }

    @Override
    public synchronized void shouldDoSignatureCapture() {
        sign = true;
    }

    public synchronized String getReceipt() {
        return receipt.toString();
    }

    public synchronized boolean isSign() {
        return sign;
    }
}
