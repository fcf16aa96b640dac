package com.ixlalor.camera.start;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Rational;
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata;
import com.ixlalor.camera.next.media.ByteArrayImage;
import com.ixlalor.camera.next.media.IONImage;
import com.ixlalor.camera.next.media.Image;
import com.ixlalor.camera.next.media.ImagePlane;
import com.ixlalor.camera.next.media.SharedMemoryImage;
import com.ixlalor.camera.pictureprocessing.IPictureProcessingCallback;
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService;
import com.ixlalor.camera.pictureprocessing.PictureProcessing;
import com.ixlalor.util.MutableSize;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the vendor's picture-processing service ({@code com.ixlalor.camera.pictureprocessing},
 * a separate package on the vendor's phone that the OP camera core binds to): it does the service's part
 * plainly. Activation gives a token. A capture decision answers the HDR decision the app asks for
 * ({@code HdrMode} on, or auto where the preview result's AEC statistics do not report the scene as not
 * HDR, {@code com.qti.stats_control.hdr_detected} 0; the host's camera reports no such statistics):
 * three frames at -1, 0 and +1 EV in the compensation steps of the camera the decision processing was
 * created for, else no HDR. A processing keeps the frames added to it and, when asked to process them,
 * makes the picture by its units: the mean of the bracket's frames for HDR (else the first frame), with
 * the app's watermark image for the picture's size blended in at its bounds for Watermark; it hands the
 * picture back (encoded as JPEG when that is the output format asked for), then reports the processing
 * completed. {@link #createWatermark} hands out a file for the app to write a watermark image into (NV21
 * followed by its alpha laid out as NV21), kept by ID until deleted. Calls to the callbacks come from the
 * service's own thread, as from another process; each callback gets its own copy of a picture.
 */
public final class HostPictureProcessingService extends IPictureProcessingService.Stub {

    /** Callbacks registered. */
    private final List<IPictureProcessingCallback> callbacks = new CopyOnWriteArrayList<>();

    /** Tokens of the activations not yet deactivated. */
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

    /** Processing by ID: parameters given at creation and the frames added. */
    private final Map<String, Processing> processing = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Calls received, in order, as "name(id)". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** The service's thread, which calls the callbacks back. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a task still queued or running never keeps the test JVM from exiting.
        Thread t = new Thread(r, "Picture processing service");
        t.setDaemon(true);
        return t;
    });

    /** Watermark images the app created, by ID. */
    private final Map<String, File> watermarks = new java.util.concurrent.ConcurrentHashMap<>();

    /** Bounds of the last watermark blended into a picture, or null. */
    private volatile Rect watermarkApplied;

    /** The last picture handed back, if a JPEG, or null. */
    private volatile byte[] pictureHandedBack;

    /**
     * The last picture handed back as processed, if a JPEG.
     * @return JPEG data, or null.
     */
    public byte[] getPictureHandedBack() {
        return this.pictureHandedBack;
    }

    /**
     * The watermark image the app wrote for an ID.
     * @param id Watermark ID.
     * @return Its data (NV21 followed by its alpha laid out as NV21), or null if none was created.
     * @throws IOException If it cannot be read.
     */
    public byte[] getWatermark(String id) throws IOException {
        File file = this.watermarks.get(id);
        return file != null ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Bounds at which the last watermark was blended into a picture.
     * @return Bounds, or null if none was.
     */
    public Rect getWatermarkApplied() {
        return this.watermarkApplied;
    }

    /**
     * Calls received so far, e.g. {@code activate}, {@code createProcessing(ID)}.
     * @return Calls in order.
     */
    public List<String> getCalls() {
        // Copied under the list's own lock, so a call recorded from another thread never lands in
        // the middle of the copy.
        synchronized (this.calls) {
            return new ArrayList<>(this.calls);
        }
    }

    @Override
    public int getVersion() {
        return PictureProcessing.VERSION_1;
    }

    @Override
    public String activate(Bundle params) {
        String token = UUID.randomUUID().toString();
        this.tokens.add(token);
        this.calls.add("activate");
        return token;
    }

    @Override
    public void deactivate(String token) {
        this.tokens.remove(token);
        this.calls.add("deactivate");
    }

    @Override
    public boolean registerCallback(IPictureProcessingCallback callback) {
        // A null callback is refused (false). One already registered is kept once and still
        // reported as registered (true).
        if (callback == null || this.callbacks.contains(callback))
            return callback != null;
        return this.callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IPictureProcessingCallback callback) {
        this.callbacks.remove(callback);
    }

    @Override
    public long getFreeMemoryUsageBytes() {
        Runtime r = Runtime.getRuntime();
        // Headroom before the heap limit. For example, max 512 MB, total 256 MB and free 100 MB
        // give 512 - 156 = 356 MB.
        return r.maxMemory() - (r.totalMemory() - r.freeMemory());
    }

    @Override
    public boolean decideCaptureParams(String id, Bundle params, Bundle tag) {
        // An unknown or null ID still gets a decision, with no HDR in it, and the call still
        // reports success.
        Processing p = id != null ? this.processing.get(id) : null;
        Bundle decision = new Bundle();
        int hdrMode = params != null ? params.getInt(PictureProcessing.PARAM_HDR_MODE, 0) : 0;
        // HdrMode 2 always brackets, and 1 brackets unless the scene is reported not HDR. Without
        // a bracket (no usable compensation step or range at creation) there is never HDR.
        if (p != null && p.bracket != null && (hdrMode == 2 || (hdrMode == 1 && !isNotHdrScene(params)))) {
            decision.putInt(PictureProcessing.PARAM_HDR_SUGGESTION, 1);
            decision.putInt(PictureProcessing.PARAM_FRAME_COUNT, p.bracket.length);
            decision.putIntArray(PictureProcessing.PARAM_EXPOSURE_COMPENSATION_STEP_LIST, p.bracket);
        }
        // The bracket is read only when the decision is not empty, which needs p to be non-null.
        this.calls.add("decideCaptureParams(" + id + ")" + (decision.isEmpty() ? "" : " HDR " + Arrays.toString(p.bracket)));
        // The tag is copied now because the callbacks run later on the service thread. Each
        // callback also gets its own copy of the decision.
        Bundle tagCopy = tag != null ? new Bundle(tag) : new Bundle();
        this.thread.execute(() -> {
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onCaptureParamsDecisionCompleted(id, PictureProcessing.RESULT_SUCCEEDED, new Bundle(decision), tagCopy));
        });
        return true;
    }

    // Whether the preview's AEC reports the scene as not HDR (its result is readable during the call only).
    private static boolean isNotHdrScene(Bundle params) {
        Object result = params.getParcelable(PictureProcessing.PARAM_CAPTURE_RESULT);
        Integer detected = result instanceof NativeCameraMetadata ? ((NativeCameraMetadata) result).getEntry("com.qti.stats_control.hdr_detected", Integer.class) : null;
        // A missing entry counts as a possible HDR scene, so auto mode brackets on the host.
        return detected != null && detected == 0;
    }

    @Override
    public boolean createProcessing(String id, Bundle params) {
        if (id == null)
            return false;
        // The parameters are copied, so later changes by the caller do not reach the processing.
        // The bracket is fixed here, from the characteristics given at creation.
        Processing p = new Processing(params != null ? new Bundle(params) : new Bundle());
        List<String> units = p.params.getStringArrayList(PictureProcessing.PARAM_PICTURE_PROCESSING_UNIT_LIST);
        this.calls.add("createProcessing(" + id + ")" + (units != null ? " " + units : ""));
        this.processing.put(id, p);
        this.thread.execute(() -> {
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onProcessingCreated(id, new Bundle()));
        });
        return true;
    }

    @Override
    public boolean updateProcessing(String id, Bundle params) {
        Processing p = id != null ? this.processing.get(id) : null;
        if (p == null)
            return false;
        this.calls.add("updateProcessing(" + id + ")");
        if (params != null)
            p.params.putAll(params);
        return true;
    }

    @Override
    public boolean addInputFrame(String id, SharedMemoryImage frame, Bundle params) {
        return this.add(id, frame);
    }

    @Override
    public boolean addIONInputFrame(String id, IONImage frame, Bundle params) {
        return this.add(id, frame);
    }

    // Keep a copy of an input frame (a binder call hands the service its own).
    private boolean add(String id, Image frame) {
        Processing p = id != null ? this.processing.get(id) : null;
        if (p == null || frame == null)
            return false;
        this.calls.add("addInputFrame(" + id + ")");
        // Frames are kept in the order added. The first sets the size and timestamp and is the
        // picture when there is no HDR.
        p.frames.add(new ByteArrayImage(frame));
        return true;
    }

    @Override
    public boolean processInputFrames(String id, Bundle params) {
        Processing p = id != null ? this.processing.get(id) : null;
        if (p == null)
            return false;
        this.calls.add("processInputFrames(" + id + ")");
        this.thread.execute(() -> {
            Image picture = null;
            try {
                // With no frames there is no picture: callbacks get null and the processing
                // completes as failed.
                if (!p.frames.isEmpty())
                    picture = this.picture(id, p);
            } catch (RuntimeException | IOException e) {
                android.util.Log.w("PictureProcessing", "processInputFrames() - Failed to process " + id, e);
                picture = null;
            }
            for (IPictureProcessingCallback c : this.callbacks) {
                // One copy per callback, all made before the picture is released below.
                SharedMemoryImage copy = picture != null ? new SharedMemoryImage(picture) : null;
                call(() -> c.onPictureProcessed(id, copy, new Bundle()));
            }
            if (picture != null) {
                // Set only after the callbacks have run. An NV21 picture clears it.
                this.pictureHandedBack = picture.getFormat() == ImageFormat.JPEG ? bytes(picture) : null;
                picture.release();
            }
            int result = picture != null ? PictureProcessing.RESULT_SUCCEEDED : PictureProcessing.RESULT_FAILED;
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onProcessingCompleted(id, result, new Bundle()));
            // Dropped only after completion is reported, so the frames stay alive while the
            // picture is made.
            this.release(id);
        });
        return true;
    }

    @Override
    public boolean cancelProcessing(String id) {
        if (id == null || !this.processing.containsKey(id))
            return false;
        this.calls.add("cancelProcessing(" + id + ")");
        // Frames are released at once on the caller's thread. The cancellation is reported later,
        // from the service thread.
        this.release(id);
        this.thread.execute(() -> {
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onProcessingCompleted(id, PictureProcessing.RESULT_CANCELLED, new Bundle()));
        });
        return true;
    }

    @Override
    public ParcelFileDescriptor createWatermark(String id, Bundle params) {
        this.calls.add("createWatermark(" + id + ")");
        try {
            File file = File.createTempFile("watermark-", ".nv21a");
            // The file is removed when the JVM exits even if it is never deleted.
            file.deleteOnExit();
            File old = this.watermarks.put(id, file);
            // A second create for an ID replaces its file and deletes the old one, so the app
            // writes into a fresh empty file.
            if (old != null)
                old.delete();
            // Read-write so the app can write the image through the descriptor. The service reads
            // it back by path.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void deleteWatermark(String id) {
        this.calls.add("deleteWatermark(" + id + ")");
        // ConcurrentHashMap rejects a null key, hence the check.
        File file = id != null ? this.watermarks.remove(id) : null;
        if (file != null)
            file.delete();
    }

    // Drop a processing and its frames.
    private void release(String id) {
        Processing p = this.processing.remove(id);
        if (p != null) {
            for (Image frame : p.frames)
                frame.release();
        }
    }

    // The picture of a processing's frames by its units, in the output format asked for: JPEG or NV21
    // made from NV21 data, else the first frame as it is.
    private Image picture(String id, Processing p) throws IOException {
        Image frame = p.frames.get(0);
        // Without an output format given, the picture is JPEG.
        int format = p.params.getInt(PictureProcessing.PARAM_OUTPUT_FORMAT, ImageFormat.JPEG);
        List<String> units = p.params.getStringArrayList(PictureProcessing.PARAM_PICTURE_PROCESSING_UNIT_LIST);
        if (units == null)
            units = Collections.emptyList();
        int w = frame.getWidth();
        int h = frame.getHeight();
        // Any other output format, or a frame with no NV21 data, gets a copy of the first frame
        // that no unit touches.
        if ((format != ImageFormat.JPEG && format != ImageFormat.NV21) || nv21(frame) == null)
            return new ByteArrayImage(frame);
        StringBuilder done = new StringBuilder();
        byte[] nv21;
        // HDR needs at least two frames. A single frame is used as it is.
        if (units.contains("HDR") && p.frames.size() > 1) {
            // the bracket's frames merged: each sample the mean of the frames'
            int[] sum = new int[w * h * 3 / 2];
            for (Image f : p.frames) {
                byte[] data = nv21(f);
                for (int i = 0; i < sum.length; i++)
                    sum[i] += data[i] & 0xff;
            }
            nv21 = new byte[sum.length];
            for (int i = 0; i < sum.length; i++)
                nv21[i] = (byte) (sum[i] / p.frames.size());
            done.append(" HDR of ").append(p.frames.size()).append(" frames ")
                    .append(Arrays.toString(p.params.getIntArray(PictureProcessing.PARAM_EXPOSURE_COMPENSATION_STEP_LIST)));
        } else {
            // nv21() returns a new array, so blending below never alters a kept frame.
            nv21 = nv21(frame);
        }
        if (units.contains("Watermark")) {
            List<String> ids = p.params.getStringArrayList(PictureProcessing.PARAM_WATERMARK_ID_LIST);
            List<Rect> bounds = p.params.getParcelableArrayList(PictureProcessing.PARAM_WATERMARK_BOUNDS_LIST);
            List<MutableSize> sizes = p.params.getParcelableArrayList(PictureProcessing.PARAM_WATERMARK_PICTURE_SIZE_LIST);
            // Only the first watermark whose picture size equals this picture's, whose file exists
            // and whose bounds fit is blended. The rest are skipped.
            for (int i = 0; ids != null && bounds != null && sizes != null && i < ids.size(); i++) {
                File file = this.watermarks.get(ids.get(i));
                if (sizes.get(i).getWidth() == w && sizes.get(i).getHeight() == h && file != null && blend(nv21, w, h, Files.readAllBytes(file.toPath()), bounds.get(i))) {
                    this.watermarkApplied = new Rect(bounds.get(i));
                    done.append(" watermark ").append(ids.get(i)).append(" at ").append(bounds.get(i).toShortString());
                    break;
                }
            }
        }
        this.calls.add("picture(" + id + ")" + done);
        // Either format takes the first frame's timestamp.
        if (format == ImageFormat.NV21)
            return new ByteArrayImage(ImageFormat.NV21, w, h, frame.getTimestamp(), nv21);
        return new ByteArrayImage(ImageFormat.JPEG, w, h, frame.getTimestamp(), jpeg(nv21, w, h));
    }

    // The frame's samples as NV21 (Y, then V and U interleaved at half resolution), or null for a format with none.
    private static byte[] nv21(Image frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        List<ImagePlane> planes = frame.getPlanes();
        // NV21 size is a full-size Y plus half as much chroma. For example, 4000 x 3000 gives
        // 12,000,000 + 6,000,000 = 18,000,000 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        if (frame.getFormat() == ImageFormat.NV21 && planes.size() == 1) {
            // Duplicated so the frame's own buffer position does not move. A shorter buffer leaves
            // the rest zero.
            ByteBuffer data = planes.get(0).getBuffer().duplicate();
            data.rewind();
            data.get(nv21, 0, Math.min(nv21.length, data.remaining()));
        } else if (frame.getFormat() == ImageFormat.YUV_420_888 && planes.size() == 3) {
            // Plane 2 (V) goes to the even chroma offsets and plane 1 (U) to the odd ones, giving
            // NV21's V-first order.
            copy(planes.get(0), w, h, nv21, 0, w, 1);
            copy(planes.get(2), w / 2, h / 2, nv21, w * h, w, 2);
            copy(planes.get(1), w / 2, h / 2, nv21, w * h + 1, w, 2);
        } else {
            return null;
        }
        return nv21;
    }

    // Copy a plane's samples into an array at the given offset, row stride and sample stride.
    private static void copy(ImagePlane plane, int w, int h, byte[] to, int offset, int rowStride, int stride) {
        // Absolute reads by the plane's own strides, so row padding and a pixel stride of 2 both
        // come out packed.
        ByteBuffer data = plane.getBuffer().duplicate();
        for (int r = 0; r < h; r++) {
            for (int x = 0; x < w; x++)
                to[offset + r * rowStride + x * stride] = data.get(r * plane.getRowStride() + x * plane.getPixelStride());
        }
    }

    // Blend a watermark image (NV21 followed by its alpha laid out as NV21) into an NV21 picture at the bounds.
    static boolean blend(byte[] nv21, int w, int h, byte[] watermark, Rect bounds) {
        int ww = bounds.width();
        int wh = bounds.height();
        // Offset of the alpha, which follows the colour data in the same layout. For example, 100
        // x 50 bounds give 7500, so the file must hold at least 15,000 bytes.
        int alpha = ww * wh * 3 / 2;
        // Empty bounds, bounds outside the picture or too little data blend nothing and return
        // false, so the next watermark is tried.
        if (ww <= 0 || wh <= 0 || watermark.length < alpha * 2 || bounds.left < 0 || bounds.top < 0 || bounds.right > w || bounds.bottom > h)
            return false;
        for (int y = 0; y < wh; y++) {
            for (int x = 0; x < ww; x++) {
                int px = bounds.left + x;
                int py = bounds.top + y;
                mix(nv21, py * w + px, watermark, y * ww + x, alpha);
                // One V,U pair covers a 2 x 2 block, and it is blended once, at the block's
                // top-left pixel.
                if ((py & 1) == 0 && (px & 1) == 0) {
                    for (int c = 0; c < 2; c++)
                        mix(nv21, w * h + (py / 2) * w + px + c, watermark, ww * wh + (y / 2) * ww + (x & ~1) + c, alpha);
                }
            }
        }
        return true;
    }

    // Mix one watermark sample over one picture sample by the watermark's alpha.
    private static void mix(byte[] picture, int at, byte[] watermark, int from, int alphaOffset) {
        int a = watermark[alphaOffset + from] & 0xff;
        // Alpha 255 takes the watermark sample and 0 keeps the picture. For example, a = 128,
        // watermark 200 and picture 100 give (25600 + 12700) / 255 = 150.
        picture[at] = (byte) (((watermark[from] & 0xff) * a + (picture[at] & 0xff) * (255 - a)) / 255);
    }

    // An NV21 picture as JPEG (BT.601, full range, as JFIF).
    private static byte[] jpeg(byte[] nv21, int w, int h) throws IOException {
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Index of the V of this pixel's chroma pair: row y / 2 of the chroma area, column
                // rounded down to even. U follows at +1.
                int uv = w * h + (y / 2) * w + (x & ~1);
                double l = nv21[y * w + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                // For example, Y 128 with both chroma at 128 gives grey 128, 128, 128. Results
                // outside 0..255 are clamped.
                row[x] = clamp(l + 1.402 * v) << 16 | clamp(l - 0.344136 * u - 0.714136 * v) << 8 | clamp(l + 1.772 * u);
            }
            rgb.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }

    // A colour component in 0..255.
    private static int clamp(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    // The data of a one-plane picture.
    private static byte[] bytes(Image picture) {
        // Duplicate and rewind read the whole plane from its start without moving the picture's
        // own buffer.
        ByteBuffer data = picture.getPlanes().get(0).getBuffer().duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    // Call a callback, as a one-way binder call: its failure stays on its side, logged as the binder logs it.
    private static void call(RemoteCall c) {
        try {
            c.run();
        } catch (RemoteException | RuntimeException e) {
            android.util.Log.w("Binder", "Caught a RuntimeException from the binder stub implementation.", e);
        }
    }

    /** One call to a client's callback. */
    private interface RemoteCall {
        void run() throws RemoteException;
    }

    /** A processing: its parameters, input frames and, with the characteristics of its camera, the HDR bracket in compensation steps. */
    private static final class Processing {
        final Bundle params;
        /**
         * Copy-on-write because frames are added on binder threads while the service thread reads
         * them.
         */
        final List<Image> frames = new CopyOnWriteArrayList<>();
        final int[] bracket;

        Processing(Bundle params) {
            this.params = params;
            Object c = params.getParcelable(PictureProcessing.PARAM_CAMERA_CHARACTERISTICS);
            Rational step = c instanceof NativeCameraMetadata ? ((NativeCameraMetadata) c).getEntry("android.control.aeCompensationStep", Rational.class) : null;
            int[] range = c instanceof NativeCameraMetadata ? ((NativeCameraMetadata) c).getEntry("android.control.aeCompensationRange", int[].class) : null;
            // A zero numerator would divide by zero below, so it gives no bracket.
            if (step != null && step.getNumerator() > 0 && range != null && range.length == 2) {
                // Compensation steps per EV, the inverse of the step. A 1/3 EV step gives 3 and
                // the bracket {-3, 0, 3}, which a range of [-2, 2] clamps to {-2, 0, 2}.
                int ev = Math.round(step.getDenominator() / (float) step.getNumerator());
                this.bracket = new int[] { Math.max(-ev, range[0]), 0, Math.min(ev, range[1]) };
            } else {
                this.bracket = null;
            }
        }
    }
}
