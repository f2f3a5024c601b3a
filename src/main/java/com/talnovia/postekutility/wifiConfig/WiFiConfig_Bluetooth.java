/*
 * Shows a screen that collects Wi-Fi settings (network name, security type, password, channel,
 * static IP, gateway, subnet mask and port) and sends them over the Bluetooth link held by
 * `BluetoothActivity_wifiConfig.cdf` through `PTK_ConfigWIFI`. `onCreate` binds the views, and
 * `setWIFI` fills the fields either from the phone's current Wi-Fi network (via `WIFI`) or from
 * values saved earlier in the default `SharedPreferences`. Pressing Next runs `getContent`, which
 * validates the fields, zero-pads the octets into the shared fields `IP`, `DG` and `subnetMask`,
 * and saves them. Only when it returns "true" does `configwifi` read those fields and send them,
 * so `getContent` must run first. The Bluetooth link is closed in both `onStop` and `onDestroy`.
 */
package com.talnovia.postekutility.wifiConfig;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.postekutility.EditSpinner.EditSpinner;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.dialog.config_prograss;
import com.talnovia.postekutility.wifi.WIFI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WiFiConfig_Bluetooth extends AppCompatActivity implements View.OnClickListener {
    private EditSpinner ssid_es;
    private ArrayAdapter<String> ssidAdapt;
    private Spinner security_type;
    private EditText password;

    /**
     * In `configwifi`, selected position 0 becomes WiFiMode 1 and any other position becomes 0.
     */
    private Spinner protocol;
    private String protocol_s;

    private Spinner SSID;

    private EditText IPAddress1;
    private EditText IPAddress2;
    private EditText IPAddress3;
    private EditText IPAddress4;


    private EditText SubnetMask1;
    private EditText SubnetMask2;
    private EditText SubnetMask3;
    private EditText SubnetMask4;
    private EditText DefaultGateway1;
    private EditText DefaultGateway2;
    private EditText DefaultGateway3;
    private EditText DefaultGateway4;
    private EditText port;

    /**
     * In `configwifi`, position 0 is sent as channel 99 and any other position as position minus
     * one.
     */
    private Spinner Channel;

    private String ssid;

    private String subnetMask;

    private String security;

    private String channel;

    private String port_s;
    private Button next;
    private WIFI wifi;
    private LinearLayout pwd;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Set in `onCreate` from `BluetoothActivity_wifiConfig.cdf`, so this screen reuses the
     * connection object that activity holds rather than opening its own.
     */
    public static CDFPTKAndroid cdf;
    private String ip1, ip2, ip3, ip4;
    private String sm1, sm2, sm3, sm4;
    private String dg1, dg2, dg3, dg4;
    private String pw;
    /**
     * Dotted address with each octet padded to three digits, built by `getContent` and later read
     * by `configwifi`; `DG` and `subnetMask` follow the same rule.
     */
    private String IP;
    private String DG;
    /**
     * Hides the password row when the security spinner is at position 2 and shows it for any other
     * position; `configwifi` still sends whatever text the password field holds.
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
    Thread getWifi = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                WiFiConfig_Bluetooth.this.runOnUiThread(new Runnable() {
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens, so the focused
        // octet field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.wifi_config);
        this.protocol = findViewById(R.id.protocol);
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
        // This must be assigned before `setWIFI` or Next can be used, because `configwifi`,
        // `onStop` and `onDestroy` all call through this connection.
        cdf = BluetoothActivity_wifiConfig.cdf;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setWIFI();

        next.setOnClickListener(this);
        // The listener is attached after the fields are prefilled, and it then sets the password
        // row's visibility from the current security selection.
        security_type.setOnItemSelectedListener(clickItem);
    }

    /**
     * Builds a fresh `WIFI`, asks it to read the phone's network state, and copies the results
     * into the form. When the phone reports a usable current network, that network wins over the
     * saved preferences; otherwise every field is restored from the saved preferences.
     */
    private void setWIFI() {
        wifi = new WIFI();
        wifi.getWIFISSID(this);
        String defaultGateway = wifi.getwayIpS;
        String subnetmask = wifi.netmaskIpS;
        ArrayList<String> ssid = wifi.wifis_SSID;
        String currentSSID = wifi.currentSSID;

        String SSID = preferences.getString("SSID", "");
        String PW = preferences.getString("passwords", "");
        // The saved password is restored in both branches, because the phone's network state
        // supplies no password.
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


        // A non-empty SSID that does not contain the "<unknown ssid>" placeholder counts as a real
        // connection.
        if (currentSSID.length() > 0 && !currentSSID.contains("<unknown ssid>")) {

            ssid_es.setText(currentSSID);

            String[] dgs = new String[4];

            if (defaultGateway != null) {
                dgs = defaultGateway.split("\\.");
            }
            String[] netmask = new String[4];

            if (subnetmask != null) {
                netmask = wifi.netmaskIpS.split("\\.");
            }
            if (dgs.length > 0) {
                DefaultGateway1.setText(dgs[0]);
                DefaultGateway2.setText(dgs[1]);
                DefaultGateway3.setText(dgs[2]);
                DefaultGateway4.setText(dgs[3]);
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
            // With no live network the last values saved by `getContent` are restored; on a first
            // run every key is missing, so each field gets an empty string.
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

        // The dropdown list is filled only when a scan returned names and a network is connected;
        // the text is set again after `setItemData` so the current SSID stays shown.
        if (ssid.size() > 0 && currentSSID.length() > 0 && !currentSSID.contains("<unknown ssid>")) {

            ssid_es.setItemData(ssid);
            ssid_es.setText(currentSSID);
        }

    }

    /**
     * Returns "true" on success, or the first validation message in the order SSID, IP, port,
     * gateway, mask. The puts are only committed by `apply` at the end, so an early return leaves
     * the stored preferences unchanged.
     */
    private String getContent() {

        editor = preferences.edit();
        protocol_s = (String) protocol.getSelectedItem();
        ssid = ssid_es.getText();
        if (ssid == null || ssid.equals("")) {
            return getResources().getString(R.string.ssidTip);
        } else {
            editor.putString("SSID", ssid);
        }

        pw = password.getText().toString();
        editor.putString("passwords", pw);
        DecimalFormat format = new DecimalFormat("000");

        ip1 = IPAddress1.getText().toString();
        ip2 = IPAddress2.getText().toString();
        ip3 = IPAddress3.getText().toString();
        ip4 = IPAddress4.getText().toString();
        IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
        // Validation comes before `parseInt`, so each octet has already parsed as a 0–255 integer
        // when it is reformatted below.
        if (!isIpLegal(IP)) {
            return IP + getText(R.string.IPTip);
        } else {
            ip1 = format.format(Integer.parseInt(IPAddress1.getText().toString()));
            ip2 = format.format(Integer.parseInt(IPAddress2.getText().toString()));
            ip3 = format.format(Integer.parseInt(IPAddress3.getText().toString()));
            ip4 = format.format(Integer.parseInt(IPAddress4.getText().toString()));
            IP = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
            editor.putString("ip1", ip1);
            editor.putString("ip2", ip2);
            editor.putString("ip3", ip3);
            editor.putString("ip4", ip4);
        }
        // The port is only checked for being non-empty; its digits are saved as typed and not
        // range-checked here.
        port_s = port.getText().toString();
        if (port_s == null || port_s.equals("")) {
            return getResources().getString(R.string.portTip);
        } else {
            editor.putString("port", port_s);
        }
        dg1 = DefaultGateway1.getText().toString();
        dg2 = DefaultGateway2.getText().toString();
        dg3 = DefaultGateway3.getText().toString();
        dg4 = DefaultGateway4.getText().toString();

        DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;

        if (!isIpLegal(DG)) {
            return DG + getText(R.string.DGTip);
        } else {
            dg1 = format.format(Integer.parseInt(DefaultGateway1.getText().toString()));
            dg2 = format.format(Integer.parseInt(DefaultGateway2.getText().toString()));
            dg3 = format.format(Integer.parseInt(DefaultGateway3.getText().toString()));
            dg4 = format.format(Integer.parseInt(DefaultGateway4.getText().toString()));
            DG = dg1 + "." + dg2 + "." + dg3 + "." + dg4;
            editor.putString("dg1", dg1);
            editor.putString("dg2", dg2);
            editor.putString("dg3", dg3);
            editor.putString("dg4", dg4);
        }
        sm1 = SubnetMask1.getText().toString();
        sm2 = SubnetMask2.getText().toString();
        sm3 = SubnetMask3.getText().toString();
        sm4 = SubnetMask4.getText().toString();

        subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
        if (!isIpLegal(subnetMask)) {
            return subnetMask + getText(R.string.SMTip);
        } else {
            sm1 = format.format(Integer.parseInt(SubnetMask1.getText().toString()));
            sm2 = format.format(Integer.parseInt(SubnetMask2.getText().toString()));
            sm3 = format.format(Integer.parseInt(SubnetMask3.getText().toString()));
            sm4 = format.format(Integer.parseInt(SubnetMask4.getText().toString()));
            subnetMask = sm1 + "." + sm2 + "." + sm3 + "." + sm4;
            editor.putString("sm1", sm1);
            editor.putString("sm2", sm2);
            editor.putString("sm3", sm3);
            editor.putString("sm4", sm4);
        }
        // Security and channel are captured into fields but not written to preferences, so they
        // are not restored on the next visit.
        security = (String) security_type.getSelectedItem();
        channel = (String) Channel.getSelectedItem();
        editor.apply();
        return "true";
    }

    public static boolean isIpLegal(String ip) {
        if (ip == null)
            return false;

        if ((ip.length() < 7) || (ip.length() > 15))
            return false;

        String[] arr = ip.split("\\.");
        if (arr.length != 4)
            return false;

        for (int i = 0; i < arr.length; i++) {
            String itm = arr[i];
            if (itm == null)
                return false;

            int temp;
            try {
                temp = Integer.parseInt(itm);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((temp < 0) || (temp > 255))
                return false;
        }
        return true;
    }

    /**
     * Requires 7 to 15 characters and a regex hit whose first octet is 1–255 with no leading zero,
     * then checks that a dot split gives four parts, each in 0–255.
     */
    public boolean isIP(String addr) {
        if (addr.length() < 7 || addr.length() > 15) {
            return false;
        }
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
                + "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

        Pattern pat = Pattern.compile(rexp);

        Matcher mat = pat.matcher(addr);

        boolean ipAddress = mat.find();

        if (ipAddress) {
            String[] ips = addr.split("\\.");
            if (ips.length == 4) {
                try {
                    for (String ip : ips) {
                        if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;

            } else
                return false;

        }
        return ipAddress;
    }

    @Override
    public void onClick(View view) {
        // `getContent` both validates and saves, so `configwifi` only runs with freshly built
        // `IP`, `DG` and `subnetMask` values.
        String result = getContent();
        if (!result.equals("true")) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        } else {
            configwifi();
        }


    }

    private int configwifi() {

        // The spinner positions are turned into the numeric codes `PTK_ConfigWIFI` expects; the
        // mappings below depend on the order of the spinner entries.
        int WiFiMode = (protocol.getSelectedItemPosition() == 0) ? 1 : 0;
        String SSID32 = ssid_es.getText();
        // Position 0 maps to 99; any later position maps one lower, so position 3 sends channel 2.
        int Channel2 = (Channel.getSelectedItemPosition() == 0) ? 99 : (Channel.getSelectedItemPosition() - 1);
        // Position 0 is sent as security type 6; any other position is sent as its own index.
        int sectype = (security_type.getSelectedItemPosition() == 0) ? 6 : security_type.getSelectedItemPosition();
        String password32 = password.getText().toString();


        // DHCP is fixed at 0, which goes with sending the static IP, subnet mask and gateway built
        // by `getContent`.
        int DHCP = 0;
        int result = cdf.PTK_ConfigWIFI(
                WiFiMode,
                SSID32,
                Channel2,
                sectype,
                password32,
                DHCP,
                IP,
                subnetMask,
                DG
        );
        // Only a zero result starts the progress dialog; any other code is just returned, and
        // `onClick` ignores it, so the user sees no message for a failed send.
        if (result == 0) {
            config_prograss dialog = new config_prograss(this);
            dialog.showDialog();

            // Keeps the progress dialog up for about ten seconds, then dismisses it and shows the
            // completion window on the UI thread, without waiting for any reply from the device.
            Thread th = new Thread(new Runnable() {

                public void run() {
                    // The ten seconds pass on this thread; only the dialogs go to the UI thread.
                    for (int i = 1; i < 11; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    WiFiConfig_Bluetooth.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismissDialog();
                            new DialogWindows(WiFiConfig_Bluetooth.this, getString(R.string.complete));

                        }
                    });
                }
            });
            th.start();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the link here and in `onStop` means that leaving this screen drops the Bluetooth
        // connection, so a destroy that follows a stop calls disconnect a second time.
        BluetoothActivity_wifiConfig.cdf.PTK_DisconnectBluetooth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothActivity_wifiConfig.cdf.PTK_DisconnectBluetooth();
    }

}
