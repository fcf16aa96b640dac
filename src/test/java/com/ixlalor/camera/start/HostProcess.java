package com.ixlalor.camera.start;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for the death of the app's process: Robolectric's {@code Process.killProcess} only records
 * the pid, and its binders never die. The host is one process, so a kill of its own pid cannot end it
 * (what the app keeps in memory stays): this one prints the kill and tells the death recipients linked
 * to the process's binders, on the main thread, as the system tells them once a process has died.
 */
@Implements(Process.class)
public class HostProcess extends ShadowProcess {

    /** Binders of the process that have death recipients linked. */
    private static final List<Binder> linked = new ArrayList<>();

    /**
     * Kill a process: the host's own pid dies as a phone's process does.
     * @param pid Process ID.
     */
    @Implementation
    protected static void killProcess(int pid) {
        // Robolectric still records the pid, so its own record of killed pids stays complete.
        ShadowProcess.killProcess(pid);
        // Only the host's own pid has binders here. Other pids are only recorded.
        if (pid != Process.myPid())
            return;
        System.out.println("start: the app killed its process " + pid + " (the host's one process stays; its binders' death recipients are told)");
        List<IBinder.DeathRecipient> recipients = new ArrayList<>();
        // Recipients are gathered under the lock and told outside it. The list is cleared, so a
        // second kill tells no one again, as a process dies once.
        synchronized (linked) {
            for (Binder b : linked)
                recipients.addAll(((Binders) Shadow.extract(b)).getDeathRecipients());
            linked.clear();
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Posted, not called: they run when the main looper next runs its queue, after killProcess
        // has returned.
        for (IBinder.DeathRecipient r : recipients)
            main.post(r::binderDied);
    }

    /** Forget the linked binders, as the process a test starts has none. */
    @Resetter
    public static void reset() {
        ShadowProcess.reset();
        synchronized (linked) {
            linked.clear();
        }
    }

    /**
     * The process's binders: each one that has a death recipient linked is known to the process.
     */
    @Implements(Binder.class)
    public static class Binders extends ShadowBinder {

        @RealObject
        private Binder binder;

        @Implementation
        @Override
        protected void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            super.linkToDeath(recipient, flags);
            synchronized (linked) {
                // A binder is listed once however many recipients it links, so its recipients are
                // gathered once.
                if (!linked.contains(this.binder))
                    linked.add(this.binder);
            }
        }

        /** Reset the calling identity, as Robolectric's binder shadow does. */
        @Resetter
        public static void reset() {
            // Keeps the reset Robolectric's binder shadow does between tests.
            ShadowBinder.reset();
        }
    }
}
