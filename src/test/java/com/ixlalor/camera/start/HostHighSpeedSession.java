package com.ixlalor.camera.start;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the camera device's constrained high-speed capture session (slow motion): Robolectric's
 * camera device makes a regular session of every session configuration, and its sessions have no remote
 * device to send request lists to. A device asked for a high-speed session ({@link Device}) makes one
 * here over a regular session of the host ({@link HostCaptureSession}). Its request list for a request
 * is a batch of copies of the request (its settings and targets), one per frame of the batch, as many
 * as the high frame rate is a multiple of 30 fps (8 at 240 fps), as the platform builds it (which also
 * leaves the preview target out of all but the first: the host cannot tell its surfaces apart); a
 * repeating batch is captured by the regular session as one frame of its first request, so the batches
 * are reported at the preview rate, each request's frame going to the recorder
 * ({@link HostCaptureSession#setRepeatingBatch}); a single batch is captured as a burst, a frame per request.
 */
@Implements(className = "android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl", isInAndroidSdk = false)
public class HostHighSpeedSession {

    /** Frame rate of the preview a batch of high-speed requests stands for. */
    private static final int PREVIEW_FPS = 30;

    /** Size and FPS range of the last request list made by a high-speed session, or null. */
    private static volatile String lastRequestList;

    /** The session. */
    @RealObject
    private CameraConstrainedHighSpeedCaptureSessionImpl session;

    /**
     * The last request list a high-speed session made.
     * @return Description such as "8 requests at [240, 240] fps", or null if none was made.
     */
    static String lastRequestList() {
        return lastRequestList;
    }

    /**
     * The request list of a request: copies of it, one per frame of a batch.
     * @param request Request with the high-speed target FPS range.
     * @return Requests.
     */
    @Implementation
    @SuppressWarnings("unchecked")
    protected List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
        // The batch size comes from the FPS range, so a request without one is refused.
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        if (fps == null)
            throw new IllegalArgumentException("No FPS range in the request");
        // The settings are copied once into an ordered map, and every copy of the batch is built
        // from this same map.
        Map<CameraMetadataNative.Key<?>, Object> settings = new LinkedHashMap<>(ReflectionHelpers.<Map<CameraMetadataNative.Key<?>, Object>>getField(
                Shadow.extract(ReflectionHelpers.getField(request, "mLogicalCameraSettings")), "characteristics"));
        List<CaptureRequest> requests = new ArrayList<>();
        // The batch size is upper / 30, at least 1: 240 gives 8, 120 gives 4, 100 gives 3, and 30
        // or less gives 1.
        for (int i = 0, n = Math.max(1, fps.getUpper() / PREVIEW_FPS); i < n; i++) {
            // Each copy starts from new, empty native metadata, so the copies share no settings
            // object with the request or with each other.
            CaptureRequest.Builder copy = ReflectionHelpers.callConstructor(CaptureRequest.Builder.class,
                    ClassParameter.from(CameraMetadataNative.class, new CameraMetadataNative()), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(int.class, -1), ClassParameter.from(String.class, request.getLogicalCameraId()), ClassParameter.from(Set.class, null));
            // Native keys are wrapped as CaptureRequest keys so the builder accepts them.
            for (Map.Entry<CameraMetadataNative.Key<?>, Object> e : settings.entrySet())
                copy.set((CaptureRequest.Key<Object>) ReflectionHelpers.callConstructor(CaptureRequest.Key.class, ClassParameter.from(CameraMetadataNative.Key.class, e.getKey())), e.getValue());
            // The tag is kept so that callbacks can match each frame to the request.
            copy.setTag(request.getTag());
            // Every target, the preview included, goes into every copy.
            for (Surface target : request.getTargets())
                copy.addTarget(target);
            requests.add(copy.build());
        }
        // Range's text gives, for example, "8 requests at [240, 240] fps".
        lastRequestList = requests.size() + " requests at " + fps + " fps";
        return requests;
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        // A repeating batch is handled as one frame per preview period ({@link
        // HostCaptureSession#setRepeatingBatch}).
        return Shadow.<HostCaptureSession>extract(this.regular()).setRepeatingBatch(requests, callback, handler);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        // A single batch goes to the regular session as a plain burst.
        return this.regular().captureBurst(requests, callback, handler);
    }

    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        this.regular().stopRepeating();
    }

    @Implementation
    protected void abortCaptures() throws CameraAccessException {
        this.regular().stopRepeating();
    }

    @Implementation
    protected void close() {
        this.regular().close();
    }

    // The regular session under this one.
    private CameraCaptureSessionImpl regular() {
        // Set by Device when it builds the session.
        return ReflectionHelpers.getField(this.session, "mSessionImpl");
    }

    /**
     * Stand-in for the camera device's making of a session of a configuration: a high-speed session for
     * a high-speed configuration ({@link HostHighSpeedSession}), a regular one as Robolectric's device
     * makes it otherwise; it keeps the request templates of {@link HostRequestTemplates} (one shadow of
     * the device can stand in at a time).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends HostRequestTemplates {

        /** The device. */
        @RealObject
        private CameraDeviceImpl device;

        @Implementation
        @Override
        protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
            // Any other session type is left to Robolectric's device.
            if (config.getSessionType() != SessionConfiguration.SESSION_HIGH_SPEED) {
                super.createCaptureSession(config);
                return;
            }
            // This throws as the device does if the camera is closed or in error.
            this.checkIfCameraClosedOrInError();
            // The regular session is made by the shadow's private method, with the configuration's
            // state callback.
            CameraCaptureSession regular = ReflectionHelpers.callInstanceMethod(ShadowCameraDeviceImpl.class, this, "createCameraCaptureSession",
                    ClassParameter.from(CameraCaptureSession.StateCallback.class, config.getStateCallback()));
            // Shadow.newInstanceOf skips the constructor, so the fields the shadow reads are set
            // by hand next.
            CameraConstrainedHighSpeedCaptureSessionImpl session = Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
            ReflectionHelpers.setField(session, "mSessionImpl", regular);
            ReflectionHelpers.setField(session, "mCharacteristics", ReflectionHelpers.<CameraCharacteristics>getField(this.device, "mCharacteristics"));
            // onConfigured is delivered on the configuration's executor, with the high-speed
            // session rather than the regular one.
            config.getExecutor().execute(() -> config.getStateCallback().onConfigured(session));
        }
    }
}
