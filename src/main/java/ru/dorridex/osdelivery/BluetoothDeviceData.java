/*
 * Holds a Bluetooth device's name and address as public fields filled by the constructor.
 */
package ru.dorridex.osdelivery;

public class BluetoothDeviceData
{
    public BluetoothDeviceData(String xName, String xAddress){
        name=xName;
        address=xAddress;
    }
    public String name;
    public String address;
}
