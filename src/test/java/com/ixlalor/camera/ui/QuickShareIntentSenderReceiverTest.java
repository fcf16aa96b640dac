package com.ixlalor.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.ixlalor.util.Feature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The quick-share receiver as the system's chooser calls it back once the user picked an app to share
 * with: the share is logged to the app's event tracker with the chosen app.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickShareIntentSenderReceiverTest {

    /** Event the receiver logs. */
    private static final String EVENT = "logEvent() - action:Quick.Share";

    /**
     * A share carrying the app's bundle is logged as Quick.Share with the chosen app's class; a share
     * without that bundle is not logged.
     */
    @Test
    public void chosenShareTargetIsLogged() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chosen = new ComponentName("com.example.gallery", "com.example.gallery.ShareActivity");

        // the app's log switch, so the tracker's verbose log of each event is printed
        Feature.create("Log.PrintVerboseLogs").set(true);

        // The share without the bundle goes first because ShadowLog keeps every log of the test.
        // After the bundled share, this assert could no longer detect a missing log.
        receive(app, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen));
        assertFalse(logged(EVENT));

        Bundle share = new Bundle();
        share.putString("Channel", "Thumbnail");
        receive(app, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen)
                .putExtra(QuickShareIntentSenderReceiver.EXTRA_QUICK_SHARE_BUNDLE, share));
        assertEquals(chosen.getClassName(), share.getString("app"));
        assertTrue(logged(EVENT));
        assertTrue(logged("app=" + chosen.getClassName()));
    }

    // Deliver the chooser's callback intent to the receiver, as the system does.
    private static void receive(Application app, Intent intent) {
        // setClass makes the intent explicit, as the chooser's callback is. Idling the main looper
        // runs anything the receiver posted before the logs are read.
        new QuickShareIntentSenderReceiver().onReceive(app, intent.setClass(app, QuickShareIntentSenderReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Whether the app logged the given text.
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Items without a message are skipped, and a substring anywhere in a message counts.
            if (item.msg != null && item.msg.contains(text))
                return true;
        }
        return false;
    }
}
