/*
 * Wraps a native image-processing engine, loaded from the "oppictureprocess" library, behind a
 * Java API that holds the native handle and passes it to every native call. initialize() copies a
 * bundled NCF raw resource into the app's files directory, creates the native engine, then gives
 * it that file's path. The caller then feeds gyro readings, per-frame camera metadata and NV12
 * capture frames, and reads back capture decisions and results. updateMetadata checks a Bundle and
 * packs it into a direct buffer in the fixed field order the native structure expects. Calls must
 * run as constructor, initialize(), the update and capture calls, then release().
 */
package com.ixlalor.media.opx;

import android.os.Bundle;

import com.ixlalor.base.BaseApplication;
import com.ixlalor.base.Log;
import com.ixlalor.media.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Java front end for one native engine instance, whose handle is held in nativeEngine.
 */
public class OpxImageProcessEngine {

    /**
     * verifyMetadata only rejects negative AE states, so it does not check that a value falls
     * within 0 to 5.
     */
    public final static int AE_STATE_INACTIVE = 0;
    public final static int AE_STATE_SEARCHING = 1;
    public final static int AE_STATE_CONVERGED = 2;
    public final static int AE_STATE_LOCKED = 3;
    public final static int AE_STATE_FLASH_REQUIRED = 4;
    public final static int AE_STATE_PRECAPTURE = 5;

    public final static int DECISION_STATE_HDR = 0;
    public final static int DECISION_STATE_MULTI_FRAME = 1;
    public final static int DECISION_STATE_HYBRID = 2;

    public final static int SNAPSHOT_TYPE_NORMAL = 0;
    public final static int SNAPSHOT_TYPE_FLASH = 1;
    public final static int SNAPSHOT_TYPE_HOT_LLS = 2;
    public final static int SNAPSHOT_TYPE_COUNT = 3;
    public final static int SNAPSHOT_TYPE_MAX = Integer.MAX_VALUE;

    public final static int TOUCH_EV_TYPE_INACTIVE = 0;
    public final static int TOUCH_EV_TYPE_CONVERGING = 1;
    public final static int TOUCH_EV_SETTLED = 2;
    public final static int TOUCH_EV_SCENE_CHANGE = 3;
    public final static int TOUCH_EV_MAX = Integer.MAX_VALUE;

    public final static int PARAM_TYPE_SET_METADATA = 0;
    public final static int PARAM_TYPE_SET_GYRO_INFO = 1;
    public final static int PARAM_TYPE_SET_CALLBACK = 2;
    public final static int PARAM_TYPE_GET_CAPTURE_DECISION = 3;

    public final static int BRACKET_INIT = -1;
    public final static int BRACKET_NONE = 0;
    public final static int BRACKET_STATIC = 1;
    public final static int BRACKET_MOTION = 2;
    public final static int BRACKET_AUTO_HDR = 3;
    public final static int BRACKET_LOW_LIGHT_AE = 4;

    public final static int BLURLESS_CLEAR_SHOT = 0;
    public final static int BLURLESS_LOW_LIGHT = 1;
    public final static int BLURLESS_FLASH_SHOT = 2;
    public final static int BLURLESS_LOW_LIGHT_MOVING = 3;
    public final static int BLURLESS_STATIC = 4;
    public final static int BLURLESS_MOTION = 5;

    /**
     * The histogram must hold exactly this many ints, which take 1024 bytes in the native buffer.
     */
    private static final int HISTOGRAM_SIZE = 256;

    private static final String TAG = OpxImageProcessEngine.class.getSimpleName();

    /**
     * Native handle from initializeNative; it is 0 before initialize() and after release(), and
     * the guarded methods treat any value of 0 or less as no engine.
     */
    private long nativeEngine;

    /**
     * Bundle keys that updateMetadata and verifyMetadata read; the caller must fill every one for
     * an update to reach the native side.
     */
    public static final String METADATA_AE_STATE = "MetadataAeState";
    public static final String METADATA_AEC_SETTLED = "MetadataAecSettled";
    public static final String METADATA_DRC_GAIN = "MetadataDrcGain";
    public static final String METADATA_EXPOSURE_TIME = "MetadataExposureTime";
    public static final String METADATA_FRAME_ID = "MetadataFrameId";
    public static final String METADATA_HIST_DATA = "MetadataHistData";
    public static final String METADATA_ISO_VALUE = "MetadataIsoValue";
    public static final String METADATA_LEGACY_Y_STATS = "MetadataLegacyYStats";
    public static final String METADATA_REGION_LUMA = "MetadataRegionLuma";
    public static final String METADATA_SENSOR_NAME = "MetadataSensorName";
    public static final String METADATA_SNAPSHOT_INDICATOR = "MetadataSnapshotIndicator";
    public static final String METADATA_SNAPSHOT_MODE = "MetadataSnapshotMode";
    public static final String METADATA_TOUCH_EV_INDICATOR = "MetadataTouchEvIndicator";
    public static final String METADATA_ZOOM_FACTOR = "MetadataZoomFactor";

    /**
     * Loads the native library for every native method below; the engine itself is not created
     * until initialize() runs.
     */
    public OpxImageProcessEngine() {
        System.loadLibrary("oppictureprocess");
    }

    private native boolean addCaptureFrame(long nativeEngine, byte[] inputNv12, byte[] captureDecisionInfo);

    private native byte[] getCaptureDecisionInfo(long nativeEngine);

    private native boolean getCaptureResult(long nativeEngine, byte[] capturedImage);

    private native int getMetadataInfoStructureSize(long nativeEngine);

    private native long initializeNative();

    private native void releaseNative(long nativeEngine);

    private native void setNcfFilePath(long nativeEngine, String ncfFilePath);

    private native void updateGyroInfo(long nativeEngine, float degX, float degY, float degZ);

    private native void updateMetadata(long nativeEngine, ByteBuffer metadata);

    /**
     * Passes the frame bytes and the decision info's raw bytes straight to native code;
     * captureDecisionInfo must not be null, because getRawData() is called on it.
     */
    public boolean addCaptureFrame(byte[] inputNv12, CaptureDecisionInfo captureDecisionInfo) {
        return addCaptureFrame(nativeEngine, inputNv12, captureDecisionInfo.getRawData());
    }

    /**
     * Returns null when no engine exists; otherwise it wraps the native byte array in a
     * CaptureDecisionInfo and logs it.
     */
    public CaptureDecisionInfo getCaptureDecisionInfo() {
        if (nativeEngine <= 0)
            return null;

        final byte[] rawData = getCaptureDecisionInfo(nativeEngine);
        final CaptureDecisionInfo rst = new CaptureDecisionInfo(rawData);
        Log.d(TAG, "getCaptureDecisionInfo() - Capture decision info : ", rst);
        return rst;
    }

    /**
     * The native side writes the result into the caller's capturedImage array and reports success
     * as a boolean.
     */
    public boolean getCaptureResult(byte[] capturedImage) {
        return getCaptureResult(nativeEngine, capturedImage);
    }

    /**
     * Copies the NCF resource again on every call and overwrites any older file. Copy failures are
     * only logged, so the native engine is still created and the method always returns true.
     */
    public boolean initialize() {
        final String ncfFileName = "iso617_4608x3456.ncf";
        final String ncfFilePath = BaseApplication.current().getFilesDir().getAbsolutePath()
                + "/" + ncfFileName;

        final File ncfFile = new File(ncfFilePath);
        try {
            // An existing file is left alone here; the output stream below truncates it anyway,
            // because it opens with append set to false.
            if (!ncfFile.exists())
                ncfFile.createNewFile();
        } catch (Throwable e) {
            Log.e(TAG, "initialize() - Error to create ISO 617 file", e);
        }

        // Copy the bundled NCF resource to a file so the native engine can read it by path
        try (final InputStream is = BaseApplication.current().getResources().openRawResource(R.raw.iso617_4608x3456);
             final FileOutputStream os = new FileOutputStream(ncfFile, false)) {
            final byte[] buffer = new byte[4096];
            int read = 0;
            // read() returns -1 at end of stream, which ends the loop; each chunk writes only the
            // bytes actually read.
            while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            Log.e(TAG, "initialize() - Error to write ISO 617 file", e);
        }

        // The handle must exist before setNcfFilePath, which takes it as its first argument.
        nativeEngine = initializeNative();
        Log.d(TAG, "initialize() - Set NCF file path : ", ncfFilePath);
        setNcfFilePath(nativeEngine, ncfFilePath);
        return true;
    }

    /**
     * Safe to call more than once: zeroing the handle makes a second release skip the native call
     * and turns the guarded update methods into no-ops.
     */
    public boolean release() {
        if (nativeEngine > 0) {
            releaseNative(nativeEngine);
            nativeEngine = 0;
        }
        return true;
    }

    public void updateGyroInfo(float degX, float degY, float degZ) {
        if (nativeEngine > 0)
            updateGyroInfo(nativeEngine, degX, degY, degZ);
    }

    /**
     * Silently does nothing when there is no engine or verifyMetadata fails, so the native side
     * keeps its previous metadata.
     */
    public void updateMetadata(Bundle metadata) {
        if (nativeEngine <= 0 || !verifyMetadata(metadata))
            return;

        // These reads use no defaults, because verifyMetadata has already rejected missing keys
        // through its -1 defaults and null array checks.
        final int aeState = metadata.getInt(METADATA_AE_STATE);
        final byte aecSettled = metadata.getByte(METADATA_AEC_SETTLED);
        final float drcGain = metadata.getFloat(METADATA_DRC_GAIN);
        final int exposureTime = metadata.getInt(METADATA_EXPOSURE_TIME);
        final int frameId = metadata.getInt(METADATA_FRAME_ID);
        final int[] histData = metadata.getIntArray(METADATA_HIST_DATA);
        final int isoValue = metadata.getInt(METADATA_ISO_VALUE);
        final float[] legacyYStats = metadata.getFloatArray(METADATA_LEGACY_Y_STATS);
        final float[] regionLuma = metadata.getFloatArray(METADATA_REGION_LUMA);
        final byte[] sensorName = metadata.getByteArray(METADATA_SENSOR_NAME);
        final int snapshotIndicator = metadata.getInt(METADATA_SNAPSHOT_INDICATOR);
        final int snapshotMode = metadata.getInt(METADATA_SNAPSHOT_MODE);
        final int touchEvIndicator = metadata.getInt(METADATA_TOUCH_EV_INDICATOR);
        final float zoomFactor = metadata.getFloat(METADATA_ZOOM_FACTOR);

        // Field order follows the native metadata structure layout
        final int structSize = getMetadataInfoStructureSize(nativeEngine);
        // A direct buffer in native byte order lets native code read the ints and floats in place,
        // without byte swapping.
        final ByteBuffer bytes = ByteBuffer.allocateDirect(structSize).order(ByteOrder.nativeOrder());

        // 3072 region luma floats take the first 12288 bytes.
        for (int i = 0; i < regionLuma.length; ++i)
            bytes.putFloat(regionLuma[i]);

        // The settled flag is widened from a byte to a 4-byte int to match the native field width.
        bytes.putInt(aecSettled);
        bytes.putInt(snapshotIndicator);
        bytes.putInt(touchEvIndicator);

        // 256 legacy Y stat floats, then 256 histogram ints, take 1024 bytes each.
        for (int i = 0; i < legacyYStats.length; ++i)
            bytes.putFloat(legacyYStats[i]);

        for (int i = 0; i < histData.length; ++i)
            bytes.putInt(histData[i]);

        bytes.putInt(isoValue);
        bytes.putInt(exposureTime);
        bytes.putInt(frameId);
        bytes.putFloat(drcGain);
        bytes.putInt(snapshotMode);

        // Writes exactly 8 bytes. A 5-byte name is followed by 3 zero bytes, and a name longer
        // than 8 bytes is cut to its first 8.
        final int sensorNameSize = 8;
        for (int i = 0; i < sensorNameSize; ++i) {
            if (i < sensorName.length)
                bytes.put(sensorName[i]);
            else
                bytes.put((byte) 0);
        }

        // The last two fields are the zoom factor and the AE state, which makes the buffer end at
        // 14384 bytes.
        bytes.putFloat(zoomFactor);
        bytes.putInt(aeState);

        updateMetadata(nativeEngine, bytes);
    }

    /**
     * Exact array lengths verifyMetadata demands for the legacy Y stats and region luma arrays.
     */
    private static final int LEGACY_Y_STATS_SIZE = 256;
    private static final int REGION_LUMA_SIZE = 3072;
    private static final int SENSOR_NAME_SIZE = 8;

    /**
     * Defaults of -1 make a missing scalar key fail the same way as a negative value, and missing
     * arrays come back null. Checks run in order, and only the first failing field is logged
     * before false is returned.
     */
    private boolean verifyMetadata(Bundle metadata) {
        final int aeState = metadata.getInt(METADATA_AE_STATE, -1);
        final byte aecSettled = metadata.getByte(METADATA_AEC_SETTLED, (byte) -1);
        final float drcGain = metadata.getFloat(METADATA_DRC_GAIN, -1);
        final int exposureTime = metadata.getInt(METADATA_EXPOSURE_TIME, -1);
        final int frameId = metadata.getInt(METADATA_FRAME_ID, -1);
        final int[] histData = metadata.getIntArray(METADATA_HIST_DATA);
        final int isoValue = metadata.getInt(METADATA_ISO_VALUE, -1);
        final float[] legacyYStats = metadata.getFloatArray(METADATA_LEGACY_Y_STATS);
        final float[] regionLuma = metadata.getFloatArray(METADATA_REGION_LUMA);
        final byte[] sensorName = metadata.getByteArray(METADATA_SENSOR_NAME);
        final int snapshotIndicator = metadata.getInt(METADATA_SNAPSHOT_INDICATOR, -1);
        final int snapshotMode = metadata.getInt(METADATA_SNAPSHOT_MODE, -1);
        final int touchEvIndicator = metadata.getInt(METADATA_TOUCH_EV_INDICATOR, -1);
        final float zoomFactor = metadata.getFloat(METADATA_ZOOM_FACTOR, -1);

        if (aeState < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid AE state : " + aeState);
            return false;
        }
        if (aecSettled < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid AEC settled : " + aecSettled);
            return false;
        }
        if (drcGain < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid DRC gain : " + drcGain);
            return false;
        }
        if (exposureTime < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid exposure time : " + exposureTime);
            return false;
        }
        if (frameId < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid frame id : " + frameId);
            return false;
        }
        // A histogram of 255 or 257 entries is rejected here, because the native layout needs
        // exactly 256.
        if (histData == null || histData.length != HISTOGRAM_SIZE) {
            Log.w(TAG, "verifyMetadata() - Invalid histogram, size : "
                    + (histData != null ? histData.length : 0) + ", data : " + Arrays.toString(histData));
            return false;
        }
        if (isoValue < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid ISO value : " + isoValue);
            return false;
        }
        if (legacyYStats == null || legacyYStats.length != LEGACY_Y_STATS_SIZE) {
            Log.w(TAG, "verifyMetadata() - Invalid legacy Y stats, size : "
                    + (legacyYStats != null ? legacyYStats.length : 0)
                    + ", data : " + Arrays.toString(legacyYStats));
            return false;
        }
        if (regionLuma == null || regionLuma.length != REGION_LUMA_SIZE) {
            Log.w(TAG, "verifyMetadata() - Invalid region luma, size : "
                    + (regionLuma != null ? regionLuma.length : 0) + ", data : " + Arrays.toString(regionLuma));
            return false;
        }
        // Only null is rejected; any length is accepted, since updateMetadata pads or cuts the
        // name to 8 bytes.
        if (sensorName == null) {
            Log.w(TAG, "verifyMetadata() - Invalid sensor name : " + Arrays.toString(sensorName));
            return false;
        }
        if (snapshotIndicator < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid snapshot indicator : " + snapshotIndicator);
            return false;
        }
        if (snapshotMode < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid snapshot mode : " + snapshotMode);
            return false;
        }
        if (touchEvIndicator < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid touch EV indicator : " + touchEvIndicator);
            return false;
        }
        // All checks passed, so updateMetadata can read every key without defaults.
        if (zoomFactor < 0) {
            Log.w(TAG, "verifyMetadata() - Invalid zoom factor : " + zoomFactor);
            return false;
        }
        return true;
    }
}
