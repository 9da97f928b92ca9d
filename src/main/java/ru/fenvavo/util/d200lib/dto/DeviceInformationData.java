package ru.fenvavo.util.d200lib.dto;

/** The terminal's description as it reports it. */
public class DeviceInformationData {
	private final String information;

	public DeviceInformationData(String information) {
		this.information = information;
	}

	public String getInformation() {
		return information;
	}
}
