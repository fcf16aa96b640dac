/*
 * Defines checkers that are started and stopped with a Context and polled through isStable, plus a
 * static factory that picks an implementation from an algorithm code.
 */
package com.ixlalor.sencerecognizedsdk;

import android.content.Context;

abstract public class StableChecker {
    public static final int ALGORITHM_NONE = 0;
    public static final int ALGORITHM_ORIGIN = 1;
    public static final int ALGORITHM_ACC_GYRO = 2;
    public static final int ALGORITHM_LIN_ACC_GYRO = 3;
    public static final int ALGORITHM_DEFAULT = ALGORITHM_LIN_ACC_GYRO;
    
    abstract public void start(Context context);
    abstract public void stop(Context context);
    abstract public boolean isStable();

    /**
     * Codes 0 to 3 each select one subclass; any other code falls back to AlwaysTrueStableChecker,
     * the same class code 0 gives.
     */
    public static StableChecker create(int algorithm) {
        switch (algorithm) {
            case ALGORITHM_NONE:{
                return new AlwaysTrueStableChecker();
            }
            case ALGORITHM_ORIGIN:{
                return new CameraStableChecker();
            }
            case ALGORITHM_ACC_GYRO:{
                return new AccGyroStableChecker();
            }
            case ALGORITHM_LIN_ACC_GYRO:{
                return new LinAccGyroStableChecker();
            }
        }
        return new AlwaysTrueStableChecker();
    }

    public abstract String debug(final String info);
}
