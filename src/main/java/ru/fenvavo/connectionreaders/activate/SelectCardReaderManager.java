package ru.fenvavo.connectionreaders.activate;

import android.content.Context;

import ru.fenvavo.cardreaderlib.manager.CardReader;
import ru.fenvavo.cardreaderlib.manager.methods.output.CardReaderConnectionHandler;
import ru.fenvavo.cardreaderlib.readers.icmp.IcmpCardReader;
import ru.fenvavo.connectionreaders.activate.enums.ReaderType;

/** Creates the card reader of the chosen type. */
public class SelectCardReaderManager {
    private final ReaderType readerType;

    public SelectCardReaderManager(ReaderType readerType) {
        this.readerType = readerType;
    }

    public CardReader create(Context context, CardReaderConnectionHandler handler) {
        // ICMP_UPOS is the one type there is
        return new IcmpCardReader(context, handler);
    }
}
