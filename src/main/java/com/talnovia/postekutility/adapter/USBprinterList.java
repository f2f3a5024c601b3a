/*
 * Feeds a ListView with USB devices, and each row shows a usbDetail's ProductName and
 * SerialNumber. Rows use the view-holder pattern: a layout is inflated only when the ListView
 * offers no recycled view, and after that the holder kept in the view's tag is reused.
 */
package com.talnovia.postekutility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talnovia.postekutility.R;

import java.util.ArrayList;

public class USBprinterList extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<usbDetail> pList;
    private Button delete;

    /**
     * The list is kept by reference, not copied, so a caller that changes it must call
     * notifyDataSetChanged to refresh the rows.
     */
    public USBprinterList(ArrayList<usbDetail> pList, Context context, LayoutInflater inflater) {
        this.pList = pList;
        this.mContext = context; //得到上下文
        this.mInflater = inflater; //初始化填充器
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
        // An item's id is just its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        printerViewCell tabelViewCell = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.usb_list_item, null); //映射视图
            tabelViewCell = new printerViewCell();
            tabelViewCell.tv_name = view.findViewById(R.id.device_name); //设备型号
            tabelViewCell.tv_message = view.findViewById(R.id.usbMessage); //设备信息

            // The holder is stored in the tag, so a recycled view skips the findViewById lookups.
            view.setTag(tabelViewCell);
        } else {
            tabelViewCell = (printerViewCell) view.getTag();
        }
        usbDetail print = pList.get(i);
        final String message = print.SerialNumber;
        final String name = print.ProductName;
        if (tabelViewCell == null)
            return view;

        // If the layout lacks a view, that field is left unset instead of failing.
        if (tabelViewCell.tv_name != null)
            tabelViewCell.tv_name.setText(name);

        if (tabelViewCell.tv_message != null)
            tabelViewCell.tv_message.setText(message);
        return view;
    }


    public static class printerViewCell {
        public TextView tv_name;
        public TextView tv_message;
    }

}
