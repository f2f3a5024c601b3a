/*
 * Mutable record of one found Bluetooth device; all three public fields are set together, by the
 * constructor or by setDetail.
 */
package com.talnovia.postekutility.bluetooth;

/**
 * Holds one Bluetooth device's name, address and signal strength for MyListAdapter. The name may
 * be null when the device has not told it.
 */
public class BluetoothDeviceDetail {
    /**
     * BluetoothConn uses the address alone to tell devices apart.
     */
    public String address;
    public String name;
    public int rssi;

    public BluetoothDeviceDetail(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    /**
     * Overwrites all three fields in place. The adapter is not notified.
     */
    public void setDetail(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
