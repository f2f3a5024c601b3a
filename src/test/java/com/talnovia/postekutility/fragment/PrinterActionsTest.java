/*
 * Exercises the Setting tab's printer commands over each kind of link. USB goes through the
 * UsbPrinter and UsbHost shadows, Bluetooth through a Robolectric socket's output sink, and Wi-Fi
 * through a local PrinterSocket. Each test builds MainActivity, picks a saved printer with
 * Host.pickPrinter, presses a command button, and checks the exact command line sent together with
 * the tip shown. Every test destroys its tab at the end so that tab's poll stops with it.
 */
package com.talnovia.postekutility.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.PrinterSocket;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.UsbHost;
import com.talnovia.postekutility.UsbPrinter;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Setting tab's printer actions, one per link kind. Setting keeps its poll state (Scanning,
 * isUSB) in statics that outlive a test: a request left unanswered pauses every later tab's poll.
 * So the tests that need the live poll run first (names in order), and the last of them leaves it
 * paused on an unanswered request, with isUSB cleared: later tests see the saved printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, UsbHost.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrinterActionsTest {
    // The serial the USB tests pick the printer by; it also appears in the Add button's label when
    // the poll finds the printer.
    private static final String SERIAL = "PS0001";
    private static final String BT_ADDRESS = "00:11:22:33:AA:BB";

    private ActivityController<MainActivity> tab;

    // Keeps the controller in tab so that click, tip and each test's teardown act on the tab
    // opened last.
    private MainActivity start() {
        tab = Robolectric.buildActivity(MainActivity.class).setup();
        return tab.get();
    }

    private void click(int id) {
        tab.get().findViewById(id).performClick();
    }

    /** Presses cls, types the length and confirms (the dialog's confirm is its negative button). */
    private void calibrate(String length) {
        // An empty length must be passed through to the tab unchanged, because errorsShowTheirTips
        // relies on the tab's own length check.
        click(R.id.cls);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.CalibrationLength)).setText(length);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private String tip(int id) {
        return tab.get().getString(id);
    }

    /** A closed tab's poll ends with it, and so can't take the gate of the next tab's. */
    @Test
    public void aClosedTabsPollLeavesTheNextTabsPollAsking() throws Exception {
        start();
        // This tab is closed before any printer exists. The printer attached afterwards, followed
        // by a sleep longer than the poll's pause, would be taken by this tab's poll if that poll
        // were still running.
        tab.pause().stop().destroy();
        UsbDevice printer = UsbPrinter.attach(0x2a63, 0x0001, SERIAL, true);
        Thread.sleep(3500); // longer than the poll's pause

        start();
        // The new tab's poll must be the one asking for permission; answering it frees the poll.
        UsbPrinter.answerPermission(printer, false); // the denial frees the poll for the next test
        shadowOf(Looper.getMainLooper()).idle();
        tab.pause().stop().destroy();
    }

    @Test
    public void attachedPrinterFoundByThePollGetsClearBuffer() throws Exception {
        UsbDevice printer = UsbPrinter.attach(0x2a63, 0x0001, SERIAL, true);
        MainActivity activity = start();
        UsbPrinter.answerPermission(printer, true);
        Button add = activity.findViewById(R.id.Add);
        // The label with the serial in brackets, after two spaces, shows that the poll found the
        // printer and got its permission.
        Host.idleUntil("the polled printer's label", () -> add.getText().toString().equals("Label printer  [" + SERIAL + "]"));

        click(R.id.ClearBuffer); // no printer is saved: the polled one takes the action
        // Every command the tests check ends in CR LF.
        assertEquals("CLEAN\r\n", UsbPrinter.received());
        Host.awaitTip(tip(R.string.restart_tip));

        // Refuse the poll's next request (isUSB back to 0), then leave the request after it unanswered.
        UsbPrinter.answerPermission(printer, false);
        // After the refusal the button must go back to the plain add text.
        Host.idleUntil("the saved label", () -> add.getText().toString().equals(tip(R.string.add)));
        UsbPrinter.awaitPermissionRequest();
        tab.pause().stop().destroy();
    }

    @Test
    public void bluetoothPrinterGetsMediaCalibration() throws Exception {
        start();
        Host.pickPrinter(tab.get(), "bluetooth", BT_ADDRESS);
        // The bytes are read back from a socket created for the same address and service UUID as
        // the tab uses. That UUID must match for the check below to see what the tab wrote.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        click(R.id.MediaCalibration);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads everything available in one call; the whole write must be the single line
        // MEDIADETECT followed by CR LF.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals("MEDIADETECT\r\n", new String(sent, StandardCharsets.UTF_8));
        // The tab closes the Bluetooth connection after sending.
        assertFalse(socket.isConnected());
        tab.pause().stop().destroy();
    }

    @Test
    public void savedUsbPrinterGetsAdvancedReset() throws Exception {
        UsbDevice printer = UsbPrinter.attach(0x0471, 0x0168, SERIAL, true);
        // Registering the device with permission means the reset goes out without any permission
        // prompt.
        shadowOf(UsbPrinter.usbManager()).addOrUpdateUsbDevice(printer, true);
        start();
        Host.pickPrinter(tab.get(), "usb", SERIAL);

        click(R.id.AdvancedRest);
        assertEquals("ADVANCEDRESET\r\n", UsbPrinter.received());
        Host.awaitTip(tip(R.string.restart_tip));
        tab.pause().stop().destroy();
    }

    @Test
    public void savedUsbPrinterWithoutPermissionGetsTheTypedLengthAfterTheGrant() throws Exception {
        // This printer is not registered with the USB manager, so its first action must request
        // permission.
        UsbDevice printer = UsbPrinter.attach(0x03eb, 0x6119, SERIAL, true);
        start();
        Host.pickPrinter(tab.get(), "usb", SERIAL);

        click(R.id.MediaCalibration); // refused: the next request must carry its own action
        UsbPrinter.answerPermission(printer, false);
        Host.awaitTip(tip(R.string.request_permission_fail));

        // The 240 typed here must be what is sent after the grant. A MEDIADETECT line would mean
        // that the refused request's action had been run instead.
        calibrate("240");
        UsbPrinter.answerPermission(printer, true);
        Host.awaitTip(tip(R.string.restart_tip));
        assertEquals("CALIBRATIONLENGTH 240\r\n", UsbPrinter.received());
        tab.pause().stop().destroy();
    }

    @Test
    public void wifiPrinterGetsSelfTestPage() throws Exception {
        start();
        // Port 0 takes a free port. try-with-resources closes the socket even when the wait fails.
        try (PrinterSocket printer = new PrinterSocket(0)) {
            // A Wi-Fi printer is saved as host and port separated by a comma.
            Host.pickPrinter(tab.get(), "wifi", "127.0.0.1," + printer.port());
            click(R.id.print_self_test_page);
            Host.idleUntil("the self-test command", () -> printer.lines.contains("PRINTCONFIG"));
        }
        tab.pause().stop().destroy();
    }

    @Test
    public void errorsShowTheirTips() throws Exception {
        start();
        // No printer has been picked yet, so the tab must show please_add_printer.
        click(R.id.AdvancedRest);
        Host.awaitTip(tip(R.string.please_add_printer));

        calibrate("");
        Host.awaitTip(tip(R.string.inputLength));

        // Opens a socket on a free port and closes it again, which leaves a port that refuses
        // connections and so must yield connect_fail.
        PrinterSocket gone = new PrinterSocket(0);
        int port = gone.port();
        gone.close();
        Host.pickPrinter(tab.get(), "wifi", "127.0.0.1," + port);
        click(R.id.MediaCalibration);
        Host.awaitTip(tip(R.string.connect_fail));
        tab.pause().stop().destroy();
    }
}
