package ru.elsatra.PMCore;

import android.bluetooth.BluetoothDevice;

/**
 * What a purchase is started with: the amount and its description, the customer's contacts and the
 * reader.
 */
public class PMStartPurchaseModel {
    public double amount;
    public String describe;
    public String email;
    public String phone;
    public Object addInfo;
    public String merchantId;
    public String terminalId;
    public BluetoothDevice device;
}
