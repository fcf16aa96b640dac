package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The camera screen's gestures, started as the launcher starts the app: a swipe left on the
 * viewfinder enters the next capture mode and a swipe right comes back to Photo; two fingers
 * spreading on it zoom in, which narrows the crop region of the camera's preview request. A class
 * of its own, for a sandbox of its own; alone: {@code mvn -B test -Dtest=CameraGestureStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class, HostPictureImage.class, HostNativeMemory.class })
public class CameraGestureStartTest {

    /**
     * Swipes on the viewfinder switch capture modes, and a pinch out zooms in.
     */
    @Test
    public void swipesSwitchModesAndPinchZooms() {
        // Progress goes to standard output; the failures raised by the app are collected and
        // checked at the end.
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);

        // Each swipe is followed by a 2000 ms wait so the mode switch completes before the mode is
        // read.
        start.perform("swipe:left");
        start.perform("wait:2000");
        // Any mode other than Photo passes, so the order of the modes does not matter here.
        assertNotEquals("capture mode after swipe:left", "Photo", CameraStart.captureModeId(activity));
        start.perform("swipe:right");
        start.perform("wait:2000");
        assertEquals("capture mode after swipe:right", "Photo", CameraStart.captureModeId(activity));

        start.perform("pinch:out");
        start.perform("wait:500");
        // This is the last preview request the host's capture session received; it is null if
        // preview never started, which the null check reports.
        Rect crop = HostCaptureSession.lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION);
        // at least 2x: less than half the back camera's 4000 px wide active array
        assertTrue("crop region after pinch:out: " + crop, crop != null && crop.width() < 2000);
        // Failures from any thread, including uncaught exceptions, fail the test even when the
        // gestures worked.
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
