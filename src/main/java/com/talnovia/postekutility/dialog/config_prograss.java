/*
 * Holds a progress dialog with a bar and a title button, both inflated once in the constructor.
 * Callers show it, set the title and the bar value while work runs, then dismiss it.
 */
package com.talnovia.postekutility.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.talnovia.postekutility.R;

/**
 * Wraps a dialog built from config_progress. Showing, updating and dismissing all go through
 * alertDialog, never through this AlertDialog itself.
 */
public class config_prograss extends AlertDialog {
    public ProgressBar pb;
    public Button title;
    public AlertDialog.Builder dialog;
    public AlertDialog alertDialog;

    public config_prograss(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.config_progress, null);
        pb = view.findViewById(R.id.progress_bar);
        title = view.findViewById(R.id.DialogTitle);
        dialog = new AlertDialog.Builder(context);
        dialog.setView(view);
        // Back presses and outside touches do not close it, so dismissDialog is the only way it
        // goes away.
        dialog.setCancelable(false);
        alertDialog = dialog.create();
    }

    public void showDialog() {
        alertDialog.show();
    }

    /**
     * ID is a string resource id, and the text is shown on the title button.
     */
    public void setDialogTitle(int ID) {
        title.setText(ID);
    }

    /**
     * ProgressBar clamps the value to its own range, so a value past the maximum shows as a full
     * bar.
     */
    public void setValue(int value) {
        pb.setProgress(value);
    }

    public void dismissDialog() {
        alertDialog.dismiss();
    }
}
