package com.ixlalor.media.opx;

import java.util.Arrays;

/**
 * OPX AE(Auto Exposure) information.
 */
public class AEInfo {

    /**
     * AEC(Auto Exposure Control) settled state.
     */
    public boolean aecSettled;

    /**
     * ASD(Auto Scene Detection) extreme blue ratio.
     */
    public float asdExtremeBlueRatio;

    /**
     * ASD(Auto Scene Detection) extreme green ratio.
     */
    public float asdExtremeGreenRatio;

    /**
     * Luma(Brightness) settled state.
     */
    public boolean brightnessSettled;

    /**
     * Size of AE debug data written to buffer.
     */
    public int debugDataSizeWritten;

    /**
     * LED AF(Auto Focus) required state.
     */
    public boolean ledAfRequired;

    /**
     * LED FD delay required state.
     */
    public boolean ledFdDelayRequired;

    /**
     * Y(Luma) statistics.
     */
    public float[] legacyYStats;

    /**
     * Snapshot indicator.
     */
    public int snapshotIndicator;

    /**
     * Touch EV(Exposure Value) indicator.
     */
    public int touchEVIndicator;

    /**
     * Get debug information.
     *
     * @return Debug text.
     */
    @Override
    public String toString() {
        // Arrays.toString prints "null" when legacyYStats has not been set.
        return "[AEInfo"
                + " - AEC settled : " + this.aecSettled
                + ", ASD extreme blue ratio : " + this.asdExtremeBlueRatio
                + ", ASD extreme green ratio : " + this.asdExtremeGreenRatio
                + ", Brightness settled : " + this.brightnessSettled
                + ", Debug data size : " + this.debugDataSizeWritten
                + ", LED AF required : " + this.ledAfRequired
                + ", LED FD delay required : " + this.ledFdDelayRequired
                + ", Legacy Y stats : " + Arrays.toString(this.legacyYStats)
                + ", Snapshot indicator : " + this.snapshotIndicator
                + ", Touch EV indicator : " + this.touchEVIndicator
                + "]";
    }
}
