/*
 * Shows a guide screen whose Next button asks for the last number of a 10.10.100.x address and
 * then opens WiFiConfig with the full address. The number typed last is kept in the default shared
 * preferences under inputIP4 and offered again the next time.
 */
package com.talnovia.postekutility.wifiConfig;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;

public class wifi_config_guide extends AppCompatActivity implements View.OnClickListener {

    private Button next;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private EditText ip4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_config_guide);

        next = findViewById(R.id.Next);
        next.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onClick(View view) {

        // Before anything has been saved, the field shows "100".
        String ip_save = preferences.getString("inputIP4","100");
        editor = preferences.edit();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view_dialog = layoutInflater.inflate(R.layout.input_current_ip,null);
        ip4 = view_dialog.findViewById(R.id.ip_input);
        ip4.setText(ip_save);
        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);

        myDialog.setView(view_dialog);

        // The confirm label sits on the negative button and cancel on the positive one.
        myDialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                String IP = ip4.getText().toString();

                if (IP.length() != 0) {
                    Intent intent = new Intent(wifi_config_guide.this, WiFiConfig.class);
                    intent.putExtra("ip","10.10.100."+IP);
                    editor.putString("inputIP4",IP);
                    editor.apply();
                    startActivity(intent);
                } else {
                    // Empty input opens a tip dialog instead; the input dialog still closes and
                    // nothing is saved.
                    String tip = (String) getText(R.string.input_ip);
                    new DialogWindows(wifi_config_guide.this, tip);
                }
            }
        });

        // A null listener means cancel only dismisses the dialog.
        myDialog.setPositiveButton(R.string.cancel, null);
        myDialog.show();
    }
}
