package com.talnovia.postekutility;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's side of a USB permission request: instead of asking the user, it keeps the app's
 * PendingIntent, which UsbPrinter.answerPermission then sends as the system would.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    static volatile PendingIntent latestRequest;
    private static final Set<UsbDevice> asked = ConcurrentHashMap.newKeySet();

    /** Whether the app has ever asked permission for this device. */
    public static boolean asked(UsbDevice device) {
        return asked.contains(device);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked.add(device);
        latestRequest = pi;
    }
}
