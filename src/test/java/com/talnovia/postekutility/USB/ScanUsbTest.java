package com.talnovia.postekutility.USB;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.ListView;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.UsbHost;
import com.talnovia.postekutility.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, UsbHost.class})
public class ScanUsbTest {

    @Test
    public void grantedPrinterIsListed() throws Exception {
        UsbDevice printer = UsbPrinter.attach(10851, 1, "PS0001", true);
        scanUSB activity = Robolectric.buildActivity(scanUSB.class).setup().get();
        UsbPrinter.answerPermission(printer, true);
        ListView list = activity.findViewById(R.id.USB_list);
        Host.idleUntil("the printer in the list", () -> list.getAdapter().getCount() == 1);
    }
}
