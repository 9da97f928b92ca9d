/*
 * Receives the terminal ids a reader reports, or a failure to obtain them.
 */
package ru.fenvavo.cardreaderlib.manager.methods.output;

import ru.fenvavo.cardreaderlib.data.TerminalIdResultDataConv;

public interface GetMerchantIdGroupHandler {
    void onCompleteResultTerminalId(TerminalIdResultDataConv merchantIdResultData);

    void onErrorResultTerminalId();
}
