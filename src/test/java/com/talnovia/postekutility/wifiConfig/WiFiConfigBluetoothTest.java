/*
 * Drives Wi-Fi setup over Bluetooth end to end under Robolectric: from the main screen's Wi-Fi
 * config tab, through the device list, to the WiFiConfig_Bluetooth form, then checks the
 * CONFIGWIFI line the printer receives. The @Before method turns the shadow radio on and keeps the
 * RFCOMM socket for PRINTER, and the tests read what the app wrote from that same socket's output
 * sink. openList must come before tapPrinter: openList delivers the ACTION_FOUND broadcast that
 * puts the printer's row in the list, and tapPrinter clicks that row and returns the intent the
 * click started.
 */
package com.talnovia.postekutility.wifiConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WiFiConfigBluetoothTest {
    private static final String PRINTER = "DC:0D:30:00:00:07";
    /**
     * The same UUID as CDFPTKAndroidImpl's SERIAL_PORT_UUID.
     */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set fresh before each test; received() reads its output sink, and the tests check
     * isConnected on it.
     */
    private BluetoothSocket socket;

    @Before
    public void bluetoothOnAndPrinterInRange() throws Exception {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        // The host hands every caller one shared socket: this is the one the app will open.
        socket = radio.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(SERIAL);
    }

    /** The list, opened as the Wi-Fi config tab's Bluetooth button opens it, with the printer found. */
    private static BluetoothActivity_wifiConfig openList() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are live.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.wifiConfig).performClick();
        // Runs the work posted by the tab click before the Bluetooth button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.bluetooth).performClick();
        // Robolectric records the started intent but does not launch it, so the list activity is
        // built from it here and gets its extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        BluetoothActivity_wifiConfig list = (BluetoothActivity_wifiConfig) Robolectric
                .buildActivity(BluetoothActivity_wifiConfig.class, started).setup().get();

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(device).setName("TX-200");
        // EXTRA_RSSI is put as a short because the platform defines that extra as a short.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // Delivers the broadcast to the list's receiver, so the printer's row exists before the
        // list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps the printer's row; returns what the tap started, or null. */
    private static Intent tapPrinter(Activity list) {
        ListView devices = list.findViewById(R.id.unbondDevices);
        // Cleared first, so a null result means this tap started nothing, rather than an earlier
        // start showing through.
        shadowOf(list).clearNextStartedActivities();
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Rows are built from the adapter instead of taken from the ListView's children, so
            // the check does not depend on the list having been laid out.
            View row = devices.getAdapter().getView(i, null, devices);
            // Matches the address text in the row's usbMessage view; if no row matches, nothing is
            // clicked and the method returns null.
            if (PRINTER.equals(((TextView) row.findViewById(R.id.usbMessage)).getText().toString())) {
                devices.performItemClick(row, i, i);
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    /** What the printer has got over the RFCOMM socket so far. */
    private String received() throws IOException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        // available() is what has been written so far, so the read does not wait; reading consumes
        // those bytes, so a later call returns only newer output, and "" when nothing was sent.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static EditText ssid(Activity form) {
        // SSID2 is a group whose first child is the text field.
        return (EditText) ((ViewGroup) form.findViewById(R.id.SSID2)).getChildAt(0);
    }

    @Test
    public void tappedPrinterGetsTheFormsNetwork() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte: C0 = 192, A8 = 168, then 01 and 01.
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1
        dhcp.netmask = 0x00FFFFFF; // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(dhcp);

        Intent form = tapPrinter(openList());
        assertEquals(WiFiConfig_Bluetooth.class.getName(), form.getComponent().getClassName());
        ActivityController<WiFiConfig_Bluetooth> controller = Robolectric.buildActivity(WiFiConfig_Bluetooth.class, form).setup();
        WiFiConfig_Bluetooth config = controller.get();
        // The SSID comes from the connection info, and the first address box comes from the
        // gateway's first octet.
        assertEquals("Office", ssid(config).getText().toString());
        assertEquals("192", ((EditText) config.findViewById(R.id.IPAddress1)).getText().toString());

        ((EditText) config.findViewById(R.id.password)).setText("secret");
        ((EditText) config.findViewById(R.id.IPAddress4)).setText("50");
        ((EditText) config.findViewById(R.id.port)).setText("9100");
        config.findViewById(R.id.Next).performClick();
        // The progress shows while the printer restarts, and the screen goes on answering.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());
        // Waits for the complete tip; only then is the progress expected to be dismissed.
        Host.awaitTip(config.getString(R.string.complete));
        assertFalse(progress.isShowing());
        // The fields follow PTK_ConfigWIFI's parameter order: wifiMode, ssid, channel,
        // securityKind, password, dhcp, ip, mask, gateway.
        assertEquals("CONFIGWIFI 1,Office,99,6,secret,0,192.168.001.050,255.255.255.000,192.168.001.001\r\n", received());

        // Pausing and stopping the form is expected to close the Bluetooth link.
        controller.pause().stop();
        assertFalse(socket.isConnected());
    }

    @Test
    public void failedConnectionShowsConnectFailAndStaysOnTheList() throws Exception {
        // The app's connect on the shared socket is made to fail with this exception.
        shadowOf(socket).setConnectException(new IOException("printer off"));
        socket.close(); // the host's socket throws that exception only once closed
        BluetoothActivity_wifiConfig list = openList();

        // null: the failed connect started no form.
        assertNull(tapPrinter(list));
        assertEquals(list.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
    }

    @Test
    public void emptySsidShowsTheTipAndSendsNothing() throws Exception {
        WiFiConfig_Bluetooth config = Robolectric.buildActivity(WiFiConfig_Bluetooth.class, tapPrinter(openList())).setup().get();
        // The link is already open once the form is set up, so only the empty-SSID check keeps the
        // line from being written.
        assertTrue(socket.isConnected());
        ssid(config).setText("");

        config.findViewById(R.id.Next).performClick();
        assertEquals(config.getString(R.string.ssidTip), ShadowToast.getTextOfLatestToast());
        // Nothing was written, so the SSID check runs before the CONFIGWIFI line is sent.
        assertEquals("", received());
    }
}
