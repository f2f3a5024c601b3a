/*
 * Stand-in for the printer maker's Android SDK, which this project cannot obtain. It is written
 * from the app's own call sites, not from the maker's code, and keeps only the members the app
 * calls. CDFPTKAndroidImpl is the implementation.
 *
 * Links (one open at a time; opening one closes any other):
 *   Wi-Fi      a TCP socket to ip:port (connect and read timeouts 3 s). When the JVM system
 *              property "cdf.wifi.host" is set (non-empty), every Wi-Fi connection dials that host
 *              instead of the given ip, on the same port, so that tests and local runs never dial
 *              the printer's fixed address.
 *   Bluetooth  an RFCOMM socket (serial-port UUID 00001101-0000-1000-8000-00805F9B34FB).
 *   USB        bulk OUT endpoint for writes, bulk IN endpoint (if any) for reads.
 *
 * Command format: each command call writes exactly one line of UTF-8 text ending in "\r\n": the
 * command name, then, if it has arguments, one space and the arguments joined by "," (no
 * escaping; a null String is written as empty).
 *
 *   method                       line written
 *   PTK_PrintConfiguration()     PRINTCONFIG
 *   PTK_MediaDetect()            MEDIADETECT
 *   PTK_AdvancedRest()           ADVANCEDRESET
 *   PTK_CLEAN()                  CLEAN
 *   PTK_SetCalibrationLength(n)  CALIBRATIONLENGTH n
 *   PTK_GetConfig()              GETCONFIG        (then reads one reply line)
 *   PTK_ConfigWIFI(9 args)       CONFIGWIFI wifiMode,ssid,channel,securityKind,password,dhcp,ip,mask,gateway
 *   PTK_ConfigPrinter(31 args)   CONFIGPRINTER the 31 arguments in parameter order
 *
 * Command methods return 0 when the line was written, non-zero on failure (NO_LINK when no link is
 * open, WRITE_FAILED when the write failed); nothing is written on failure.
 */
package com.talnovia.cdf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface CDFPTKAndroid {

    /** Returned by a command method when no link is open. */
    int NO_LINK = -1;
    /** Returned by a command method when writing to the link failed. */
    int WRITE_FAILED = -2;

    /** Opens a TCP link; true when connected. Honours the "cdf.wifi.host" system property. */
    boolean PTK_ConnectWiFi(String ip, int port);

    /** Closes an open Wi-Fi link; does nothing otherwise. */
    void PTK_CloseConnectWiFi();

    /** Opens an RFCOMM link to the device with this address: 0 connected, 1 failed. */
    int PTK_ConnectBluetooth(String address);

    /** Closes an open Bluetooth link; does nothing otherwise. */
    void PTK_DisconnectBluetooth();

    /** Opens and claims the device's bulk interface: 0 connected, non-zero failed. */
    int PTK_UsbDeviceConnect(UsbManager usbManager, UsbDevice usbDevice);

    /** Releases and closes an open USB link; does nothing otherwise. */
    void PTK_UsbDeviceDisConnect();

    /** Writes "PRINTCONFIG". */
    int PTK_PrintConfiguration();

    /** Writes "MEDIADETECT". */
    int PTK_MediaDetect();

    /** Writes "ADVANCEDRESET". */
    int PTK_AdvancedRest();

    /** Writes "CLEAN". */
    int PTK_CLEAN();

    /** Writes "CALIBRATIONLENGTH length". */
    int PTK_SetCalibrationLength(int length);

    /**
     * Writes "GETCONFIG" and returns the reply: the bytes up to the first '\n' (a trailing '\r'
     * stripped), as UTF-8. Returns "" (never null) when no link is open, the write fails, or
     * nothing arrives before the read timeout or end of stream.
     */
    String PTK_GetConfig();

    /** Writes "CONFIGWIFI ..." with the 9 arguments; 0 when written. */
    int PTK_ConfigWIFI(int wifiMode, String ssid, int channel, int securityKind, String password,
                       int dhcp, String ip, String mask, String gateway);

    /** Writes "CONFIGPRINTER ..." with the 31 arguments in this order; 0 when written. */
    int PTK_ConfigPrinter(int language, int printType, int sensorType, int darkness, int speed,
                          int direction, String version, String partNumber, int commandType,
                          int dpi, int cutMode, int cutFrequency, int cutBrakingTime,
                          int peelMode, int baudRate, int parity, int dataBit,
                          String ip, String subnetMask, String gateway, int port,
                          int horizontalOffset, int verticalOffset, int tearOffset,
                          int positionOffset, int cutOffset, int peelOffset,
                          String date, int length, int tearMode, String random);
}
