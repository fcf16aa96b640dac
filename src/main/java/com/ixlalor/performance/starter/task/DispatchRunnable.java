package com.ixlalor.performance.starter.task;

import android.os.SystemClock;

import com.ixlalor.base.Log;

/**
 * Runnable which runs a {@link Task} and logs how long it took.
 */
public class DispatchRunnable implements Runnable {

    // Constants.
    private static final String TAG = "DispatchRunnable";

    // Fields.
    private final Task mTask;


    /**
     * Initialize new DispatchRunnable instance.
     * @param task Task to run.
     */
    public DispatchRunnable(Task task) {
        mTask = task;
    }


    /**
     * Run task; an error of task is logged and does not stop the dispatcher.
     */
    @Override
    public void run() {
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the measured
        // time.
        long startTime = SystemClock.elapsedRealtime();
        // Throwable is caught so a failing task does not stop the calling thread, and its duration
        // is still logged.
        try {
            mTask.run();
        } catch (Throwable ex) {
            Log.e(TAG, "run() - Error in task " + mTask.getName(), ex);
        }
        Log.d(TAG, "run() - Task " + mTask.getName() + " took " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
