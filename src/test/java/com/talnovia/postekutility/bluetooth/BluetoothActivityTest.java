/*
 * Drives BluetoothActivity under Robolectric by sending it the broadcasts a real discovery would
 * produce, then reads its list back through the adapter and checks the result it hands to
 * addPrinter. The helpers found and system broadcast and then idle the main looper, so the
 * activity's receiver has run before any assertion. listed turns the adapter's rows into
 * addresses, and pick taps one of them and answers the name prompt. The tests cover the whole path
 * from addPrinter's port choice to the saved printer file, the filtering and de-duplication of
 * found devices, pull-to-refresh with the radio on or off, and an empty name.
 */
package com.talnovia.postekutility.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnovia.postekutility.FileData;
import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.addPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

    /**
     * Builds a shadow device with the given address and name and broadcasts ACTION_FOUND with a
     * fixed RSSI of -60, as a discovery would. Without the idle that follows, the broadcast would
     * still be queued when the caller reads the list.
     */
    private static void found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Sends a bare system action such as discovery started or finished, then idles so the search
     * label is updated before the next check.
     */
    private static void system(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The addresses the list shows, row by row. */
    private static List<String> listed(ListView list) {
        List<String> addresses = new ArrayList<>();
        // Each row is built fresh through the adapter with a null convertView, so the text comes
        // from the adapter's data and not from whatever rows the ListView happens to have laid
        // out. The address is read from the row's usbMessage view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            addresses.add(((TextView) row.findViewById(R.id.usbMessage)).getText().toString());
        }
        return addresses;
    }

    /** Taps the row of the address and answers the name prompt with the given name. */
    private static void pick(ListView list, String address, String name) {
        // If the address was never broadcast, indexOf gives -1 and getView fails, so callers must
        // call found for it first.
        int row = listed(list).indexOf(address);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt must open already filled with the activity's default name before the test
        // replaces it.
        assertEquals("TALNOVIA", editText(prompt.getWindow().getDecorView()).getText().toString());
        editText(prompt.getWindow().getDecorView()).setText(name);
        // The prompt's confirm action sits on its negative button. Idling afterwards lets the
        // activity finish or show its tip before the caller checks.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns the first EditText it meets, or null when
     * the tree has none; the callers then fail with a NullPointerException.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Bluetooth on, as the user left it, and the list open. */
    private static BluetoothActivity open() {
        // The shadow adapter is switched on before setup, so the activity starts with Bluetooth
        // already enabled and skips the enable request that the first test sees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    @Test
    public void bluetoothChoiceFindsNamesAndSavesThePrinter() throws Exception {
        // Starts where a user does, at addPrinter: the port-type button opens a chooser, and its
        // Bluetooth entry must start BluetoothActivity for a result.
        addPrinter add = Robolectric.buildActivity(addPrinter.class).setup().get();
        add.findViewById(R.id.portType).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.BluetoothPrinter).performClick();
        Intent started = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the exact intent addPrinter sent, so the result can later be
        // handed back against it. The radio is still off here, so the activity must ask to enable
        // it and must also be discovering already.
        BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, started).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(bt).getNextStartedActivity().getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user said yes
        TextView label = bt.findViewById(R.id.searchDevices);
        system(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        assertEquals(bt.getString(R.string.searching), label.getText().toString());
        found("DC:0D:30:12:34:56", "TX-200");
        system(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // After DISCOVERY_FINISHED the label switches from the searching text to the searched
        // text.
        assertEquals(bt.getString(R.string.searched), label.getText().toString());

        ListView list = bt.findViewById(R.id.unbondDevices);
        int row = listed(list).indexOf("DC:0D:30:12:34:56");
        View view = list.getAdapter().getView(row, null, list);
        // The row for the found address also shows the name the device reported.
        assertEquals("TX-200", ((TextView) view.findViewById(R.id.device_name)).getText().toString());

        pick(list, "DC:0D:30:12:34:56", "Shelf");
        // A non-empty name finishes the activity. Its result code and intent are then passed to
        // addPrinter by hand through receiveResult.
        assertTrue(bt.isFinishing());
        shadowOf(add).receiveResult(started, shadowOf(bt).getResultCode(), shadowOf(bt).getResultIntent());

        // The saved record is the link type, the typed name and the device address joined by
        // semicolons and closed with #END#.
        assertEquals("bluetooth;Shelf;DC:0D:30:12:34:56#END#", new FileData().read(add));
        ListView saved = add.findViewById(R.id.printerLIstView);
        View printer = saved.getAdapter().getView(0, null, saved);
        assertEquals("Shelf", ((TextView) printer.findViewById(R.id.printerNameM)).getText().toString());
        ImageView icon = printer.findViewById(R.id.printerTypeM);
        // The saved row's icon must be built from the blue mipmap, which marks a Bluetooth
        // printer.
        assertEquals(R.mipmap.blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onlyPrinterAddressesAreListedAndEachOnce() {
        ListView list = open().findViewById(R.id.unbondDevices);
        found("DC:0D:30:12:34:56", "TX-200");
        found("00:11:22:0F:04:01", "TX-300");
        // The activity must leave this device out of the list, and the second ACTION_FOUND for the
        // first address must not add another row.
        found("AA:BB:CC:DD:EE:FF", "Headset");
        found("DC:0D:30:12:34:56", "TX-200");

        List<String> addresses = listed(list);
        assertEquals(1, addresses.stream().filter("DC:0D:30:12:34:56"::equals).count());
        assertEquals(1, addresses.stream().filter("00:11:22:0F:04:01"::equals).count());
        assertFalse(addresses.contains("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void pullSearchesAgainOrAsksToTurnBluetoothOn() throws Exception {
        BluetoothActivity bt = open();
        ListView list = bt.findViewById(R.id.unbondDevices);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The search started in onResume still reports as discovering. Cancelling it first means
        // that isDiscovering can only turn true again because the pull started a new search.
        radio.cancelDiscovery(); // the search onResume started has run its course

        pull(list);
        Host.idleUntil("a new search", radio::isDiscovering);

        radio.cancelDiscovery();
        // With the radio off, a pull must show the turn_on_bt toast and must not start a search.
        shadowOf(radio).setEnabled(false);
        pull(list);
        Host.idleUntil("the turn_on_bt toast",
                () -> bt.getString(R.string.turn_on_bt).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(radio.isDiscovering());
    }

    /** A finger drags the list down well past the header's height and lets go. */
    private static void pull(ListView list) {
        // Every event shares downTime t. The finger lands at y 10 and moves in 50 px steps from 60
        // to 610, 12 moves in all, then lifts at 610 with an event time of t + 700. The total drag
        // is 600 px.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 610, 0));
    }

    @Test
    public void emptyNameShowsTheTipAndKeepsTheList() throws Exception {
        BluetoothActivity bt = open();
        ListView list = bt.findViewById(R.id.unbondDevices);
        found("DC:0D:30:12:34:56", "TX-200");

        // An empty name must be refused with the input_printer_name tip.
        pick(list, "DC:0D:30:12:34:56", "");
        Host.awaitTip(bt.getString(R.string.input_printer_name));
        assertFalse(bt.isFinishing());
        // The activity stays open and its result is still RESULT_CANCELED, so addPrinter would
        // receive nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bt).getResultCode());
    }
}
