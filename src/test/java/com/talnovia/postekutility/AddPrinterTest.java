/*
 * Robolectric tests of the saved-printer list screen, driven as a user drives it. fillWifiForm
 * opens the port-type dialog, picks Wi-Fi, fills the IP form and confirms. addWifi hands the
 * form's result back to the list only if the form closed. row idles the main looper before reading
 * any row, so adapter changes are laid out first. Each test then checks the list rows and
 * printers.txt in the app's files directory. Those records have the form "type;name;message#END#",
 * and the message for Wi-Fi is the IP and port joined by a comma.
 */
package com.talnovia.postekutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnovia.postekutility.wifi.addPrintIPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddPrinterTest {

    @Test
    public void wifiPrintersAddedThroughSettingArePickedThere() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Add).performClick();
        // This keeps the intent Setting used to start the list, so the result can later be
        // delivered back against that same intent.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // The screen is built from the captured intent, so it sees whatever extras Setting put on
        // it.
        addPrinter screen = Robolectric.buildActivity(addPrinter.class, opened.intent).setup().get();
        addWifi(screen, "Shelf", "127.0.0.1", "9100");
        addWifi(screen, "Desk", "127.0.0.1", "9101");
        assertEquals("wifi;Shelf;127.0.0.1,9100#END#wifi;Desk;127.0.0.1,9101#END#", savedFile());

        // A fresh activity has only the file to read from, so the rows below prove the printers
        // were persisted and not just held in memory.
        screen = Robolectric.buildActivity(addPrinter.class, opened.intent).setup().get();
        ListView list = screen.findViewById(R.id.printerLIstView);
        assertEquals("Shelf", name(list, 0));
        assertEquals("Desk", name(list, 1));
        assertEquals("127.0.0.1,9101", ((TextView) row(list, 1).findViewById(R.id.printerMessage)).getText().toString());
        ImageView icon = row(list, 1).findViewById(R.id.printerTypeM);
        // The row's icon is chosen by type, so a Wi-Fi record must show the wifi mipmap.
        assertEquals(R.mipmap.wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A real touch is used here instead of performItemClick; see tap for why.
        tap(row(list, 1));
        // Picking a printer closes the list with its result already set.
        assertTrue(screen.isFinishing());
        // The result goes back to Setting keyed by the intent that started the list, as the host
        // would deliver it.
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The tab's USB poll also writes this label, from the saved printer, every 3 s.
        Button label = main.findViewById(R.id.Add);
        Host.idleUntil("the picked printer's label", () -> label.getText().toString().equals("Desk  [127.0.0.1,9101]"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // The pick is kept in the default shared preferences under type, name and message.
        assertEquals("wifi", preferences.getString("type", null));
        assertEquals("Desk", preferences.getString("name", null));
        assertEquals("127.0.0.1,9101", preferences.getString("message", null));
    }

    @Test
    public void deleteRemovesTheRowFromListAndFile() throws Exception {
        // This screen is built with no intent, since these tests never return a pick.
        addPrinter screen = Robolectric.buildActivity(addPrinter.class).setup().get();
        addWifi(screen, "Shelf", "127.0.0.1", "9100");
        addWifi(screen, "Desk", "127.0.0.1", "9101");
        ListView list = screen.findViewById(R.id.printerLIstView);

        // Each row has its own delete button.
        row(list, 0).findViewById(R.id.delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Desk", name(list, 0));
        // The file is rewritten without the deleted record, and it is not merely truncated.
        assertEquals("wifi;Desk;127.0.0.1,9101#END#", savedFile());
    }

    @Test
    public void aDuplicateOrAnEmptyFieldSavesNothing() throws Exception {
        addPrinter screen = Robolectric.buildActivity(addPrinter.class).setup().get();
        addWifi(screen, "Desk", "127.0.0.1", "9101");
        // The second add has the same name, IP and port as the first one.
        addWifi(screen, "Desk", "127.0.0.1", "9101");
        assertEquals(screen.getString(R.string.printerHasExists), Host.latestTip());
        // The rejected duplicate leaves both the file and the list as they were.
        assertEquals("wifi;Desk;127.0.0.1,9101#END#", savedFile());
        assertEquals(1, ((ListView) screen.findViewById(R.id.printerLIstView)).getAdapter().getCount());

        // With an empty IP the form stays open, so addWifi passes no result back and only the tip
        // remains to check.
        addPrintIPActivity form = addWifi(screen, "Shelf", "", "9100");
        assertEquals(screen.getString(R.string.input_ip), Host.latestTip());
        assertFalse(form.isFinishing());
    }

    /** A rotation while the Wi-Fi form is open: the printer it returns is saved all the same. */
    @Test
    public void aPrinterReturnedToARecreatedListIsSaved() throws Exception {
        // The controller is kept so that recreate can swap in a new instance. After recreate,
        // list.get() returns that new instance.
        ActivityController<addPrinter> list = Robolectric.buildActivity(addPrinter.class).setup();
        addPrintIPActivity form = fillWifiForm(list.get(), "Shelf", "127.0.0.1", "9100");

        list.recreate();
        // Request code 0 is the Wi-Fi form's code. The result lands on the recreated list, which
        // never itself started the form.
        shadowOf(list.get()).callOnActivityResult(0, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("wifi;Shelf;127.0.0.1,9100#END#", savedFile());
        assertEquals("Shelf", name(list.get().findViewById(R.id.printerLIstView), 0));
    }

    /** Port type dialog, Wi-Fi, the form filled in and confirmed, its result handed back. */
    private static addPrintIPActivity addWifi(addPrinter screen, String name, String ip, String port) {
        addPrintIPActivity form = fillWifiForm(screen, name, ip, port);
        // Only a form that accepted its input has finished with a result. An invalid form stays
        // open, so nothing is handed back.
        if (form.isFinishing()) {
            shadowOf(screen).callOnActivityResult(0, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        }
        return form;
    }

    /** Port type dialog, Wi-Fi (request code 0), the form filled in and confirmed. */
    private static addPrintIPActivity fillWifiForm(addPrinter screen, String name, String ip, String port) {
        screen.findViewById(R.id.portType).performClick();
        // The latest alert dialog is the port-type chooser that the click above opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wifiPrinter).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        addPrintIPActivity form = Robolectric.buildActivity(addPrintIPActivity.class, opened.intent).setup().get();
        ((EditText) form.findViewById(R.id.printName)).setText(name);
        ((EditText) form.findViewById(R.id.printIP)).setText(ip);
        ((EditText) form.findViewById(R.id.printPort)).setText(port);
        // The confirm button validates the fields. It finishes the form only when they pass.
        form.findViewById(R.id.addPrintIP).performClick();
        return form;
    }

    /** The row the user sees, after the list has laid out its changes. */
    private static View row(ListView list, int position) {
        // Posted adapter notifications and layout passes run first, so the children read next
        // reflect the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted. With the first visible row at 2, position 3 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger's tap on the row, so a row whose button takes focus gets no item click. */
    private static void tap(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The point lies a quarter across and halfway down the row, so it is inside the row's
        // bounds.
        float x = at[0] + row.getWidth() / 4f;
        float y = at[1] + row.getHeight() / 2f;
        View window = row.getRootView();
        // A down event at 0 ms and an up event at 50 ms make a short press that the window routes
        // like a finger would, through the focus rules of the row's children.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The ListView runs its item click from a posted runnable, so the looper is advanced by a
        // second to let it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.printerNameM)).getText().toString();
    }

    private static String savedFile() throws Exception {
        // This is the same file the app writes, in the test application's files directory. It is
        // decoded with the platform default charset.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printers.txt");
        return new String(Files.readAllBytes(file.toPath()));
    }
}
