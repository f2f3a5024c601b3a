/*
 * Lists attached USB printers that match five fixed vendor/product ID pairs, and returns the one
 * the user picks. A background thread polls the USB manager every three seconds while the Scanning
 * gate is 0. Each match closes the gate and asks the user for USB permission. The permission
 * broadcast, handled by mUsbReceiver, adds a granted printer once per serial number and reopens
 * the gate. A poll that finds no match clears both lists on the UI thread. Tapping a row asks for
 * a name and finishes with result code 1, carrying the printer's serial number and that name.
 */
package com.talnovia.postekutility.USB;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.adapter.USBprinterList;
import com.talnovia.postekutility.adapter.usbDetail;
import com.talnovia.postekutility.dialog.DialogWindows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class scanUSB extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView printer_LV;
    /**
     * Rows shown in the list; the adapter holds this same list, so changes appear only after
     * notifyDataSetChanged. Only the receiver and the clearing Runnable change it, both on the
     * main thread.
     */
    private ArrayList<usbDetail> printerList;
    private USBprinterList adapt;

    /**
     * Poll gate: 0 lets the loop enumerate devices. It becomes 1 on a match or a permission reply,
     * and goes back to 0 only after a grant. Each screen has its own, so a denial on an earlier
     * visit does not stop this one's poll.
     */
    private int Scanning = 0;

    private final static String TAG = "UsbHost";

    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private UsbManager usbManager;
    /**
     * Last matching device seen by enumerataDevice; when several match, the one met later in
     * iteration wins.
     */
    private UsbDevice mUsbDevice;

    private Context applicationContext;

    public CDFPTKAndroid cdf;

    // 定义使用循环查找USB设备的线程, until onDestroy interrupts it
    Thread getUSBDevice = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    if(Scanning == 0)
                        getPrinterUsbInfo();
                    // 每循环一次休眠3秒
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy usually lands here. One that arrives during
                    // getPrinterUsbInfo leaves the flag set, so the next sleep throws at once and
                    // the thread still exits.
                    return;
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_usb_activity);

        printer_LV = findViewById(R.id.USB_list);
        printerList = new ArrayList<>();
        adapt = new USBprinterList(printerList, this, getLayoutInflater());
        printer_LV.setAdapter(adapt);
        applicationContext = scanUSB.this;
        printer_LV.setOnItemClickListener(this);
        cdf = new CDFPTKAndroidImpl(this, null);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // 动态注册获取权限的广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach are also registered, but onReceive acts only on the permission action.
        // It stays registered while the screen lives, so each printer's answer is heard.
        registerReceiver(mUsbReceiver, filter);
        // The receiver is registered before the poll starts, so the reply to the first permission
        // request is heard.
        getUSBDevice.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the poll loop; after unregistering, a late permission reply is no longer delivered
        // to this screen.
        getUSBDevice.interrupt();
        unregisterReceiver(mUsbReceiver);
    }

    private void getPrinterUsbInfo() {
        // Fetched on the poll thread each time; enumerataDevice and getUsbPermission both read
        // this field.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // enumerataDevice has already asked permission for each matching device.
        boolean found = enumerataDevice();
        // No match means no printer is attached, so the shown rows and the serial list are cleared
        // together. Clearing devices too lets a reattached printer with the same serial be added
        // again. The clear is posted to the UI thread because adapter data should change only
        // there.
        if (!found) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printerList.clear();
                    devices.clear();
                    adapt.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Serial numbers of the printers in printerList, added in the same order; used only to skip a
     * device already shown.
     */
    private ArrayList<String> devices = new ArrayList<String>();

    private void getUsbPermission(UsbDevice mUSBDevice) {
        // Every request uses the same broadcast action, so one receiver handles the replies for
        // all printers; each reply names its device in EXTRA_DEVICE.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(mUSBDevice, mPermissionIntent);
    }

    // 枚举设备方法
    public boolean enumerataDevice() {
        boolean foundDevice = false;
        // Null only if getPrinterUsbInfo has not run or the system gave no USB service; then
        // nothing counts as found.
        if (usbManager == null) {
            Log.i(TAG, "未发现设备");
            return foundDevice;
        }

        Log.i(TAG, "usb设备：" + usbManager.toString());

        // 获取当前连接手机上的所有USB设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // 如果当前连接的USB设备为空，返回false
        if (deviceList.isEmpty()) {
            foundDevice = false;
        } else {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // Every match gets its own permission request, not just the first. Example: two
                // matching printers attached give two requests and two later broadcasts.
                if ((device.getVendorId() == 0x2a63 && device.getProductId() == 0x0001) ||
                        (device.getVendorId() == 0x0471 && device.getProductId() == 0x0168) ||
                        (device.getVendorId() == 0x0471 && device.getProductId() == 0x0003) ||
                        (device.getVendorId() == 0x03eb && device.getProductId() == 0x0003) ||
                        (device.getVendorId() == 0x03eb && device.getProductId() == 0x6119) ) {
                    Scanning = 1;
                    foundDevice = true;
                    mUsbDevice = device;
                    getUsbPermission(device);
                }
            }
        }
        return foundDevice;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    Scanning = 1;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A reply without the granted extra counts as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            usbDetail tempUSBDevice  = new usbDetail(device.getProductName(),device.getSerialNumber());
                            // After a grant reopens the gate, the next poll asks again for
                            // printers already shown, and those replies are dropped here by
                            // serial. A device with a null serial is still added once, since
                            // contains accepts null.
                            if(!devices.contains(device.getSerialNumber())){
                                devices.add(device.getSerialNumber());
                                printerList.add(tempUSBDevice);
                                adapt.notifyDataSetChanged();
                            }
                        }
                        Scanning = 0;
                    }
                }

            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

        // Prefilled default name, which the user may edit.
        final EditText e = new EditText(this);
        e.setText("TALNOVIA");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.input_printer_name);
        dialog.setIcon(R.drawable.ico);
        dialog.setView(e);
        dialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String str = e.getText().toString();
                // An empty name shows a prompt instead. The builder's dialog closes on any button
                // press, so the user must tap the row again.
                if (str.length() != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "usb");
                    // i is the tapped row's index in printerList; the serial, not the product
                    // name, is returned as message.
                    intent.putExtra("message", printerList.get(i).SerialNumber);
                    intent.putExtra("name", str);
                    scanUSB.this.setResult(1, intent);
                    scanUSB.this.finish();
                } else {
                    new DialogWindows(scanUSB.this, (String) scanUSB.this.getText(R.string.input_printer_name));
                }
            }
        });
        dialog.show();
    }
}
