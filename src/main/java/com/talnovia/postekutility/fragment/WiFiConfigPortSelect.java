/*
 * This tab lets the user pick how to reach a printer for Wi-Fi setup: USB, Bluetooth or Wi-Fi.
 * onCreateView finds the three buttons, gives each a 150×150 pixel selector icon above its text,
 * and routes their clicks to this fragment. onClick then opens the activity for the chosen link by
 * matching the clicked view's id. Other ids fall through without starting anything.
 */
package com.talnovia.postekutility.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.talnovia.postekutility.R;
import com.talnovia.postekutility.wifiConfig.BluetoothActivity_wifiConfig;
import com.talnovia.postekutility.wifiConfig.scanUSB_wificonfig;
import com.talnovia.postekutility.wifiConfig.wifi_config_guide;

public class WiFiConfigPortSelect extends Fragment implements View.OnClickListener {
    private Button usb,bluetooth,wifi;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing a null parent means the layout's root layout parameters are not applied.
        View view = inflater.inflate(R.layout.activity_wificonfig_portselect, null);
        usb = view.findViewById(R.id.usb);
        bluetooth=view.findViewById(R.id.bluetooth) ;
        wifi =view.findViewById(R.id.wifi);
        // These are selector drawables, so each icon changes with its button's state, for example
        // when it is pressed.
        Drawable drawable_wifi =view.getContext().getDrawable(R.drawable.wifi_botton_drawalble_top_selector);
        // Bounds must be set here because setCompoundDrawables uses the drawable's current bounds.
        // Without them the icon would have empty bounds.
        drawable_wifi.setBounds(0,0,150,150);

        Drawable drawable_usb =view.getContext().getDrawable(R.drawable.usb_botton_drawalble_top_selector);
        drawable_usb.setBounds(0,0,150,150);

        Drawable drawable_blue =view.getContext().getDrawable(R.drawable.blue_botton_drawalble_top_selector);
        drawable_blue.setBounds(0,0,150,150);

        // The icons go in the top slot only, so each sits above its button's label.
        wifi.setCompoundDrawables(null, drawable_wifi, null, null);
        usb.setCompoundDrawables(null, drawable_usb, null, null);
        bluetooth.setCompoundDrawables(null, drawable_blue, null, null);
        usb.setOnClickListener(this);
        bluetooth.setOnClickListener(this);
        wifi.setOnClickListener(this);
        return view;
    }

    /**
     * Every branch starts its activity from this fragment with no extras. Ids other than the three
     * buttons do nothing.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.usb:
                intent = new Intent(view.getContext(), scanUSB_wificonfig.class);
                startActivity(intent);
                break;
            case R.id.bluetooth:
                intent=new Intent(view.getContext(), BluetoothActivity_wifiConfig.class);
                startActivity(intent);
                break;
            case R.id.wifi:
                intent = new Intent(view.getContext(), wifi_config_guide.class);
                startActivity(intent);
                break;
        }
    }
}
