/*
 * Tests the About tab's update check, download and install against a MockWebServer that the JVM
 * uses as its HTTP proxy. Because every request goes through this proxy, requests for the update
 * host's URLs reach the local server with absolute request lines, and the tests can assert on the
 * full URL. Each test queues responses in the order the app asks for them: the version text first,
 * then the archive. Setup opens MainActivity on the About tab. Teardown clears the proxy
 * properties, which are JVM-wide and would otherwise redirect other test classes.
 */
package com.talnovia.postekutility.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.talnovia.postekutility.Host;
import com.talnovia.postekutility.MainActivity;
import com.talnovia.postekutility.R;
import com.talnovia.postekutility.upgrade.update;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * This is the prefix expected in the proxied request lines. A proxy request carries the whole
     * URI, not just the path.
     */
    private static final String SERVER = "http://softupdate.vendor.example/utility_android/";
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The update server: every http request goes through the JVM's proxy, this local server. */
    @Before
    public void openAboutTab() throws Exception {
        // The server must be started before getPort is read for the proxy property.
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.about).performClick();
        // Idling after the tab click lets the fragment's views appear, so each test can find
        // R.id.update and R.id.version.
        shadowOf(activity.getMainLooper()).idle();
    }

    @After
    public void closeServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Test
    public void newerVersionIsDownloadedAndAnUnsignedArchiveRefused() throws Exception {
        // The version label is the version_1_0 string followed by the running version, 1.0, which
        // is the value that the served versions are compared against.
        assertEquals(activity.getString(R.string.version_1_0) + "1.0",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // The version is served with a trailing newline here and without one in the next test, and
        // both must lead to the update question.
        server.enqueue(new MockResponse().setBody("2.5\n"));
        server.enqueue(new MockResponse().setBody("not an APK"));

        activity.findViewById(R.id.update).performClick();
        String question = activity.getString(R.string.isUpadate);
        // The question only appears because 2.5 is newer than 1.0.
        Host.idleUntil("the update question", () -> question.equals(Host.latestTip()));
        assertEquals("GET " + SERVER + "version.txt HTTP/1.1", server.takeRequest().getRequestLine());
        Dialog checking = shownWith(R.id.DialogTitle, activity.getString(R.string.getVersion));
        // The "getting version" dialog must have been shown and already closed once the answer
        // arrived.
        assertFalse(checking.isShowing());

        // The storage permission is granted before the confirm is pressed, so the download path is
        // the one that runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm action is the dialog's negative button, labelled with the sure string.
        assertEquals(activity.getString(R.string.sure), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The served body is not an archive the app accepts, so the download ends in
        // downloadAPK_Fail.
        Host.awaitTip(activity.getString(R.string.downloadAPK_Fail));
        assertEquals("GET " + SERVER + "PrinterUtility.apk HTTP/1.1", server.takeRequest().getRequestLine());
        // The progress dialog reached 100% and is closed.
        Dialog progress = shownWith(R.id.value, "100%");
        assertFalse(progress.isShowing());
        // The refused archive must not be left in the files directory.
        assertFalse(new File(activity.getFilesDir(), "TALNOVIAPrinterUtility.apk").exists());
    }

    /** A rotation while the archive downloads: the old tab's news finds no screen, and nothing breaks. */
    @Test
    public void aDownloadOutlivingItsScreenEndsQuietly() throws Exception {
        server.enqueue(new MockResponse().setBody("2.5"));
        server.enqueue(new MockResponse().setBody("not an APK"));
        activity.findViewById(R.id.update).performClick();
        String question = activity.getString(R.string.isUpadate);
        Host.idleUntil("the update question", () -> question.equals(Host.latestTip()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // recreate destroys the activity and builds a new one, so the tab that started the
        // download no longer has a screen when the download ends.
        controller.recreate();
        // Waits two seconds of wall-clock time while idling, so the old tab's download can finish
        // and post its outcome. Any exception from that late post would fail the test here.
        long end = System.currentTimeMillis() + 2000;
        Host.idleUntil("the old tab's download to be over", () -> System.currentTimeMillis() > end);
        // Exactly two requests were made, the version and the archive, so the rebuilt tab did not
        // start a check of its own.
        assertEquals(2, server.getRequestCount());
        // The field still refers to the old activity, but getFilesDir is the same app-wide
        // directory.
        assertFalse(new File(activity.getFilesDir(), "TALNOVIAPrinterUtility.apk").exists());
    }

    @Test
    public void sameVersionIsLatestAndAnUnreadableVersionFails() throws Exception {
        // An HTML body cannot be read as a version, so the check ends in getVersion_Fail.
        server.enqueue(new MockResponse().setBody("<html>not found</html>"));
        activity.findViewById(R.id.update).performClick();
        Host.awaitTip(activity.getString(R.string.getVersion_Fail));

        // A served 1.0 equals the running version, so the check ends in latest_version.
        server.enqueue(new MockResponse().setBody("1.0"));
        activity.findViewById(R.id.update).performClick();
        Host.awaitTip(activity.getString(R.string.latest_version));

        // With the server gone, the proxy connection fails. This must give the same failure tip
        // and still close the checking dialog.
        server.shutdown();
        activity.findViewById(R.id.update).performClick();
        Host.awaitTip(activity.getString(R.string.getVersion_Fail));
        assertFalse(shownWith(R.id.DialogTitle, activity.getString(R.string.getVersion)).isShowing());
    }

    @Test
    public void installerOpensTheDownloadedArchiveThroughTheFileProvider() throws Exception {
        // Writes a 7-byte file under the name the download saves to, so installApp has something
        // to open without a download.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "TALNOVIAPrinterUtility.apk"))) {
            out.write("archive".getBytes("UTF-8"));
        }
        new update().installApp(activity);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The viewer must be granted read access to the content URI, or it could not open the
        // file.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = installer.getData();
        assertEquals("content://com.talnovia.postekutility.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // Querying the provider shows that the URI resolves to that very file: same display name,
        // 7 bytes.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("TALNOVIAPrinterUtility.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(7, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** The latest dialog the app showed whose view holds the given text. */
    private static Dialog shownWith(int id, String text) {
        // Walks every dialog shown so far, oldest first, and keeps the last one whose view with
        // the given id holds the text. It fails the test when none matches. contentEquals is used
        // because getText returns a CharSequence.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(id);
            if (view != null && text.contentEquals(view.getText())) {
                found = dialog;
            }
        }
        assertTrue("no dialog shown with " + text, found != null);
        return found;
    }
}
