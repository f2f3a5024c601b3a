/*
 * Collects a Wi-Fi printer's name, IP and port from three fields and hands them back to the caller
 * through setResult. The fields are trimmed and checked in order (name, IP, port), and only the
 * first empty one is reported. Any non-empty text passes; the format of the IP and port is left to
 * whoever reads the result.
 */
package com.talnovia.postekutility.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;

/**
 * Asks for a Wi-Fi printer's name, IP address and port, and returns them to addPrinter with result
 * code 1: type "wifi", the name, and message "ip,port", which Setting.connectPrinter splits at
 * the comma. An empty field shows a tip and keeps this screen open.
 */
public class addPrintIPActivity extends AppCompatActivity {
    private EditText printName;
    private EditText printIP;
    private EditText printPort;
    private Button addPrintIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_print_ip);
        printName = findViewById(R.id.printName);
        printIP = findViewById(R.id.printIP);
        printPort = findViewById(R.id.printPort);
        addPrintIP = findViewById(R.id.addPrintIP);

        addPrintIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a field holding only spaces counts as empty.
                String name = printName.getText().toString().trim();
                String ip = printIP.getText().toString().trim();
                String port = printPort.getText().toString().trim();
                if (name.length() == 0) {
                    // Each check returns at once, so only the first empty field's tip appears and
                    // the typed fields stay as they are.
                    new DialogWindows(addPrintIPActivity.this, getString(R.string.input_printer_name));
                    return;
                }
                if (ip.length() == 0) {
                    new DialogWindows(addPrintIPActivity.this, getString(R.string.input_ip));
                    return;
                }
                if (port.length() == 0) {
                    new DialogWindows(addPrintIPActivity.this, getString(R.string.portTip));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("type", "wifi");
                intent.putExtra("name", name);
                intent.putExtra("message", ip + "," + port);
                // Result code 1, not RESULT_OK (-1), so the caller must test for 1.
                setResult(1, intent);
                // finish returns to the caller, which gets this result in onActivityResult.
                finish();
            }
        });
    }
}
