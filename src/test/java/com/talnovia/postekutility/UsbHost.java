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

    @RealObject
    private UsbManager manager;

    /** An earlier test's app, whose USB poll outlives it, is not on this host: it goes unheard. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Context app = ReflectionHelpers.<Context>getField(manager, "mContext").getApplicationContext();
        if (app != RuntimeEnvironment.getApplication()) {
            return;
        }
        asked.add(device);
        latestRequest = pi;
    }
}
