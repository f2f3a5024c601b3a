/*
 * Shows a one-button message dialog as a side effect of construction: the constructor builds and
 * shows a separate AlertDialog with a fixed title and icon, so callers just write new
 * DialogWindows(context, text).
 */
package com.talnovia.postekutility.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.talnovia.postekutility.R;

public class DialogWindows  extends AlertDialog{
    public DialogWindows(Context mContext,String message){
        super(mContext);
        AlertDialog.Builder dialog= new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.tip);
        dialog.setIcon(R.drawable.ico);
        dialog.setMessage(message);
        dialog.setNegativeButton(R.string.sure,null);
        dialog.setCancelable(true);
        dialog.show();
    }
}
