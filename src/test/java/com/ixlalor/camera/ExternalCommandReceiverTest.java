package com.ixlalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.ixlalor.util.Feature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Commands another package sends to the camera app with the broadcast
 * {@code com.ixlalor.camera.action.SEND_COMMAND}, delivered to {@link ExternalCommandReceiver} as
 * its manifest entry asks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCommandReceiverTest {

    /** Action the receiver's manifest entry filters on. */
    private static final String ACTION_SEND_COMMAND = "com.ixlalor.camera.action.SEND_COMMAND";

    /**
     * enable_feature and disable_feature switch the named feature; an unknown command and a command
     * without its name parameter are logged by the app and change nothing.
     */
    @Test
    public void featureCommandsSwitchTheNamedFeature() {
        // The feature name is unique to this test, so it shares no state with others.
        Feature feature = Feature.create("external_command_test_feature");

        send(new Intent(ACTION_SEND_COMMAND).putExtra("command", "enable_feature").putExtra("name", feature.getName()));
        // The default given is the opposite of the expected value, so the assert passes only if
        // the command wrote the value.
        assertTrue(feature.getBoolean(false));

        send(new Intent(ACTION_SEND_COMMAND).putExtra("command", "disable_feature").putExtra("name", feature.getName()));
        // The default is true, so false must come from the command.
        assertFalse(feature.getBoolean(true));

        send(new Intent(ACTION_SEND_COMMAND).putExtra("command", "reboot_camera").putExtra("name", feature.getName()));
        // An unknown command is only logged, and the feature keeps its value.
        assertTrue(logged("onExternalCommandReceived() - Unknown command: reboot_camera"));
        send(new Intent(ACTION_SEND_COMMAND).putExtra("command", "enable_feature"));
        assertTrue(logged("onExternalCommandReceived() - No 'name'"));
        // The feature is still off from the disable step, so the command without a name changed
        // nothing.
        assertFalse(feature.getBoolean(true));
    }

    // Send the broadcast as another package does and let the main thread deliver it.
    private static void send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper. Idling it runs the delivery before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Whether the app logged the given message.
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // contains() rather than equals(), so any prefix the log line carries does not matter.
            if (item.msg != null && item.msg.contains(message))
                return true;
        }
        return false;
    }
}
