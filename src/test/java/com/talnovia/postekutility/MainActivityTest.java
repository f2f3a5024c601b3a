/*
 * Robolectric tests of the main activity's shell, without any printer. They check which activity
 * the launcher starts, that each tab button shows its fragment and hides the previous one, and how
 * tabs come back after recreation. They also check the two-step back exit, and that the
 * supplicant-error toast appears only while the activity is resumed. A tab is identified by one
 * view that only its fragment contains: Add for Setting, usb for Wi-Fi setup and update for About.
 */
package com.talnovia.postekutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The README's start command: launch as the launcher does, and save the first screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void launcherStartsTheSettingTab() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This resolves the launcher entry from the manifest, as a home screen would, and then
        // checks that it names MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(MainActivity.class, launcher);
        // The activity is started with the launch intent itself, so it sees the launcher's action
        // and category.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.Add).isShown());
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. NATIVE graphics mode makes draw
        // produce real pixels, and the xxhdpi qualifier fixes the density.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the test's working directory.
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the PNG was actually written.
        assertTrue(file.length() > 0);
    }

    @Test
    public void eachTabShowsItsFragmentAndHidesTheOneBefore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.wifiConfig).performClick();
        // Idling lets the fragment transaction started by the click commit before visibility is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.usb).isShown());
        assertFalse(activity.findViewById(R.id.Add).isShown());

        activity.findViewById(R.id.about).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.update).isShown());
        assertFalse(activity.findViewById(R.id.usb).isShown());

        activity.findViewById(R.id.setting).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.Add).isShown());
        assertFalse(activity.findViewById(R.id.update).isShown());
    }

    /** A rotation on the About tab: the tabs come back once each, the Setting tab in front. */
    @Test
    public void recreatedActivityTakesBackItsTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.about).performClick();
        shadowOf(controller.get().getMainLooper()).idle();

        controller.recreate();
        shadowOf(controller.get().getMainLooper()).idle();
        // Only Setting and About were opened before the rotation. Two children therefore means
        // each was restored once and neither was added again.
        ViewGroup tabs = controller.get().findViewById(R.id.fragment);
        assertEquals(2, tabs.getChildCount());
        assertTrue(controller.get().findViewById(R.id.Add).isShown());
        assertFalse(controller.get().findViewById(R.id.update).isShown());
    }

    @Test
    public void firstBackShowsTheExitToastAndSecondFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the exit toast, and the activity keeps running.
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back press right after the first one finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongWifiPasswordToastShowsOnlyWhileInFront() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This is an authentication error reported through a supplicant state change, the
        // broadcast the main activity listens for.
        Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);

        // While paused, the receiver is expected to be unregistered, so the broadcast sent next
        // must show nothing.
        controller.pause();
        controller.get().sendBroadcast(error);
        shadowOf(controller.get().getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        controller.resume();
        controller.get().sendBroadcast(error);
        shadowOf(controller.get().getMainLooper()).idle();
        // The expected text is the app's fixed toast string for this error.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }
}
