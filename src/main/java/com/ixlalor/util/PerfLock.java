/*
 * Requests and releases performance hints through a platform BoostFramework class that it looks up
 * by name at runtime, so the code still loads where that class is absent. acquire stores the
 * returned handle in the shared static currentHandle. Callers pass a handle to release to revoke
 * it. Each call makes a fresh framework object, and both methods catch every Throwable rather than
 * throw.
 */
package com.ixlalor.util;

import com.ixlalor.base.Log;

public class PerfLock {
	
	/**
	 * Starts at -1. A failed acquire leaves it unchanged, so acquire then returns whatever handle
	 * an earlier call stored.
	 */
	public static int currentHandle = -1;
	
	public static final int VENDOR_HINT_PLAYBACK = 4941;
    
	public static final int VENDOR_HINT_SLOW_MOTION_480FPS = 4916;
	public static final int VENDOR_HINT_SUPER_SLOW_MOTION = 4925;
	public static final int VENDOR_HINT_SLOW_MOTION = 4944;
	
	public static final int VENDOR_HINT_TOUCH = 4943;
	public static final int VENDOR_HINT_ZOOM = 4942;
    
	private static final String TAG = PerfLock.class.getSimpleName();
	
    public static int acquire(int hint) {
        try {
            Log.v(TAG, "acquire() - Hint: ", hint);
            final var mBoostFrameworkClass = Class.forName("android.util.BoostFramework");
            final var mBoostFrameworkObject = mBoostFrameworkClass.newInstance();
            final var perfHint = mBoostFrameworkClass.getMethod("perfHint", int.class, String.class);
            // The reflective result is unboxed to int, so a null or non-Integer return lands in
            // the catch block.
            currentHandle = (int) perfHint.invoke(mBoostFrameworkObject, hint, "");
        } catch (Throwable th) {
            Log.v(TAG, "acquire() - Error. ", th);
        }
        Log.v(TAG, "acquire() - Handle: ", currentHandle);
        return currentHandle;
    }

    public static int release(int handle) {
    	// Stays -1 if any reflective step throws. release never changes currentHandle.
    	int handleRevoked = -1;
        try {
            Log.v(TAG, "release() - Handle: ", handle);
            final var mBoostFrameworkClass = Class.forName("android.util.BoostFramework");
            final var mBoostFrameworkObject = mBoostFrameworkClass.newInstance();
            final var perfLockReleaseHandler = mBoostFrameworkClass.getMethod("perfLockReleaseHandler", int.class);
            handleRevoked = (int) perfLockReleaseHandler.invoke(mBoostFrameworkObject, handle);
        } catch (Throwable th) {
            Log.v(TAG, "release() - Error. ", th);
        }
        
        // Return the handle revoked
        return handleRevoked;
    }
}
