package com.ixlalor.camera.start;

import com.ixlalor.sencerecognizedsdk.Lite;
import com.ixlalor.sencerecognizedsdk.NativeResult;
import com.ixlalor.sencerecognizedsdk.OPMGSCTypes;
import com.megvii.sencerecognizedsdk.MGSCResult;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of the scene detection SDK ({@code com.ixlalor.sencerecognizedsdk.Lite}, whose
 * library {@code libscene} does not ship): an engine is made from the two models it is given and has a
 * handle until released (the host's engine: version 0.0.0); its labels are the SDK's scene labels
 * ({@code OPMGSCTypes.LABELS}); detecting a frame checks the frame as the engine reads it (a live engine,
 * a YUV frame of the rows and chroma its size takes, or an RGB frame of its rows) and reports no scene and
 * no object, as the host has no classifier to run the models with (a frame that cannot be read: no result).
 */
@Implements(className = "com.ixlalor.sencerecognizedsdk.Lite", isInAndroidSdk = false)
public class HostSceneDetection {

    /** Last engine handle. */
    private static final AtomicLong ENGINES = new AtomicLong();

    /** Handles of the engines made and not released. */
    private static final Set<Long> LIVE = ConcurrentHashMap.newKeySet();

    @Implementation
    protected String[] getLabels() {
        // A copy, so a caller that changes the array leaves the SDK's labels as they are.
        return OPMGSCTypes.LABELS.clone();
    }

    @Implementation
    protected long createHandle(int ability, int inputType, int maxProcWidth, int maxProcHeight, byte[] lspModel, byte[] cloudModel,
            String typeDetectLabelFile, String labelsYaml, int deviceType) {
        // A missing or empty model makes no engine: 0 is the handle of none, and no real handle is
        // 0.
        if (lspModel == null || lspModel.length == 0 || cloudModel == null || cloudModel.length == 0)
            return 0;
        // Handles count up from 1 and are never reused, so a released handle stays dead.
        long handle = ENGINES.incrementAndGet();
        LIVE.add(handle);
        return handle;
    }

    @Implementation
    protected NativeResult detectVideo(long handle, int imageFormat, int width, int height, int stride, int rotateType, byte[] imgData) {
        boolean yuv = imageFormat == Lite.MGSC_IMAGE_TYPE_YUVNV21 || imageFormat == Lite.MGSC_IMAGE_TYPE_YUVNV12;
        // YUV has a full luma plane plus chroma of half its size: stride 640, height 480 gives
        // 460800 bytes; RGB gives 307200. Long keeps large frames from overflowing int.
        long size = yuv ? (long) stride * height * 3 / 2 : (long) stride * height;
        // A dead handle, an empty size or a frame shorter than its size gives no result at all,
        // not an empty one.
        if (!LIVE.contains(handle) || width <= 0 || height <= 0 || imgData == null || imgData.length < size)
            return null;
        NativeResult result = new NativeResult();
        result.results = new MGSCResult[0];
        result.rectResults = new NativeResult.RectResult[0];
        return result;
    }

    @Implementation
    protected long releaseHandle(long handle) {
        // A second release of the same handle, or one never made, returns -1.
        return LIVE.remove(handle) ? 0 : -1;
    }

    @Implementation
    protected int[] getVersion() {
        return new int[] { 0, 0, 0 };
    }
}
