/*
 * Compares the installed version with the one published on the update server, and launches the
 * installer for a downloaded APK. Both versions go through parseVersion, which turns anything
 * unreadable into NO_VERSION, so callers compare two floats. getVersion blocks on a network call
 * and must run off the UI thread. installApp expects the APK to be in the files folder already and
 * shares it through a content URI.
 */
package com.talnovia.postekutility.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Version check and install for About. The newest version is a plain number in version.txt on the
 * update server, beside the APK that About downloads. -999 stands for a version that could not be
 * read, on either side.
 */
public class update {
    private static final String VERSION_URL = "http://softupdate.vendor.example/utility_android/version.txt";
    /**
     * The file About writes with openFileOutput, in the app's files folder.
     */
    private static final String APK_NAME = "TALNOVIAPrinterUtility.apk";
    /**
     * Below every value parseVersion accepts, since those are never negative.
     */
    private static final float NO_VERSION = -999;

    public update() {
    }

    /**
     * The manifest's versionName as a number, or -999 when it is missing or not a number (a name
     * like "1.2.3" is not one). About shows this value as it is.
     */
    public float getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A versionName of "2.5" gives 2.5f, while "2.5.1" fails the pattern and gives -999.
            return parseVersion(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            return NO_VERSION;
        }
    }

    /**
     * Fetches the newest version synchronously, so it must not run on the UI thread. Gives -999
     * when the server cannot be reached, answers with an error code, or sends anything but a
     * number.
     */
    public float getVersion() {
        // A new client for each call; the response is closed in finally, so its connection is
        // released on every path.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(VERSION_URL).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return NO_VERSION;
            }
            // string() reads the whole body, so a body of "3.1\n" trims to "3.1" and gives 3.1f.
            return parseVersion(body.string());
        } catch (Exception e) {
            e.printStackTrace();
            return NO_VERSION;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Accepts digits with at most one decimal point, around which spaces and line ends are
     * dropped. Float.parseFloat alone would also take "NaN", "Infinity" or "1e3".
     */
    private float parseVersion(String text) {
        if (text == null) {
            return NO_VERSION;
        }
        String version = text.trim();
        // Matches "12", "1.", "1.25" and ".5"; rejects an empty string, "-1", "1.2.3" and "1e3".
        if (!version.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+")) {
            return NO_VERSION;
        }
        // Trailing zeros vanish: "1.10" and "1.1" both give 1.1, so versions compare as decimals,
        // not as dotted parts.
        return Float.parseFloat(version);
    }

    /**
     * Hands the downloaded APK to the package installer through the app's FileProvider. A missing
     * provider or installer throws; About reports that as a failed download.
     */
    public void installApp(Context context) {
        File apk = new File(context.getFilesDir(), APK_NAME);
        // The authority is the package name plus ".fileprovider", which must match the provider
        // the manifest declares.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Read permission on the URI lets the installer open a file in this app's private folder.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
