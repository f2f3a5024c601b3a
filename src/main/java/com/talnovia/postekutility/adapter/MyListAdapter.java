/*
 * Binds a caller-owned list of BluetoothDeviceDetail to rows inflated from usb_list_item. getCount
 * and getItem read that list live. getView inflates a row once, stores its two TextViews in a
 * deviceViewCell tag, and on reuse binds new values into the same holder.
 */
package com.talnovia.postekutility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnovia.postekutility.R;
import com.talnovia.postekutility.bluetooth.BluetoothDeviceDetail;

import java.util.ArrayList;

/**
 * Adapter for a list of Bluetooth devices, shown with the usb_list_item rows: the name above the
 * address. It keeps the caller's list itself, not a copy, so any change to that list must be
 * followed by notifyDataSetChanged.
 */
public class MyListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<BluetoothDeviceDetail> pList;

    public MyListAdapter(ArrayList<BluetoothDeviceDetail> pList, Context context, LayoutInflater inflater) {
        this.pList = pList;
        this.mContext = context;
        this.mInflater = inflater;
    }

    @Override
    public int getCount() {
        return pList.size();
    }

    @Override
    public Object getItem(int i) {
        return pList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an id does not stay with a device when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        deviceViewCell tabelViewCell = null;
        if (view == null) {
            // The holder is stored in the tag so that recycled rows reuse the same TextViews.
            view = mInflater.inflate(R.layout.usb_list_item, null);
            tabelViewCell = new deviceViewCell();
            tabelViewCell.tv_name = view.findViewById(R.id.device_name);
            tabelViewCell.tv_message = view.findViewById(R.id.usbMessage);

            view.setTag(tabelViewCell);
        } else {
            tabelViewCell = (deviceViewCell) view.getTag();
        }
        BluetoothDeviceDetail device = pList.get(i);
        // A recycled view with no holder in its tag is returned unchanged, still showing whatever
        // it held before.
        if (tabelViewCell == null)
            return view;

        // If the layout lacks one of the ids, that TextView is null and only the other one is
        // filled.
        if (tabelViewCell.tv_name != null)
            tabelViewCell.tv_name.setText(device.name);

        if (tabelViewCell.tv_message != null)
            tabelViewCell.tv_message.setText(device.address);
        return view;
    }


    public static class deviceViewCell {
        public TextView tv_name;
        public TextView tv_message;
    }

}
