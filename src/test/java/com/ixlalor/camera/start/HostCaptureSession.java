package com.ixlalor.camera.start;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device's frames: Robolectric's capture session accepts requests but never
 * calls back, while a device's session reports each frame it captures. This one reports a frame
 * (started, then completed with a settled result) for each request of a single capture or a burst, in
 * order, then its sequence completed, and one every {@link #FRAME_INTERVAL_MS} ms while a
 * repeating request is set. Each frame of a single capture or a burst also writes a picture into each
 * picture reader its request targets, through {@link HostPictureImage}, between its start and its
 * completion; each frame of a repeating request, once reported, goes to every target of its request, as a
 * device's camera fills the buffer queue of each: a recorder's input surface takes it
 * ({@link HostMediaRecorder}, which counts it), a RenderScript allocation's surface receives it
 * ({@link HostRenderScript}), a JPEG or YUV_420_888 picture reader gets a picture ({@link HostPictureImage};
 * YUV: a grey ramp frame), a surface over a {@code SurfaceTexture} (a GL preview input) gets it posted (its
 * frame-available callback, no pixels). A constrained high-speed session's repeating batch
 * ({@link HostHighSpeedSession}) is reported as one frame of its first request, whose frame goes to every
 * target, while each later request's frame goes only to recorders' input surfaces, as the platform leaves
 * the preview out of all but the first request of a batch.
 * Its AE answers a precapture trigger as a device's does: the frame of the trigger and the
 * {@link #PRECAPTURE_FRAMES} - 1 after it report AE state PRECAPTURE, later frames CONVERGED.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** Milliseconds between frames of a repeating request (30 fps). */
    public static final long FRAME_INTERVAL_MS = 33;

    /** Frames reported in AE state PRECAPTURE from a precapture trigger on. */
    public static final int PRECAPTURE_FRAMES = 3;

    /** The last repeating request of any session. */
    private static volatile CaptureRequest lastPreviewRequest;

    /** The last single capture of any session that wrote a picture. */
    private static volatile CaptureRequest lastPictureRequest;

    /** Clock (SystemClock.uptimeMillis()) of that capture. */
    private static volatile long lastPictureClock;

    /** The requests of the last single capture or burst of any session that wrote pictures, in order. */
    private static volatile List<CaptureRequest> lastStillRequests = Collections.emptyList();

    /** The session. */
    @RealObject
    private CameraCaptureSession session;

    /** Handler the repeating frames are reported on. */
    private volatile Handler repeatingHandler;

    /** Reports the next repeating frame. */
    private volatile Runnable repeatingFrame;

    /** Number of the last frame. */
    private long frameNumber;

    /** Frames still to report in AE state PRECAPTURE. */
    private int precaptureFrames;

    /**
     * The last repeating request set on a session.
     * @return Request, or null.
     */
    public static CaptureRequest lastPreviewRequest() {
        return lastPreviewRequest;
    }

    /**
     * The last single capture that wrote a picture into a picture reader.
     * @return Request, or null.
     */
    public static CaptureRequest lastPictureRequest() {
        return lastPictureRequest;
    }

    /**
     * Clock (SystemClock.uptimeMillis()) of the last single capture that wrote a picture.
     * @return Milliseconds.
     */
    public static long lastPictureClock() {
        return lastPictureClock;
    }

    /**
     * The requests of the last single capture or burst that wrote pictures into picture readers: those
     * of its requests that did, in order.
     * @return Requests, empty if none was captured.
     */
    public static List<CaptureRequest> lastStillRequests() {
        return lastStillRequests;
    }

    /**
     * Set a repeating request: its frames are reported until it is stopped or replaced.
     * @param request Request.
     * @param callback Callback, may be null.
     * @param handler Handler to call back on, null for the current thread's.
     * @return Sequence ID.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return this.setRepeatingBatch(Collections.singletonList(request), callback, handler);
    }

    /**
     * Set a repeating batch of a constrained high-speed session: its frames (one per batch, of its first
     * request) are reported until it is stopped or replaced, each request's frame going to its targets.
     * @param batch Requests of a batch.
     * @param callback Callback, may be null.
     * @param handler Handler to call back on, null for the current thread's.
     * @return Sequence ID.
     */
    int setRepeatingBatch(List<CaptureRequest> batch, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Stopping first ensures the previous request's runnable no longer fires, so at most one
        // repeating request reports frames.
        this.stopFrames();
        CaptureRequest request = batch.get(0);
        lastPreviewRequest = request;
        if (callback != null) {
            // Without a callback the request is still recorded as the last preview, but no frames
            // are reported and no targets receive any.
            Handler h = handler != null ? handler : new Handler(Looper.myLooper());
            this.repeatingHandler = h;
            this.repeatingFrame = new Runnable() {
                @Override
                public void run() {
                    // stopped or replaced from another thread while this frame was due
                    if (repeatingFrame != this)
                        return;
                    // Repeating frames pass no still list, so report() writes no pictures;
                    // postFrame() delivers to the targets instead.
                    report(request, callback, null);
                    for (int i = 0; i < batch.size(); i++)
                        postFrame(batch.get(i), i == 0);
                    // The runnable reposts itself, and stopFrames() removes the pending post.
                    h.postDelayed(this, FRAME_INTERVAL_MS);
                }
            };
            // The first frame is posted with no delay; later frames follow every
            // FRAME_INTERVAL_MS.
            h.post(this.repeatingFrame);
        }
        // The sequence ID is always 1, whatever the request.
        return 1;
    }

    /**
     * Capture one frame and report it, as a burst of one ({@link #captureBurst}).
     * @param request Request.
     * @param callback Callback, may be null.
     * @param handler Handler to call back on, null for the current thread's.
     * @return Sequence ID.
     */
    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return this.captureBurst(Collections.singletonList(request), callback, handler);
    }

    /**
     * Capture one frame per request, in order, and report each, then the sequence completed; a JPEG
     * or YUV image reader among a request's targets receives its picture ({@link HostPictureImage}).
     * @param requests Requests.
     * @param callback Callback, may be null.
     * @param handler Handler to call back on, null for the current thread's.
     * @return Sequence ID.
     */
    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // An empty callback lets report() call back unconditionally when the caller passed none.
        CameraCaptureSession.CaptureCallback c = callback != null ? callback : new CameraCaptureSession.CaptureCallback() { };
        (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
            // Each burst starts a fresh list, so lastStillRequests holds only this burst's
            // requests that wrote pictures.
            List<CaptureRequest> still = new ArrayList<>();
            for (CaptureRequest request : requests)
                this.report(request, c, still);
            // The frames run before this line, so frameNumber is the number of the burst's last
            // frame.
            c.onCaptureSequenceCompleted(this.session, 1, this.frameNumber);
        });
        return 1;
    }

    /**
     * Stop the repeating request.
     */
    @Implementation
    protected void stopRepeating() {
        this.stopFrames();
    }

    /**
     * Close the session, stopping its frames.
     */
    @Implementation
    @Override
    protected void close() {
        this.stopFrames();
        super.close();
    }

    // Stop reporting repeating frames.
    private void stopFrames() {
        // The callbacks are removed before the fields are cleared. A frame already running sees
        // repeatingFrame changed and returns without reporting.
        if (this.repeatingHandler != null)
            this.repeatingHandler.removeCallbacks(this.repeatingFrame);
        this.repeatingHandler = null;
        this.repeatingFrame = null;
    }

    // Post a frame of a repeating request into each target of the request (only into recorders' input
    // surfaces unless to every target), as a device's camera fills the buffer queue of each target.
    private static void postFrame(CaptureRequest request, boolean everyTarget) {
        for (Surface target : request.getTargets()) {
            // Recorders are tried first, so they get every request's frame. When everyTarget is
            // false, the other kinds are skipped. A post that takes the surface ends that target's
            // turn.
            if (HostMediaRecorder.post(target) || !everyTarget || HostRenderScript.post(target) || HostPictureImage.post(target, request))
                continue;
            // Only a surface over a SurfaceTexture is posted to directly. Any other surface is
            // skipped.
            if (!(Shadow.extract(target) instanceof ShadowSurface) || ((ShadowSurface) Shadow.extract(target)).getSurfaceTexture() == null)
                continue;
            try {
                // Locking and posting an empty canvas queues a buffer, which fires the texture's
                // frame-available callback.
                target.unlockCanvasAndPost(target.lockCanvas(null));
            } catch (RuntimeException ex) {
                // the target has been released: the frame is dropped
            }
        }
    }

    // Report one frame: started, then (a still capture's frame, given the list of its requests that
    // wrote pictures) its pictures written, then completed with a result whose 3A has settled, or
    // whose AE runs its precapture sequence.
    private void report(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, List<CaptureRequest> still) {
        // Frame numbers start at 1 and are shared by this session's repeating and burst frames.
        long frame = ++this.frameNumber;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        // START sets a full count. Any other non-IDLE trigger ends the count at once. IDLE or no
        // trigger leaves a running count alone.
        if (trigger != null && trigger != CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
            this.precaptureFrames = trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START ? PRECAPTURE_FRAMES : 0;
        // The state is chosen before the decrement. With PRECAPTURE_FRAMES 3, the trigger frame
        // and the next two report PRECAPTURE, and the fourth reports CONVERGED.
        int aeState = this.precaptureFrames > 0 ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED;
        if (this.precaptureFrames > 0)
            this.precaptureFrames--;
        // Started is reported before the pictures are written and completed after, matching a
        // device's order.
        callback.onCaptureStarted(this.session, request, timestamp, frame);
        boolean pictures = false;
        // Repeating frames, with a null list, write no pictures here.
        for (Surface target : still != null ? request.getTargets() : Collections.<Surface>emptySet())
            pictures |= HostPictureImage.post(target, request);
        if (pictures) {
            still.add(request);
            // A copy is published, so later additions to the burst's list do not change what
            // readers of the volatile field already hold.
            lastStillRequests = new ArrayList<>(still);
            lastPictureRequest = request;
            lastPictureClock = SystemClock.uptimeMillis();
        }
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        VendorPhone.addResultKeys(builder, request);
        TotalCaptureResult result = builder.build();
        // The built result carries neither the request nor the frame number. Setting both makes
        // the result match the frame it completes.
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        callback.onCaptureCompleted(this.session, request, result);
    }
}
