package ru.fenvavo.cardreaderlib.manager;

import ru.fenvavo.cardreaderlib.data.TransactionComponents;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderResponseExternalHandler;

/**
 * A payment terminal: connect, pick the device from the list, then run its operations. Connection
 * events go to the reader's CardReaderConnectionHandler, results to the handler given with each operation.
 */
public interface CardReader {
    void connect();

    void disconnect();

    boolean isConnected();

    void selectedReader(String nameDevice);

    void readCard(TransactionComponents transactionComponents, CardReaderResponseExternalHandler handler);

    void reconciliation(CardReaderResponseExternalHandler handler);
}
