/*
 * Holds the download progress dialog: a bar fixed to a maximum of 100 and a percent label,
 * inflated in the constructor. Callers show it, feed it whole percents, and dismiss it.
 */
package com.talnovia.postekutility.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnovia.postekutility.R;

public class download_prograss extends AlertDialog {
        public ProgressBar pb;
        public TextView value;
        public AlertDialog.Builder dialog;
        public AlertDialog alertDialog;

        public download_prograss(Context context) {
                super(context);
                View view = LayoutInflater.from(context).inflate(R.layout.download_progress, null);
                pb = view.findViewById(R.id.progress_bar);
                // With a maximum of 100, the value passed to setValue maps straight to a percent
                // of the bar.
                pb.setMax(100);
                value = view.findViewById(R.id.value);
                dialog = new AlertDialog.Builder(context);
                dialog.setView(view);
                // The dialog cannot be cancelled by the user, so it stays up until dismissDialog
                // is called.
                dialog.setCancelable(false);
                alertDialog = dialog.create();
        }

        public void showDialog() {
                alertDialog.show();
        }

        /**
         * The value is used both as the bar position and as the label: 75 gives three quarters of
         * the bar and "75%".
         */
        public void setValue(int progress) {
                pb.setProgress(progress);
                value.setText(progress + "%");
        }

        public void dismissDialog() {
                alertDialog.dismiss();
        }
}
