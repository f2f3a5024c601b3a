/*
 * Shadows every BroadcastReceiver, with robolectric.properties naming it. At delivery time it
 * looks the receiver up among the application's currently registered receivers by identity. It
 * passes the broadcast on only if the receiver is found.
 */
package com.talnovia.postekutility;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's delivery of a broadcast to a receiver registered at run time, as Android does it: a
 * delivery still queued for a receiver that has been unregistered meanwhile is dropped (Robolectric
 * alone would still call it). A receiver registered twice gets one delivery per filter until it
 * unregisters. Named in robolectric.properties, so every test runs on it.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverHost extends ShadowBroadcastReceiver {
    /**
     * This is the receiver instance this shadow stands for.
     */
    @RealObject
    private BroadcastReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // The list is read when the broadcast is delivered and not when it is sent, so an
        // unregister in between is noticed.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver == receiver) {
                // The base shadow performs the actual call into the receiver.
                super.onReceive(context, intent, abort);
                // The loop returns after the first match, so each delivery reaches the receiver
                // once however many entries it has.
                return;
            }
        }
    }
}
