package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.VideoCaptureController;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostCameraDevice;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Switching to Video mode after the start, as a person does by tapping Video in the mode indicator.
 * A class of its own, as each start needs a sandbox of its own (the app keeps its camera and
 * components in static state), and stand-ins of Android classes alone give a test method none. Part
 * of the default test run; alone: {@code mvn -B test -Dtest=CameraVideoStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class, HostCameraDevice.class })
public class CameraVideoStartTest {

    /**
     * A tap on Video in the mode indicator enters Video mode, which binds the back camera's camcorder
     * and makes it ready to record once the preview runs. A recording started with the shutter stops
     * when the battery grows hotter than the recording threshold (49 degrees), as the system reports it.
     */
    @Test
    public void tapOnVideoEntersVideoModeWithCamcorderReady() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);

        start.perform("tap:capture_mode_indicator_video");
        start.settle(3000);

        assertEquals("Video", CameraStart.captureModeId(activity));
        assertEquals("ENTERED", String.valueOf(CameraStart.property(CameraStart.captureMode(activity), CameraStart.PACKAGE + ".capturemode.CaptureMode", "PROP_STATE")));
        Object camcorder = CameraStart.camcorder(activity);
        assertNotNull("no camcorder bound", camcorder);
        assertEquals("READY", String.valueOf(CameraStart.property(camcorder, CameraStart.PACKAGE + ".next.hardware.Camcorder", "PROP_CAMCORDER_STATE")));

        VideoCaptureController video = ((ComponentOwner) activity).findComponents(VideoCaptureController.class)[0];
        start.perform("tap:capture_bar_primary_button");
        start.settle(2000);
        assertEquals(VideoCaptureController.CaptureState.RECORDING, video.get(VideoCaptureController.Companion.getPROP_CAPTURE_STATE()));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 500));
        start.settle(2000);
        assertEquals(VideoCaptureController.CaptureState.READY, video.get(VideoCaptureController.Companion.getPROP_CAPTURE_STATE()));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
