package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Panorama on the vendor's phone ({@code -Dstart.phone=vendor}): entered from the mode indicator, a
 * shutter tap starts a sweep, the phone is turned to the right ({@link HostGyroscope}) while the
 * picture stream's frames go to the panorama engine ({@link HostPanoramaEngine}), and a second tap
 * stops it; the panorama the engine joined from the frames is saved.
 */
public class PanoramaStartTest extends VendorPhoneStart {

    /**
     * A sweep to the right between two shutter taps saves a panorama wider than one frame, as high as
     * a frame turned upright.
     */
    @Test
    public void sweepSavesPanorama() throws IOException {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        start.perform("tap:capture_mode_indicator_panorama");
        start.settle(1000);
        assertEquals("Panorama", CameraStart.captureModeId(activity));

        start.perform("tap:capture_bar_primary_button");
        // The turn lasts 2000 ms between the two taps, so the sweep takes frames the whole time.
        HostGyroscope.turn(start, true, 2000);
        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        start.settleUntil(() -> !start.getMediaSaved().isEmpty(), 10000);
        List<String> saved = start.getMediaSaved();
        // One file only: the joined panorama, not the frames.
        assertEquals("media saved: " + saved, 1, saved.size());
        BufferedImage panorama = ImageIO.read(new File(saved.get(0)));
        // The engine's description doubles as the failure message.
        assertTrue(HostPanoramaEngine.lastPanorama(), HostPanoramaEngine.lastPanorama().contains(" panorama "));
        // A frame turned upright: its width becomes the panorama's height.
        assertEquals(4000, panorama.getHeight());
        // A sweep that joined nothing would leave the panorama as narrow as a single frame.
        assertTrue("width " + panorama.getWidth(), panorama.getWidth() > 2250);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
