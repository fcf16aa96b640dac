package com.ixlalor.media.opx;

import java.util.Arrays;

/**
 * OPX metadata information.
 */
public class MetadataInfo {

    /**
     * 64 x 48 grid, giving 3072 entries.
     */
    private static final int DEFAULT_BG_SIZE = 64 * 48; // 3072

    /**
     * Size of histogram data.
     */
    private static final int HISTOGRAM_SIZE = 256;

    /**
     * AE(Auto Exposure) info.
     */
    public AEInfo aeInfo;

    /**
     * AE(Auto Exposure) state.
     */
    public int aeState;

    /**
     * DRC(Dynamic Range Compression) gain.
     */
    public float drcGain;

    /**
     * Exposure time.
     */
    public int exposureTime;

    /**
     * Frame identifier.
     */
    public int frameId;

    /**
     * Histogram data.
     */
    public int[] histogramData;

    /**
     * ISO value.
     */
    public int isoValue;

    /**
     * Region luma(Brightness) values.
     */
    public float[] regionLuma;

    /**
     * Sensor name.
     */
    public String sensorName;

    /**
     * Snapshot mode.
     */
    public String snapshotMode;

    /**
     * Zoom factor.
     */
    public int zoomFactor;

    /**
     * Get debug information.
     *
     * @return Debug text.
     */
    @Override
    public String toString() {
        // Nested aeInfo is printed by its own toString, or "null" when unset; null arrays print as
        // "null".
        return "[MetadataInfo"
                + " - AE info : " + this.aeInfo
                + ", AE state : " + this.aeState
                + ", DRC gain : " + this.drcGain
                + ", Exposure time : " + this.exposureTime
                + ", Frame id : " + this.frameId
                + ", Histogram : " + Arrays.toString(this.histogramData)
                + ", ISO : " + this.isoValue
                + ", Region luma : " + Arrays.toString(this.regionLuma)
                + ", Sensor name : " + this.sensorName
                + ", Snapshot mode : " + this.snapshotMode
                + ", Zoom factor : " + this.zoomFactor
                + "]";
    }
}
