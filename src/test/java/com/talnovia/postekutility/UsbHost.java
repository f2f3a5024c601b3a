package com.talnovia.postekutility;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's side of a USB permission request: instead of asking the user, it keeps the app's
 * PendingIntent, which UsbPrinter.answerPermission then sends as the system would.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    static volatile PendingIntent latestRequest;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        latestRequest = pi;
    }
}
