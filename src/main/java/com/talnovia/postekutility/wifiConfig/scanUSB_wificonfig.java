/*
 * Lists attached USB printers that match a fixed set of vendor and product IDs, and opens the USB
 * Wi-Fi setup for the one the user picks. A background thread scans every three seconds, and each
 * match gets a permission request. The Scanning flag pauses the scans until the receiver hears
 * that permission was granted. On a grant, the receiver adds the device's name and serial to
 * printerList and its serial to devices, which the adapter and the click handler read by the same
 * index. The receiver is registered in onCreate and removed in onDestroy, where the thread is also
 * interrupted.
 */
package com.talnovia.postekutility.wifiConfig;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.adapter.USBprinterList;
import com.talnovia.postekutility.adapter.usbDetail;

import java.util.ArrayList;
import java.util.HashMap;

public class scanUSB_wificonfig extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private USBprinterList adapt;

    private ListView printer_LV;

    private ArrayList<usbDetail> printerList;

    private static final String TAG = "UsbHost";

    /**
     * Public static, so cdf, mUsbDevice and usbManager hold whatever the most recently running
     * instance last set, and cdf is replaced on every onCreate.
     */
    public static CDFPTKAndroid cdf;

    // USB机型
    public static UsbDevice mUsbDevice;

    // 设备权限 入口
    public static UsbManager usbManager;
    /**
     * Serials of rows already shown, used both to skip a device granted twice and to map a clicked
     * row to its serial.
     */
    private ArrayList<String>  devices;

    private int Scanning = 0;

    private Context applicationContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_usb_activity);
        printer_LV = findViewById(R.id.USB_list);
        devices = new ArrayList<>();
        printerList = new ArrayList<>();
        adapt = new USBprinterList(printerList,this,getLayoutInflater());
        printer_LV.setAdapter(adapt);
        applicationContext = this;
        printer_LV.setOnItemClickListener(this);
        cdf = new CDFPTKAndroidImpl(this, null);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        //USB设备插入 USB设备拔出
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered while the screen lives, so the answer for each of several printers is heard.
        registerReceiver(mUsbReceiver, filter);
        // The thread starts after the receiver is registered, so the answer to the first scan's
        // permission request already has a listener.
        getUSBDevice.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the sleep, whose InterruptedException ends run; a scan already in
        // progress finishes before the loop stops.
        getUSBDevice.interrupt();
        unregisterReceiver(mUsbReceiver);
    }

    // 每3秒扫描一次USB打印机（未在等待权限时）
    Thread getUSBDevice = new Thread(new Runnable() {
        @Override
        public void run() {
            // Polls every 3 seconds until onDestroy interrupts it.
            while (true){
                try {
                    // Scanning is 0 when a scan may run and 1 while a permission request is
                    // pending. It returns to 0 only when permission is granted, so scanning stays
                    // paused after a denial, until the screen is opened again: each screen has its
                    // own gate.
                    if(Scanning==0){
                        getPrinterUsbInfo();
                    }
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
            }

        }
    });

    // 获取打印机USB信息
    private void getPrinterUsbInfo() {
        // 获取USB设备
        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        // 寻找可用的USB设备; enumerataDevice asks permission for each one it finds
        if (!enumerataDevice()) {
            // Runs when nothing matched or there was no manager: the shown rows and serials are
            // emptied together on the UI thread, because the adapter's data may only change there.
            // When something matches, old rows are kept.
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

    /*
     * 获取USB设备权限
     */
    private void getUsbPermission(UsbDevice mUSBDevice) {
        // The fixed action and request code 0 give every request the same broadcast, and the
        // receiver tells devices apart by the EXTRA_DEVICE the system adds.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        //这一步会弹出对话框，我没有做USB设备插拔监听
        usbManager.requestPermission(mUSBDevice, mPermissionIntent);
    }

    /**
     * 获取有权限的USB设备
     * <p>
     * return的标志：
     * true：枚举到设备
     * false：没有枚举到设备
     */
    public boolean enumerataDevice() {
        if (usbManager == null) {
            Log.i(TAG, "未发现设备");
            return false;
        }
        Log.i(TAG, "usb设备：" + usbManager.toString());
        boolean result = false;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                // A device qualifies only if both its vendor and product numbers equal one of the
                // five pairs. With two matching printers attached, both get requests, Scanning
                // becomes 1, and mUsbDevice ends as the one iterated last.
                if ((device.getVendorId()==0x2a63 && device.getProductId()==0x01) ||
                    (device.getVendorId()==0x471 && device.getProductId() == 0x168) ||
                    (device.getVendorId()==0x471 && device.getProductId() == 0x3) ||
                    (device.getVendorId()==0x3eb && device.getProductId() == 0x03) ||
                    (device.getVendorId()==0x03eb && device.getProductId()==0x6119)) {
                    Scanning = 1;
                    mUsbDevice = device;
                    result = true;
                    // A permission request is made for every match.
                    getUsbPermission(mUsbDevice);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /*
     * 广播接收器
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission action is handled; attach and detach broadcasts also arrive
            // through the filter but change nothing here.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    Scanning = 1;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            usbDetail usb = new usbDetail(device.getProductName(),device.getSerialNumber());
                            // Duplicates are judged by serial: if serial "A" is already listed, a
                            // second grant for that device adds no row and triggers no refresh.
                            if(!devices.contains(device.getSerialNumber())){
                                devices.add(device.getSerialNumber());
                                printerList.add(usb);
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
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this,WiFiConfig_usb.class);
        // devices keeps the rows' serials in the rows' order.
        intent.putExtra("SN",devices.get(i));
        startActivity(intent);
    }
}
