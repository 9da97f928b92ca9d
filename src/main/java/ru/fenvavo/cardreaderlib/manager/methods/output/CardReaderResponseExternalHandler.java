/*
 * Receives an operation's outcome; IcmpCardReader delivers declines and errors here too.
 */
package ru.fenvavo.cardreaderlib.manager.methods.output;

import ru.fenvavo.cardreaderlib.readers.host.TransactionCompletionData;

public interface CardReaderResponseExternalHandler {
    void onTransactionWithHostCompleted(TransactionCompletionData data);

    void unsupportedMethod();
}
