package com.ixlalor.camera.start;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device's frames: Robolectric's capture session accepts requests but never
 * calls back, while a device's session reports each frame it captures. This one reports a frame
 * (started, then completed with a settled result) for a single capture, and one every
 * {@link #FRAME_INTERVAL_MS} ms while a repeating request is set. A single capture also writes a JPEG
 * into each picture reader it targets, through {@link HostPictureImage}; no other image data is produced.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** Milliseconds between frames of a repeating request (30 fps). */
    public static final long FRAME_INTERVAL_MS = 33;

    /** The session. */
    @RealObject
    private CameraCaptureSession session;

    /** Handler the repeating frames are reported on. */
    private Handler repeatingHandler;

    /** Reports the next repeating frame. */
    private Runnable repeatingFrame;

    /** Number of the last frame. */
    private long frameNumber;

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
        this.stopFrames();
        if (callback != null) {
            Handler h = handler != null ? handler : new Handler(Looper.myLooper());
            this.repeatingHandler = h;
            this.repeatingFrame = new Runnable() {
                @Override
                public void run() {
                    report(request, callback);
                    h.postDelayed(this, FRAME_INTERVAL_MS);
                }
            };
            h.post(this.repeatingFrame);
        }
        return 1;
    }

    /**
     * Capture one frame and report it; a JPEG image reader among the request's targets receives
     * the picture ({@link HostPictureImage}).
     * @param request Request.
     * @param callback Callback, may be null.
     * @param handler Handler to call back on, null for the current thread's.
     * @return Sequence ID.
     */
    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
            if (callback != null)
                this.report(request, callback);
            for (Surface target : request.getTargets())
                HostPictureImage.post(target);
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
        if (this.repeatingHandler != null)
            this.repeatingHandler.removeCallbacks(this.repeatingFrame);
        this.repeatingHandler = null;
        this.repeatingFrame = null;
    }

    // Report one frame: started, then completed with a result whose 3A has settled.
    private void report(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        long frame = ++this.frameNumber;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        callback.onCaptureStarted(this.session, request, timestamp, frame);
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        VendorPhone.addResultKeys(builder, request);
        TotalCaptureResult result = builder.build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        callback.onCaptureCompleted(this.session, request, result);
    }
}
