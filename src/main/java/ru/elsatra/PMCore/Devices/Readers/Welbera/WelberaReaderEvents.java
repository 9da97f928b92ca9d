/*
 * Callbacks a Welbera reader makes when it is ready and when chip or magnetic-stripe card data has
 * been read.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import ru.elsatra.PMCore.Devices.Readers.CardTypes;

public interface WelberaReaderEvents {
    void ReaderReady();

    void ICEDataReceived(String readerSerial, String iceData1, String iceData2, CardTypes cardType, String last4Digits);

    void MagDataReceived(String readerSerial, String magData);
}
