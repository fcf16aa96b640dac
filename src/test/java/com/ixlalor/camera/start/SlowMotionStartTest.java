package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import java.io.File;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Slow motion on the vendor's phone ({@code -Dstart.phone=vendor}), whose back camera reports
 * constrained high-speed video: entered from the mode indicator, its camcorder records through a
 * constrained high-speed session ({@link HostHighSpeedSession}) and the video is saved.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostPictureImage.class, HostNativeMemory.class, HostMediaScanner.class, HostImageDecoder.class, HostMediaCodec.class, HostRequestTemplates.class, HostMediaRecorder.class, HostServiceBinding.class, HostHardwarePlatform.class, HostCameraMetadata.class, HostCameraMetadata.Native.class, HostCameraMetadata.Locking.class, HostCameraMetadata.Libraries.class, HostImageNatives.class, HostImageNatives.Conversion.class, HostYuvImage.class, HostHighSpeedSession.class, HostHighSpeedSession.Device.class })
public class SlowMotionStartTest {

    /** Pose as the vendor's phone before the sandbox creates the application. */
    @BeforeClass
    public static void poseAsVendorPhone() {
        System.setProperty("start.phone", "vendor");
    }

    /**
     * A tap on Slow motion enters it with the high-speed camcorder ready; two shutter taps record at
     * 240 fps in a constrained high-speed session and save an MP4.
     */
    @Test
    public void slowMotionRecordsThroughHighSpeedSession() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        start.perform("tap:capture_mode_indicator_slowmotion");
        start.settle(2000);
        assertEquals("Slow-motion", CameraStart.captureModeId(activity));
        Object camcorder = CameraStart.camcorder(activity);
        assertEquals("OPHighSpeedCamcorderImpl", camcorder.getClass().getSimpleName());
        assertEquals("READY", String.valueOf(CameraStart.property(camcorder, CameraStart.PACKAGE + ".next.hardware.Camcorder", "PROP_CAMCORDER_STATE")));
        assertEquals("8 requests at [240, 240] fps", HostHighSpeedSession.lastRequestList());

        start.perform("tap:capture_bar_primary_button");
        start.settle(2000);
        start.perform("tap:capture_bar_primary_button");
        start.settle(2000);
        List<String> saved = start.getMediaSaved();
        assertEquals("media saved: " + saved, 1, saved.size());
        assertTrue(saved.get(0), saved.get(0).endsWith(".mp4") && new File(saved.get(0)).length() > 0);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
