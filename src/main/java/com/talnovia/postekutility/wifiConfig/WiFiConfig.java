/*
 * Collects Wi-Fi settings (SSID, password, static IP, gateway, subnet mask, port, protocol,
 * channel, security), validates them, saves them to default shared preferences and sends them to a
 * device through the CDFPTKAndroid library. onCreate fills the form through setWIFI, from the live
 * network or from saved values. A click on Next runs getContent, then asks the user to open the
 * system Wi-Fi settings. Returning from that screen triggers onActivityResult, which starts
 * configwifi on a worker thread. That thread connects to the address from the "ip" intent extra on
 * port 9100, pushes the settings and reports progress to main-thread dialogs through handler
 * messages. getContent must succeed first, because configwifi reads the IP, DG and subnetMask
 * fields it leaves behind.
 */
package com.talnovia.postekutility.wifiConfig;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.EditSpinner.EditSpinner;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.dialog.config_prograss;
import com.talnovia.postekutility.dialog.configing_dialog;
import com.talnovia.postekutility.wifi.WIFI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each view field below is bound once in onCreate; setWIFI, getContent and configwifi all read
 * them afterwards.
 */
public class WiFiConfig extends AppCompatActivity implements View.OnClickListener {
    private String DG, IP, subnetMask;
    private EditText password, port;
    private EditText IPAddress1, IPAddress2, IPAddress3, IPAddress4;
    private EditText DefaultGateway1, DefaultGateway2, DefaultGateway3, DefaultGateway4;
    private EditText SubnetMask1, SubnetMask2, SubnetMask3, SubnetMask4;
    private LinearLayout pwd;
    /**
     * getContent overwrites these on every click; a failed check leaves any later ones holding
     * their previous values.
     */
    private String ssid, ip1, ip2, ip3, ip4, pw, port_s, protocol_s, channel, security, dg1, dg2, dg3, dg4, sm1, sm2, sm3, sm4;
    private Spinner protocol, SSID, security_type, Channel;
    private EditSpinner ssid_es;
    private Button next;
    private WIFI wifi;
    /**
     * A new instance is made in every onCreate and replaces the static reference; onStop and
     * onDestroy close its Wi-Fi connection.
     */
    public static CDFPTKAndroid cdf;
    private ArrayAdapter<String> ssidAdapt;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Request code passed with the coarse-location permission request.
     */
    private static final int REQUEST_CODE = 10000;
    private static final int RESULT_CODE = 11111;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window so the focused address field stays visible above the keyboard
        // instead of resizing the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.wifi_config);
        // The permission answer arrives asynchronously, so the setWIFI call below may still run
        // without it. In that case the SSID read comes back unknown and the form falls back to the
        // saved values.
        requestPermission();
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
        cdf = new CDFPTKAndroidImpl(WiFiConfig.this, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(WiFiConfig.this);


        // Must run after preferences and every view field are assigned, since setWIFI reads and
        // writes all of them.
        setWIFI();
        next.setOnClickListener(this);
        // Address of the device to configure; configwifi connects to it on port 9100, and the
        // connect-failure dialog shows it. It is null when the caller supplied no "ip" extra.
        ip_set = getIntent().getStringExtra("ip");
        security_type.setOnItemSelectedListener(clickItem);


    }


    /**
     * The third security entry (position 2) hides the password row; every other entry shows it.
     * configwifi still sends whatever text the password field holds.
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

    /**
     * Re-runs setWIFI every 6000 ms. The call is posted to the UI thread because setWIFI writes to
     * views. An interrupt is only printed and the loop continues, so interrupting the thread does
     * not end it.
     */
    Thread getWifi = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {

                WiFiConfig.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWIFI();
                    }
                });
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    });

    /**
     * Below API 23 the permission is granted at install time, so a request is only made on newer
     * versions and only when it is missing.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
            }

        }
    }

    private void setWIFI() {
        wifi = new WIFI();
        wifi.getWIFISSID(WiFiConfig.this);
        String defaultGateway = wifi.getwayIpS;
        String subnetmask = wifi.netmaskIpS;
        ArrayList<String> ssid = wifi.wifis_SSID;
        String currentSSID = wifi.currentSSID;
        String SSID = preferences.getString("SSID", "");
        String PW = preferences.getString("passwords", "");
        // The password is restored from preferences in both branches, even when the live network
        // supplies the rest.
        password.setText(PW);
        String IP1 = preferences.getString("ip1", "");
        String IP2 = preferences.getString("ip2", "");
        String IP3 = preferences.getString("ip3", "");
        String IP4 = preferences.getString("ip4", "");
        String PORT = preferences.getString("port", "");
        String DG1 = preferences.getString("dg1", "");
        String DG2 = preferences.getString("dg2", "");
        String DG3 = preferences.getString("dg3", "");
        String DG4 = preferences.getString("dg4", "");
        String SM1 = preferences.getString("sm1", "");
        String SM2 = preferences.getString("sm2", "");
        String SM3 = preferences.getString("sm3", "");
        String SM4 = preferences.getString("sm4", "");
        // Android reports "<unknown ssid>" when the SSID cannot be read, for example without
        // location permission, so that value counts as not connected.
        if (currentSSID.length() > 0 && !(currentSSID.contains("<unknown ssid>"))) {
            ssid_es.setText(currentSSID);
            // Starting with a four-slot array keeps the indexing below in range when no gateway
            // string is available.
            String[] dgs = new String[4];
            if(defaultGateway != null)
            {
                dgs = defaultGateway.split("\\.");
            }

            String[] netmask = new String[4];
            if(subnetmask != null)
            {
                netmask = wifi.netmaskIpS.split("\\.");
            }


            // Indexes 0 to 3 assume the split produced four parts.
            if (dgs.length > 0) {

                DefaultGateway1.setText(dgs[0]);
                DefaultGateway2.setText(dgs[1]);
                DefaultGateway3.setText(dgs[2]);
                DefaultGateway4.setText(dgs[3]);

                // The fourth IP octet is left untouched so the user picks the host part within the
                // gateway's network.
                IPAddress1.setText(dgs[0]);
                IPAddress2.setText(dgs[1]);
                IPAddress3.setText(dgs[2]);

            }
            if (netmask.length > 0) {
                SubnetMask1.setText(netmask[0]);
                SubnetMask2.setText(netmask[1]);
                SubnetMask3.setText(netmask[2]);
                SubnetMask4.setText(netmask[3]);
            }

        } else {
            // Only this branch restores the port; in the live-network branch the port field keeps
            // its current text.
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
        // The dropdown list is supplied only when a scan found networks and a real SSID is
        // current. The current SSID is then applied again after the list.
        if (ssid.size() > 0&&currentSSID.length() > 0&&!(currentSSID.contains("<unknown ssid>")))
        {
            ssid_es.setItemData(ssid);
            ssid_es.setText(currentSSID);
        }
    }

    /**
     * Checks SSID, IP, port, gateway and mask in that order and returns "true", or the message for
     * the first failed check. Every put goes into one editor that is only applied at the end, so
     * an early return saves nothing from this attempt.
     */
    private String getContent() {
        editor = preferences.edit();
        protocol_s = (String) protocol.getSelectedItem();
        ssid = ssid_es.getText();
        if (ssid == null || ssid.equals("")) {
            return getResources().getString(R.string.ssidTip);
        }
        editor.putString("SSID", ssid);
        pw = password.getText().toString();
        editor.putString("passwords", pw);

        // The "000" pattern pads each octet to three digits: 5 becomes "005" and 192 stays "192".
        DecimalFormat df = new DecimalFormat("000");

        ip1 = IPAddress1.getText().toString();
        ip2 = IPAddress2.getText().toString();
        ip3 = IPAddress3.getText().toString();
        ip4 = IPAddress4.getText().toString();
        IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
        if (!isIpLegal(IP)) {
            // The message starts with the rejected address so the user sees what was typed.
            return IP + getText(R.string.IPTip);
        }

        ip1 = df.format(Integer.parseInt(IPAddress1.getText().toString()));
        ip2 = df.format(Integer.parseInt(IPAddress2.getText().toString()));
        ip3 = df.format(Integer.parseInt(IPAddress3.getText().toString()));
        ip4 = df.format(Integer.parseInt(IPAddress4.getText().toString()));
        IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
        editor.putString("ip1", ip1);
        editor.putString("ip2", ip2);
        editor.putString("ip3", ip3);
        editor.putString("ip4", ip4);
        port_s = port.getText().toString();
        // The port is only required to be non-empty; its text is saved as typed.
        if (port_s == null || port_s.equals("")) {
            return getResources().getString(R.string.portTip);
        }
        editor.putString("port", port_s);

        dg1 = DefaultGateway1.getText().toString();
        dg2 = DefaultGateway2.getText().toString();
        dg3 = DefaultGateway3.getText().toString();
        dg4 = DefaultGateway4.getText().toString();
        DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;
        if (!isIpLegal(DG)) {
            return DG + getText(R.string.DGTip);
        }

        dg1 = df.format(Integer.parseInt(DefaultGateway1.getText().toString()));
        dg2 = df.format(Integer.parseInt(DefaultGateway2.getText().toString()));
        dg3 = df.format(Integer.parseInt(DefaultGateway3.getText().toString()));
        dg4 = df.format(Integer.parseInt(DefaultGateway4.getText().toString()));
        DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;
        editor.putString("dg1", dg1);
        editor.putString("dg2", dg2);
        editor.putString("dg3", dg3);
        editor.putString("dg4", dg4);

        sm1 = SubnetMask1.getText().toString();
        sm2 = SubnetMask2.getText().toString();
        sm3 = SubnetMask3.getText().toString();
        sm4 = SubnetMask4.getText().toString();
        subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
        if (!isIpLegal(subnetMask)) {
            return subnetMask + getText(R.string.SMTip);
        }

        sm1 = df.format(Integer.parseInt(SubnetMask1.getText().toString()));
        sm2 = df.format(Integer.parseInt(SubnetMask2.getText().toString()));
        sm3 = df.format(Integer.parseInt(SubnetMask3.getText().toString()));
        sm4 = df.format(Integer.parseInt(SubnetMask4.getText().toString()));
        subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
        editor.putString("sm1", sm1);
        editor.putString("sm2", sm2);
        editor.putString("sm3", sm3);
        editor.putString("sm4", sm4);

        // The spinner texts are read last; apply then writes every put in this call at once.
        security = (String) security_type.getSelectedItem();
        channel = (String) (Channel.getSelectedItem());
        editor.apply();
        return "true";

    }

    public static boolean isIpLegal(String str) {
        if (str == null) {
            return false;
        }
        String[] arr;
        if (str.length() < 7 || str.length() > 15) {
            return false;
        }
        arr = str.split("\\.");
        if (arr.length != 4) {
            return false;
        }
        int temp;
        for (int i = 0; i < arr.length; i++) {
            String itm = arr[i];
            if (itm == null) {
                return false;
            }
            try {
                temp = Integer.parseInt(itm);
            } catch (NumberFormatException e) {
                return false;
            }
            Log.e("aa", "" + temp);
            if (temp < 0 || temp > 255) {
                Log.e("bb", "" + temp);
                return false;
            }
        }
        return true;
    }

    /**
     * The regex requires a first octet of 1 to 255 without leading zeros, and three more octets of
     * 0 to 255. find looks for a match anywhere in the string; after a match, the split and range
     * checks run as in isIpLegal, and any parse error returns false.
     */
    public boolean isIP(String addr) {
        if (addr.length() < 7 || addr.length() > 15) {
            return false;
        }
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(rexp);
        Matcher mat = pat.matcher(addr);
        boolean ipAddress = mat.find();
        if (ipAddress) {
            String[] ips = addr.split("\\.");
            if (ips.length != 4) {
                return false;
            }
            try {
                for (String ip : ips) {
                    if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }

        }
        return ipAddress;
    }

    /**
     * The form must validate before anything else happens; otherwise its error is toasted and the
     * click ends. The "sure" label sits on the negative button and opens the system Wi-Fi settings
     * with request code 1. The "cancel" label sits on the positive button and only closes the
     * dialog.
     */
    @Override
    public void onClick(View view) {
        String result = getContent();
        if (!result.equals("true")) {
            Toast.makeText(WiFiConfig.this, result, Toast.LENGTH_LONG).show();
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.connect_ap, null);
        AlertDialog.Builder AB = new AlertDialog.Builder(WiFiConfig.this);
        AB.setView(v);
        AB.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        AB.setPositiveButton(R.string.cancel, null);
        AB.show();
    }

    /**
     * Captures the activity at construction so the handler can build dialogs from it.
     */
    Context context = this;

    /**
     * Runs for any request and result code, so configuration starts whenever the settings screen
     * returns. Only the WIFI object's own fields are refreshed here; the form is not refilled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wifi.getWIFISSID(WiFiConfig.this);
        configwifi();
    }


    public configing_dialog configing;
    /**
     * Message codes handled by the handler below; for MSG_CONFIGING_DIALOG_SETVALUE, arg1 carries
     * the progress percentage.
     */
    public static final int MSG_CONNECTAP_FAIL = 0;
    public static final int MSG_CONNECT_PRINTER_FAIL = 1;
    public static final int MSG_CONFIG_PRINTER_FAIL = 2;
    public static final int MSG_CONFIG_PRINTERING = 3;
    public static final int MSG_CONNECTING = 4;
    public static final int MSG_DIALOG_DISMISS = 5;
    public static final int MSG_CONFIGING_DIALOG_DISMISS = 6;
    public static final int MSG_CONFIGING_DIALOG_SETVALUE = 7;

    /**
     * Bound to the main looper, so every case runs on the UI thread and the nested runOnUiThread
     * calls run at once. The worker sends MSG_CONNECTING before MSG_DIALOG_DISMISS, and
     * MSG_CONFIG_PRINTERING before the set-value and dismiss messages. The handler processes them
     * in that order, so each dialog field is assigned before it is used.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECTAP_FAIL:
                    new DialogWindows(context, getString(R.string.connet_talnovia_ap));
                    break;
                case MSG_CONNECT_PRINTER_FAIL:
                    // The failure text appends the target address on a new line.
                    new DialogWindows(context, getString(R.string.connect_fail) + "\r\nIP:" + ip_set);
                    break;
                case MSG_CONFIG_PRINTER_FAIL:
                    new DialogWindows(context, getString(R.string.config_fail));
                    break;
                case MSG_CONFIG_PRINTERING:
                    showConfigingDialog();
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
                            dialog.dismissDialog();
                        }
                    });
                    break;
                case MSG_CONFIGING_DIALOG_DISMISS:
                    dissmissConfigingDialog();
                    break;
                case MSG_CONFIGING_DIALOG_SETVALUE:
                    setPrograss(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Assigned by MSG_CONNECTING and dismissed by MSG_DIALOG_DISMISS.
     */
    public config_prograss dialog;
    String ip_set;


    /**
     * Creates a new configuration dialog for each run and stores it in configing for the progress
     * and dismiss calls.
     */
    private void showConfigingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing = new configing_dialog(WiFiConfig.this);
                configing.showDialog();
            }
        });
    }

    private void dissmissConfigingDialog()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing.dismissDialog();
            }
        });
    }

    /**
     * Forwards the percentage taken from arg1 to the dialog currently held in configing.
     */
    private void setPrograss(int value)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configing.setValue(value);
            }
        });
    }

    /**
     * The connect and configure calls run on a worker thread. Protocol position 0 maps to mode 1
     * and any other position to 0. Security position 0 maps to 6; any other position is sent as
     * is, so position 2 sends 2. DHCP is fixed at 1, while the static IP, mask and gateway from
     * getContent are still passed.
     */
    private void configwifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                int wifiMode;
                if (protocol.getSelectedItemPosition() == 0) {
                    wifiMode = 1;
                } else {
                    wifiMode = 0;
                }
                String SSID32 = ssid_es.getText();
                // First channel entry is sent as 99, the others shifted down by one
                int chanel2 = Channel.getSelectedItemPosition() == 0 ? 99 : Channel.getSelectedItemPosition() - 1;
                int seckind;
                if (security_type.getSelectedItemPosition() == 0) {
                    seckind = 6;
                } else {
                    seckind = security_type.getSelectedItemPosition();
                }
                String password32 = password.getText().toString();
                // Sent as 1 on every run; the form offers no choice for it.
                int dhcp = 1;
                Message msg = handler.obtainMessage(MSG_CONNECTING);
                handler.sendMessage(msg);
                // Blocking connect to ip_set on port 9100, which is why this runs off the UI
                // thread; the progress dialog is dismissed whatever the outcome.
                boolean isConnected = cdf.PTK_ConnectWiFi(ip_set, 9100);
                Message message = handler.obtainMessage(MSG_DIALOG_DISMISS);
                handler.sendMessage(message);
                if (isConnected) {
                    int result = cdf.PTK_ConfigWIFI(wifiMode, SSID32, chanel2, seckind, password32, dhcp, IP, subnetMask, DG);
                    // A result of 0 counts as success; any other value shows the
                    // configuration-failure dialog.
                    if (result == 0) {
                        message = handler.obtainMessage(MSG_CONFIG_PRINTERING);
                        handler.sendMessage(message);
                        // Eleven steps, i from 0 to 10, send 0, 10, …, 100, each after a
                        // one-second sleep, so the dialog closes about 11 seconds after success.
                        for(int i = 0; i < 11;i++)
                        {
                            try {
                                Thread.sleep(1000);
                                Message message2 = handler.obtainMessage(MSG_CONFIGING_DIALOG_SETVALUE);
                                message2.arg1 = i*10;
                                handler.sendMessage(message2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        message = handler.obtainMessage(MSG_CONFIGING_DIALOG_DISMISS);
                        handler.sendMessage(message);
                    } else {
                        message = handler.obtainMessage(MSG_CONFIG_PRINTER_FAIL);
                        handler.sendMessage(message);
                    }
                } else {
                    message = handler.obtainMessage(MSG_CONNECT_PRINTER_FAIL);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Opening the system Wi-Fi settings normally stops this activity, so the connection is closed
     * before onActivityResult, and configwifi connects again on each run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        cdf.PTK_CloseConnectWiFi();
    }

    @Override
    protected void onDestroy() {
        // The connection is also closed here when the activity is destroyed without passing
        // through onStop first.
        super.onDestroy();
        cdf.PTK_CloseConnectWiFi();
    }
}
