package com.ixlalor.camera.start;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import com.ixlalor.camera.hardware.camera2.wrappers.MorphoPanoramaCameraImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the panorama engine's natives of {@code MorphoPanoramaCameraImpl} (the vendor's native
 * stitching engine, in the app's camera library, which does not ship), on any host. It joins the frames
 * it is given side by side, plainly: each NV21 frame, turned by the output rotation (90 degrees, the
 * sweep running along the frame's height), is placed where the gyroscope data it is given says the
 * phone points (the frame's height in pixels per its vertical view angle in degrees); the columns a
 * frame adds beyond those already covered, in the direction of the sweep, are kept. The first frame
 * starts the panorama at its left end (at its right end for a sweep to the left), as the direction of
 * a sweep left open is taken as the usual one, to the right. The output is as wide as the preferred
 * view angle at that scale and as high as the turned frame; the panorama made is the covered part. The
 * preview picture shows the covered part, in grey, scaled to its size. Ending in cancel mode makes no
 * panorama. There is no image registration: the frames are placed by the gyroscope alone.
 */
@Implements(className = "com.ixlalor.camera.hardware.camera2.wrappers.MorphoPanoramaCameraImpl", isInAndroidSdk = false)
public class HostPanoramaEngine {

    /** Direction parameters of the engine (the app's constants). */
    private static final int DIRECTION_VERTICAL_DOWN = 4, DIRECTION_HORIZONTAL_LEFT = 5;

    /** End mode that cancels the panorama (the app's constant). */
    private static final int END_MODE_CANCEL = 2;

    /** Engines by handle. */
    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();

    /** Next engine handle. */
    private static final AtomicLong NEXT_ENGINE = new AtomicLong(1);

    /** Frames attached and panorama made by the last engine, for the report, or null. */
    private static volatile String lastPanorama;

    /** One engine: its parameters, the sweep so far and the columns of the panorama. */
    private static final class Engine {
        int inputWidth, inputHeight, outputWidth, outputHeight;
        double pixelsPerDegree;
        boolean sweepToLeft;
        int previewWidth, previewHeight;
        /** Angle turned (degrees, positive to the left) and the time of the last gyroscope sample (ns). */
        double angle;
        long lastSampleTime;
        /** Position (output column) of the first frame and of the last frame; frames attached. */
        int start, position, frames;
        /** Covered output columns [low, high): each column's luma and chroma (an input row of each plane). */
        int low, high;
        final List<byte[]> luma = new ArrayList<>(), chroma = new ArrayList<>();
        /** Clipping rectangle of the panorama made: left, top, right, bottom. */
        final int[] clip = new int[4];
    }

    /**
     * Frames attached and the panorama made by the last engine.
     * @return Description such as "12 frames joined, panorama 3300x4000", or null if no engine ran.
     */
    static String lastPanorama() {
        return lastPanorama;
    }

    @Implementation
    protected long createNativeEngine() {
        // Handles start at 1, so 0 never names an engine.
        long handle = NEXT_ENGINE.getAndIncrement();
        ENGINES.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected boolean initializeNativeEngine(long handle, MorphoPanoramaCameraImpl.Params params) {
        Engine e = ENGINES.get(handle);
        if (e == null || params.getFrameVerticalViewAngle() <= 0)
            return false;
        e.inputWidth = params.getInputWidth();
        e.inputHeight = params.getInputHeight();
        // A downward vertical sweep counts as a sweep to the left. Every other direction,
        // including one left open, counts as to the right.
        e.sweepToLeft = params.getDirection() == DIRECTION_VERTICAL_DOWN || params.getDirection() == DIRECTION_HORIZONTAL_LEFT;
        // Frames are turned 90 degrees, so the input height runs along the sweep. For example,
        // 4000 rows over 50 degrees gives 80 pixels per degree.
        e.pixelsPerDegree = e.inputHeight / params.getFrameVerticalViewAngle();
        // For example, a preferred 180 degrees at 80 pixels per degree gives 14400 columns.
        e.outputWidth = (int) Math.round(params.getPreferredResultViewAngle() * e.pixelsPerDegree);
        // After the turn, the input width becomes the panorama's height.
        e.outputHeight = e.inputWidth;
        // A sweep to the left starts one frame's length from the right end, so its first frame
        // ends at the last column: 14400 - 4000 = 10400.
        e.start = e.sweepToLeft ? e.outputWidth - e.inputHeight : 0;
        lastPanorama = "0 frames joined";
        // Fails when the output is narrower than one turned frame.
        return e.outputWidth >= e.inputHeight;
    }

    @Implementation
    protected boolean startNative(long handle) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean getOutputImageSizeNative(long handle, int[] size) {
        Engine e = ENGINES.get(handle);
        if (e == null)
            return false;
        size[0] = e.outputWidth;
        size[1] = e.outputHeight;
        return true;
    }

    @Implementation
    protected boolean setPreviewImageSizeNative(long handle, int width, int height) {
        Engine e = ENGINES.get(handle);
        if (e == null)
            return false;
        e.previewWidth = width;
        e.previewHeight = height;
        return true;
    }

    /**
     * Turn the samples into the angle turned: each sample's rate about the phone's vertical axis
     * (values[1], rad/s) over the time since the sample before.
     */
    @Implementation
    protected boolean setGyroscopeDataNative(long handle, MorphoPanoramaCameraImpl.SensorData[] samples) {
        Engine e = ENGINES.get(handle);
        if (e == null)
            return false;
        for (MorphoPanoramaCameraImpl.SensorData sample : samples) {
            long time = sample.getTimestamp();
            double[] values = ReflectionHelpers.getField(sample, "values");
            // The first sample only sets the time. A sample not later than the one before adds no
            // angle. For example, 0.5 rad/s over 20 ms (2e7 ns) adds about 0.57 degrees.
            if (e.lastSampleTime > 0 && time > e.lastSampleTime)
                e.angle += Math.toDegrees(values[1]) * (time - e.lastSampleTime) / 1e9;
            e.lastSampleTime = time;
        }
        return true;
    }

    /**
     * Place a frame where the phone points and keep the columns it adds next to those covered, in the
     * direction of the sweep (none when it leaves a gap).
     */
    @Implementation
    protected boolean attachNative(long handle, byte[] nv21) {
        Engine e = ENGINES.get(handle);
        int w = e != null ? e.inputWidth : 0, h = e != null ? e.inputHeight : 0;
        // An NV21 frame holds w*h luma bytes plus half as many chroma bytes. For example,
        // 3000x4000 needs 18,000,000.
        if (e == null || nv21 == null || nv21.length < w * h * 3 / 2)
            return false;
        // a turn to the right (negative angle) moves the view to the right
        e.position = e.start + (int) Math.round(-e.angle * e.pixelsPerDegree);
        // The first frame starts an empty covered range at its own position, so the loop below
        // takes all h of its columns.
        if (e.frames == 0)
            e.low = e.high = e.position;
        if (!e.sweepToLeft || e.frames == 0) {
            // New columns run from the current high edge up to the frame's far edge. When the
            // frame starts beyond high (a gap), the condition fails at once and nothing is added.
            // Index in the lists stays column - low.
            for (int column = e.high; column >= e.position && column < e.position + h; column++, e.high++) {
                // Panorama column c is input row h-1-(c-position), so the frame's bottom row
                // becomes its leftmost column. With h=4000, column position takes row 3999.
                e.luma.add(row(nv21, w, h - 1 - (column - e.position), 0));
                // NV21 has one VU row for every two luma rows, starting after the w*h luma bytes.
                e.chroma.add(row(nv21, w, (h - 1 - (column - e.position)) / 2, w * h));
            }
        } else {
            // A sweep to the left prepends from low-1 downwards, so index 0 always stays column
            // low.
            for (int column = e.low - 1; column >= e.position && column < e.position + h; column--, e.low--) {
                e.luma.add(0, row(nv21, w, h - 1 - (column - e.position), 0));
                e.chroma.add(0, row(nv21, w, (h - 1 - (column - e.position)) / 2, w * h));
            }
        }
        e.frames++;
        lastPanorama = e.frames + " frames joined";
        return true;
    }

    // One row of a plane of an NV21 frame: turned by 90 degrees, a column of the panorama.
    private static byte[] row(byte[] nv21, int width, int row, int plane) {
        byte[] data = new byte[width];
        System.arraycopy(nv21, plane + row * width, data, 0, width);
        return data;
    }

    @Implementation
    protected boolean getCurrentCenterNative(long handle, double[] center) {
        Engine e = ENGINES.get(handle);
        if (e == null || e.frames == 0)
            return false;
        // The centre is the middle of the last frame placed, in output columns, and the middle of
        // the output's height.
        center[0] = e.position + e.inputHeight / 2.0;
        center[1] = e.outputHeight / 2.0;
        return true;
    }

    /**
     * Draw the covered part, as grey, into the preview picture of the preview size set.
     */
    @Implementation
    protected boolean updatePreviewImageNative(long handle, Bitmap bitmap) {
        Engine e = ENGINES.get(handle);
        if (e == null || e.luma.isEmpty())
            return false;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        for (int by = 0; by < bh; by++) {
            // Products are taken in long so large outputs cannot overflow an int.
            int row = (int) ((long) by * e.outputHeight / bh);
            for (int bx = 0; bx < bw; bx++) {
                int column = (int) ((long) bx * e.outputWidth / bw);
                // Pixels outside the covered columns stay 0, fully transparent.
                if (column >= e.low && column < e.low + e.luma.size()) {
                    int g = e.luma.get(column - e.low)[row] & 0xff;
                    pixels[by * bw + bx] = 0xff000000 | g << 16 | g << 8 | g;
                }
            }
        }
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        return true;
    }

    /**
     * End the sweep: the panorama is the covered part (an even number of columns), none when cancelled.
     */
    @Implementation
    protected boolean endNative(long handle, int mode, double hardwareDegree) {
        Engine e = ENGINES.get(handle);
        if (e == null)
            return false;
        // Clearing the low bit keeps an even width, e.g. 4001 becomes 4000, because each VU pair
        // of the output's chroma spans two columns.
        int width = e.luma.size() & ~1;
        if (mode == END_MODE_CANCEL || width == 0) {
            Arrays.fill(e.clip, 0);
        } else {
            e.clip[0] = e.low;
            e.clip[1] = 0;
            e.clip[2] = e.low + width;
            e.clip[3] = e.outputHeight;
        }
        lastPanorama = e.frames + " frames joined, " + (e.clip[2] > e.clip[0] ? "panorama " + (e.clip[2] - e.clip[0]) + "x" + e.clip[3] : "no panorama (" + (mode == END_MODE_CANCEL ? "cancelled" : "nothing covered") + ")");
        return true;
    }

    @Implementation
    protected boolean getClippingRectNative(long handle, int[] rect) {
        Engine e = ENGINES.get(handle);
        if (e == null)
            return false;
        System.arraycopy(e.clip, 0, rect, 0, 4);
        return true;
    }

    /**
     * The panorama's part within the given rectangle, as NV21.
     */
    @Implementation
    protected boolean getOutputImageNative(long handle, byte[] image, int left, int top, int right, int bottom) {
        Engine e = ENGINES.get(handle);
        int width = right - left, height = bottom - top;
        // The rectangle has to lie within the covered columns and the output's height, and the
        // buffer has to hold it as NV21.
        if (e == null || image == null || left < e.low || right > e.low + e.luma.size() || top < 0 || bottom > e.outputHeight
                || width <= 0 || height <= 0 || image.length < width * height * 3 / 2)
            return false;
        for (int x = 0; x < width; x++) {
            byte[] y = e.luma.get(left - e.low + x);
            for (int r = 0; r < height; r++)
                image[r * width + x] = y[top + r];
            byte[] vu = e.chroma.get(left - e.low + x);
            // Chroma is written only on even columns, from that column's chroma row, as one V and
            // U pair for it and the next. With top=0 and r=3, it takes bytes 6 and 7 of the row.
            for (int r = 0; x % 2 == 0 && r < height / 2; r++) {
                int at = width * height + r * width + x;
                int from = (top / 2 + r) * 2;
                image[at] = vu[from];
                image[at + 1] = vu[from + 1];
            }
        }
        return true;
    }

    @Implementation
    protected boolean deinitializeNative(long handle) {
        // Later calls with this handle fail. The last report stays.
        return ENGINES.remove(handle) != null;
    }

    // The engine's settings, which this stand-in takes and does not use.

    @Implementation
    protected boolean setMotionDetectionModeNative(long handle, MorphoPanoramaCameraImpl.MotionDetectionMode mode) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setShrinkRatioNative(long handle, double ratio) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setDrawThresholdNative(long handle, double threshold) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setUnsharpStrengthNative(long handle, int strength) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setSeamSearchRatioNative(long handle, double ratio) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setRotationRatioNative(long handle, double ratio) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setNoiseReductionParamNative(long handle, int mode) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setZRotationCoeffNative(long handle, double coefficient) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setUseLuminanceCorrectionNative(long handle, boolean enabled) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setCalcseamPixnumNative(long handle, int pixels) {
        return ENGINES.containsKey(handle);
    }

    @Implementation
    protected boolean setUseDeformNative(long handle, boolean enabled) {
        return ENGINES.containsKey(handle);
    }
}
