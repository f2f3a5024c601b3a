/*
 * Holds a progress dialog with a bar, a title and a percent label. All three views come from one
 * layout inflated in the constructor. Callers show it, push values through setValue, and close it
 * with dismissDialog.
 */
package com.talnovia.postekutility.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnovia.postekutility.R;

/**
 * Same pattern as config_prograss, plus a text label beside the bar. Only alertDialog is ever
 * shown.
 */
public class configing_dialog extends AlertDialog {
        public ProgressBar pb;
        public TextView value;
        public Button title;
        public AlertDialog.Builder dialog;
        public AlertDialog alertDialog;

        public configing_dialog(Context context) {
                super(context);
                View view = LayoutInflater.from(context).inflate(R.layout.configing_dialog, null);
                pb = view.findViewById(R.id.progress_bar);
                value = view.findViewById(R.id.value);
                title = view.findViewById(R.id.title_dialog);
                dialog = new AlertDialog.Builder(context);
                dialog.setView(view);
                // Back presses and outside touches do not close it, so only dismissDialog ends it.
                dialog.setCancelable(false);
                alertDialog = dialog.create();
        }

        public void showDialog() {
                alertDialog.show();
        }

        /**
         * The bar and the label take the same number: setValue(42) moves the bar to 42 and sets
         * the label to "42%". The bar clamps to its range, but the label prints the number as
         * given.
         */
        public void setValue(int progress) {
                pb.setProgress(progress);
                value.setText(progress + "%");
        }

        /**
         * ID is a string resource id.
         */
        public void setDialogTitle(int ID) {
                title.setText(ID);
        }

        public void dismissDialog() {
                alertDialog.dismiss();
        }
}
