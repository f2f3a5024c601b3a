/*
 * Checks the Setting form against a USB printer's settings. Get info sends a read, parses the
 * '*'-separated reply into the spinners, radio buttons and text boxes, and config sends the form
 * back as one CONFIGPRINTER line. UsbPrinter.reply queues what the printer answers, and
 * UsbPrinter.received returns what the tab wrote. startWithUsbPrinter registers the printer with
 * permission and picks it, so no permission prompt gets in the way. Further tests check the
 * section buttons' scrolling and highlight, the radio groups, and the guards on config and get
 * info.
 */
package com.talnovia.postekutility.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.UsbHost;
import com.talnovia.postekutility.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Get info reads the USB printer's settings into the Setting form; config writes the form back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, UsbHost.class})
public class SettingConfigTest {
    private static final String SERIAL = "PS0001";
    /** The printer's 34 fields, split at '*'; field 0, 31 and 33 are not read. */
    private static final String REPLY = "CFG*3*1*1*12*6*1*V1.2*PN42*2*300*0*5*7*1*4*2*1*192.168.1.50"
            + "*255.255.255.0*192.168.1.1*9100*11*12*13*14*15*16*2024-05-01*600*1*X*R77*END";

    private ActivityController<MainActivity> tab;

    /** The Setting tab with a saved USB printer, attached with permission. */
    private void startWithUsbPrinter() {
        // The printer is registered with the manager, with permission already granted, before the
        // activity is built, so the tab sees it from the start.
        shadowOf(UsbPrinter.usbManager()).addOrUpdateUsbDevice(UsbPrinter.attach(0x2a63, 0x0001, SERIAL, true), true);
        tab = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pickPrinter(tab.get(), "usb", SERIAL);
    }

    @SuppressWarnings("unchecked")
    private <T> T find(int id) {
        return (T) tab.get().findViewById(id);
    }

    private void click(int id) {
        tab.get().findViewById(id).performClick();
    }

    // texts must have at least as many entries as boxes; the i-th text goes into the i-th box.
    private void type(int[] boxes, String... texts) {
        for (int i = 0; i < boxes.length; i++) {
            ((TextView) find(boxes[i])).setText(texts[i]);
        }
    }

    private String tip(int id) {
        return tab.get().getString(id);
    }

    private void readInfo() throws Exception {
        // The reply is queued before the click, so it is ready when the tab reads.
        UsbPrinter.reply(REPLY);
        click(R.id.getInfo);
        Host.awaitTip(tip(R.string.get_info_success));
    }

    // The four boxes of the IP address in order; config joins them with dots, so typing 10, 0, 0
    // and 77 sends 10.0.0.77.
    private static final int[] IP = {R.id.IPAddress1, R.id.IPAddress2, R.id.IPAddress3, R.id.IPAddress4};

    @Test
    public void getInfoFillsTheForm() throws Exception {
        startWithUsbPrinter();
        readInfo();

        int[] spinners = {R.id.language, R.id.darkness, R.id.speed, R.id.direction, R.id.commandType,
                R.id.BaudRate, R.id.parity, R.id.dataBit};
        // The expected positions equal reply values: language 3 from field 1, darkness 12 from
        // field 4, speed 6 from field 5.
        int[] positions = {3, 12, 6, 1, 2, 4, 2, 1};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(positions[i], ((Spinner) find(spinners[i])).getSelectedItemPosition());
        }
        int[] radios = {R.id.ThermalTransfer, R.id.LowerReflective, R.id.cuttingDisable, R.id.PeelingEnable,
                R.id.tearOffEnable, R.id.DirectThermal, R.id.Transmissive, R.id.UpperReflective,
                R.id.cuttingEnable, R.id.PeelingDisable, R.id.tearOffDisable};
        for (int i = 0; i < radios.length; i++) {
            // The first five radios are the ones the read checks. The six after them are their
            // partners and must be unchecked.
            assertEquals(i < 5, ((CompoundButton) find(radios[i])).isChecked());
        }
        int[] boxes = {R.id.HorizontalPrintingOffset, R.id.VerticalPrintingOffset, R.id.tearOffset,
                R.id.PositioningOffset, R.id.CutOffset, R.id.PeelOffset, R.id.brakingTime, R.id.netPort,
                R.id.IPAddress1, R.id.IPAddress2, R.id.IPAddress3, R.id.IPAddress4,
                R.id.SubnetMask1, R.id.SubnetMask2, R.id.SubnetMask3, R.id.SubnetMask4,
                R.id.DefaultGateway1, R.id.DefaultGateway2, R.id.DefaultGateway3, R.id.DefaultGateway4};
        StringBuilder form = new StringBuilder();
        for (int box : boxes) {
            form.append(((TextView) find(box)).getText()).append(' ');
        }
        // The six offsets come from fields 22 to 27 (11 to 16), braking time 7 from field 13, and
        // the port 9100 from field 21. Each dotted address is split into its four boxes.
        assertEquals("11 12 13 14 15 16 7 9100 192 168 1 50 255 255 255 0 192 168 1 1 ", form.toString());
        tab.pause().stop().destroy();
    }

    @Test
    public void configSendsTheChangedForm() throws Exception {
        startWithUsbPrinter();
        readInfo();
        // The read checks Thermal transfer; the user can leave it and choose it again.
        click(R.id.DirectThermal);
        click(R.id.ThermalTransfer);
        assertTrue(((CompoundButton) find(R.id.ThermalTransfer)).isChecked());
        // Together with cuttingEnable and the CutOffset box, this changes three fields from the
        // reply, besides the IP.
        click(R.id.UpperReflective);
        click(R.id.cuttingEnable);
        type(new int[] {R.id.CutOffset}, "40");
        type(IP, "10", "0", "0", "77");

        click(R.id.config);
        // The progress thread posts to the tab for 11 s: let it end before anything can fail.
        Host.idleUntil("the progress dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value) != null);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // Waits until the progress dialog is dismissed, which must happen with its value at 100%.
        Host.idleUntil("the progress to end", () -> !progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.value)).getText().toString());
        // Field by field against the reply: field 3 changes from 1 to 2 for UpperReflective, field
        // 11 from 0 to 1 for cutting enabled, and field 26 from 15 to 40 for CutOffset, while the
        // IP becomes 10.0.0.77. Fields 0, 31 and 33 are dropped and every other field is sent as
        // read.
        assertTrue(UsbPrinter.received(), UsbPrinter.received().endsWith("CONFIGPRINTER 3,1,2,12,6,1,V1.2,PN42,2,300,"
                + "1,5,7,1,4,2,1,10.0.0.77,255.255.255.0,192.168.1.1,9100,11,12,13,14,40,16,2024-05-01,600,1,R77\r\n"));
        tab.pause().stop().destroy();
    }

    @Test
    public void sectionButtonsScrollToTheirSectionAndRadioButtonsUncheckTheirPartners() {
        int[] buttons = {R.id.general, R.id.printOffset, R.id.SensorType, R.id.PrintType, R.id.tearOff,
                R.id.peeling, R.id.cutting, R.id.COMSetting, R.id.NETSetting, R.id.CommonSettings};
        int[] sections = {R.id.generalFM, R.id.printOffsetL, R.id.SensorTypeL, R.id.PrintTypeL, R.id.tearOffL,
                R.id.peelingL, R.id.cuttingL, R.id.COMSettingL, R.id.NETSettingL, R.id.CommonSettingsL};
        // The same checks run at two densities, so each section's top, and the scroll that must
        // match it, is measured in that density's pixels.
        for (String density : new String[] {"mdpi", "xxhdpi"}) {
            // The previous density's tab is destroyed before the qualifiers change, so the new tab
            // is inflated with the new density.
            if (tab != null) {
                tab.pause().stop().destroy();
            }
            RuntimeEnvironment.setQualifiers(density);
            tab = Robolectric.buildActivity(MainActivity.class).setup();
            ScrollView form = find(R.id.functionContent);
            // Clicking from the last button back to the first means each click must move the
            // scroll to a different section's top.
            for (int i = buttons.length - 1; i >= 0; i--) {
                click(buttons[i]);
                assertEquals(density, tab.get().findViewById(sections[i]).getTop(), form.getScrollY());
                for (int b : buttons) {
                    int mark = shadowOf(((Button) find(b)).getBackground()).getCreatedFromResId();
                    // Only the button just pressed carries the button_select_true background; all
                    // the others carry button_select_false.
                    assertEquals(density, b == buttons[i] ? R.drawable.button_select_true : R.drawable.button_select_false, mark);
                }
            }
        }

        int[][] groups = {{R.id.Transmissive, R.id.LowerReflective, R.id.UpperReflective},
                {R.id.DirectThermal, R.id.ThermalTransfer}, {R.id.tearOffEnable, R.id.tearOffDisable},
                {R.id.PeelingEnable, R.id.PeelingDisable}, {R.id.cuttingEnable, R.id.cuttingDisable}};
        for (int[] group : groups) {
            for (int pressed : group) {
                // Pressing any button in a group must check it and uncheck every other member of
                // that group.
                click(pressed);
                for (int button : group) {
                    assertEquals(button == pressed, ((CompoundButton) find(button)).isChecked());
                }
            }
        }
        tab.pause().stop().destroy();
    }

    @Test
    public void configNeedsAReadAndALegalIpAndBothNeedAUsbPrinter() throws Exception {
        startWithUsbPrinter();
        click(R.id.config);
        // Config before any successful read is refused with the gc tip.
        assertEquals(tip(R.string.gc), Host.latestTip());

        // Cutting the reply at its last '*' drops the final field and leaves 33 fields, so the
        // read fails with get_info_fail.
        UsbPrinter.reply(REPLY.substring(0, REPLY.lastIndexOf('*')));
        click(R.id.getInfo);
        assertEquals(tip(R.string.get_info_fail), Host.latestTip());

        readInfo();
        // 300 is out of range for an address byte, so config shows the dotted address followed by
        // IPTip. Nothing is sent: received holds no CONFIGPRINTER line.
        type(IP, "300", "168", "1", "50");
        click(R.id.config);
        assertEquals("300.168.1.50" + tip(R.string.IPTip), Host.latestTip());
        assertFalse(UsbPrinter.received().contains("CONFIGPRINTER"));

        // With a Wi-Fi printer picked, both get info and config must refuse with fail_type.
        Host.pickPrinter(tab.get(), "wifi", "127.0.0.1,9100");
        type(IP, "192", "168", "1", "50");
        for (int button : new int[] {R.id.getInfo, R.id.config}) {
            // Closes the dialog left showing by the previous step before pressing the next button,
            // so the wait below can only pass on a freshly shown dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            click(button);
            Host.idleUntil("fail_type", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && tip(R.string.fail_type).equals(Host.latestTip()));
        }
        tab.pause().stop().destroy();
    }
}
