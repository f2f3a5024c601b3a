/*
 * Shows a label-printer settings form, sends maintenance commands to the printer saved in shared
 * preferences, and reads the printer's configuration into the form or writes the form back.
 * onCreateView binds the widgets, creates the static cdf through which every printer call goes,
 * and starts a thread that polls USB for supported vendor and product IDs; once a permission
 * request it makes is granted, isUSB becomes 1 and later commands connect straight to that device.
 * Otherwise onClick goes by the saved "type": USB work goes through enumerataDevice and, when
 * permission is missing, finishes in mUsbReceiver, Wi-Fi work runs on a new thread, and Bluetooth
 * work runs in the click itself. Reading is getConfig then setContent; writing is getContent then
 * configPrinter, and getContent refuses until a read has filled version. Dialogs and notices are
 * raised by posting codes to handler, which runs on the main looper.
 */
package com.talnovia.postekutility.fragment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.addPrinter;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.dialog.config_prograss;
import com.talnovia.postekutility.dialog.configing_dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class Setting extends Fragment implements View.OnClickListener {

    /**
     * Both permission requests use this action: the PendingIntent carries it and both receivers
     * filter on it, so whichever of mUsbReceiver2 and mUsbReceiver is registered at the time gets
     * the system's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Replaced with a new instance on each onCreateView; every printer call in this class goes
     * through it, and being static it is shared by all instances of this fragment.
     */
    public static CDFPTKAndroid cdf;
    private ScrollView functionContent;
    private ScrollView functionButton;
    /**
     * Section layouts inside functionContent; their top offsets are the scroll targets for the
     * side buttons and the boundaries scrollListener compares the scroll position against.
     */
    private LinearLayout printOffsetL, generalFM, SensorTypeL, PrintTypeL, tearOffL, peelingL, cuttingL, COMSettingL, NETSettingL, CommonSettingsL;

    private Button addPrinterButton, Print_selfTest_page, MediaCalibration, AdvancedRest, ClearBuffer, CalibrationLengthSetting;
    private Button getInfo;
    private Button config;
    // 一般设置
    private Spinner darkness;
    private Spinner speed;
    private Spinner direction_S;
    private Spinner language;
    private Spinner commandType;
    //印字偏移
    private EditText VerticalPrintingOffset;
    private EditText HorizontalPrintingOffset;
    private EditText PositioningOffset;
    // 传感器类型
    private RadioButton LowerReflective;
    private RadioButton UpperReflective;
    private RadioButton DirectThermal;
    private RadioButton ThermalTransfer;
    private RadioButton Transmissive;
    private RadioButton tearOffEnable, tearOffDisable;
    private EditText tearOffset;
    private TextView tearOffsetToMm;
    // 剥纸选项
    private RadioButton PeelingEnable, PeelingDisable;
    private EditText PeelOffset;
    private TextView PeelDotsToMm;

    // 切刀选项
    private RadioButton cuttingEnable, cuttingDisable;
    private EditText CutOffset, brakingTime;
    private TextView cutDotsToMm;

    // 串口设置
    private Spinner BaudRate;
    private Spinner parity;
    private Spinner dataBit;

    //网络设置
    private EditText IPAddress1, IPAddress2, IPAddress3, IPAddress4;
    private EditText SubnetMask1, SubnetMask2, SubnetMask3, SubnetMask4;
    private EditText DefaultGateway1, DefaultGateway2, DefaultGateway3, DefaultGateway4;
    private EditText netPort;

    //校准长度
    private EditText CalibrationLength;


    /**
     * Side buttons, one per section, also kept in functionButtons so that only one of them shows
     * the selected background at a time.
     */
    private Button general, printOffset, SensorType, PrintType, tearOff, peeling, cutting, COMSetting, NETSetting, CommonSettings;
    int generalTop, printOffsetTop, sensorTypeTop, printTypeTop, tearOffTop, peelingTop, cuttingTop, comSettingTop, netSettingTop, commonSettingsTop, spareTop;
    /**
     * Top of the side button scrollListener last highlighted, measured in functionButton's
     * content.
     */
    int selectedTop = 0;
    /**
     * Holds the saved printer under "type", "name" and "message"; onActivityResult writes these
     * keys, while the button label, connectPrinter and disconnectPrinter read them.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Handler code that prompts to add a printer; 7 fills the gap between MSG_CONFIG_COMPLETE and
     * MSG_GETUSBPERMISSION_FAIL, so each code handler switches on stays distinct.
     */
    private static final int MSG_ADD_PRINTER = 7;
    private static final int NOT_NOTICE = 2;


    /**
     * Filled in onCreateView; setBackgroundColor walks it to reset every button but the chosen
     * one.
     */
    HashSet<Button> functionButtons;
    private ArrayList<String> devices = new ArrayList<>();

    /**
     * Creates the button set up front, since onCreateView adds to it rather than creating it.
     */
    public Setting() {
        functionButtons = new HashSet<Button>();
    }


    /**
     * The USB poll runs every 3 s for the fragment's whole life: onDestroy interrupts it, which
     * ends the loop. The poll is skipped while Scanning is not 0, that is, while a permission
     * request is pending.
     */
    Thread getUSBDevice = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    if (Scanning == 0) {
                        getPrinterUsbInfo();
                    }
                    // Thread.sleep throws at once when the interrupt flag is already set, so an
                    // interrupt that arrives during getPrinterUsbInfo still ends the loop at this
                    // sleep.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }


            }
        }
    });

    /**
     * 0 when idle, 1 from the moment enumerataDevice2 finds a supported device until mUsbReceiver2
     * handles the answer; static, so one pending request pauses polling for every instance of this
     * fragment.
     */
    private static int Scanning = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll thread holds this fragment through its Runnable and loops until interrupted, so
        // without this call it would keep polling after the fragment is destroyed.
        getUSBDevice.interrupt();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment returns the view and the system attaches it.
        View view = inflater.inflate(R.layout.activity_setting, null);
        // Each new view gets a new connection object, replacing the static one.
        cdf = new CDFPTKAndroidImpl(getContext(), null);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        functionContent = view.findViewById(R.id.functionContent);
        functionButton = view.findViewById(R.id.functionButton);

        printOffsetL = view.findViewById(R.id.printOffsetL);
        generalFM = view.findViewById(R.id.generalFM);
        SensorTypeL = view.findViewById(R.id.SensorTypeL);
        PrintTypeL = view.findViewById(R.id.PrintTypeL);
        tearOffL = view.findViewById(R.id.tearOffL);
        peelingL = view.findViewById(R.id.peelingL);
        cuttingL = view.findViewById(R.id.cuttingL);
        COMSettingL = view.findViewById(R.id.COMSettingL);
        NETSettingL = view.findViewById(R.id.NETSettingL);
        CommonSettingsL = view.findViewById(R.id.CommonSettingsL);

        /*
         * add printer
         */
        addPrinterButton = view.findViewById(R.id.Add);
        // The saved name and message form the button label, e.g. name "P1" and message "A1" give
        // "P1  [A1]" with two spaces; with no saved name the button reads R.string.add. The same
        // label is rebuilt when USB permission is refused and when no USB device is attached.
        String message = preferences.getString("message", "");
        String name = preferences.getString("name", "");
        String button_message;
        if (name.length() > 0)
            button_message = "" + name + "  [" + message + "]";
        else
            button_message = getString(R.string.add);
        addPrinterButton.setText(button_message);


        // 一般设置
        darkness = view.findViewById(R.id.darkness);
        speed = view.findViewById(R.id.speed);
        direction_S = view.findViewById(R.id.direction);
        language = view.findViewById(R.id.language);
        commandType = view.findViewById(R.id.commandType);

        VerticalPrintingOffset = view.findViewById(R.id.VerticalPrintingOffset);
        HorizontalPrintingOffset = view.findViewById(R.id.HorizontalPrintingOffset);
        PositioningOffset = view.findViewById(R.id.PositioningOffset);
        /*
         * 传感器类型
         */
        LowerReflective = view.findViewById(R.id.LowerReflective);
        UpperReflective = view.findViewById(R.id.UpperReflective);
        DirectThermal = view.findViewById(R.id.DirectThermal);
        ThermalTransfer = view.findViewById(R.id.ThermalTransfer);
        Transmissive = view.findViewById(R.id.Transmissive);
        tearOffEnable = view.findViewById(R.id.tearOffEnable);
        tearOffDisable = view.findViewById(R.id.tearOffDisable);
        tearOffset = view.findViewById(R.id.tearOffset);
        tearOffsetToMm = view.findViewById(R.id.tearDotsToMm);

        /*
         * 剥离选项
         */
        PeelingEnable = view.findViewById(R.id.PeelingEnable);
        PeelingDisable = view.findViewById(R.id.PeelingDisable);
        PeelOffset = view.findViewById(R.id.PeelOffset);
        PeelDotsToMm = view.findViewById(R.id.PeelDotsToMm);

        /*
         * 切刀选项
         */
        cuttingEnable = view.findViewById(R.id.cuttingEnable);
        cuttingDisable = view.findViewById(R.id.cuttingDisable);
        CutOffset = view.findViewById(R.id.CutOffset);
        brakingTime = view.findViewById(R.id.brakingTime);
        cutDotsToMm = view.findViewById(R.id.cutDotsToMm);

        /*
         * 串口设置
         */
        BaudRate = view.findViewById(R.id.BaudRate);
        parity = view.findViewById(R.id.parity);
        dataBit = view.findViewById(R.id.dataBit);
        /**
         * 网络设置
         */
        IPAddress1 = view.findViewById(R.id.IPAddress1);
        IPAddress2 = view.findViewById(R.id.IPAddress2);
        IPAddress3 = view.findViewById(R.id.IPAddress3);
        IPAddress4 = view.findViewById(R.id.IPAddress4);

        SubnetMask1 = view.findViewById(R.id.SubnetMask1);
        SubnetMask2 = view.findViewById(R.id.SubnetMask2);
        SubnetMask3 = view.findViewById(R.id.SubnetMask3);
        SubnetMask4 = view.findViewById(R.id.SubnetMask4);

        DefaultGateway1 = view.findViewById(R.id.DefaultGateway1);
        DefaultGateway2 = view.findViewById(R.id.DefaultGateway2);
        DefaultGateway3 = view.findViewById(R.id.DefaultGateway3);
        DefaultGateway4 = view.findViewById(R.id.DefaultGateway4);

        netPort = view.findViewById(R.id.netPort);

        /*校准长度*/
        CalibrationLength = view.findViewById(R.id.CalibrationLength);


        Print_selfTest_page = view.findViewById(R.id.print_self_test_page);
        MediaCalibration = view.findViewById(R.id.MediaCalibration);
        AdvancedRest = view.findViewById(R.id.AdvancedRest);
        ClearBuffer = view.findViewById(R.id.ClearBuffer);

        getInfo = view.findViewById(R.id.getInfo);
        config = view.findViewById(R.id.config);

        CalibrationLengthSetting = view.findViewById(R.id.cls);

        general = view.findViewById(R.id.general);
        printOffset = view.findViewById(R.id.printOffset);
        SensorType = view.findViewById(R.id.SensorType);
        PrintType = view.findViewById(R.id.PrintType);
        tearOff = view.findViewById(R.id.tearOff);
        peeling = view.findViewById(R.id.peeling);
        cutting = view.findViewById(R.id.cutting);
        COMSetting = view.findViewById(R.id.COMSetting);
        NETSetting = view.findViewById(R.id.NETSetting);
        CommonSettings = view.findViewById(R.id.CommonSettings);

        functionButtons.add(general);
        functionButtons.add(printOffset);
        functionButtons.add(SensorType);
        functionButtons.add(PrintType);
        functionButtons.add(tearOff);
        functionButtons.add(peeling);
        functionButtons.add(cutting);
        functionButtons.add(COMSetting);
        functionButtons.add(NETSetting);
        functionButtons.add(CommonSettings);

        // One listener, this fragment, serves every button and radio button; onClick tells them
        // apart by view id.
        addPrinterButton.setOnClickListener(this);


        Print_selfTest_page.setOnClickListener(this);
        MediaCalibration.setOnClickListener(this);
        AdvancedRest.setOnClickListener(this);
        ClearBuffer.setOnClickListener(this);
        CalibrationLengthSetting.setOnClickListener(this);

        general.setOnClickListener(this);
        printOffset.setOnClickListener(this);
        SensorType.setOnClickListener(this);
        PrintType.setOnClickListener(this);
        tearOff.setOnClickListener(this);
        peeling.setOnClickListener(this);
        cutting.setOnClickListener(this);
        COMSetting.setOnClickListener(this);
        NETSetting.setOnClickListener(this);
        CommonSettings.setOnClickListener(this);
        getInfo.setOnClickListener(this);
        config.setOnClickListener(this);

        LowerReflective.setOnClickListener(this);
        UpperReflective.setOnClickListener(this);
        Transmissive.setOnClickListener(this);
        DirectThermal.setOnClickListener(this);
        ThermalTransfer.setOnClickListener(this);
        tearOffEnable.setOnClickListener(this);
        tearOffDisable.setOnClickListener(this);

        PeelingEnable.setOnClickListener(this);
        PeelingDisable.setOnClickListener(this);

        cuttingEnable.setOnClickListener(this);

        cuttingDisable.setOnClickListener(this);
        tearOffset.addTextChangedListener(tearOffChange);
        PeelOffset.addTextChangedListener(peelingOffsetChange);
        CutOffset.addTextChangedListener(cutOffsetChange);

        // Scrolling the form moves the highlight in the side list to the section in view.
        functionContent.setOnScrollChangeListener(scrollListener);
        functionButton.setOnScrollChangeListener(functionScrollListener);


        // usbManager must be set before the poll starts, because enumerataDevice2 returns false
        // while it is null. A view made again for the same fragment keeps the poll already
        // running: a thread can be started only once.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (getUSBDevice.getState() == Thread.State.NEW) {
            getUSBDevice.start();
        }

        return view;
    }

    /**
     * enumerataDevice2 requests permission for every matching device.
     */
    private void getPrinterUsbInfo() {
        enumerataDevice2();
    }

    /**
     * Answers the poll's permission request. It is registered by getUsbPermission(UsbDevice) just
     * before each request and unregisters itself on the first permission broadcast, so each
     * request needs a fresh registration. Granted: the label shows the device's product name and
     * serial and isUSB becomes 1. Refused: isUSB drops to 0 and the label falls back to the saved
     * printer.
     */
    private final BroadcastReceiver mUsbReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attach and detach broadcasts also match the filter, but they skip this block and the
            // receiver stays registered for the next broadcast.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Keeps the poll off while the answer is handled; both branches set it back to
                    // 0, so with the device still attached the next poll asks for permission
                    // again.
                    Scanning = 1;
                    getActivity().unregisterReceiver(mUsbReceiver2);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        try {
                            if (usbDevice != null) {
                                String printerName = usbDevice.getProductName();
                                String printerSN = usbDevice.getSerialNumber();
                                // Onreceive runs on the main thread, so the label can be set here
                                // directly, e.g. product "X" and serial "Y" give "X  [Y]".
                                addPrinterButton.setText(printerName + "  [" + printerSN + "]");
                                // From here on every command in onClick takes its isUSB branch and
                                // connects to mUsbDevice, whatever type is saved.
                                isUSB = 1;
                            }

                            Scanning = 0;
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    } else {
                        Scanning = 0;
                        isUSB = 0;
                        String name = preferences.getString("name", "");
                        String Message = preferences.getString("message", "");
                        String button_message;
                        if (name.length() > 0)
                            button_message = "" + name + "  [" + Message + "]";
                        else
                            button_message = getString(R.string.add);
                        addPrinterButton.setText(button_message);
                    }
                }
            }
        }

    };
    /**
     * Last supported device seen by enumerataDevice2, or accepted in mUsbReceiver;
     * connectPrinter's isUSB branch connects to it and returns -1 while it is null.
     */
    private UsbDevice mUsbDevice;
    /**
     * 1 after the poll's permission request was granted, 0 after a refusal; static, and not reset
     * when another printer is chosen in onActivityResult.
     */
    private static int isUSB = 0;
    /**
     * Codes read by handler; together with MSG_ADD_PRINTER they run from 1 to 15 with no value
     * used twice, so each message maps to one case of its switch.
     */
    public static final int MSG_SHOW_DIALOG = 1;
    public static final int MSG_DISMISS_DIALOG = 2;
    public static final int MSG_CONNECT_FAIL = 3;
    public static final int MSG_RESTART_PRINT = 4;
    public static final int MSG_ONLY_SUPPORT_USB = 5;
    public static final int MSG_CONFIG_COMPLETE = 6;
    private static final int MSG_GETUSBPERMISSION_FAIL = 8;
    private static final int MSG_PRINTER_OFFLINE = 9;
    private static final int MSG_GETINFOR_SUCCESS = 10;
    public static final int MSG_CONFIG_PRINTERING = 11;
    public static final int MSG_CONFIGING_DIALOG_DISMISS = 12;
    public static final int MSG_CONFIGING_DIALOG_SETVALUE = 13;
    public static final int MSG_GETINFOR_FAIL = 14;
    public static final int MSG_Exception = 15;
    /**
     * Progress dialog shown around Wi-Fi and Bluetooth connects; each MSG_SHOW_DIALOG replaces it
     * with a new one.
     */
    public config_prograss dialog;
    /**
     * Progress dialog for a configuration write; created on MSG_CONFIG_PRINTERING, which has to be
     * handled before the set-value and dismiss messages that use it.
     */
    public configing_dialog configing;

    /**
     * Polled check for a supported USB printer. Each attached device matching one of the ID pairs
     * is stored in mUsbDevice and gets a permission request answered in mUsbReceiver2, and the
     * result is true if any matched. A non-empty list with no match returns false and leaves the
     * label, Scanning and isUSB as they were; only an empty list resets the label.
     */
    public boolean enumerataDevice2() {
        boolean isFind = false;
        if (usbManager == null) {
            return isFind;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {// deviceList不为空
            for (UsbDevice device : deviceList.values()) {// 增强for循环遍历
                // 支持的打印机厂商ID/产品ID
                if (device.getVendorId() == 0x2a63 && device.getProductId() == 0x0001
                        || device.getVendorId() == 0x0471 && device.getProductId() == 0x0168
                        || device.getVendorId() == 0x0471 && device.getProductId() == 0x0003
                        || device.getVendorId() == 0x03eb && device.getProductId() == 0x0003
                        || device.getVendorId() == 0x03eb && device.getProductId() == 0x6119
                ) {
                    // Set before asking, so the poll thread skips its next rounds until
                    // mUsbReceiver2 clears it.
                    Scanning = 1;
                    mUsbDevice = device;
                    isFind = true;
                    getUsbPermission(device);
                }
            }

        } else {// deviceList为空
            // No USB devices at all: the button falls back to the saved printer label, or to
            // R.string.add when no name is saved. This runs on the polling thread, so the label is
            // set on the UI thread. Any exception from building the label or reaching the screen is
            // printed and swallowed, so the loop keeps going.
            String name = preferences.getString("name", "");
            String Message = preferences.getString("message", "");
            try {


                String button_message;
                if (name.length() > 0)
                    button_message = "" + name + "  [" + Message + "]";
                else
                    button_message = getString(R.string.add);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addPrinterButton.setText(button_message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            isFind = false;
        }

        return isFind;
    }

    /**
     * Taken from the system in onCreateView; both enumerate methods return at once while it is
     * null.
     */
    private UsbManager usbManager;

    /**
     * Permission request for the poll. The receiver is registered before requestPermission so the
     * answer cannot arrive while nothing listens. Any exception is printed and dropped, so the
     * poll thread goes on.
     */
    private void getUsbPermission(UsbDevice usb) {
        try {
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            getActivity().registerReceiver(mUsbReceiver2, filter);
            usbManager.requestPermission(usb, mPermissionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Gives the chosen button the selected background and every other button in functionButtons
     * the unselected one; buttons are compared by view id.
     */
    private void setBackgroundColor(Button button) {
        button.setBackgroundResource(R.drawable.button_select_true);
        for (Button b : functionButtons) {
            if (b.getId() != button.getId()) {
                b.setBackgroundResource(R.drawable.button_select_false);
            }
        }
    }


    /**
     * Maps the form's scroll position to a section, highlights that section's side button, and
     * then moves the side list.
     */
    View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int i, int i1, int i2, int i3) {
            generalTop = generalFM.getTop();
            printOffsetTop = printOffsetL.getTop();
            sensorTypeTop = SensorTypeL.getTop();
            printTypeTop = PrintTypeL.getTop();
            tearOffTop = tearOffL.getTop();
            peelingTop = peelingL.getTop();
            cuttingTop = cuttingL.getTop();
            comSettingTop = COMSettingL.getTop();
            netSettingTop = NETSettingL.getTop();
            commonSettingsTop = CommonSettingsL.getTop();
            // i1 is the new scrollY. The +2 counts a section as current when the view was scrolled
            // exactly to its top: scrollTo(0, 800) on a section at 800 gives 802 > 800. A value
            // that lands exactly on a boundary matches no branch, and the highlight stays.
            // The tops are read again on every scroll, so they follow the current layout.
            if (i1 + 2 > generalTop && i1 + 2 < printOffsetTop) {

                selectedTop = general.getTop();
                setBackgroundColor(general);
            } else if (i1 + 2 > printOffsetTop && i1 + 2 < sensorTypeTop) {

                selectedTop = printOffset.getTop();
                setBackgroundColor(printOffset);
            } else if (i1 + 2 > sensorTypeTop && i1 + 2 < printTypeTop) {

                selectedTop = SensorType.getTop();
                setBackgroundColor(SensorType);
            } else if (i1 + 2 > printTypeTop && i1 + 2 < tearOffTop) {

                selectedTop = PrintType.getTop();
                setBackgroundColor(PrintType);
            } else if (i1 + 2 > tearOffTop && i1 + 2 < peelingTop) {

                selectedTop = tearOff.getTop();
                setBackgroundColor(tearOff);
            } else if (i1 + 2 > peelingTop && i1 + 2 < cuttingTop) {

                selectedTop = peeling.getTop();
                setBackgroundColor(peeling);
            } else if (i1 + 2 > cuttingTop && i1 + 2 < comSettingTop) {

                selectedTop = cutting.getTop();
                setBackgroundColor(cutting);
            } else if (i1 + 2 > comSettingTop && i1 + 2 < netSettingTop) {

                selectedTop = COMSetting.getTop();
                setBackgroundColor(COMSetting);
            } else if (i1 + 2 > netSettingTop && i1 + 2 < commonSettingsTop) {

                selectedTop = NETSetting.getTop();
                setBackgroundColor(NETSetting);
            } else if (i1 + 2 > commonSettingsTop) {

                selectedTop = CommonSettings.getTop();
                setBackgroundColor(CommonSettings);
            }
            // 如果超过了comSettingTop就跟随滚动，反之，归到顶部
            if (i1 + 2 > comSettingTop) {

                // The test uses the COM section's top in the form, while the scroll target is the
                // COM button's top in the side list.
                functionButton.scrollTo(0, COMSetting.getTop());
            } else {

                functionButton.scrollTo(0, 0);
            }
        }
    };
    View.OnScrollChangeListener functionScrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int i, int i1, int i2, int i3) {

        }
    };

    TextWatcher tearOffChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    TextWatcher peelingOffsetChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    TextWatcher cutOffsetChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Result of the add-printer screen opened with request code 1. Only resultCode 1 is handled,
     * whatever the request code; the returned type, name and message are saved and shown as "name
     * [message]". isUSB is not touched here, so if the poll had set it to 1 the commands still use
     * the USB device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            addPrinterButton.setText(data.getStringExtra("name") + "  [" + data.getStringExtra("message") + "]");
            editor = preferences.edit();
            editor.putString("type", data.getStringExtra("type"));
            editor.putString("name", data.getStringExtra("name"));
            editor.putString("message", data.getStringExtra("message"));
            editor.apply();
        }
    }

    /**
     * Runs on the main looper, so worker threads such as the Wi-Fi workers and the configuration
     * progress thread can post UI work here. Codes with no case are ignored.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SHOW_DIALOG: {
                    // Showdialog and the other helpers call runOnUiThread, which runs the body at
                    // once when called from the main thread, as it is here.
                    showDialog();
                    break;
                }
                case MSG_DISMISS_DIALOG: {
                    dismissDialog();
                    break;
                }
                case MSG_CONNECT_FAIL: {
                    new DialogWindows(getContext(), getString(R.string.connect_fail));

                    break;
                }
                case MSG_RESTART_PRINT: {
                    new DialogWindows(getActivity(), getString(R.string.restart_tip));
                    break;
                }
                case MSG_ONLY_SUPPORT_USB: {
                    new DialogWindows(getContext(), getString(R.string.fail_type));
                    break;
                }
                case MSG_CONFIG_COMPLETE: {
                    new DialogWindows(getActivity(), getString(R.string.complete));
                    break;
                }
                case MSG_ADD_PRINTER: {
                    new DialogWindows(getActivity(), getString(R.string.please_add_printer));
                    break;
                }
                case MSG_GETUSBPERMISSION_FAIL: {
                    new DialogWindows(getActivity(), getString(R.string.request_permission_fail));
                    break;
                }
                case MSG_PRINTER_OFFLINE: {
                    new DialogWindows(getActivity(), getString(R.string.printer_offline));
                    break;
                }
                case MSG_GETINFOR_SUCCESS: {
                    new DialogWindows(getActivity(), getString(R.string.get_info_success));
                    break;
                }
                case MSG_CONFIG_PRINTERING: {

                    showConfigingDialog();
                    break;
                }
                case MSG_CONFIGING_DIALOG_DISMISS: {
                    dissmissConfigingDialog();
                    break;
                }
                case MSG_CONFIGING_DIALOG_SETVALUE: {
                    // arg1 carries the progress value, 0 to 100 in steps of 10 from the
                    // configuration thread.
                    setPrograss(msg.arg1);

                    break;
                }
                case MSG_GETINFOR_FAIL: {
                    new DialogWindows(getActivity(), getActivity().getString(R.string.get_info_fail));
                    break;
                }
                case MSG_Exception: {
                    // obj is the exception's message; appending "" turns a null message into the
                    // text "null".
                    new DialogWindows(getActivity(), msg.obj + "");
                    break;
                }
            }

        }
    };

    /**
     * Creates a new config_prograss each time; dismissDialog closes only the latest one held in
     * dialog.
     */
    private void showDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new config_prograss(getActivity());
                dialog.showDialog();
            }
        });

    }

    private void dismissDialog() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismissDialog();
                }
            }
        });


    }

    private void showConfigingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing = new configing_dialog(getActivity());
                configing.showDialog();

            }
        });
    }

    /**
     * Expects configing to exist: MSG_CONFIG_PRINTERING creates it, the progress thread sends that
     * message first, and handler runs messages in the order they were sent.
     */
    private void dissmissConfigingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                configing.dismissDialog();

            }
        });
    }

    /**
     * value is the percentage passed as arg1.
     */
    private void setPrograss(final int value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                configing.setValue(value);

            }
        });
    }


    /**
     * 判断是否存在USB打印机
     *
     * @param f 要执行的操作名
     */
    public void enumerataDevice(String f) {
        UsbDevice usbDevice = null;
        if (usbManager == null) {
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int deviceCount = deviceList.size();

        if (deviceCount != 0) {
            // 判断是否有权限调用usb,有权限就配置打印机，没有权限就获取权限
            while (deviceIterator.hasNext()) {
                usbDevice = deviceIterator.next();
                if (usbDevice.getVendorId() == 0x2a63 && usbDevice.getProductId() == 0x0001
                        || usbDevice.getVendorId() == 0x0471 && usbDevice.getProductId() == 0x0168
                        || usbDevice.getVendorId() == 0x0471 && usbDevice.getProductId() == 0x0003
                        || usbDevice.getVendorId() == 0x03eb && usbDevice.getProductId() == 0x0003
                        || usbDevice.getVendorId() == 0x03eb && usbDevice.getProductId() == 0x6119
                ) {
                    if (usbManager.hasPermission(usbDevice)) {
                        // A result of 0 means connected; only then does the operation run.
                        int connect_result = cdf.PTK_UsbDeviceConnect(usbManager, usbDevice);
                        if (connect_result == 0) {
                            configPrinterByUSB(f);
                        } else {
                            Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }
                    } else {

                        getUsbPermission(usbDevice, f);
                    }
                }
            }

        } else {
            Message message = handler.obtainMessage(MSG_PRINTER_OFFLINE);
            handler.sendMessage(message);
        }

    }

    /**
     * 找不到权限时，再次获取打印机权限
     *
     * @param usb 打印机设备
     * @param f   控制函数函数名
     */
    private void getUsbPermission(UsbDevice usb, String f) {

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra("function", f);
        // FLAG_UPDATE_CURRENT puts this call's "function" extra into the PendingIntent, which
        // shares its action and request code with the poll's. mUsbReceiver reads the extra when
        // the system answers.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered fresh for each request; mUsbReceiver unregisters itself after its first
        // broadcast.
        getActivity().registerReceiver(mUsbReceiver, filter);
        usbManager.requestPermission(usb, mPermissionIntent);
    }

    /**
     * 获取权限结果，进行控制
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The name given to getUsbPermission(UsbDevice, String), read before the action is
            // checked.
            String function = intent.getStringExtra("function");
            // Attach and detach broadcasts skip this block but still reach the unregister at the
            // end, so the first broadcast of any kind ends the registration.
            if (action.equals(ACTION_USB_PERMISSION)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {


                        String SerialNumber = usbDevice.getSerialNumber();

                        // The serial must equal the saved "message" value, which connectPrinter
                        // loads into the message field before enumerataDevice runs; another
                        // supported printer that answers gets MSG_PRINTER_OFFLINE instead of a
                        // connect.
                        if (SerialNumber.equals(message)) {
                            // Stored so that later commands taking the isUSB branch reuse this
                            // device.
                            mUsbDevice = usbDevice;
                            int connect_result = cdf.PTK_UsbDeviceConnect(usbManager, usbDevice);
                            if (connect_result == 0) {
                                configPrinterByUSB(function);
                            } else {
                                Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                handler.sendMessage(msg);
                            }

                        } else {
                            Message msg = handler.obtainMessage(MSG_PRINTER_OFFLINE);
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = handler.obtainMessage(MSG_GETUSBPERMISSION_FAIL);
                        handler.sendMessage(msg);
                    }

                }
            }
            getActivity().unregisterReceiver(mUsbReceiver);
        }

    };

    /**
     * 连接已保存的打印机，成功返回0
     */
    public int connectPrinter(String functionName) {

        int connect_result = 0;
        String type = preferences.getString("type", "");
        // Also loads the message field that mUsbReceiver compares serial numbers against, so this
        // has to run before a USB permission answer arrives.
        message = preferences.getString("message", "");
        Message msg;
        if (isUSB == 1) {
            if (usbManager == null || mUsbDevice == null) {
                return -1;
            } else {
                connect_result = cdf.PTK_UsbDeviceConnect(usbManager, mUsbDevice);
                if (connect_result != 0) {
                    connect_result = -1;
                }
            }
        } else if (type.length() == 0) {
            connect_result = -1;
        } else {
            switch (type) {
                case "usb":
                    enumerataDevice(functionName);
                    break;
                case "wifi":
                    msg = handler.obtainMessage(MSG_SHOW_DIALOG);
                    handler.sendMessage(msg);
                    if (message.length() == 0) {
                        connect_result = -1;
                    } else {
                        // message holds "host,port": the text before the first comma is the host
                        // and the text after it the port. Without a comma para[1] throws
                        // ArrayIndexOutOfBoundsException, and a port that is not a number throws
                        // NumberFormatException.
                        String[] para = message.split(",");
                        String ip = para[0];
                        int port = Integer.parseInt(para[1]);
                        if (!cdf.PTK_ConnectWiFi(ip, port)) {
                            connect_result = -1;
                        } else {
                            connect_result = 0;
                        }
                    }
                    break;
                case "bluetooth":
                    msg = handler.obtainMessage(MSG_SHOW_DIALOG);
                    handler.sendMessage(msg);
                    // The saved message is passed as the Bluetooth target and the library's result
                    // is returned as is.
                    connect_result = cdf.PTK_ConnectBluetooth(message);
                    break;
                case "":
                    connect_result = -2;
                    break;
            }
        }

        // Posted on every path but the early -1 for a missing USB device; dismissDialog skips it
        // when no dialog was ever made.
        msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
        handler.sendMessage(msg);
        return connect_result;
    }

    /**
     * 断开的连接的打印机
     */
    public void disconnectPrinter() {
        String type = preferences.getString("type", "");
        if (type.length() == 0) {
            return;
        }
        switch (type) {
            case "usb":
                cdf.PTK_UsbDeviceDisConnect();
                break;
            case "wifi":
                cdf.PTK_CloseConnectWiFi();
                break;
            case "bluetooth":
                cdf.PTK_DisconnectBluetooth();
                break;
            default:
        }
    }

    /**
     * Fields filled by getConfig from the printer's reply. version, PartNumber, DPI,
     * cutFrequency_2, date, length and random have no widgets and go back unchanged in
     * configPrinter, so a write needs a successful read first; getContent enforces this through
     * version.
     */
    public String version;
    public String PartNumber;
    public int Language;
    public int printType;
    /**
     * Fields ending in _R, _S or _c hold the form's choices as gathered by getContent;
     * configPrinter sends them.
     */
    public int printType_R;
    public int sensorType;
    public int sensorType_R;
    public int darkness_2;
    public int darkness_S;
    public int speed_2;
    public int speed_S;
    public int direction;
    public int direction_c;
    public int CommandType;
    public int commandType_S;
    public int COMRate;
    public int BaudRate_S;
    public int COMDataBit;
    public int COMparityBit;
    public int dataBit_S;
    public int parity_S;
    public int language_S;
    public int language_R;
    public int DPI;
    public int cuttingMode;
    public int cutModel_R;
    public int cutFrequency_2;
    public int cutBrakingTime_2;
    public int tearMode;
    public int tearOffModel_R;
    public int peelMode;
    public int peelModel_R;
    public int HorizontalOffset_4;
    public int VerticalOffset_4;
    public int tearOffset_4;
    public int positionOffset_4;
    public int cutOffset_4;
    public int peelOffset_4;
    public int length;
    public String date;
    /**
     * Saved printer message loaded by connectPrinter; for Wi-Fi it is "host,port", and for USB it
     * is compared with the device's serial in mUsbReceiver.
     */
    public String message;
    public String random;
    public String IP;
    public String subnetMask;
    public String DefaltGateway;
    public int port_4;

    /**
     * 配置打印机
     */

    private void configPrinterByUSB(String f) {
        switch (f) {
            case "print_self_test_page": {
                cdf.PTK_PrintConfiguration();

                disconnectPrinter();
                break;
            }
            case "MediaCalibration": {
                cdf.PTK_MediaDetect();

                disconnectPrinter();
                break;
            }

            case "AdvancedRest": {
                cdf.PTK_AdvancedRest();

                disconnectPrinter();
                // The restart notice follows the reset and the buffer clear, but not the self-test
                // page or the calibration.
                Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                handler.sendMessage(msg);
                break;
            }
            case "ClearBuffer": {
                cdf.PTK_CLEAN();

                disconnectPrinter();
                Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                handler.sendMessage(msg);
                break;
            }
            case "getInfo": {
                String result = getConfig();
                Message msg;
                // A failed read posts the restart notice and also opens the read-failure window
                // directly.
                if (result.equals("ERROR")) {
                    msg = handler.obtainMessage(MSG_RESTART_PRINT);
                    handler.sendMessage(msg);
                    new DialogWindows(getActivity(), getActivity().getString(R.string.get_info_fail));
                } else {
                    // Fills the form from the fields getConfig has just set.
                    setContent(Language, printType, sensorType, darkness_2, speed_2, direction, CommandType, cuttingMode, cutFrequency_2, cutBrakingTime_2, peelMode, COMRate, COMparityBit, COMDataBit, IP, subnetMask, DefaltGateway, port_4, HorizontalOffset_4, VerticalOffset_4, tearOffset_4, positionOffset_4, cutOffset_4, peelOffset_4, tearMode);
                    msg = handler.obtainMessage(MSG_GETINFOR_SUCCESS);
                    handler.sendMessage(msg);
                }
                disconnectPrinter();
                break;
            }
            case "config": {
                int result = configPrinter();


                // In the isUSB case the saved type may name another link, so the USB device is
                // closed directly.
                if (isUSB == 1) {

                    cdf.PTK_UsbDeviceDisConnect();

                } else {
                    disconnectPrinter();
                }


                // A result of 0 starts a worker that shows the progress dialog and steps it 0, 10
                // and so on up to 100 with one second between steps, e.g. i = 4 posts 40, so the
                // dialog stays about 11 s before it is dismissed. Any other result posts
                // MSG_CONNECT_FAIL.
                if (result == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = handler.obtainMessage(MSG_CONFIG_PRINTERING);
                            handler.sendMessage(msg);

                            for (int i = 0; i < 11; i++) {
                                msg = handler.obtainMessage(MSG_CONFIGING_DIALOG_SETVALUE);
                                msg.arg1 = 10 * i;
                                handler.sendMessage(msg);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                            msg = handler.obtainMessage(MSG_CONFIGING_DIALOG_DISMISS);
                            handler.sendMessage(msg);
                        }
                    }).start();


                } else {
                    Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                    handler.sendMessage(msg);
                }


                break;
            }
            case "cls": {
                // CalibrationLength is the calibration dialog's box by now, so the typed length is
                // sent.
                cdf.PTK_SetCalibrationLength(Integer.parseInt(CalibrationLength.getText().toString()));

                disconnectPrinter();
                Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Dispatches by view id. The self-test, calibration, reset, clear-buffer and
     * calibration-length actions share one pattern: with isUSB 1 they connect to mUsbDevice, run
     * the command and close USB in place; otherwise the saved type decides, with "usb" handing the
     * operation name to connectPrinter, "wifi" running connect, command and close on a new thread,
     * "bluetooth" doing the same in this call, and an empty type asking to add a printer. Any
     * other type string does nothing.
     */
    @Override
    public void onClick(View view) {
        String type;
        Message msg;
        switch (view.getId()) {
            case (R.id.Add): {
                Intent intent = new Intent(getContext(), addPrinter.class);
                // Request code 1; onActivityResult keys on resultCode 1.
                startActivityForResult(intent, 1);
                break;
            }
            case (R.id.print_self_test_page): {
                type = preferences.getString("type", "");
                if (isUSB == 1) {
                    // The name is null because the isUSB branch of connectPrinter never reads it.
                    int re_connect = connectPrinter(null);
                    if (re_connect == 0) {
                        cdf.PTK_PrintConfiguration();
                        cdf.PTK_UsbDeviceDisConnect();

                    } else {
                        msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                switch (type) {

                    case "usb": {
                        connectPrinter("print_self_test_page");
                        break;
                    }
                    case "wifi": {
                        // Connect, command and close all run on this worker; its notices reach the
                        // screen through handler.
                        new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           int re_connect = connectPrinter(null);
                                           if (re_connect == 0) {
                                               cdf.PTK_PrintConfiguration();
                                               disconnectPrinter();
                                           } else {
                                               Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }
                        ).start();


                        break;
                    }
                    // The Bluetooth connect and command run in the click itself.
                    case "bluetooth": {
                        int re_connect = connectPrinter(null);
                        if (re_connect == 0) {
                            cdf.PTK_PrintConfiguration();
                            disconnectPrinter();
                        } else {
                            msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    // An empty saved type means no printer was added yet.
                    case "": {
                        msg = handler.obtainMessage(MSG_ADD_PRINTER);
                        handler.sendMessage(msg);
                        break;
                    }
                }
                break;
            }
            case (R.id.MediaCalibration): {
                type = preferences.getString("type", "");

                if (isUSB == 1) {
                    int re_connect = connectPrinter(null);
                    if (re_connect == 0) {
                        cdf.PTK_MediaDetect();
                        cdf.PTK_UsbDeviceDisConnect();

                    } else {
                        msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                switch (type) {

                    case "usb": {
                        connectPrinter("MediaCalibration");
                        break;
                    }
                    case "wifi": {
                        new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           int re_connect = connectPrinter(null);
                                           if (re_connect == 0) {
                                               cdf.PTK_MediaDetect();
                                               disconnectPrinter();
                                           } else {
                                               Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }
                        ).start();
                        break;
                    }
                    case "bluetooth": {
                        int re_connect = connectPrinter(null);
                        if (re_connect == 0) {
                            cdf.PTK_MediaDetect();
                            disconnectPrinter();
                        } else {
                            msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    case "": {
                        msg = handler.obtainMessage(MSG_ADD_PRINTER);
                        handler.sendMessage(msg);
                        break;
                    }
                }
                break;
            }

            case (R.id.AdvancedRest): {
                type = preferences.getString("type", "");
                if (isUSB == 1) {
                    int re_connect = connectPrinter(null);
                    if (re_connect == 0) {
                        cdf.PTK_AdvancedRest();
                        cdf.PTK_UsbDeviceDisConnect();
                        msg = handler.obtainMessage(MSG_RESTART_PRINT);
                        handler.sendMessage(msg);

                    } else {
                        msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                switch (type) {
                    case "usb": {

                        connectPrinter("AdvancedRest");
                        break;
                    }
                    case "wifi": {
                        new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           int re_connect = connectPrinter(null);
                                           if (re_connect == 0) {
                                               cdf.PTK_AdvancedRest();
                                               disconnectPrinter();
                                               Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                                               handler.sendMessage(msg);
                                           } else {
                                               Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }
                        ).start();
                        break;
                    }
                    case "bluetooth": {
                        int re_connect = connectPrinter(null);
                        if (re_connect == 0) {
                            cdf.PTK_AdvancedRest();
                            disconnectPrinter();
                            msg = handler.obtainMessage(MSG_RESTART_PRINT);
                            handler.sendMessage(msg);
                        } else {
                            msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    case "": {
                        msg = handler.obtainMessage(MSG_ADD_PRINTER);
                        handler.sendMessage(msg);
                        break;
                    }
                }


                break;
            }
            case (R.id.ClearBuffer): {
                type = preferences.getString("type", "");
                if (isUSB == 1) {
                    int re_connect = connectPrinter(null);
                    if (re_connect == 0) {
                        cdf.PTK_CLEAN();
                        cdf.PTK_UsbDeviceDisConnect();
                        msg = handler.obtainMessage(MSG_RESTART_PRINT);
                        handler.sendMessage(msg);

                    } else {
                        msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                switch (type) {
                    case "usb": {

                        connectPrinter("ClearBuffer");
                        break;
                    }
                    case "wifi": {
                        new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           int re_connect = connectPrinter(null);
                                           if (re_connect == 0) {
                                               cdf.PTK_CLEAN();
                                               disconnectPrinter();
                                               Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                                               handler.sendMessage(msg);
                                           } else {
                                               Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }
                        ).start();
                        break;
                    }
                    case "bluetooth": {
                        int re_connect = connectPrinter(null);
                        if (re_connect == 0) {
                            cdf.PTK_CLEAN();
                            disconnectPrinter();
                            msg = handler.obtainMessage(MSG_RESTART_PRINT);
                            handler.sendMessage(msg);
                        } else {
                            msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    case "": {
                        msg = handler.obtainMessage(MSG_ADD_PRINTER);
                        handler.sendMessage(msg);
                        break;
                    }
                }

                break;
            }
            // Reading the configuration works only over USB. Any exception thrown while this case
            // runs, such as a number in the reply that fails to parse in getConfig, is shown
            // through MSG_Exception.
            case (R.id.getInfo): {
                try {
                    type = preferences.getString("type", "");

                    if (isUSB == 1) {

                        int re_connect = connectPrinter(null);
                        if (re_connect == 0) {

                            String res = getConfig();
                            if (res.equals("ERROR")) {
                                msg = handler.obtainMessage(MSG_GETINFOR_FAIL);
                                handler.sendMessage(msg);
                                cdf.PTK_UsbDeviceDisConnect();
                            } else {
                                setContent(Language, printType, sensorType, darkness_2, speed_2, direction, CommandType, cuttingMode, cutFrequency_2, cutBrakingTime_2, peelMode, COMRate, COMparityBit, COMDataBit, IP, subnetMask, DefaltGateway, port_4, HorizontalOffset_4, VerticalOffset_4, tearOffset_4, positionOffset_4, cutOffset_4, peelOffset_4, tearMode);
                                cdf.PTK_UsbDeviceDisConnect();
                                msg = handler.obtainMessage(MSG_GETINFOR_SUCCESS);
                                handler.sendMessage(msg);
                            }

                        } else {
                            msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                            handler.sendMessage(msg);
                        }

                        break;
                    }

                    switch (type) {

                        case "usb": {
                            // Hands "getInfo" to connectPrinter; reading and filling the form
                            // happen in configPrinterByUSB once the USB link is open.
                            connectPrinter("getInfo");
                            break;
                        }
                        case "": {
                            msg = handler.obtainMessage(MSG_ADD_PRINTER);
                            handler.sendMessage(msg);
                            break;
                        }
                        // Wi-Fi, Bluetooth and any other saved type get the USB-only notice.
                        default: {
                            msg = handler.obtainMessage(MSG_ONLY_SUPPORT_USB);
                            handler.sendMessage(msg);
                            break;
                        }
                    }
                    break;
                } catch (Exception e) {

                    msg = handler.obtainMessage(MSG_Exception);
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);


                }
            }


            break;

            // getContent gathers and checks the form first; any result other than "ok" is the text
            // of the problem, shown before any connection. Writing works only over USB, that is
            // with isUSB 1 or saved type "usb"; any other type, an empty one included, gets the
            // USB-only notice.
            case (R.id.config): {

                type = preferences.getString("type", "");
                String result = getContent();
                if (!result.equals("ok")) {
                    new DialogWindows(getActivity(), result);
                    return;
                }

                if (isUSB == 1) {

                    // Connects to mUsbDevice, then runs the same "config" case the USB-type path
                    // reaches through enumerataDevice.
                    int re_connect = connectPrinter(null);
                    if (re_connect == 0) {
                        configPrinterByUSB("config");

                    } else {
                        msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                if (type.equals("usb")) {
                    connectPrinter("config");

                    break;

                } else {
                    msg = handler.obtainMessage(MSG_ONLY_SUPPORT_USB);
                    handler.sendMessage(msg);
                    break;
                }
            }

            // Builds the calibration-length dialog anew on each click and points CalibrationLength
            // at its box, which configPrinterByUSB's "cls" case reads later. The action is on the
            // negative button, labelled R.string.sure; the positive one, labelled R.string.cancel,
            // only closes the dialog.
            case R.id.cls: {
                View v = LayoutInflater.from(view.getContext()).inflate(R.layout.calibration_length_setting_layout, null);
                CalibrationLength = v.findViewById(R.id.CalibrationLength);

                AlertDialog.Builder dialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                dialog.setView(v);
                dialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String length = CalibrationLength.getText().toString();
                        // An empty box shows R.string.inputLength and sends nothing.
                        if (length.length() == 0) {
                            new DialogWindows(getActivity(), getString(R.string.inputLength));
                        } else {

                            int re_connect;
                            String type = preferences.getString("type", "");
                            // Parsed once and final so the Wi-Fi worker can use it.
                            final int L = Integer.parseInt(length);

                            if (isUSB == 1) {

                                re_connect = connectPrinter(null);
                                if (re_connect == 0) {
                                    cdf.PTK_SetCalibrationLength(L);

                                    cdf.PTK_UsbDeviceDisConnect();
                                    Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                    handler.sendMessage(msg);
                                }
                            }
                            else {
                                switch (type) {
                                    case "usb": {

                                        // The USB path reaches configPrinterByUSB's "cls" case,
                                        // which parses the dialog box's text again.
                                        connectPrinter("cls");
                                        break;
                                    }
                                    case "wifi": {
                                        new Thread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           int re_connect = connectPrinter(null);
                                                           if (re_connect == 0) {
                                                               cdf.PTK_SetCalibrationLength(L);

                                                               disconnectPrinter();
                                                               Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                                                               handler.sendMessage(msg);
                                                           } else {
                                                               Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                                               handler.sendMessage(msg);
                                                           }
                                                       }
                                                   }
                                        ).start();
                                        break;
                                    }
                                    case "bluetooth": {

                                        re_connect = connectPrinter(null);
                                        if (re_connect == 0) {
                                            cdf.PTK_SetCalibrationLength(L);

                                            disconnectPrinter();
                                            Message msg = handler.obtainMessage(MSG_RESTART_PRINT);
                                            handler.sendMessage(msg);
                                        } else {
                                            Message msg = handler.obtainMessage(MSG_CONNECT_FAIL);
                                            handler.sendMessage(msg);
                                        }
                                        break;
                                    }
                                    case "": {
                                        Message msg = handler.obtainMessage(MSG_ADD_PRINTER);
                                        handler.sendMessage(msg);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                });

                dialog.setPositiveButton(R.string.cancel, null);
                dialog.show();
            }
            break;

            //一般设置
            case R.id.general:
                // Each side button highlights itself and scrolls the form to its section; that
                // scroll fires scrollListener, which computes the highlight again from the new
                // position.
                setBackgroundColor(general);
                functionContent.scrollTo(0, generalFM.getTop());
                break;
            case R.id.printOffset:
                setBackgroundColor(printOffset);
                functionContent.scrollTo(0, printOffsetL.getTop());
                break;
            //传感器类型
            case R.id.SensorType:
                setBackgroundColor(SensorType);
                functionContent.scrollTo(0, SensorTypeL.getTop());
                break;
            //打印类型
            case R.id.PrintType:
                setBackgroundColor(PrintType);
                functionContent.scrollTo(0, PrintTypeL.getTop());
                break;
            case R.id.tearOff:

                setBackgroundColor(tearOff);
                functionContent.scrollTo(0, tearOffL.getTop());
                break;
            case R.id.peeling:

                setBackgroundColor(peeling);
                functionContent.scrollTo(0, peelingL.getTop());
                break;
            case R.id.cutting:

                setBackgroundColor(cutting);
                functionContent.scrollTo(0, cuttingL.getTop());
                break;
            case R.id.COMSetting:
                setBackgroundColor(COMSetting);
                functionContent.scrollTo(0, COMSettingL.getTop());
                break;
            case R.id.NETSetting:
                setBackgroundColor(NETSetting);
                functionContent.scrollTo(0, NETSettingL.getTop());
                break;
            case R.id.CommonSettings:
                setBackgroundColor(CommonSettings);
                functionContent.scrollTo(0, CommonSettingsL.getTop());
                break;
            // The test reads the selected flag, which is separate from the checked state
            // getContent reads. The else branch checks this button and unchecks the other two
            // sensor buttons, so one sensor choice at a time is checked.
            case R.id.LowerReflective:
                if (LowerReflective.isSelected()) {
                    LowerReflective.setSelected(false);
                    LowerReflective.setChecked(false);
                } else {
                    LowerReflective.setChecked(true);
                    UpperReflective.setChecked(false);
                    Transmissive.setChecked(false);
                }
                break;
            case R.id.UpperReflective:
                if (UpperReflective.isSelected()) {
                    UpperReflective.setSelected(false);
                    UpperReflective.setChecked(false);
                } else {
                    UpperReflective.setChecked(true);
                    LowerReflective.setChecked(false);
                    Transmissive.setChecked(false);
                }
                break;
            case R.id.Transmissive:
                if (Transmissive.isSelected()) {
                    Transmissive.setChecked(false);
                } else {
                    UpperReflective.setChecked(false);
                    LowerReflective.setChecked(false);
                    Transmissive.setChecked(true);
                }
                break;
            // DirectThermal and ThermalTransfer form one pair; a click checks the clicked one and
            // clears the other, the same scheme as the tear, peel and cut pairs below.
            case R.id.DirectThermal:
                if (DirectThermal.isSelected()) {
                    DirectThermal.setChecked(false);
                } else {
                    ThermalTransfer.setChecked(false);
                    DirectThermal.setChecked(true);
                }
                break;
            case R.id.ThermalTransfer:
                if (ThermalTransfer.isSelected()) {
                    ThermalTransfer.setChecked(false);
                } else {
                    ThermalTransfer.setChecked(true);
                    DirectThermal.setChecked(false);
                }
                break;
            case R.id.tearOffEnable:
                if (tearOffEnable.isSelected()) {
                    tearOffEnable.setChecked(false);
                } else {
                    tearOffEnable.setChecked(true);
                    tearOffDisable.setChecked(false);
                }

                break;
            case R.id.tearOffDisable:
                if (tearOffDisable.isSelected()) {
                    tearOffDisable.setChecked(false);
                } else {
                    tearOffEnable.setChecked(false);
                    tearOffDisable.setChecked(true);
                }
                break;

            case R.id.PeelingEnable:
                if (PeelingEnable.isSelected()) {
                    PeelingEnable.setChecked(false);
                } else {
                    PeelingEnable.setChecked(true);
                    PeelingDisable.setChecked(false);
                }
                break;
            case R.id.PeelingDisable:
                if (PeelingDisable.isSelected()) {
                    PeelingDisable.setChecked(false);
                } else {
                    PeelingDisable.setChecked(true);
                    PeelingEnable.setChecked(false);
                }

                break;
            case R.id.cuttingEnable:
                if (cuttingEnable.isSelected()) {
                    cuttingEnable.setChecked(false);
                } else {
                    cuttingEnable.setChecked(true);
                    cuttingDisable.setChecked(false);
                }


                break;
            case R.id.cuttingDisable:
                if (cuttingDisable.isSelected()) {
                    cuttingDisable.setChecked(false);
                } else {
                    cuttingEnable.setChecked(false);
                    cuttingDisable.setChecked(true);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reads the printer's configuration. PTK_GetConfig's text is split on '*' and must give
     * exactly 34 parts; indices 1 to 30 and 32 go into the fields, and 0, 31 and 33 are not read.
     * An empty reply or another part count gives "ERROR"; on success the raw text is returned.
     * String.split drops trailing empty strings, so a reply whose last fields are empty yields
     * fewer than 34 parts and counts as "ERROR".
     */
    private String getConfig() {
        String config_source = cdf.PTK_GetConfig();
        if (config_source.length() == 0) {
            return "ERROR";
        } else {
            String[] config = config_source.split("\\*");
            if (config.length == 34) {
                // A numeric field that does not parse throws NumberFormatException, after the
                // fields before it were already set.
                Language = Integer.parseInt(config[1]);
                printType = Integer.parseInt(config[2]);
                sensorType = Integer.parseInt(config[3]);
                darkness_2 = Integer.parseInt(config[4]);
                speed_2 = Integer.parseInt(config[5]);
                direction = Integer.parseInt(config[6]);
                version = config[7];
                PartNumber = config[8];
                CommandType = Integer.parseInt(config[9]);
                DPI = Integer.parseInt(config[10]);
                cuttingMode = Integer.parseInt(config[11]);
                cutFrequency_2 = Integer.parseInt(config[12]);
                cutBrakingTime_2 = Integer.parseInt(config[13]);
                peelMode = Integer.parseInt(config[14]);
                COMRate = Integer.parseInt(config[15]);
                COMparityBit = Integer.parseInt(config[16]);
                COMDataBit = Integer.parseInt(config[17]);
                IP = config[18];
                subnetMask = config[19];
                DefaltGateway = config[20];
                port_4 = Integer.parseInt(config[21]);
                HorizontalOffset_4 = Integer.parseInt(config[22]);
                VerticalOffset_4 = Integer.parseInt(config[23]);
                tearOffset_4 = Integer.parseInt(config[24]);
                positionOffset_4 = Integer.parseInt(config[25]);
                cutOffset_4 = Integer.parseInt(config[26]);
                peelOffset_4 = Integer.parseInt(config[27]);
                date = config[28];
                length = Integer.parseInt(config[29]);
                tearMode = Integer.parseInt(config[30]);
                random = config[32];
            } else {
                return "ERROR";
            }
        }
        return config_source;
    }

    /**
     * Writes the form back. The 31 arguments follow getConfig's field order, indices 1 to 30 then
     * 32, pairing form values with those only a read supplies. The _E strings are parsed here;
     * getContent has turned empty ones into "0", but text that is not a whole number throws
     * NumberFormatException before anything is sent. configPrinterByUSB treats a result of 0 as
     * success.
     */
    private int configPrinter() {

        return cdf.PTK_ConfigPrinter(

                language_R,
                printType_R,
                sensorType_R,
                darkness_S,
                speed_S,
                direction_c,
                version,
                PartNumber,
                commandType_S,
                DPI,
                cutModel_R,
                cutFrequency_2,
                Integer.parseInt(brakingTime_E),
                peelModel_R,
                BaudRate_S,
                parity_S,
                dataBit_S,
                GetIP,
                GetSubnetMask,
                GetDefaultGateway,
                Integer.parseInt(netPort_E),
                Integer.parseInt(HorizontalPrintingOffset_E),
                Integer.parseInt(VerticalPrintingOffset_E),
                Integer.parseInt(tearOffset_E),
                Integer.parseInt(PositioningOffset_E),
                Integer.parseInt(CutOffset_E),
                Integer.parseInt(PeelOffset_E),
                date,
                length,
                tearOffModel_R,
                random
        );
    }

    /**
     * Raw text of the network boxes, plus each address joined with dots by getContent for
     * isIpLegal and configPrinter.
     */
    public String IPAddress1_E;
    public String IPAddress2_E;
    public String IPAddress3_E;
    public String IPAddress4_E;
    public String GetIP;

    public String SubnetMask1_E;
    public String SubnetMask2_E;
    public String SubnetMask3_E;
    public String SubnetMask4_E;
    public String GetSubnetMask;

    public String DefaultGateway1_E;
    public String DefaultGateway2_E;
    public String DefaultGateway3_E;
    public String DefaultGateway4_E;
    public String GetDefaultGateway;

    public String netPort_E;

    /**
     * Offset and braking texts from the form; getContent replaces empty text with "0".
     */
    public String VerticalPrintingOffset_E;
    public String HorizontalPrintingOffset_E;
    public String PositioningOffset_E;
    public String tearOffset_E;
    public String PeelOffset_E;
    public String CutOffset_E;
    public String brakingTime_E;

    /**
     * Collects the form into the fields configPrinter sends and returns "ok", or the text to show
     * instead. version is filled only by getConfig, so until a read succeeds this returns
     * R.string.gc. Checks run in order IP, subnet mask, gateway, port, stopping at the first
     * failure with the fields before it already overwritten. For example, IP boxes "1", "2", "3"
     * and "" join into six characters ending in a dot, shorter than 7, so the result is that text
     * followed by R.string.IPTip.
     */
    private String getContent() {
        if (version == null || version.length() == 0)
            return (String) getText(R.string.gc);
        else {
            language_R = language.getSelectedItemPosition();
            // The radio choices come from isChecked(), which the click handlers and setContent
            // keep up to date. If no button of a group is checked, its _R field keeps its earlier
            // value, which starts at 0.
            if (DirectThermal.isChecked()) {
                printType_R = 0;
            } else if (ThermalTransfer.isChecked()) {
                printType_R = 1;
            }

            if (Transmissive.isChecked()) {
                sensorType_R = 0;
            } else if (LowerReflective.isChecked()) {
                sensorType_R = 1;
            } else if (UpperReflective.isChecked()) {
                sensorType_R = 2;
            }

            if (cuttingEnable.isChecked()) {
                cutModel_R = 1;
            } else if (cuttingDisable.isChecked()) {
                cutModel_R = 0;
            }
            if (tearOffEnable.isChecked()) {
                tearOffModel_R = 1;
            } else if (tearOffDisable.isChecked()) {
                tearOffModel_R = 0;
            }
            if (PeelingEnable.isChecked()) {
                peelModel_R = 1;
            } else if (PeelingDisable.isChecked()) {
                peelModel_R = 0;
            }
            // Spinner positions are sent as the printer's codes, the reverse of setContent's
            // setSelection calls.
            darkness_S = darkness.getSelectedItemPosition();
            speed_S = speed.getSelectedItemPosition();
            direction_c = direction_S.getSelectedItemPosition();
            language_S = language.getSelectedItemPosition();
            commandType_S = commandType.getSelectedItemPosition();



            VerticalPrintingOffset_E = VerticalPrintingOffset.getText().toString();
            if (VerticalPrintingOffset_E.length() == 0)
                VerticalPrintingOffset_E = "0";

            HorizontalPrintingOffset_E = HorizontalPrintingOffset.getText().toString();
            if (HorizontalPrintingOffset_E.length() == 0)
                HorizontalPrintingOffset_E = "0";

            PositioningOffset_E = PositioningOffset.getText().toString();
            if (PositioningOffset_E.length() == 0)
                PositioningOffset_E = "0";

            tearOffset_E = tearOffset.getText().toString();
            if (tearOffset_E.length() == 0)
                tearOffset_E = "0";

            PeelOffset_E = PeelOffset.getText().toString();
            if (PeelOffset_E.length() == 0)
                PeelOffset_E = "0";

            CutOffset_E = CutOffset.getText().toString();
            if (CutOffset_E.length() == 0)
                CutOffset_E = "0";

            brakingTime_E = brakingTime.getText().toString();
            if (brakingTime_E.length() == 0)
                brakingTime_E = "0";

            IPAddress1_E = IPAddress1.getText().toString();
            IPAddress2_E = IPAddress2.getText().toString();
            IPAddress3_E = IPAddress3.getText().toString();
            IPAddress4_E = IPAddress4.getText().toString();

            GetIP = IPAddress1_E + "." + IPAddress2_E + "." + IPAddress3_E + "." + IPAddress4_E;
            if (!isIpLegal(GetIP)) {
                return GetIP + getText(R.string.IPTip);
            }

            SubnetMask1_E = SubnetMask1.getText().toString();
            SubnetMask2_E = SubnetMask2.getText().toString();
            SubnetMask3_E = SubnetMask3.getText().toString();
            SubnetMask4_E = SubnetMask4.getText().toString();

            GetSubnetMask = SubnetMask1_E + "." + SubnetMask2_E + "." + SubnetMask3_E + "." + SubnetMask4_E;
            if (!isIpLegal(GetSubnetMask)) {
                return GetSubnetMask + getText(R.string.SMTip);
            }

            DefaultGateway1_E = DefaultGateway1.getText().toString();
            DefaultGateway2_E = DefaultGateway2.getText().toString();
            DefaultGateway3_E = DefaultGateway3.getText().toString();
            DefaultGateway4_E = DefaultGateway4.getText().toString();

            GetDefaultGateway = DefaultGateway1_E + "." + DefaultGateway2_E + "." + DefaultGateway3_E + "." + DefaultGateway4_E;
            if (!isIpLegal(GetDefaultGateway)) {
                return GetDefaultGateway + getText(R.string.DGTip);
            }

            netPort_E = netPort.getText().toString();
            // Only an empty port is refused here; configPrinter parses it later.
            if (netPort_E.equals("")) {
                return getResources().getString(R.string.portTip);
            }

            // Read last, so a failed address or port check leaves the serial fields as they were.
            BaudRate_S = BaudRate.getSelectedItemPosition();
            parity_S = parity.getSelectedItemPosition();
            dataBit_S = dataBit.getSelectedItemPosition();

        }
        return "ok";

    }

    /**
     * Loads getConfig's values into the form. Numbers for spinners are used as positions as they
     * are, e.g. darkness 5 selects the sixth entry. Radio pairs use the same codes getContent
     * sends back: printType 0 means DirectThermal and any other value ThermalTransfer; sensorType
     * 0, 1 and 2 mean Transmissive, LowerReflective and UpperReflective, and any other sensor
     * value changes no sensor button.
     */
    private void setContent(int Language, int printType, int sensorType, int darkness_2, int speed_2, int direction, int CommandType, int cuttingMode, int cutFrequency_2, int cutBrakingTime_2, int peelMode, int COMRate, int COMparityBit, int COMDataBit, String IP, String subnetMask, String DefaltGateway, int port_4, int HorizontalOffset_4, int VerticalOffset_4, int tearOffset_4, int positionOffset_4, int cutOffset_4, int peelOffset_4, int tearMode) {
        language.setSelection(Language);
        if (printType == 0) {
            // setContent sets both the selected flag and the checked state. getContent later reads
            // the checked state.
            DirectThermal.setSelected(false);
            DirectThermal.setChecked(true);
            ThermalTransfer.setChecked(false);
        } else {
            ThermalTransfer.setSelected(false);
            ThermalTransfer.setChecked(true);
            DirectThermal.setChecked(false);
        }
        if (sensorType == 0) {
            Transmissive.setSelected(false);
            Transmissive.setChecked(true);
            LowerReflective.setChecked(false);
            UpperReflective.setChecked(false);
        } else if (sensorType == 1) {
            LowerReflective.setSelected(false);
            LowerReflective.setChecked(true);
            UpperReflective.setChecked(false);
            Transmissive.setChecked(false);
        } else if (sensorType == 2) {
            UpperReflective.setSelected(false);
            UpperReflective.setChecked(true);
            LowerReflective.setChecked(false);
            Transmissive.setChecked(false);
        }
        darkness.setSelection(darkness_2);
        speed.setSelection(speed_2);
        direction_S.setSelection(direction);
        commandType.setSelection(CommandType);
        if (cuttingMode == 0) {
            cuttingDisable.setSelected(false);
            cuttingDisable.setChecked(true);
            cuttingEnable.setChecked(false);
        } else {
            cuttingEnable.setSelected(false);
            cuttingEnable.setChecked(true);
            cuttingDisable.setChecked(false);
        }

        brakingTime.setText(cutBrakingTime_2 + "");
        CutOffset.setText(cutOffset_4 + "");
        if (peelMode == 0) {
            PeelingDisable.setSelected(false);
            PeelingDisable.setChecked(true);
            PeelingEnable.setChecked(false);
        } else {
            PeelingEnable.setSelected(false);
            PeelingEnable.setChecked(true);
            PeelingDisable.setChecked(false);
        }
        PeelOffset.setText("" + peelOffset_4);

        if (tearMode == 0) {
            tearOffDisable.setSelected(false);
            tearOffDisable.setChecked(true);
            tearOffEnable.setChecked(false);
        } else {
            tearOffEnable.setSelected(false);
            tearOffEnable.setChecked(true);
            tearOffDisable.setChecked(false);
        }
        tearOffset.setText(tearOffset_4 + "");
        PeelOffset.setText(peelOffset_4 + "");
        BaudRate.setSelection(COMRate);

        parity.setSelection(COMparityBit);
        dataBit.setSelection(COMDataBit);
        // Each address fills its four boxes only when it splits into exactly four parts on '.';
        // otherwise the boxes keep their text.
        String[] IPS = IP.split("\\.");

        if (IPS.length == 4) {
            IPAddress1.setText(IPS[0]);
            IPAddress2.setText(IPS[1]);
            IPAddress3.setText(IPS[2]);
            IPAddress4.setText(IPS[3]);
        }
        String[] DefaultGatewayS = DefaltGateway.split("\\.");
        if (DefaultGatewayS.length == 4) {
            DefaultGateway1.setText(DefaultGatewayS[0]);
            DefaultGateway2.setText(DefaultGatewayS[1]);
            DefaultGateway3.setText(DefaultGatewayS[2]);
            DefaultGateway4.setText(DefaultGatewayS[3]);
        }
        String[] SubnetMaskS = subnetMask.split("\\.");
        if (SubnetMaskS.length == 4) {
            SubnetMask1.setText(SubnetMaskS[0]);
            SubnetMask2.setText(SubnetMaskS[1]);
            SubnetMask3.setText(SubnetMaskS[2]);
            SubnetMask4.setText(SubnetMaskS[3]);
            // The port is set inside the subnet-mask branch, so a mask that does not split into
            // four parts also leaves the port box unchanged.
            netPort.setText(port_4 + "");
        }

        VerticalPrintingOffset.setText(VerticalOffset_4 + "");
        HorizontalPrintingOffset.setText(HorizontalOffset_4 + "");
        PositioningOffset.setText(positionOffset_4 + "");
    }


    /**
     * Checks dotted IPv4 text: not null, 7 to 15 characters, exactly four parts on '.', each part
     * non-empty and parsing to 0 to 255. Parts 1, 2, 3 and 256 fail on the last part, and an empty
     * part between two dots fails before parsing. A part that is not a number makes
     * Integer.parseInt throw NumberFormatException out of this method.
     */
    public static boolean isIpLegal(String ipAddress) {


        if (ipAddress == null) {
            return false;
        }
        // Seven is the shortest legal form, four one-digit parts and three dots; fifteen is four
        // three-digit parts and three dots.
        if (ipAddress.length() < 7 || ipAddress.length() > 15) {
            return false;
        }
        String[] arr = ipAddress.split("\\.");
        //赋值判断是否满足   满足为true

        if (arr.length != 4) {
            return false;
        } else {
            for (int i = 0; i < arr.length; i++) {
                String itm = arr[i];

                if (itm == null || itm.length() == 0) {
                    return false;
                } else {
                    int temp = Integer.parseInt(itm);
                    Log.e("aa", temp + "");
                    if (temp < 0 || temp > 255) {
                        Log.e("bb", temp + "");
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
