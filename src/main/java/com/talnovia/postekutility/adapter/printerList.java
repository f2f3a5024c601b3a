/*
 * Backs a ListView of saved printers, one row per printerDetail, showing a type icon, the name and
 * the message. Rows are recycled through a holder kept in the view's tag. Each row's delete button
 * is rebound on every getView, so a click removes that row from storage through
 * FileData.deleteData and from the in-memory list, then redraws.
 */
package com.talnovia.postekutility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnovia.postekutility.FileData;
import com.talnovia.postekutility.R;

import java.util.ArrayList;

public class printerList extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<printerDetail> pList;
    private Button delete;

    /**
     * The list is shared by reference, so deletions made here also change the caller's list.
     */
    public printerList(ArrayList<printerDetail> pList, Context context, LayoutInflater inflater) {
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
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        printerViewCell tabelViewCell = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.print_list_item, null); //映射视图
            tabelViewCell = new printerViewCell();
            tabelViewCell.iv_type = view.findViewById(R.id.printerTypeM); //设备类型
            tabelViewCell.tv_name = view.findViewById(R.id.printerNameM); //设备型号
            tabelViewCell.tv_message = view.findViewById(R.id.printerMessage); //设备信息

            view.setTag(tabelViewCell);
        } else {
            tabelViewCell = (printerViewCell) view.getTag();
        }
        // 每次都取当前行的删除按钮，复用的视图也要绑定到本行
        delete = view.findViewById(R.id.delete);

        // The listener captures position i, so it has to be reset on each bind. A click builds the
        // key type;name;message (for example usb, Office, SN1 gives "usb;Office;SN1"), deletes it,
        // drops index i and calls notifyDataSetChanged, which rebinds every visible row with fresh
        // positions.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileData fd = new FileData();
                fd.deleteData(v.getContext(), pList.get(i).type + ";" + pList.get(i).name + ";" + pList.get(i).message);
                pList.remove(i);
                notifyDataSetChanged();
            }
        });

        printerDetail print = pList.get(i);
        final String type = print.type;
        final String message = print.message;
        final String name = print.name;
        if (tabelViewCell == null)
            return view;

        if (tabelViewCell.iv_type != null) {
            // type must be non-null here, since a switch on a null String throws. A type other
            // than the three listed leaves the icon as it was.
            switch (type) {
                case "usb": {
                    tabelViewCell.iv_type.setImageResource(R.mipmap.usb);
                    break;
                }
                case "wifi": {
                    tabelViewCell.iv_type.setImageResource(R.mipmap.wifi);
                    break;
                }
                case "bluetooth": {
                    tabelViewCell.iv_type.setImageResource(R.mipmap.blue);
                    break;
                }
            }
        }

        if (tabelViewCell.tv_name != null)
            tabelViewCell.tv_name.setText(name);

        if (tabelViewCell.tv_message != null)
            tabelViewCell.tv_message.setText(message);
        return view;
    }


    /**
     * Holds the three looked-up views of one row, so recycled rows skip findViewById.
     */
    public static class printerViewCell {
        public ImageView iv_type;
        public TextView tv_name;
        public TextView tv_message;
    }

}
