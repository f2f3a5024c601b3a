/*
 * Collects Wi-Fi settings for a USB-attached printer, finds that printer, asks for USB permission
 * and sends the settings to it through the shared cdf object. Tapping Next runs enumerataDevice,
 * which requests permission for the matching device. The broadcast receiver then validates the
 * form with getContent and posts MSG_CONFIG to the main-thread handler, which calls configwifi.
 * configwifi reads the form on the main thread and hands the values to a worker thread that
 * connects, configures and disconnects, reporting progress back through handler messages. Form
 * fields are prefilled from the current Wi-Fi network or from values saved in default
 * SharedPreferences.
 */
package com.talnovia.postekutility.wifiConfig;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.postekutility.EditSpinner.EditSpinner;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.dialog.config_prograss;
import com.talnovia.postekutility.dialog.configing_dialog;
import com.talnovia.postekutility.wifi.WIFI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP, subnetMask and DG are set only by a successful getContent, and configwifi reads them later,
 * so configwifi must run only after getContent has returned "true".
 */
public class WiFiConfig_usb extends AppCompatActivity implements View.OnClickListener {
    private Spinner protocol, SSID, security_type, Channel;
    private EditText password;
    private Button next;

    private String protocol_s;
    private String ssid;
    private String security;
    private String channel;
    /**
     * Created by showConfigingDialog; setPrograss and dissmissConfigingDialog act on whichever
     * instance was created last.
     */
    public configing_dialog configing;
    private String IP;
    private String subnetMask;
    private String DG;
    private LinearLayout pwd;
    public UsbManager usbManager;
    public UsbDevice mUsbDevice;
    /**
     * Assigned in onCreate from scanUSB_wificonfig.cdf rather than created here; onStop and
     * onDestroy call it without a null check.
     */
    public CDFPTKAndroid cdf;
    /**
     * Saved keys are "SSID", "passwords", "ip1" to "ip4", "port", "dg1" to "dg4" and "sm1" to
     * "sm4", written by getContent and read back by setWIFI.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private EditText IPAddress1, IPAddress2, IPAddress3, IPAddress4;
    private EditText SubnetMask1, SubnetMask2, SubnetMask3, SubnetMask4;
    private EditText DefaultGateway1, DefaultGateway2, DefaultGateway3, DefaultGateway4;
    private EditText port;
    private String ip1, ip2, ip3, ip4, port_s, pw;
    private String dg1, dg2, dg3, dg4;
    private String sm1, sm2, sm3, sm4;
    private EditSpinner ssid_es;
    private ArrayAdapter<String> ssidAdapt;
    /**
     * dialog is driven by MSG_CONNECTING and MSG_DIALOG_DISMISS, dialog_p by MSG_SHOW_DIALOG and
     * MSG_DISMISS_DIALOG, so each dismiss message closes only its own dialog.
     */
    public config_prograss dialog,dialog_p;
    private WIFI wifi;
    /**
     * The same action string builds the PendingIntent and the receiver's filter; they must match
     * for the permission reply to reach mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Codes for the handler's switch; MSG_CONFIGING_DIALOG_SETVALUE also carries a progress value
     * in arg1.
     */
    public static final int MSG_CONNECTAP_FAIL = 0;
    public static final int MSG_CONNECT_PRINTER_FAIL = 1;
    public static final int MSG_CONFIG_PRINTER_FAIL = 2;
    public static final int MSG_CONFIG_PRINTERING = 3;
    public static final int MSG_CONNECTING = 4;
    public static final int MSG_DIALOG_DISMISS = 5;
    public static final int MSG_CONFIGING_DIALOG_DISMISS = 6;
    public static final int MSG_CONFIGING_DIALOG_SETVALUE = 7;
    public static final int MSG_SHOW_DIALOG = 8;
    public static final int MSG_DISMISS_DIALOG = 9;
    public static final int MSG_CONFIG = 10;
    public static final int MSG_NOPRINTERFOUND = 11;

    /**
     * Selecting the third security entry (position 2) hides the password row; any other entry
     * shows it. While the row is hidden, the password text is still read by getContent and
     * configwifi.
     */
    AdapterView.OnItemSelectedListener clickItem = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 2) {
                pwd.setVisibility(View.GONE);
            } else {
                pwd.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window so the focused field stays above the keyboard, instead of
        // resizing the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        
        setContentView(R.layout.wifi_config);

        protocol = findViewById(R.id.protocol);
        SSID = findViewById(R.id.SSID);
        ssid_es = findViewById(R.id.SSID2);
        ssid_es.setTextColor(R.color.black);
        ssid_es.setTextSize(16);
        ssid_es.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        security_type = findViewById(R.id.security_type);
        Channel = findViewById(R.id.Channel);
        password = findViewById(R.id.password);
        IPAddress1 = findViewById(R.id.IPAddress1);
        IPAddress2 = findViewById(R.id.IPAddress2);
        IPAddress3 = findViewById(R.id.IPAddress3);
        IPAddress4 = findViewById(R.id.IPAddress4);
        DefaultGateway1 = findViewById(R.id.DefaultGateway1);
        DefaultGateway2 = findViewById(R.id.DefaultGateway2);
        DefaultGateway3 = findViewById(R.id.DefaultGateway3);
        DefaultGateway4 = findViewById(R.id.DefaultGateway4);
        SubnetMask1 = findViewById(R.id.SubnetMask1);
        SubnetMask2 = findViewById(R.id.SubnetMask2);
        SubnetMask3 = findViewById(R.id.SubnetMask3);
        SubnetMask4 = findViewById(R.id.SubnetMask4);
        pwd = findViewById(R.id.pwd);
        port = findViewById(R.id.port);
        next = findViewById(R.id.Next);
        // Comes from a static field on scanUSB_wificonfig, so that screen must have set it before
        // this activity is opened.
        cdf = scanUSB_wificonfig.cdf;
        // Must be assigned before setWIFI, which reads the saved values from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setWIFI();
        next.setOnClickListener(this);
        security_type.setOnItemSelectedListener(clickItem);
    }

    /**
     * Fills the form from a fresh WIFI snapshot. On a readable network, the gateway fills the
     * gateway boxes and the first three IP boxes, and the mask fills the mask boxes; the last IP
     * box and the port are left as they are. Otherwise every saved field is restored. The password
     * is always restored from preferences.
     */
    private void setWIFI(){
        wifi = new WIFI();
        wifi.getWIFISSID(this);
        String defaultGateway = wifi.getwayIpS;
        String subnetmask = wifi.netmaskIpS;
        ArrayList<String> ssid = wifi.wifis_SSID;
        String currentSSID = wifi.currentSSID;
        String SSID = preferences.getString("SSID","");
        String PW = preferences.getString("passwords","");
        password.setText(PW);
        String IP1 = preferences.getString("ip1","");
        String IP2 = preferences.getString("ip2","");
        String IP3 = preferences.getString("ip3","");
        String IP4 = preferences.getString("ip4","");
        String PORT = preferences.getString("port","");
        String DG1 = preferences.getString("dg1","");
        String DG2 = preferences.getString("dg2","");
        String DG3 = preferences.getString("dg3","");
        String DG4 = preferences.getString("dg4","");
        String SM1 = preferences.getString("sm1","");
        String SM2 = preferences.getString("sm2","");
        String SM3 = preferences.getString("sm3","");
        String SM4 = preferences.getString("sm4","");
        // An empty SSID, or one containing "<unknown ssid>", counts as not connected and sends the
        // method to the saved-values branch.
        if (currentSSID.length()>0 && !currentSSID.contains("<unknown ssid>")){
            ssid_es.setText(currentSSID);
            // If the gateway is null the four-slot default array is kept, so indexes 0 to 3 exist
            // for the assignments below.
            String[] dgs = new String[4];
            if (null != defaultGateway){
                dgs = defaultGateway.split("\\.");
            }
            String[] netmask = new String[4];
            if (null != subnetmask){
                netmask = wifi.netmaskIpS.split("\\.");
            }
            if (dgs.length > 0){
                DefaultGateway1.setText(dgs[0]);
                DefaultGateway2.setText(dgs[1]);
                DefaultGateway3.setText(dgs[2]);
                DefaultGateway4.setText(dgs[3]);
                IPAddress1.setText(dgs[0]);
                IPAddress2.setText(dgs[1]);
                IPAddress3.setText(dgs[2]);
            }
            if (netmask.length > 0){
                SubnetMask1.setText(netmask[0]);
                SubnetMask2.setText(netmask[1]);
                SubnetMask3.setText(netmask[2]);
                SubnetMask4.setText(netmask[3]);
            }
        }else {
            ssid_es.setText(SSID);
            port.setText(PORT);
            IPAddress1.setText(IP1);
            IPAddress2.setText(IP2);
            IPAddress3.setText(IP3);
            IPAddress4.setText(IP4);
            DefaultGateway1.setText(DG1);
            DefaultGateway2.setText(DG2);
            DefaultGateway3.setText(DG3);
            DefaultGateway4.setText(DG4);
            SubnetMask1.setText(SM1);
            SubnetMask2.setText(SM2);
            SubnetMask3.setText(SM3);
            SubnetMask4.setText(SM4);
        }
        // The scanned SSID list becomes the dropdown choices only when connected to a readable
        // network; the current SSID is written again after the items are loaded.
        if (ssid.size() > 0 && currentSSID.length() > 0 && !currentSSID.contains("<unknown ssid>")){
            ssid_es.setItemData(ssid);
            ssid_es.setText(currentSSID);
        }
    }


    /**
     * Checks SSID, IP, port, gateway and mask in that order and returns the first failing tip, or
     * the string "true". Valid values are put into a new editor, but apply runs only at the end,
     * so an early return saves nothing. Each call starts a fresh editor, which drops puts left
     * over from a failed call.
     */
    private String getContent() {
        editor = preferences.edit();
        protocol_s = (String) protocol.getSelectedItem();
        ssid = ssid_es.getText();
        if (ssid == null || ssid.equals("")) {
            return getResources().getString(R.string.ssidTip);
        } else {
            editor.putString("SSID",ssid);
        }
        pw = password.getText().toString();
        editor.putString("passwords",pw);
        // Pads each octet to three digits: 5 becomes "005" and 192 stays "192".
        DecimalFormat decimalFormat = new DecimalFormat("000");
        ip1 = IPAddress1.getText().toString();
        ip2 = IPAddress2.getText().toString();
        ip3 = IPAddress3.getText().toString();
        ip4 = IPAddress4.getText().toString();
        IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
        // isIpLegal has already parsed these same texts, so the parseInt calls below succeed when
        // this branch is taken.
        if (isIpLegal(IP)){
            ip1 = decimalFormat.format(Integer.parseInt(IPAddress1.getText().toString()));
            ip2 = decimalFormat.format(Integer.parseInt(IPAddress2.getText().toString()));
            ip3 = decimalFormat.format(Integer.parseInt(IPAddress3.getText().toString()));
            ip4 = decimalFormat.format(Integer.parseInt(IPAddress4.getText().toString()));
            IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
            editor.putString("ip1",ip1);
            editor.putString("ip2",ip2);
            editor.putString("ip3",ip3);
            editor.putString("ip4",ip4);
        }else {
            // The rejected address text leads the message, e.g. "192.168.1." followed by the IP
            // tip.
            return IP+getText(R.string.IPTip);
        }
        port_s = port.getText().toString();
        // Only emptiness is checked; the text is saved as typed.
        if (port_s == null || port_s.equals("")) {
            return getResources().getString(R.string.portTip);
        } else {
            editor.putString("port",port_s);
        }
        dg1 = DefaultGateway1.getText().toString();
        dg2 = DefaultGateway2.getText().toString();
        dg3 = DefaultGateway3.getText().toString();
        dg4 = DefaultGateway4.getText().toString();
        DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;
        if (isIpLegal(DG)){
            dg1 = decimalFormat.format(Integer.parseInt(DefaultGateway1.getText().toString()));
            dg2 = decimalFormat.format(Integer.parseInt(DefaultGateway2.getText().toString()));
            dg3 = decimalFormat.format(Integer.parseInt(DefaultGateway3.getText().toString()));
            dg4 = decimalFormat.format(Integer.parseInt(DefaultGateway4.getText().toString()));
            DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;
            editor.putString("dg1",dg1);
            editor.putString("dg2",dg2);
            editor.putString("dg3",dg3);
            editor.putString("dg4",dg4);
        }else {
            return DG+getText(R.string.DGTip);
        }
        sm1 = SubnetMask1.getText().toString();
        sm2 = SubnetMask2.getText().toString();
        sm3 = SubnetMask3.getText().toString();
        sm4 = SubnetMask4.getText().toString();
        subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
        if (isIpLegal(subnetMask)){
            sm1 = decimalFormat.format(Integer.parseInt(SubnetMask1.getText().toString()));
            sm2 = decimalFormat.format(Integer.parseInt(SubnetMask2.getText().toString()));
            sm3 = decimalFormat.format(Integer.parseInt(SubnetMask3.getText().toString()));
            sm4 = decimalFormat.format(Integer.parseInt(SubnetMask4.getText().toString()));
            subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
            editor.putString("sm1",sm1);
            editor.putString("sm2",sm2);
            editor.putString("sm3",sm3);
            editor.putString("sm4",sm4);
        }else {
            return subnetMask+getText(R.string.SMTip);
        }
        security = (String) security_type.getSelectedItem();
        channel = (String) Channel.getSelectedItem();
        // Every put above is written in one step, and only after all checks have passed.
        editor.apply();
        // The receiver compares against this exact string to tell success from an error message.
        return "true";
    }


    public static boolean isIpLegal(String str) {
        if (str == null) {
            return false;
        }

        if (str.length() < 7 || str.length() > 15) {
            return false;
        }

        String[] arr = str.split("\\.");
        if (arr.length != 4) {
            return false;
        }

        for (int i = 0; i < arr.length; i++) {
            String itm = arr[i];
            if (itm == null) {
                return false;
            }
            int temp;
            try {
                temp = Integer.parseInt(itm);
            } catch (NumberFormatException e) {
                return false;
            }
            Log.e("aa",""+temp);
            if (temp < 0||temp > 255) {
                Log.e("bb",""+temp);
                return false;
            }
        }
        return true;
    }

    public  boolean isIP(String addr)
    {
        if(addr.length() < 7 || addr.length() > 15)
        {
            return false;
        }
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

        Pattern pat = Pattern.compile(rexp);
        Matcher mat = pat.matcher(addr);
        boolean ipAddress = mat.find();
        if (ipAddress)
        {
            String[] ips = addr.split("\\.");
            if (ips.length == 4)
            {
                try
                {
                    for (String ip : ips)
                    {
                        if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255)
                        {
                            return false;
                        }
                    }
                }
                catch (Exception e)
                {
                    return false;
                }

                return true;
            }
            else
                return false;
        }
        return ipAddress;
    }

    /**
     * Next is the only view registered to this listener; it starts the device search and
     * permission request, and the returned boolean is ignored.
     */
    @Override
    public void onClick(View view) {
        enumerataDevice();
    }

    /**
     * Once started, this thread calls setWIFI on the UI thread every 6 seconds, which overwrites
     * the form fields each time. An interrupt only prints a stack trace and the loop continues.
     */
    Thread getWifi = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWIFI();
                    }
                });
                try{
                    Thread.sleep(6000);
                }catch (InterruptedException e1){
                    e1.printStackTrace();
                }
            }
        }
    });

    /**
     * Handles the reply to the permission request made in getUsbPermission; it acts only on
     * ACTION_USB_PERMISSION even though the filter also lists attach and detach actions.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Unregisters on the permission reply, matching the registration made in
                    // getUsbPermission, so each request leaves no receiver behind.
                    unregisterReceiver(mUsbReceiver);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The form is validated only after permission is granted, so input errors
                        // appear after the system USB prompt.
                        String content = getContent();
                        if (!content.equals("true")){
                            new DialogWindows(WiFiConfig_usb.this,content);
                        }else {
                            // Configuration goes through the main-looper handler as MSG_CONFIG,
                            // which calls configwifi.
                            Message message = handler.obtainMessage(MSG_CONFIG);
                            handler.sendMessage(message);
                        }
                    } else {
                        new DialogWindows(WiFiConfig_usb.this,getString(R.string.request_permission_fail));
                    }
                }
            }
        }
    };

    /**
     * Scans the attached USB devices for one whose vendor/product pair is in the accepted list and
     * whose serial number equals the "SN" intent extra, then requests permission for each match.
     * An empty device list returns false and posts no message.
     */
    public boolean enumerataDevice() {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        String SN = getIntent().getStringExtra("SN");
        boolean found = false;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                // A device passes only if both its vendor ID and its product ID equal one of the
                // five listed pairs.
                if ((device.getVendorId() == 0x2a63 && device.getProductId() == 0x0001) || (device.getVendorId() == 0x0471 && device.getProductId() == 0x0168) || (device.getVendorId() == 0x0471 && device.getProductId() == 0x0003) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x0003) || (device.getVendorId() == 0x03eb && device.getProductId() == 0x6119)) {

                    // If the "SN" extra is absent, SN is null and equals returns false, so no
                    // device matches.
                    if (device.getSerialNumber().equals(SN)) {
                        mUsbDevice = device;
                        found = true;
                        getUsbPermission(device);
                    }
                }
            }
            // mUsbDevice keeps a match from earlier taps, so the not-found message is posted only
            // while no tap has ever found a device.
            if (mUsbDevice == null){
                Message message = handler.obtainMessage(MSG_NOPRINTERFOUND);
                handler.sendMessage(message);
            }
        } else {
            found = false;
        }
        return found;
    }

    /**
     * The receiver is registered before the request is made so the system's reply broadcast cannot
     * arrive unheard.
     */
    private void getUsbPermission(UsbDevice mUSBDevice) {
        // The broadcast carries only ACTION_USB_PERMISSION; UsbManager adds the device and the
        // granted flag as extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
        usbManager.requestPermission(mUSBDevice, pendingIntent);
    }

    /**
     * Captured when the activity object is built, for the dialogs the handler creates.
     */
    Context context = this;
    /**
     * Runs on the main looper, so the worker thread in configwifi can drive dialogs safely by
     * posting here. The runOnUiThread wrappers in the cases run their code at once, since they are
     * already on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECTAP_FAIL:
                    new DialogWindows(context,getString(R.string.connet_talnovia_ap));
                    break;
                case MSG_CONNECT_PRINTER_FAIL:
                    new DialogWindows(context,getString(R.string.connect_fail));
                    break;
                case MSG_CONFIG_PRINTER_FAIL:
                    new DialogWindows(context,getString(R.string.config_fail));
                    break;
                case MSG_CONNECTING:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog = new config_prograss(context);
                            dialog.showDialog();
                        }
                    });
                    break;
                case MSG_DIALOG_DISMISS:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null){
                                dialog.dismissDialog();
                            }
                        }
                    });
                    break;
                case MSG_CONFIG_PRINTERING:
                    showConfigingDialog();
                    break;
                case MSG_CONFIGING_DIALOG_DISMISS:
                    dissmissConfigingDialog();
                    break;
                case MSG_CONFIGING_DIALOG_SETVALUE:
                    // arg1 is the progress percentage sent by configwifi, from 0 to 100 in steps
                    // of 10.
                    setPrograss(msg.arg1);
                    break;
                case MSG_SHOW_DIALOG:
                    showDialog();
                    break;
                case MSG_DISMISS_DIALOG:
                    dismissDialog();
                    break;
                case MSG_CONFIG:
                    configwifi();
                    break;
                case MSG_NOPRINTERFOUND:
                    new DialogWindows(WiFiConfig_usb.this,getString(R.string.printer_offline_usb));
                    break;
            }
        }
    };

    /**
     * Each call replaces dialog_p with a new progress dialog; dismissDialog closes only the latest
     * one.
     */
    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_p = new config_prograss(context);
                dialog_p.showDialog();
            }
        });
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog_p != null) {
                    dialog_p.dismissDialog();
                }
            }
        });
    }

    /**
     * Must run before setPrograss or dissmissConfigingDialog, which use configing. Messages to one
     * handler are delivered in order, and configwifi sends MSG_CONFIG_PRINTERING first.
     */
    private void showConfigingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing = new configing_dialog(context);
                configing.showDialog();
            }
        });
    }

    private void dissmissConfigingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing.dismissDialog();
            }
        });
    }

    /**
     * The value is captured by the runnable and applied to the current configing dialog.
     */
    private void setPrograss(int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing.setValue(value);
            }
        });
    }

    /**
     * Turns spinner positions into the numeric codes passed to PTK_ConfigWIFI, then does the USB
     * work on a new thread so the UI thread stays free.
     */
    private void configwifi() {
        int wifiMode,chanel,seckind;
        // first protocol entry selects mode 1, any other selects mode 0
        if (protocol.getSelectedItemPosition() == 0){
            wifiMode = 1;
        }else {
            wifiMode = 0;
        }
        String SSID32 = ssid_es.getText();
        // Position 0 sends 99; any other position is shifted down by one, so position 1 sends 0
        // and position 6 sends 5.
        if (Channel.getSelectedItemPosition()==0){
            chanel = 99;
        }else {
            chanel = Channel.getSelectedItemPosition()-1;
        }
        // Position 0 sends 6; any other position is sent as is, so position 2 sends 2.
        if (security_type.getSelectedItemPosition() == 0){
            seckind = 6;
        }else {
            seckind = security_type.getSelectedItemPosition();
        }

        String password32 = password.getText().toString();
        // Values are copied to locals so the thread keeps the ones getContent validated.
        String ip = IP;
        String mask = subnetMask;
        String gateway = DG;
        // Shows a progress dialog, connects, configures and closes that dialog. On success it
        // shows a second dialog stepped for about 11 seconds; otherwise it shows the
        // connect-failure message. Both paths end with a disconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_SHOW_DIALOG);
                handler.sendMessage(message);
                int connectResult = cdf.PTK_UsbDeviceConnect(usbManager, mUsbDevice);
                // Configuration is attempted whatever connectResult is; the success branch
                // requires both calls to return 0.
                int configwlan = cdf.PTK_ConfigWIFI(wifiMode, SSID32, chanel, seckind, password32, 0, ip, mask, gateway);
                message = handler.obtainMessage(MSG_DISMISS_DIALOG);
                handler.sendMessage(message);
                if (connectResult == 0 && configwlan == 0) {
                    message = handler.obtainMessage(MSG_CONFIG_PRINTERING);
                    handler.sendMessage(message);
                        // i runs 0 to 10, sending 0, 10, … 100 one second apart.
                        for (int i = 0; i < 11; i++) {
                            message = handler.obtainMessage(MSG_CONFIGING_DIALOG_SETVALUE);
                            message.arg1 = i*10;
                            handler.sendMessage(message);
                            try {
                                Thread.sleep(1000);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }
                    message = handler.obtainMessage(MSG_CONFIGING_DIALOG_DISMISS);
                    handler.sendMessage(message);
                } else {
                    message = handler.obtainMessage(MSG_CONNECT_PRINTER_FAIL);
                    handler.sendMessage(message);
                }
                // Reached on both the success and the failure path, so the USB link is closed
                // after every attempt.
                cdf.PTK_UsbDeviceDisConnect();
            }
        }).start();

    }

    /**
     * Disconnects when the activity is destroyed; cdf must have been set in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cdf.PTK_UsbDeviceDisConnect();
    }

    /**
     * Disconnects whenever the activity leaves the screen, so a later attempt reconnects from the
     * start in configwifi.
     */
    @Override
    protected void onStop() {
        super.onStop();
        cdf.PTK_UsbDeviceDisConnect();
    }
}
