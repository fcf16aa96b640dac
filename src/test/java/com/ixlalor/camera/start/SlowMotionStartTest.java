package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import java.util.List;
import org.junit.Test;

/**
 * Slow motion on the vendor's phone ({@code -Dstart.phone=vendor}), whose back camera reports
 * constrained high-speed video: entered from the mode indicator, its camcorder records through a
 * constrained high-speed session ({@link HostHighSpeedSession}) and the video is saved.
 */
public class SlowMotionStartTest extends VendorPhoneStart {

    /**
     * A tap on Slow motion enters it with the high-speed camcorder ready; two shutter taps record at
     * 240 fps in a constrained high-speed session and save an MP4.
     */
    @Test
    public void slowMotionRecordsThroughHighSpeedSession() {
        // The first shutter tap below starts recording and the second stops it; only the stop
        // saves the video.
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        start.perform("tap:capture_mode_indicator_slowmotion");
        start.settle(2000);
        assertEquals("Slow-motion", CameraStart.captureModeId(activity));
        Object camcorder = CameraStart.camcorder(activity);
        assertEquals("OPHighSpeedCamcorderImpl", camcorder.getClass().getSimpleName());
        assertEquals("READY", String.valueOf(CameraStart.property(camcorder, CameraStart.PACKAGE + ".next.hardware.Camcorder", "PROP_CAMCORDER_STATE")));
        // Eight matches the batch size VendorPhone gives the 240 fps configurations: 240 / 30 = 8
        // requests in each burst.
        assertEquals("8 requests at [240, 240] fps", HostHighSpeedSession.lastRequestList());

        start.perform("tap:capture_bar_primary_button");
        start.settle(2000);
        start.perform("tap:capture_bar_primary_button");
        start.settle(2000);
        // The MP4 may be written after the settle, so wait up to 10 s for it before counting.
        start.settleUntil(() -> !start.getMediaSaved().isEmpty(), 10000);
        List<String> saved = start.getMediaSaved();
        assertEquals("media saved: " + saved, 1, saved.size());
        // The message is the saved path, so a failure shows which file was wrong or empty.
        assertTrue(saved.get(0), saved.get(0).endsWith(".mp4") && new File(saved.get(0)).length() > 0);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
