/*
 * Shows the saved printers from FileData in a list and lets the user add one through a dialog
 * offering Wi-Fi, USB and Bluetooth, each of which opens its own screen for a result. A result
 * with code 1 carries type, name and message extras. addData appends them as a
 * "type;name;message#END#" record unless that exact record is already stored, then reloads the
 * list. Tapping a list entry sends that printer's three values back to whoever opened this screen
 * and closes it.
 */
package com.talnovia.postekutility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.cdf.CDFPTKAndroid;
import com.talnovia.cdf.CDFPTKAndroidImpl;
import com.talnovia.postekutility.USB.scanUSB;
import com.talnovia.postekutility.adapter.printerDetail;
import com.talnovia.postekutility.adapter.printerList;
import com.talnovia.postekutility.bluetooth.BluetoothActivity;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.wifi.addPrintIPActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class addPrinter extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button showDialog;
    private AlertDialog.Builder dialog;
    private AlertDialog portTypeDialog;
    private Button wifi;
    private Button usb;
    private Button bluetooth;
    View.OnClickListener portTypeClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.wifiPrinter:
                {
                    Intent ip=new Intent(addPrinter.this,addPrintIPActivity.class);
                    // Request codes 0, 1 and 2 tell the port screens apart, but onActivityResult
                    // ignores them and handles every result the same way.
                    startActivityForResult(ip,0);
                    break;
                }
                case R.id.USBPrinter:
                {
                    Intent usb=new Intent(addPrinter.this,scanUSB.class);
                    startActivityForResult(usb,1);
                    break;
                }
                case R.id.BluetoothPrinter:
                {
                    Intent bluetooth=new Intent(addPrinter.this, BluetoothActivity.class);
                    startActivityForResult(bluetooth,2);
                    break;
                }
            }
        }
    };
    /**
     * Backing list of the adapter; freshData clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    private ArrayList<printerDetail> printerMessage;
    private printerList adapter;
    private ListView printers;
    private HashSet<printerDetail> HPS;
    private CDFPTKAndroid printInterface;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_printer);
        showDialog=findViewById(R.id.portType);
        printers=findViewById(R.id.printerLIstView);
        showDialog.setOnClickListener(this);
        printerMessage=new ArrayList<>();
        adapter=new printerList(printerMessage,this,getLayoutInflater());
        printers.setAdapter(adapter);
        printers.setOnItemClickListener(this);
        printInterface=new CDFPTKAndroidImpl(this,null);
        freshData(this);
    }
    private void freshData(Context context){
        printerMessage.clear();
        String message=new FileData().read(context);

        if (message.length()==0) return;
        // String.split drops trailing empty strings, so "A;B;C#END#D;E;F#END#" gives two records,
        // not three.
        ArrayList<String> records=new ArrayList<>(Arrays.asList(message.split("#END#")));
        if (records.size()>0){
            for (int i=0;i<records.size();i++){
                ArrayList<String> detail=new ArrayList<>(Arrays.asList(records.get(i).split(";")));
                // Fields go to setDetail in their stored order type, name, message, which are the
                // three fields addData writes.
                printerMessage.add(new printerDetail().setDetail(detail.get(0),detail.get(1),detail.get(2)));
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap builds a new view and dialog. The dialog is kept in portTypeDialog so that
        // addData can close it when a port screen returns.
        View dialog_view= LayoutInflater.from(v.getContext()).inflate(R.layout.select_printertype_dialog,null,false);
        wifi=dialog_view.findViewById(R.id.wifiPrinter);
        usb=dialog_view.findViewById(R.id.USBPrinter);
        bluetooth=dialog_view.findViewById(R.id.BluetoothPrinter);

        dialog=new AlertDialog.Builder(this);
        dialog.setView(dialog_view);

        wifi.setOnClickListener(portTypeClick);
        usb.setOnClickListener(portTypeClick);
        bluetooth.setOnClickListener(portTypeClick);
        portTypeDialog=dialog.create();
        portTypeDialog.show();
    }

    private void addData(int resultCode,Intent data){
        // portTypeDialog is created in onClick, and results only come from screens opened from it.
        // A screen recreated meanwhile (a rotation) has none: the old one went with the old screen.
        if (portTypeDialog!=null){
            portTypeDialog.dismiss();
        }
        // Only result code 1 carries a printer; any other code, including a cancel with null data,
        // leaves the list alone.
        if (resultCode==1){
            String name=data.getStringExtra("name");
            String saved=new FileData().read(this);
            String message=data.getStringExtra("message");
            String type=data.getStringExtra("type");
            String newData=type+";"+name+";"+message+"#END#";
            // The duplicate test matches the full record including its terminator: with
            // "A;B;C#END#" saved, a new "A;B;C#END#" matches, while "A;B;CD#END#" does not.
            if (!saved.contains(newData)){
                new FileData().write(this,saved+newData);
            }else {
                // The file is not rewritten; DialogWindows is built with the printerHasExists
                // message instead.
                new DialogWindows(this,getString(R.string.printerHasExists));
            }

            freshData(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        addData(resultCode,data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on every return to this screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String type=printerMessage.get(i).type;
        String name=printerMessage.get(i).name;
        String message=printerMessage.get(i).message;
        Intent intent=new Intent();
        intent.putExtra("type",type);
        intent.putExtra("name",name);
        intent.putExtra("message",message);
        // Result code 1 with the extras type, name and message has the same shape addData accepts
        // from the port screens.
        setResult(1,intent);
        finish();
    }
}
