/*
 * Stand-in for the printer maker's Android SDK, which this project cannot obtain. It is written
 * from the app's own call sites, not from the maker's code, and keeps only the members the app
 * calls. The interface CDFPTKAndroid holds the full command table.
 *
 * Command format: each command call writes exactly one line of UTF-8 text ending in "\r\n": the
 * command name, then, if it has arguments, one space and the arguments joined by "," (no
 * escaping; a null String is written as empty). Names: PRINTCONFIG, MEDIADETECT, ADVANCEDRESET,
 * CLEAN, CALIBRATIONLENGTH n, GETCONFIG, CONFIGWIFI <9 values>, CONFIGPRINTER <31 values>.
 * GETCONFIG is the only command that reads: one reply line, up to the first '\n'.
 *
 * System property "cdf.wifi.host": when set (non-empty), PTK_ConnectWiFi dials that host instead
 * of the ip it was given, on the same port, so tests and local runs never dial a printer's fixed
 * address (the Wi-Fi setup screen dials 10.10.100.x:9100).
 *
 * One link is open at a time: every connect first closes whatever is open. Each disconnect closes
 * only its own kind of link and is safe to call when nothing is open. Calls are synchronized, so
 * a disconnect waits for a connect or read in progress on another thread. IOExceptions (and
 * runtime errors from the platform, such as a missing permission) are caught, never thrown.
 */
package com.talnovia.cdf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.UUID;

public class CDFPTKAndroidImpl implements CDFPTKAndroid {

    /** JVM system property that redirects every Wi-Fi connection to this host. */
    public static final String WIFI_HOST_PROPERTY = "cdf.wifi.host";

    private static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int TIMEOUT_MS = 3000;
    private static final int MAX_REPLY_BYTES = 64 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int NONE = 0;
    private static final int WIFI = 1;
    private static final int BLUETOOTH = 2;
    private static final int USB = 3;

    private int kind = NONE;

    // Wi-Fi and Bluetooth: streams of the socket.
    private Socket wifiSocket;
    private BluetoothSocket bluetoothSocket;
    private InputStream in;
    private OutputStream out;

    // USB: the claimed interface, its endpoints, and bytes read but not yet returned.
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbOut;
    private UsbEndpoint usbIn;
    private final byte[] usbBuffer = new byte[512];
    private int usbPos;
    private int usbLen;

    /** Both arguments are accepted for the callers' sake; neither is needed. */
    public CDFPTKAndroidImpl(Context context, Object unused) {
    }

    // ---------------------------------------------------------------- links

    @Override
    public synchronized boolean PTK_ConnectWiFi(String ip, int port) {
        closeLink();
        String host = System.getProperty(WIFI_HOST_PROPERTY);
        if (host == null || host.trim().length() == 0) {
            host = ip;
        } else {
            host = host.trim();
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            wifiSocket = socket;
            kind = WIFI;
            return true;
        } catch (Exception e) { // IOException, or a bad host/port (IllegalArgumentException)
            closeQuietly(socket);
            in = null;
            out = null;
            return false;
        }
    }

    @Override
    public synchronized void PTK_CloseConnectWiFi() {
        if (kind == WIFI) {
            closeLink();
        }
    }

    @Override
    public synchronized int PTK_ConnectBluetooth(String address) {
        closeLink();
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || address == null) {
                return 1;
            }
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            bluetoothSocket = socket;
            kind = BLUETOOTH;
            return 0;
        } catch (Exception e) { // IOException, bad address, missing permission
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            in = null;
            out = null;
            return 1;
        }
    }

    @Override
    public synchronized void PTK_DisconnectBluetooth() {
        if (kind == BLUETOOTH) {
            closeLink();
        }
    }

    @Override
    public synchronized int PTK_UsbDeviceConnect(UsbManager usbManager, UsbDevice usbDevice) {
        closeLink();
        if (usbManager == null || usbDevice == null) {
            return 1;
        }
        UsbDeviceConnection connection = null;
        try {
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                return 1;
            }
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                UsbEndpoint bulkOut = null;
                UsbEndpoint bulkIn = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        if (bulkOut == null) bulkOut = ep;
                    } else if (bulkIn == null) {
                        bulkIn = ep;
                    }
                }
                if (bulkOut != null) {
                    if (!connection.claimInterface(intf, true)) {
                        connection.close();
                        return 1;
                    }
                    usbConnection = connection;
                    usbInterface = intf;
                    usbOut = bulkOut;
                    usbIn = bulkIn;
                    usbPos = 0;
                    usbLen = 0;
                    kind = USB;
                    return 0;
                }
            }
            connection.close(); // no interface with a bulk OUT endpoint
            return 1;
        } catch (Exception e) { // e.g. SecurityException without permission
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            usbConnection = null;
            usbInterface = null;
            usbOut = null;
            usbIn = null;
            kind = NONE;
            return 1;
        }
    }

    @Override
    public synchronized void PTK_UsbDeviceDisConnect() {
        if (kind == USB) {
            closeLink();
        }
    }

    // ---------------------------------------------------------------- commands

    @Override
    public int PTK_PrintConfiguration() {
        return send("PRINTCONFIG");
    }

    @Override
    public int PTK_MediaDetect() {
        return send("MEDIADETECT");
    }

    @Override
    public int PTK_AdvancedRest() {
        return send("ADVANCEDRESET");
    }

    @Override
    public int PTK_CLEAN() {
        return send("CLEAN");
    }

    @Override
    public int PTK_SetCalibrationLength(int length) {
        return send("CALIBRATIONLENGTH", length);
    }

    @Override
    public synchronized String PTK_GetConfig() {
        if (send("GETCONFIG") != 0) {
            return "";
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (line.size() < MAX_REPLY_BYTES) {
                int b = readByte();
                if (b < 0 || b == '\n') {
                    break;
                }
                line.write(b);
            }
        } catch (Exception e) {
            // keep what was read so far
        }
        String reply = new String(line.toByteArray(), UTF8);
        if (reply.endsWith("\r")) {
            reply = reply.substring(0, reply.length() - 1);
        }
        return reply;
    }

    @Override
    public int PTK_ConfigWIFI(int wifiMode, String ssid, int channel, int securityKind, String password,
                              int dhcp, String ip, String mask, String gateway) {
        return send("CONFIGWIFI", wifiMode, ssid, channel, securityKind, password, dhcp, ip, mask, gateway);
    }

    @Override
    public int PTK_ConfigPrinter(int language, int printType, int sensorType, int darkness, int speed,
                                 int direction, String version, String partNumber, int commandType,
                                 int dpi, int cutMode, int cutFrequency, int cutBrakingTime,
                                 int peelMode, int baudRate, int parity, int dataBit,
                                 String ip, String subnetMask, String gateway, int port,
                                 int horizontalOffset, int verticalOffset, int tearOffset,
                                 int positionOffset, int cutOffset, int peelOffset,
                                 String date, int length, int tearMode, String random) {
        return send("CONFIGPRINTER",
                language, printType, sensorType, darkness, speed,
                direction, version, partNumber, commandType,
                dpi, cutMode, cutFrequency, cutBrakingTime,
                peelMode, baudRate, parity, dataBit,
                ip, subnetMask, gateway, port,
                horizontalOffset, verticalOffset, tearOffset,
                positionOffset, cutOffset, peelOffset,
                date, length, tearMode, random);
    }

    // ---------------------------------------------------------------- helpers

    /** Writes one command line; 0 when written, NO_LINK or WRITE_FAILED otherwise. */
    private synchronized int send(String name, Object... args) {
        if (kind == NONE) {
            return NO_LINK;
        }
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? ' ' : ',');
            if (args[i] != null) {
                sb.append(args[i]);
            }
        }
        sb.append("\r\n");
        byte[] bytes = sb.toString().getBytes(UTF8);
        try {
            if (kind == USB) {
                return usbConnection.bulkTransfer(usbOut, bytes, bytes.length, TIMEOUT_MS) < 0
                        ? WRITE_FAILED : 0;
            }
            out.write(bytes);
            out.flush();
            return 0;
        } catch (Exception e) {
            return WRITE_FAILED;
        }
    }

    /** The next reply byte, or -1 at end of stream or when none arrives within the timeout. */
    private int readByte() throws IOException {
        switch (kind) {
            case WIFI:
                try {
                    return in.read();
                } catch (SocketTimeoutException e) {
                    return -1;
                }
            case BLUETOOTH:
                // Bluetooth streams have no read timeout: wait for available bytes instead.
                long deadline = System.currentTimeMillis() + TIMEOUT_MS;
                while (in.available() <= 0) {
                    if (System.currentTimeMillis() >= deadline) {
                        return -1;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }
                return in.read();
            case USB:
                if (usbPos >= usbLen) {
                    if (usbIn == null) {
                        return -1;
                    }
                    int n = usbConnection.bulkTransfer(usbIn, usbBuffer, usbBuffer.length, TIMEOUT_MS);
                    if (n <= 0) {
                        return -1;
                    }
                    usbPos = 0;
                    usbLen = n;
                }
                return usbBuffer[usbPos++] & 0xff;
            default:
                return -1;
        }
    }

    /** Closes whatever link is open; safe when none is. */
    private void closeLink() {
        closeQuietly(wifiSocket);
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception ignored) {
            }
        }
        if (usbConnection != null) {
            try {
                if (usbInterface != null) {
                    usbConnection.releaseInterface(usbInterface);
                }
            } catch (Exception ignored) {
            }
            try {
                usbConnection.close();
            } catch (Exception ignored) {
            }
        }
        wifiSocket = null;
        bluetoothSocket = null;
        in = null;
        out = null;
        usbConnection = null;
        usbInterface = null;
        usbOut = null;
        usbIn = null;
        usbPos = 0;
        usbLen = 0;
        kind = NONE;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
