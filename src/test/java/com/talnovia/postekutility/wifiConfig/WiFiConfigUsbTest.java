/*
 * Drives Wi-Fi setup over USB under Robolectric, with the UsbPrinter and UsbHost shadows standing
 * in for attached printers. The scanUSB_wificonfig list asks for permission and lists the
 * printers, and a tapped row opens WiFiConfig_usb with the printer's serial in the "SN" extra.
 * Each test answers every permission request itself through UsbPrinter.answerPermission, just
 * after the list or the form has asked, and reads the sent line back with UsbPrinter.received().
 * Network values come from WiFiConfigTest.phoneOnShopAp, so every line carries Shop-AP and
 * 192.168.1.x addresses.
 */
package com.talnovia.postekutility.wifiConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.UsbHost;
import com.talnovia.postekutility.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, UsbHost.class})
public class WiFiConfigUsbTest {

    static void type(WiFiConfig_usb form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The form for the printer with that serial, opened as the list's tap opens it. */
    static WiFiConfig_usb openForm(String serial) {
        return Robolectric.buildActivity(WiFiConfig_usb.class, new Intent().putExtra("SN", serial)).setup().get();
    }

    @Test
    public void usbButtonToPrinterGetsTheFormOverUsb() throws Exception {
        WiFiConfigTest.phoneOnShopAp();
        // The last argument, true, gives the printer a link; the other tests attach with false
        // where a printer must have none.
        UsbDevice printer = UsbPrinter.attach(10851, 1, "PS0001", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.wifiConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.usb).performClick();
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        scanUSB_wificonfig scan = Robolectric.buildActivity(scanUSB_wificonfig.class, scanIntent).setup().get();
        // Grants the list's request for this printer.
        UsbPrinter.answerPermission(printer, true);
        ListView list = scan.findViewById(R.id.USB_list);
        // The list fills asynchronously, so the test idles until its single row is in.
        Host.idleUntil("the printer in the list", () -> list.getAdapter().getCount() == 1);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent formIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals("PS0001", formIntent.getStringExtra("SN"));
        WiFiConfig_usb form = Robolectric.buildActivity(WiFiConfig_usb.class, formIntent).setup().get();
        type(form, R.id.IPAddress4, "50");
        type(form, R.id.port, "9100");
        type(form, R.id.password, "secret99");
        form.findViewById(R.id.Next).performClick();
        // Next asks for permission again, and granting it lets the form link and send.
        UsbPrinter.answerPermission(printer, true);
        // A \r\n marks that the whole CONFIGWIFI line has arrived.
        Host.idleUntil("the CONFIGWIFI line over USB", () -> UsbPrinter.received().contains("\r\n"));
        // The same fields as over Wi-Fi and Bluetooth, with Shop-AP and addresses from
        // phoneOnShopAp and the dhcp field 0.
        assertEquals("CONFIGWIFI 1,Shop-AP,99,6,secret99,0,192.168.001.050,255.255.255.000,192.168.001.001\r\n",
                UsbPrinter.received());
    }

    /** A closed list asks no more; a denial pauses only its own visit's list; a new visit lists both
     *  printers its poll finds; the tapped row's printer gets the form and the settings (PS0001 has
     *  no link to take them). */
    @Test
    public void newVisitListsAfterADenialAndTheTappedRowsPrinterIsConfigured() throws Exception {
        WiFiConfigTest.phoneOnShopAp();
        // A list that is set up and destroyed before any printer is attached.
        Robolectric.buildActivity(scanUSB_wificonfig.class).setup().pause().stop().destroy();
        UsbDevice first = UsbPrinter.attach(10851, 1, "PS0001", false);
        Thread.sleep(3500); // longer than the poll's pause
        // No request was made for the first printer, so the destroyed list's poll has stopped
        // asking.
        assertEquals(0, UsbHost.requests(first));

        ActivityController<scanUSB_wificonfig> denied = Robolectric.buildActivity(scanUSB_wificonfig.class).setup();
        // The denial goes to this second visit's list, which is then destroyed.
        UsbPrinter.answerPermission(first, false);
        shadowOf(Looper.getMainLooper()).idle();
        denied.pause().stop().destroy();

        UsbDevice second = UsbPrinter.attach(10851, 1, "PS0002", true);
        scanUSB_wificonfig scan = Robolectric.buildActivity(scanUSB_wificonfig.class).setup().get();
        // One answer grants both printers.
        UsbPrinter.answerPermission(true, first, second);
        ListView list = scan.findViewById(R.id.USB_list);
        // Both rows appear, including the first printer's despite the earlier denial.
        Host.idleUntil("both printers in the list", () -> list.getAdapter().getCount() == 2);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent formIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals("PS0002", formIntent.getStringExtra("SN"));
        WiFiConfig_usb form = Robolectric.buildActivity(WiFiConfig_usb.class, formIntent).setup().get();
        type(form, R.id.IPAddress4, "50");
        type(form, R.id.port, "9100");
        form.findViewById(R.id.Next).performClick();
        // The form asks again, this time for the tapped printer only.
        UsbPrinter.answerPermission(second, true);
        Host.idleUntil("the CONFIGWIFI line to PS0002", () -> UsbPrinter.received().startsWith("CONFIGWIFI 1,Shop-AP"));
    }

    @Test
    public void deniedMissingBadMaskAndUnlinkablePrinterEachShowTheirTip() throws Exception {
        WiFiConfigTest.phoneOnShopAp();
        UsbDevice printer = UsbPrinter.attach(10851, 1, "PS0001", true);
        // The list screen makes the link object the form uses.
        Robolectric.buildActivity(scanUSB_wificonfig.class).setup();

        // "300" is above 255 and "" is missing; both give 255.255.<box>.0, so the empty box shows
        // as "255.255..0".
        for (String box : new String[] {"300", ""}) {
            WiFiConfig_usb badMask = openForm("PS0001");
            type(badMask, R.id.IPAddress4, "50");
            type(badMask, R.id.port, "9100");
            type(badMask, R.id.SubnetMask3, box);
            badMask.findViewById(R.id.Next).performClick();
            UsbPrinter.answerPermission(printer, true);
            Host.awaitTip("255.255." + box + ".0 is not a legal subnet mask.");
        }
        // Neither refused mask sent anything.
        assertEquals("", UsbPrinter.received());

        WiFiConfig_usb denied = openForm("PS0001");
        // Left with its default values; here only the denial's tip is checked.
        denied.findViewById(R.id.Next).performClick();
        UsbPrinter.answerPermission(printer, false);
        Host.awaitTip(denied.getString(R.string.request_permission_fail));

        WiFiConfig_usb missing = openForm("PS0009");
        // PS0009 was never attached, so no permission is answered and the form shows the offline
        // tip.
        missing.findViewById(R.id.Next).performClick();
        Host.awaitTip(missing.getString(R.string.printer_offline_usb));

        UsbDevice unlinkable = UsbPrinter.attach(10851, 1, "PS0002", false);
        WiFiConfig_usb noLink = openForm("PS0002");
        type(noLink, R.id.IPAddress4, "50");
        type(noLink, R.id.port, "9100");
        noLink.findViewById(R.id.Next).performClick();
        // Permission is granted, but the printer has no link, which gives connect_fail.
        UsbPrinter.answerPermission(unlinkable, true);
        Host.awaitTip(noLink.getString(R.string.connect_fail));
    }
}
