/*
 * Simulates a USB printer for the scan and for printing. attach builds a mocked UsbDevice and
 * lists it in the shadow UsbManager without permission, clearing the shared state first.
 * answerPermission grants permission and fires the request that UsbHost kept. As the
 * UsbDeviceConnection shadow, bulkTransfer appends OUT writes to received and serves reply once on
 * IN. All state is static, so every connection and device shares one printer's history.
 */
package com.talnovia.postekutility;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;

/**
 * Plays a USB printer: the device the host lists (vendor, product, serial and one interface with
 * bulk endpoints), and, as the shadow of UsbDeviceConnection, the far end of the bulk link: it
 * keeps what the app writes and answers a read with the reply set for it. Tests that use it name
 * it and {@link UsbHost} in @Config(shadows).
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinter extends ShadowUsbDeviceConnection {
    /**
     * StringBuffer is synchronized, because the app writes from its own threads while the test
     * reads.
     */
    private static final StringBuffer received = new StringBuffer();
    /**
     * An empty array means no answer is waiting.
     */
    private static volatile byte[] reply = new byte[0];

    /** A printer with the given ids, listed by the host; without a bulk interface if !linkable. */
    public static UsbDevice attach(int vendor, int product, String serial, boolean linkable) {
        // Plugging any device clears the written text, the pending reply and the stored request,
        // so they describe only what follows.
        received.setLength(0);
        reply = new byte[0];
        UsbHost.latestRequest = null;
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(vendor);
        when(device.getProductId()).thenReturn(product);
        when(device.getSerialNumber()).thenReturn(serial);
        when(device.getProductName()).thenReturn("Label printer");
        // The device path is unique per serial.
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + serial);
        // A device that is not linkable keeps Mockito's default interface count of 0.
        if (linkable) {
            UsbInterface bulk = mock(UsbInterface.class);
            when(bulk.getEndpointCount()).thenReturn(2);
            // The OUT endpoint is at index 0 and the IN endpoint at index 1.
            UsbEndpoint out = endpoint(UsbConstants.USB_DIR_OUT);
            UsbEndpoint in = endpoint(UsbConstants.USB_DIR_IN);
            when(bulk.getEndpoint(0)).thenReturn(out);
            when(bulk.getEndpoint(1)).thenReturn(in);
            when(device.getInterfaceCount()).thenReturn(1);
            when(device.getInterface(0)).thenReturn(bulk);
        }
        // The false flag lists the device without permission, so the app has to ask for it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    private static UsbEndpoint endpoint(int direction) {
        UsbEndpoint endpoint = mock(UsbEndpoint.class);
        when(endpoint.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
        when(endpoint.getDirection()).thenReturn(direction);
        return endpoint;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Answers the app's latest permission request for this device as the system does. */
    public static void answerPermission(UsbDevice device, boolean granted) throws Exception {
        answerPermission(granted, device);
    }

    /** The user answers alike the dialog of each of these devices, all asked by one poll. */
    public static void answerPermission(boolean granted, UsbDevice... devices) throws Exception {
        Host.idleUntil("a USB permission request", () -> UsbHost.latestRequest != null);
        PendingIntent request = UsbHost.latestRequest;
        // The request is cleared so that the next call waits for a fresh one.
        UsbHost.latestRequest = null;
        assertNotNull(request);
        for (UsbDevice device : devices) {
            if (granted) {
                // Permission is set before the intent is sent, so the app sees the device as
                // permitted when it handles the answer.
                shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
            }
            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            // The answer intent's extras are filled into the app's PendingIntent when it is sent.
            request.send(RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    /** Waits until the app asks for permission, and leaves the request unanswered. */
    public static void awaitPermissionRequest() throws Exception {
        // Unlike answerPermission, this leaves latestRequest set.
        Host.idleUntil("a USB permission request", () -> UsbHost.latestRequest != null);
    }

    /** The lines the app has written to the printer so far. */
    public static String received() {
        return received.toString();
    }

    /** What the printer answers to the next read. */
    public static void reply(String line) {
        // CRLF is appended, so a reply of "OK" is sent as 4 bytes.
        reply = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // An IN transfer is a read. The reply is taken and cleared, so it is served only once.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] answer = reply;
            reply = new byte[0];
            if (answer.length == 0) {
                // With no reply waiting, the read returns -1, as a failed transfer does.
                return -1;
            }
            // For example, a 4-byte "OK\r\n" read with length 2 copies only "OK". The other 2
            // bytes are lost, since the reply was already cleared.
            int n = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, offset, n);
            return n;
        }
        // An OUT transfer is a write. It is decoded as UTF-8, appended, and reported as fully
        // written.
        received.append(new String(buffer, offset, length, StandardCharsets.UTF_8));
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The overload without an offset reads from the start of the buffer.
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
