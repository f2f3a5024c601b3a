/*
 * Tests of scanUSB with simulated USB printers. UsbPrinter plugs a mocked device into the shadow
 * USB manager. The scan's poll asks permission, UsbHost captures the request, and
 * UsbPrinter.answerPermission answers it. The tests check which devices get asked and which get
 * listed, the naming dialog, and the record addPrinter saves from the returned result. Each test
 * unplugs its devices afterward, because screens it leaves open keep polling.
 */
package com.talnovia.postekutility.USB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.UsbHost;
import com.talnovia.postekutility.UsbPrinter;
import com.talnovia.postekutility.addPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, UsbHost.class})
public class ScanUsbTest {
    // This holds the devices plugged by the current test, for the unplug step after it.
    private final List<UsbDevice> plugged = new ArrayList<>();

    /** Unplugs this test's devices: a screen a test leaves open keeps polling and would keep asking. */
    @After
    public void unplug() {
        for (UsbDevice device : plugged) {
            // Once removed from the shadow manager, a device is invisible to any later poll.
            shadowOf(UsbPrinter.usbManager()).removeUsbDevice(device);
        }
    }

    @Test
    public void printerFromTheUsbChoiceIsSavedAndListed() throws Exception {
        // These ids are ones the app treats as a supported printer. The serial becomes the
        // printer's message.
        UsbDevice printer = plug(10851, 1, "PS0001");
        addPrinter saved = Robolectric.buildActivity(addPrinter.class).setup().get();
        saved.findViewById(R.id.portType).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.USBPrinter).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(saved).getNextStartedActivityForResult();
        scanUSB scan = Robolectric.buildActivity(scanUSB.class, opened.intent).setup().get();

        // This waits for the scan's permission request and then grants it. Until then the device
        // is listed without permission.
        UsbPrinter.answerPermission(printer, true);
        ListView found = scan.findViewById(R.id.USB_list);
        // Rows are added from the scan's own work, so the test waits instead of idling once.
        Host.idleUntil("the printer in the list", () -> found.getAdapter().getCount() == 1);
        // The row shows the product name the mock reports, with its serial under it.
        assertEquals("Label printer", text(found, 0, R.id.device_name));
        assertEquals("PS0001", text(found, 0, R.id.usbMessage));

        EditText name = pickAndName(found);
        // The name dialog opens with a default name already filled in.
        assertEquals("TALNOVIA", name.getText().toString());
        name.setText("Shelf USB");
        confirmName();
        assertTrue(scan.isFinishing());
        // The result is handed back by hand, keyed by the intent that started the scan.
        shadowOf(saved).receiveResult(opened.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printers.txt");
        // A USB record stores the serial as its message.
        assertEquals("usb;Shelf USB;PS0001#END#", new String(Files.readAllBytes(file.toPath())));
        ListView printers = saved.findViewById(R.id.printerLIstView);
        assertEquals("Shelf USB", text(printers, 0, R.id.printerNameM));
        assertEquals("PS0001", text(printers, 0, R.id.printerMessage));
        ImageView icon = printers.getChildAt(0).findViewById(R.id.printerTypeM);
        assertEquals(R.mipmap.usb, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** An unsupported device is never asked for nor listed, a denied printer is not listed, and a
     *  printer granted on the next visit but left unnamed is not returned. */
    @Test
    public void onlyASupportedAllowedAndNamedPrinterComesBack() throws Exception {
        // These ids are not a supported printer, so the scan must never ask about this device.
        UsbDevice other = plug(1234, 5678, "XX0001");
        UsbDevice printer = plug(1137, 360, "PS0002");
        scanUSB denied = Robolectric.buildActivity(scanUSB.class).setup().get();
        // Permission is denied on the first visit.
        UsbPrinter.answerPermission(printer, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A denied printer gives no row.
        assertEquals(0, ((ListView) denied.findViewById(R.id.USB_list)).getAdapter().getCount());
        denied.finish();

        scanUSB scan = Robolectric.buildActivity(scanUSB.class).setup().get();
        // answerPermission cleared the last request, so it waits here for a new request from the
        // second visit.
        UsbPrinter.answerPermission(printer, true);
        ListView found = scan.findViewById(R.id.USB_list);
        Host.idleUntil("the printer in the list", () -> found.getAdapter().getCount() == 1);
        assertEquals("PS0002", text(found, 0, R.id.usbMessage));
        // Zero requests confirms that the unsupported device was passed over on both visits.
        assertEquals(0, UsbHost.requests(other));

        // An empty name is refused with a tip, and the scan stays open.
        pickAndName(found).setText("");
        confirmName();
        assertEquals(scan.getString(R.string.input_printer_name), Host.latestTip());
        assertFalse(scan.isFinishing());
    }

    /** Two printers found by one poll are each asked once and both listed; a closed list asks no more. */
    @Test
    public void eachPrinterOfAPollIsAskedOnceAndListedAndAClosedListStops() throws Exception {
        UsbDevice first = plug(10851, 1, "PS0001");
        UsbDevice second = plug(1003, 3, "PS0002");
        ActivityController<scanUSB> screen = Robolectric.buildActivity(scanUSB.class).setup();
        // UsbHost keeps only the latest request, so both answers are sent through that one
        // PendingIntent.
        UsbPrinter.answerPermission(true, first, second);
        ListView found = screen.get().findViewById(R.id.USB_list);
        Host.idleUntil("both printers in the list", () -> found.getAdapter().getCount() == 2);
        // Each device was asked exactly once, even though the poll repeats.
        assertEquals(1, UsbHost.requests(first));
        assertEquals(1, UsbHost.requests(second));

        // The activity goes through a full teardown, so its poll must stop.
        screen.pause().stop().destroy();
        UsbDevice later = plug(1137, 3, "PS0003");
        Thread.sleep(3500); // longer than the poll's pause
        // A device plugged after the list closed is never asked.
        assertEquals(0, UsbHost.requests(later));
    }

    private UsbDevice plug(int vendor, int product, String serial) {
        // Every device plugged here is linkable, so it has a bulk interface.
        UsbDevice device = UsbPrinter.attach(vendor, product, serial, true);
        plugged.add(device);
        return device;
    }

    /** Taps the first row and returns the name field of the dialog it opens. */
    private static EditText pickAndName(ListView found) {
        // This is a click on the first visible row, at position 0 with id 0.
        found.performItemClick(found.getChildAt(0), 0, 0);
        // The app's view sits in the appcompat dialog's custom panel, and the name field is its
        // first child.
        View custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        return (EditText) ((ViewGroup) custom).getChildAt(0);
    }

    /** The name dialog's confirm button (the app puts it in the negative slot). */
    private static void confirmName() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the button's handler and the result it sets run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ListView list, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible rows, which here start at position 0.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
