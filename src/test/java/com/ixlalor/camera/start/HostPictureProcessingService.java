package com.ixlalor.camera.start;

import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import com.ixlalor.camera.next.media.ByteArrayImage;
import com.ixlalor.camera.next.media.IONImage;
import com.ixlalor.camera.next.media.Image;
import com.ixlalor.camera.next.media.ImagePlane;
import com.ixlalor.camera.next.media.SharedMemoryImage;
import com.ixlalor.camera.pictureprocessing.IPictureProcessingCallback;
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService;
import com.ixlalor.camera.pictureprocessing.PictureProcessing;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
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
 * a separate package on the vendor's phone that the OP camera core binds to): it does the host's part
 * plainly. Activation gives a token; a capture decision is answered as succeeded with no decided
 * parameters; a processing keeps the frames added to it and, when asked to process them, hands the
 * first one back as the picture (encoded as JPEG when that is the output format asked for, as grey
 * from its luma), then reports the processing completed. Calls to the callbacks come from the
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
        Thread t = new Thread(r, "Picture processing service");
        t.setDaemon(true);
        return t;
    });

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
     * Calls received so far, e.g. {@code activate}, {@code createProcessing(ID)}.
     * @return Calls in order.
     */
    public List<String> getCalls() {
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
        return r.maxMemory() - (r.totalMemory() - r.freeMemory());
    }

    @Override
    public boolean decideCaptureParams(String id, Bundle params, Bundle tag) {
        this.calls.add("decideCaptureParams(" + id + ")");
        Bundle tagCopy = tag != null ? new Bundle(tag) : new Bundle();
        this.thread.execute(() -> {
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onCaptureParamsDecisionCompleted(id, PictureProcessing.RESULT_SUCCEEDED, new Bundle(), tagCopy));
        });
        return true;
    }

    @Override
    public boolean createProcessing(String id, Bundle params) {
        if (id == null)
            return false;
        this.calls.add("createProcessing(" + id + ")");
        this.processing.put(id, new Processing(params != null ? new Bundle(params) : new Bundle()));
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
                if (!p.frames.isEmpty())
                    picture = picture(p.frames.get(0), p.params.getInt(PictureProcessing.PARAM_OUTPUT_FORMAT, ImageFormat.JPEG));
            } catch (RuntimeException e) {
                picture = null;
            }
            for (IPictureProcessingCallback c : this.callbacks) {
                SharedMemoryImage copy = picture != null ? new SharedMemoryImage(picture) : null;
                call(() -> c.onPictureProcessed(id, copy, new Bundle()));
            }
            if (picture != null) {
                this.pictureHandedBack = picture.getFormat() == ImageFormat.JPEG ? bytes(picture) : null;
                picture.release();
            }
            int result = picture != null ? PictureProcessing.RESULT_SUCCEEDED : PictureProcessing.RESULT_FAILED;
            for (IPictureProcessingCallback c : this.callbacks)
                call(() -> c.onProcessingCompleted(id, result, new Bundle()));
            this.release(id);
        });
        return true;
    }

    @Override
    public boolean cancelProcessing(String id) {
        if (id == null || !this.processing.containsKey(id))
            return false;
        this.calls.add("cancelProcessing(" + id + ")");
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
            File file = File.createTempFile("watermark-", ".nv21");
            file.deleteOnExit();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void deleteWatermark(String id) {
        this.calls.add("deleteWatermark(" + id + ")");
    }

    // Drop a processing and its frames.
    private void release(String id) {
        Processing p = this.processing.remove(id);
        if (p != null) {
            for (Image frame : p.frames)
                frame.release();
        }
    }

    // The frame as the picture in the given output format: as it is, or a JPEG of its luma.
    private static Image picture(Image frame, int outputFormat) {
        if (frame.getFormat() == outputFormat || outputFormat != ImageFormat.JPEG)
            return new ByteArrayImage(frame);
        int w = frame.getWidth();
        int h = frame.getHeight();
        ImagePlane luma = frame.getPlanes().get(0);
        ByteBuffer y = luma.getBuffer().duplicate();
        BufferedImage grey = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] row = new byte[w];
        for (int r = 0; r < h; r++) {
            for (int x = 0; x < w; x++)
                row[x] = y.get(r * luma.getRowStride() + x * luma.getPixelStride());
            grey.getRaster().setDataElements(0, r, w, 1, row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(grey, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG not written", e);
        }
        return new ByteArrayImage(ImageFormat.JPEG, w, h, frame.getTimestamp(), out.toByteArray());
    }

    // The data of a one-plane picture.
    private static byte[] bytes(Image picture) {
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

    /** A processing: its parameters and input frames. */
    private static final class Processing {
        final Bundle params;
        final List<Image> frames = new CopyOnWriteArrayList<>();

        Processing(Bundle params) {
            this.params = params;
        }
    }
}
