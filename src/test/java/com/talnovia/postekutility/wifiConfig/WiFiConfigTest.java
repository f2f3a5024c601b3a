package com.talnovia.postekutility.wifiConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.PrinterSocket;
import com.talnovia.postekutility.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WiFiConfigTest {
    /**
     * Field ids in octet order, for text() and type().
     */
    static final int[] ADDRESS = {R.id.IPAddress1, R.id.IPAddress2, R.id.IPAddress3, R.id.IPAddress4};
    static final int[] MASK = {R.id.SubnetMask1, R.id.SubnetMask2, R.id.SubnetMask3, R.id.SubnetMask4};
    static final int[] GATEWAY = {R.id.DefaultGateway1, R.id.DefaultGateway2, R.id.DefaultGateway3, R.id.DefaultGateway4};

    @Before
    public void printerOnThisMachine() {
        System.setProperty("cdf.wifi.host", "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void clearHost() {
        System.clearProperty("cdf.wifi.host");
    }

    /** The phone is on "Shop-AP" (192.168.1.1, 255.255.255.0) and sees "Back-Office" too. */
    static void phoneOnShopAp() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Shop-AP");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, so 192 goes in bits 0-7 and the last
        // 1 in bits 24-31; the form shows it as 192.168.1.1.
        dhcp.gateway = (1 << 24) | (1 << 16) | (168 << 8) | 192;
        // Read the same way, 0x00FFFFFF is 255.255.255.0.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connected network comes first; the SSID drop-down lists both, with Back-Office at
        // position 1.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Shop-AP", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("Back-Office", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2437)));
    }

    /** The texts of the fields, joined with dots. */
    static String text(Activity activity, int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((EditText) activity.findViewById(ids[i])).getText().toString();
        }
        // An empty field gives an empty part: four empty address boxes give "...", and an empty
        // last box gives "192.168.1.".
        return String.join(".", texts);
    }

    /** The text field of the SSID drop-down. */
    static EditText ssid(Activity activity) {
        // Child 1 of the same group is the button that opens the network list.
        return (EditText) ((ViewGroup) activity.findViewById(R.id.SSID2)).getChildAt(0);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static WiFiConfig openForm(String number) {
        return Robolectric.buildActivity(WiFiConfig.class,
                new Intent().putExtra("ip", "10.10.100." + number)).setup().get();
    }

    /** Next on the form, then OK on connect_ap, and back from the Wi-Fi settings. */
    static void nextAndBackFromSettings(WiFiConfig form) {
        form.findViewById(R.id.Next).performClick();
        androidx.appcompat.app.AlertDialog connectAp = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        connectAp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work so the settings screen has been started before it is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // A cancelled result is fed back, and callers still expect the send afterwards, so the
        // result code does not gate it.
        shadowOf(form).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void wifiButtonToPrinterGetsTheFormWithMappedCodes() throws Exception {
        phoneOnShopAp();
        // try-with-resources closes the printer when the test ends, even when an assertion fails.
        try (PrinterSocket printer = new PrinterSocket(9100)) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.wifiConfig).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.wifi).performClick();
            Intent guideIntent = shadowOf(main).getNextStartedActivity();
            // Built from the intent the Wi-Fi button started, since Robolectric does not launch
            // started activities itself.
            wifi_config_guide guide = Robolectric.buildActivity(wifi_config_guide.class, guideIntent).setup().get();

            guide.findViewById(R.id.Next).performClick();
            androidx.appcompat.app.AlertDialog number = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("100", ((EditText) number.findViewById(R.id.ip_input)).getText().toString());
            number.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent formIntent = shadowOf(guide).getNextStartedActivity();
            assertEquals("10.10.100.100", formIntent.getStringExtra("ip"));
            WiFiConfig form = Robolectric.buildActivity(WiFiConfig.class, formIntent).setup().get();

            ViewGroup ssid = form.findViewById(R.id.SSID2);
            assertEquals("Shop-AP", ssid(form).getText().toString());
            assertEquals("192.168.1.1", text(form, GATEWAY));
            assertEquals("255.255.255.0", text(form, MASK));
            // The address boxes take the gateway's first three octets, and the fourth is left
            // empty.
            assertEquals("192.168.1.", text(form, ADDRESS));

            ssid.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
            assertEquals(2, dropDown.getAdapter().getCount());
            assertEquals("Back-Office", dropDown.getAdapter().getItem(1));
            // Picking row 1 replaces the prefilled Shop-AP with Back-Office.
            dropDown.performItemClick(dropDown.getChildAt(1), 1, 1);
            assertEquals("Back-Office", ssid(form).getText().toString());
            type(form, R.id.password, "secret99");
            type(form, R.id.IPAddress4, "50");
            type(form, R.id.port, "9100");

            nextAndBackFromSettings(form);
            // Waits until the first line has reached the printer; it is compared without its \r\n.
            Host.idleUntil("the CONFIGWIFI line", () -> !printer.lines.isEmpty());
            // The same field order as PTK_ConfigWIFI; the sixth field, dhcp, is 1 here, where the
            // Bluetooth and USB lines carry 0.
            assertEquals("CONFIGWIFI 1,Back-Office,99,6,secret99,1,192.168.001.050,255.255.255.000,192.168.001.001",
                    printer.lines.get(0));
            Host.idleUntil("the progress to reach 100 and close", () -> {
                AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
                ProgressBar bar = progress.findViewById(R.id.progress_bar);
                // All three must hold at once: the dialog has its value view, the bar is at 100,
                // and the dialog is no longer showing.
                return progress.findViewById(R.id.value) != null && bar.getProgress() == 100 && !progress.isShowing();
            });
        }
    }

    @Test
    public void withNoReadableNetworkTheSavedValuesComeBack() {
        WiFiConfig first = openForm("100");
        // phoneOnShopAp is not called here, so nothing is prefilled from a network and all four
        // address boxes are empty.
        assertEquals("...", text(first, ADDRESS));
        ssid(first).setText("Saved-AP");
        // Twelve octets: indices 0-3 are the address, 4-7 the mask and 8-11 the gateway; the loop
        // types octet i of each.
        String[] typed = {"10", "0", "0", "7", "255", "0", "0", "0", "10", "0", "0", "1"};
        for (int i = 0; i < 4; i++) {
            type(first, ADDRESS[i], typed[i]);
            type(first, MASK[i], typed[4 + i]);
            type(first, GATEWAY[i], typed[8 + i]);
        }
        type(first, R.id.port, "8000");
        type(first, R.id.password, "pw");
        // Next keeps the typed values; the second form gets them back with no network to prefill
        // from.
        first.findViewById(R.id.Next).performClick();

        WiFiConfig again = openForm("100");
        assertEquals("Saved-AP", ssid(again).getText().toString());
        // The values come back with each octet padded to three digits: 10 becomes 010, 7 becomes
        // 007.
        assertEquals("010.000.000.007", text(again, ADDRESS));
        assertEquals("255.000.000.000", text(again, MASK));
        assertEquals("010.000.000.001", text(again, GATEWAY));
        assertEquals("8000.pw", text(again, R.id.port, R.id.password));
    }

    @Test
    public void emptyNumberAndBadAddressAreRefused() throws Exception {
        // The guide is opened with no intent extras.
        wifi_config_guide guide = Robolectric.buildActivity(wifi_config_guide.class).setup().get();
        guide.findViewById(R.id.Next).performClick();
        androidx.appcompat.app.AlertDialog number = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.ip_input)).setText("");
        number.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty number gives the input_ip tip and starts no form.
        assertEquals(guide.getString(R.string.input_ip), Host.latestTip());
        assertNull(shadowOf(guide).getNextStartedActivity());

        phoneOnShopAp();
        WiFiConfig form = openForm("100");
        type(form, R.id.IPAddress4, "300");
        type(form, R.id.port, "9100");
        // Clears the recorded dialogs so the null check below shows this click opened none; the
        // guide's number dialog would otherwise still be the latest.
        ShadowDialog.reset();
        form.findViewById(R.id.Next).performClick();
        // The message shows the octets as typed, without padding.
        assertEquals("192.168.1.300 is not a legal IP address.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // No Wi-Fi settings screen was started either, so the address check comes before
        // connect_ap.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void unreachablePrinterShowsConnectFailWithTheAddress() throws Exception {
        phoneOnShopAp();
        WiFiConfig form = openForm("7");
        type(form, R.id.IPAddress4, "50");
        type(form, R.id.port, "9100");
        nextAndBackFromSettings(form);
        Host.awaitTip(form.getString(R.string.connect_fail) + "\r\nIP:10.10.100.7");
    }
}
