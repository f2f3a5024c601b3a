/*
 * This tab shows the installed version and runs an update on a button tap. A worker thread checks
 * the server version and asks whether to update. The APK is downloaded with OkHttp into
 * app-private storage, and its signing certificates are compared with the running app's before it
 * goes to the installer. Worker threads and OkHttp callbacks post message codes to mHandler on the
 * main looper, and its cases open, update and close the dialogs. The dialog fields are shared
 * between those cases: dp exists only after MSG_DOWNLOAD, which the download callback posts before
 * any MSG_PROGRESS, and configing exists only after MSG_GETVERSION_START.
 */
package com.talnovia.postekutility.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talnovia.postekutility.R;
import com.talnovia.postekutility.dialog.DialogWindows;
import com.talnovia.postekutility.dialog.config_prograss;
import com.talnovia.postekutility.dialog.download_prograss;
import com.talnovia.postekutility.upgrade.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class About extends Fragment implements View.OnClickListener{
    private Button  upgrade,update;
    private TextView currentVersion,textView4;
    private ProgressBar   progressBar;
        /**
         * Download dialog. It is created anew by each MSG_DOWNLOAD and stays null until the first
         * download starts.
         */
        public download_prograss dp;
        private ProgressDialog mProgressDialog;
    private update updates;
        public AlertDialog alertDialog;
        private final static int GET_UNKNOWN_APP_SOURCES_CODE=0;
        /**
         * Request code passed with the install-permission request in checkIsAndroidO.
         */
        private final static   int INSTALL_PACKAGES_REQUESTCODE=18;
        /**
         * Checking dialog shown while the server version is fetched. Each new check replaces it.
         */
        public config_prograss configing;
        public HandlerThread  handlerThread;
        /**
         * Written by the OkHttp callback thread when it posts download messages. Inside
         * handleMessage, the parameter of the same name hides it.
         */
        public Message msg;
        public ProgressBar pb;
        public AlertDialog.Builder dialog;
        /**
         * Each code selects one case in mHandler's switch. A code with no case there is ignored
         * when it arrives.
         */
        private final static int MSG_DOWNLOAD=0,MSG_PROGRESS  = 1, MSG_INSTALL_START = 2,MSG_INSTALL_SUCCESSFUL = 3,MSG_INSTALL_FAIL = 4,MSG_CLOSE_WINDOW = 5,
        MSG_DOWNLOAD_SURE=6,MSG_LATEST_VERSION=7,MSG_REQUEST_DATA=8,MSG_DOWNLOAD_FAIL=9,MSG_DOWNLOAD_APK_FAIL=10,MSG_GETVERSION_START=11,MSG_GETVERSION_END=12;

        /**
         * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent
         * the message. The runOnUiThread calls in the helpers therefore run at once rather than
         * being queued.
         */
        public Handler mHandler=new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // A tab whose activity is gone (recreated, as on a rotation, while the
                        // check or the download went on) has no screen left to show anything on.
                        if (getActivity()==null) return;
                        switch (msg.what) {
                        case MSG_PROGRESS:
                                // arg1 carries the whole percent computed in downloadApk.
                                updateProgress(msg.arg1);
                                break;
                        case MSG_DOWNLOAD:
                                  showDownloadUi();
                                  break;
                        case MSG_CLOSE_WINDOW:
                                  closeWindow();
                                  break;
                        // Posted when the version lookup returned the failure value -999.
                        case MSG_REQUEST_DATA:
                                  // closeWindow only dismisses the download dialog. Before any
                                  // download it does nothing.
                                  closeWindow();
                                  new DialogWindows(getActivity(),getString(R.string.getVersion_Fail));
                                  break;
                        // Posted when the response had no body, when reading or writing failed, or
                        // when the downloaded APK failed the signature check.
                        case MSG_DOWNLOAD_APK_FAIL:
                                  closeWindow();
                                  new DialogWindows(getActivity(),getString(R.string.downloadAPK_Fail));
                                  break;
                        // Posted from onFailure, when the request itself failed.
                        case MSG_DOWNLOAD_FAIL:
                                  closeWindow();
                            new DialogWindows(getActivity(),getString(R.string.download_Fail));
                                  break;
                                  case MSG_LATEST_VERSION:
                                  closeWindow();
                                          new DialogWindows(getActivity(),getString(R.string.latest_version));
                                  break;
                        case MSG_DOWNLOAD_SURE:
                                  // Confirmation dialog. The positive slot carries the cancel
                                  // label and does nothing. The negative slot carries the confirm
                                  // label and starts the download.
                                  AlertDialog.Builder mDialog=new AlertDialog.Builder(getActivity());
                                  mDialog.setCancelable(true);
                                  mDialog.setMessage(R.string.isUpadate);
                                  mDialog.setPositiveButton(R.string.cancel,null);
                                  mDialog .setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                                  // When write permission is missing, this tap only
                                                  // requests it and starts no download.
                                                  int  per = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                  if (per  != PackageManager.PERMISSION_GRANTED) {
                                                          ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                                                  }else{
                                                          // downloadApk returns once the call is enqueued.
                                                          // Reading the body and writing the file then run on
                                                          // OkHttp's callback thread.
                                                          new Thread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                          downloadApk(getActivity(),"http://softupdate.vendor.example/utility_android/PrinterUtility.apk");
                                                                  }
                                                          }).start();
                                                  }
                                          }
                                  });
                                  mDialog.show();
                        break;
                        // Sent by upRunnable before the blocking version lookup and paired with
                        // MSG_GETVERSION_END after it.
                        case MSG_GETVERSION_START:
                                showCheckingDialog();
                                break;
                        case MSG_GETVERSION_END:
                                dissmissCheckingDialog();
                                break;
                        }
                }
        };

        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
                // Passing a null parent means the layout's root layout parameters are not applied.
                View view = inflater.inflate(R.layout.about, null);
                // upRunnable uses this instance later, so a check needs onCreateView to have run.
                updates=new update();
                currentVersion=view.findViewById(R.id.version);
                update=view.findViewById(R.id.update);
                float version;
                String text=(String)getText(R.string.version_1_0);
                version=updates.getAppVersion(view.getContext());
                // The float is appended using Java's float formatting, so a version of 2 shows as
                // 2.0 after the prefix text.
                currentVersion.setText(text+version);
                update.setOnClickListener(this);
                return view;
        }

        /**
         * Called from handleMessage on the main thread. Any earlier checking dialog is dismissed
         * first, so only one is on screen.
         */
        private void showCheckingDialog(){
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // A second tap's dialog replaces the first one's, which goes.
                                if (configing!=null) configing.dismissDialog();
                                configing=new config_prograss(getActivity());
                                configing.setDialogTitle(R.string.getVersion);
                                configing.showDialog();
                        }
                });
        }

        /**
         * configing is set by MSG_GETVERSION_START. upRunnable posts that before
         * MSG_GETVERSION_END to the same handler, and the queue delivers them in that order.
         */
        private void dissmissCheckingDialog(){
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                configing.dismissDialog();
                        }
                });
        }

/**
 * Each tap starts its own thread, so repeated taps run overlapping checks.
 */
public void onClick(View view) {
        Thread up=new Thread(upRunnable);
        up.start();
}

        /**
         * Runs the version check off the main thread and reports only through mHandler messages.
         */
        Runnable upRunnable = new Runnable() {

                // 线程运行的代码
                @Override
                public void run() {
                        Message getVersionMSG = About.this.mHandler.obtainMessage(MSG_GETVERSION_START);
                        About.this.mHandler.sendMessage(getVersionMSG);
                        // This is a blocking lookup, which is why it runs here. -999 marks a
                        // failure, as the test below shows.
                        float latestVersion =updates.getVersion();
                        // The checking dialog is closed before the outcome is known, so it is gone
                        // before any result dialog opens.
                        getVersionMSG = About.this.mHandler.obtainMessage(MSG_GETVERSION_END);
                        About.this.mHandler.sendMessage(getVersionMSG);
                        float version = updates.getAppVersion(getActivity());
                        if(latestVersion== -999) {
                                Message msg=mHandler.obtainMessage(MSG_REQUEST_DATA);
                                mHandler.sendMessage(msg);
                        }else {
                                // Anything not strictly newer counts as up to date. With 1.2
                                // installed, a server value of 1.2 gives the latest-version dialog
                                // and 1.3 gives the confirmation.
                                if(!(latestVersion>version)) {
                                        Message msg=mHandler.obtainMessage(MSG_LATEST_VERSION);
                                        mHandler.sendMessage(msg);
                                } else {
                                        Message msg=mHandler.obtainMessage(MSG_DOWNLOAD_SURE);
                                        mHandler.sendMessage(msg);
                                }
                        }
                }
        };

                /**
                 * mContext must be an Activity, because of the casts. The request is only made
                 * when the permission is missing and the platform says no rationale should be
                 * shown.
                 */
                public void showConfirmAppPermissions(Context mContext) {
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES}
                                        , 1);
                                }
                        }
                }

                /**
                 * On Android O and later, the app needs permission to install unknown apps. If
                 * canRequestPackageInstalls is false, a request is made. installApp then runs in
                 * every case, right after the request is made rather than after it is answered.
                 */
                public void checkIsAndroidO(Context mContext) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean b = mContext.getPackageManager().canRequestPackageInstalls();
                                if (!b) {
                                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                                        Manifest.permission.REQUEST_INSTALL_PACKAGES}
                                        , INSTALL_PACKAGES_REQUESTCODE);
                                }
                        }
                        updates.installApp(getActivity());
                }

        public void downloadApk(final Context context,String downloadUrl) {
                // A new client is built for each download.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(downloadUrl).build();
                client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                                Message msg=mHandler.obtainMessage(MSG_DOWNLOAD_FAIL);
                                mHandler.sendMessage(msg);
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                                InputStream is = null;
                                // Each read fills at most 2048 bytes and posts one progress
                                // message. A 2 MB file therefore posts at least about a thousand
                                // messages.
                                byte[] buf = new byte[2048];
                                FileOutputStream fos = null;
                                String apkName="TALNOVIAPrinterUtility.apk";
                                if(response.body()==null) {
                                        msg=mHandler.obtainMessage(MSG_DOWNLOAD_APK_FAIL);
                                        mHandler.sendMessage(msg);
                                }else{
                                        // Posted before the first MSG_PROGRESS on the same
                                        // handler, so dp exists by the time progress updates
                                        // arrive.
                                        msg=mHandler.obtainMessage(MSG_DOWNLOAD);
                                        mHandler.sendMessage(msg);
                                        File apk=context.getFileStreamPath(apkName);
                                        // The old file is removed first because the file is opened
                                        // in append mode. Otherwise the new bytes would be added
                                        // after the previous APK.
                                        if(apk.exists()){
                                                apk.delete();
                                        }
                                        fos = context.openFileOutput(apkName,Context.MODE_APPEND);
                                                try{
                                                        is = response.body().byteStream();
                                                        int len = 0;
                                                //获取下载文件大小
                                                        long sum = 0;
                                                        // Total size used for the percent. OkHttp returns -1
                                                        // here when the length is unknown: the percent then
                                                        // stays 0.
                                                        long total = response.body().contentLength();
                                                        int progress;
                                                        while ((len = is.read(buf)) != -1) {
                                                                fos.write(buf, 0,len);
                                                                sum += len;
                                                        //计算下载进度
                                                                progress =total>0?(int)(sum * 1.0f / total * 100):0;
                                                                Message message = mHandler.obtainMessage(MSG_PROGRESS);
                                                                message.arg1=progress;
                                                                mHandler.sendMessage(message);
                                                        }
                                                        // Flushed before the file is parsed for its
                                                        // signatures, so the check reads the complete data.
                                                        fos.flush();
                                                        File downloaded = context.getFileStreamPath(apkName);
                                                        // Only an APK from the same package with the same
                                                        // certificate set goes on to install. A mismatched
                                                        // file is deleted.
                                                        if (isSignedLikeThisApp(context, downloaded)) {
                                                                checkIsAndroidO(getActivity());
                                                        } else {
                                                                downloaded.delete();
                                                                msg=mHandler.obtainMessage(MSG_DOWNLOAD_APK_FAIL);
                                                                mHandler.sendMessage(msg);
                                                        }
                                                }catch(Exception e){
                                                        msg=mHandler.obtainMessage(MSG_DOWNLOAD_APK_FAIL);
                                                        mHandler.sendMessage(msg);
                                                        e.printStackTrace();
                                                }finally{
                                                        // Both streams are closed whatever happened above.
                                                        // Errors while closing are only printed.
                                                        try{
                                                                if(is!=null){
                                                                        is.close();
                                                                }
                                                                if(fos!=null){
                                                                        fos.close();
                                                                }
                                                        }catch(Exception e){
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }
                        }
                });
        }

        /**
         * Returns true only when the archive parses, has signatures, names this app's package, and
         * its certificate set equals the installed app's. Comparing as sets ignores order:
         * certificates [A, B] match [B, A], but [A] does not match [A, B].
         */
        private static boolean isSignedLikeThisApp(Context context, File apk) {
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                        return false;
                }
                try {
                        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                        // An installed app with no certificates never matches, even against an
                        // archive that is also empty.
                        if (installed.signatures == null || installed.signatures.length == 0) {
                                return false;
                        }
                        return new HashSet<Signature>(Arrays.asList(installed.signatures))
                                .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
                } catch (PackageManager.NameNotFoundException e) {
                        return false;
                }
        }

        /**
         * Writes the same percent into the bar and the label: 30 gives "30%".
         */
        public void setProgressBar(int progress) {
                progressBar.setProgress(progress);
                textView4.setText(progress + "%");
        }

        /**
         * Only creates a ProgressDialog and keeps it in mProgressDialog. It does not show it.
         */
        public void AppInstaller(Context context) {
                mProgressDialog = new ProgressDialog(context);
        }

        /**
         * Safe before any download, because dp is checked for null.
         */
        private void closeWindow(){
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if(dp!=null) {
                                        dp.dismissDialog();
                                } }
                });
        }

        /**
         * Needs dp, which MSG_DOWNLOAD creates before the first progress message.
         */
        private void updateProgress(int i){
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                dp.setValue(i);
                        }
                });
        }

        /**
         * Builds a fresh dialog each time. Any earlier dp is no longer referenced here, and
         * closeWindow will not dismiss it.
         */
        private void showDownloadUi(){
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                dp=new download_prograss(getActivity());
                                dp.showDialog();
                        }
                });
        }
}
