/*
 * Reads the reader version and serial number from an InformationResultData state, caching each in
 * the inherited field and returning it; any other state type throws ClassCastException.
 */
package ru.fenvavo.cardreaderlib.parser.readerinfo;

import m4bank.ru.icmplibrary.dto.InformationResultData;

public class ReaderInfoIcmp extends ReaderInfo {

	@Override
	public String createReaderVersion(Object state) {
		return readerVersion = ((InformationResultData) state).getPn();
	}

	@Override
	public String createSerialNumber(Object state) {
		return serialNumber = ((InformationResultData) state).getSn();
	}

}
