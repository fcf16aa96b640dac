package com.ixlalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

/**
 * The restarting service as {@code CameraActivity.finishAndRestart()} uses it: bound, asked to
 * restart the activity of the calling process, it kills that process and starts the activity once
 * the process is dead.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartingServiceTest {

    /** PID of the camera process asking for the restart. */
    private static final int CALLER_PID = 4321;

    /**
     * The caller's process is killed and, when its death notifier reports the death, the activity is
     * started in a new task; a death after the wait timed out starts nothing; a request without a
     * death notifier is refused.
     */
    @Test
    public void restartKillsCallerAndStartsActivityAfterItsDeath() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        IRestartingService service = IRestartingService.Stub.asInterface(
                Robolectric.buildService(RestartingService.class).create().get().onBind(new Intent(app, RestartingService.class)));
        // The service reads the caller's PID from the binder, so set it before any call for the
        // kill to target CALLER_PID.
        ShadowBinder.setCallingPid(CALLER_PID);
        Intent restart = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, CameraActivity.class));

        // death within the wait
        Binder deathNotifier = new Binder();
        assertTrue(service.restartActivity(restart, deathNotifier, 0));
        assertTrue(ShadowProcess.wasKilled(CALLER_PID));
        // The activity must not start when the process is killed, only once its death is reported.
        assertNull(shadowOf(app).getNextStartedActivity());
        died(deathNotifier);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(restart.getComponent(), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The recipient is unlinked once it has fired.
        assertTrue(shadowOf(deathNotifier).getDeathRecipients().isEmpty());

        // no death within the wait
        Binder lateNotifier = new Binder();
        assertTrue(service.restartActivity(restart, lateNotifier, 0));
        // Keep the recipients now, because the service unlinks them when its wait runs out.
        List<IBinder.DeathRecipient> recipients = shadowOf(lateNotifier).getDeathRecipients();
        // Six seconds of main looper time must pass the service's wait for this case to hold.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(shadowOf(lateNotifier).getDeathRecipients().isEmpty());
        // A death reported through the kept recipient after the timeout must start nothing.
        recipients.get(0).binderDied();
        assertNull(shadowOf(app).getNextStartedActivity());

        // no death notifier
        ShadowProcess.clearKilledProcesses();
        assertFalse(service.restartActivity(restart, null, 0));
        assertFalse(ShadowProcess.wasKilled(CALLER_PID));
    }

    // Report the death of the process behind the notifier, as the system does to linked recipients.
    private static void died(Binder deathNotifier) {
        for (IBinder.DeathRecipient recipient : shadowOf(deathNotifier).getDeathRecipients())
            recipient.binderDied();
    }
}
