/*
 * Adapts the Bluetooth device list for Wi-Fi setup over Bluetooth. It points the shared
 * BluetoothConn at the Wi-Fi setup screen as the screen to open after connecting. It also sends
 * every tap down the long-press path.
 */
package com.talnovia.postekutility.wifiConfig;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnovia.postekutility.bluetooth.BluetoothActivity;
import com.talnovia.postekutility.bluetooth.BluetoothConn;

/**
 * The Bluetooth device list of the Wi-Fi config over Bluetooth. It is BluetoothActivity with two
 * changes: the screen opened after connecting is WiFiConfig_Bluetooth, and a tap on a device
 * connects at once through onItemLongClick instead of asking for a printer name. The connection
 * is the static cdf of BluetoothActivity, which WiFiConfig_Bluetooth reads.
 */
public class BluetoothActivity_wifiConfig extends BluetoothActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so this target replaces any intent the base class leaves
        // on the shared BluetoothConn instance before the user picks a device.
        BluetoothConn.getInstance().intent = new Intent(this, WiFiConfig_Bluetooth.class);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The same position and id are passed on, so a short tap and a long press connect to the
        // same device in the same way.
        onItemLongClick(parent, view, position, id);
    }
}
