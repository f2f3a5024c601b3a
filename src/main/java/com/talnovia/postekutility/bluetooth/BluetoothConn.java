/*
 * Keeps one shared object for the Bluetooth screen: the default adapter used to start and stop
 * discovery, the list of devices found with each address once, and the intent to open next.
 * getInstance creates it lazily under the class lock and reads the system adapter again on every
 * later call. search restarts discovery, and the broadcasts it causes reach whatever receiver was
 * registered with getIntentFilter; addDevice keeps each address once.
 */
package com.talnovia.postekutility.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Process-wide holder of the Bluetooth search: the devices found so far, kept across instances of
 * BluetoothActivity, the adapter that searches, and the screen to open after a connection. The
 * lists are never cleared here; devices and devices_addrs grow together, so index i of one
 * belongs to index i of the other.
 */
public class BluetoothConn {
    private static BluetoothConn instance = null;

    public ArrayList<BluetoothDeviceDetail> devices = new ArrayList<>();
    /**
     * Addresses only, kept for addDevice's duplicate test; contains is a linear scan, so each add
     * costs one pass over the list.
     */
    public ArrayList<String> devices_addrs = new ArrayList<>();
    /**
     * Null on a device without Bluetooth.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * The screen BluetoothActivity.onItemLongClick opens after connecting. Set by the caller.
     */
    public Intent intent;

    private BluetoothConn() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized on the class so two threads cannot both see null and build two instances.
     */
    public static synchronized BluetoothConn getInstance() {
        if (instance == null) {
            instance = new BluetoothConn();
        } else {
            // The system adapter is read again, so the field never keeps one from an earlier
            // environment (a test, or a Bluetooth service that came back).
            instance.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return instance;
    }

    /**
     * Starts discovery, cancelling a running one first. Results come as broadcasts to the
     * receiver registered with getIntentFilter.
     */
    public void search() {
        if (bluetoothAdapter == null) {
            return;
        }
        // A running discovery is cancelled so the call begins a new one rather than leaving the
        // old one going.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    public void stopSearch() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Adds the device unless its address is already listed. Callers notify their adapter.
     */
    public void addDevice(BluetoothDeviceDetail deviceDetail) {
        // A device whose address is already listed is skipped even if its name or rssi changed, so
        // the stored entry keeps its first values; a null address is also kept only once.
        if (!devices_addrs.contains(deviceDetail.address)) {
            devices.add(deviceDetail);
            devices_addrs.add(deviceDetail.address);
        }
    }

    /**
     * Every action BluetoothActivity's receiver handles.
     */
    public IntentFilter getIntentFilter() {
        // A new filter is built on each call, so one caller's changes do not reach another.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }
}
