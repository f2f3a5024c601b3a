/*
 * Shadows UsbManager so permission requests never reach a user. requestPermission counts requests
 * per device and keeps the latest PendingIntent. UsbPrinter.answerPermission then sends that
 * intent the way the system would. Both are static and outlive a test: attach resets
 * latestRequest, and counts start at zero because each attach creates a new mock device.
 */
package com.talnovia.postekutility;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's side of a USB permission request: instead of asking the user, it keeps the app's
 * PendingIntent, which UsbPrinter.answerPermission then sends as the system would.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    /**
     * This is written from the app's poll thread and read by the test thread, hence volatile.
     */
    static volatile PendingIntent latestRequest;
    /**
     * Keys are Mockito mocks, so they compare by identity and every attached device has its own
     * count.
     */
    private static final Map<UsbDevice, Integer> asked = new ConcurrentHashMap<>();

    /** How many times the app has asked permission for this device. */
    public static int requests(UsbDevice device) {
        // A device that was never asked counts 0.
        return asked.getOrDefault(device, 0);
    }

    @RealObject
    private UsbManager manager;

    /** An earlier test's app, whose USB poll outlives it, is not on this host: it goes unheard. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The manager's own context shows which application asked. A poll left over from an
        // earlier test belongs to an older application.
        Context app = ReflectionHelpers.<Context>getField(manager, "mContext").getApplicationContext();
        if (app != RuntimeEnvironment.getApplication()) {
            return;
        }
        // merge starts a new device at 1 and adds 1 on each later request.
        asked.merge(device, 1, Integer::sum);
        latestRequest = pi;
    }
}
