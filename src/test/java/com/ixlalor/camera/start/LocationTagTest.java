package com.ixlalor.camera.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.media.ExifInterface;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The saved picture's location and orientation, started as the launcher starts the app with a
 * location fix ({@code -Dstart.location}): with Save location on (its default) the JPEG's EXIF holds
 * the fix and the orientation of the capture; switched off in Settings, no location. A class of its
 * own, for a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class,
        HostPictureImage.class, HostNativeMemory.class, HostMediaScanner.class, HostImageDecoder.class })
public class LocationTagTest {

    /**
     * A picture carries the location fix only while Save location is on, and always its orientation.
     * @throws IOException If a picture cannot be read.
     */
    @Test
    public void pictureCarriesLocationWhileSaveLocationIsOn() throws IOException {
        // Set before CameraStart is made, so the launch takes this fix; it stays set for the rest
        // of the JVM.
        System.setProperty("start.location", "47.6205,-122.3493");
        CameraStart start = new CameraStart(System.out);
        assertNotNull("CameraEntry handed over to no activity", start.launch(3000));
        // First picture, with Save location at its default, on.
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        // Settings is opened, Save location switched off and closed with back, then the second
        // picture is taken.
        for (String action : "tap:setting_icon wait:1000 tap:text=Save_location wait:500 back wait:2000 tap:capture_bar_primary_button wait:3000".split(" "))
            start.perform(action);

        List<String> media = start.getMediaSaved();
        // Exactly one file per shutter tap, in the order taken: the first with the location, the
        // second without.
        assertEquals("media saved: " + media, 2, media.size());
        ExifInterface on = new ExifInterface(media.get(0));
        float[] latLon = new float[2];
        assertTrue("no GPS in the picture taken with Save location on", on.getLatLong(latLon));
        // Read back as floats, so the fix is compared within 0.0001 degrees.
        assertArrayEquals(new float[] { 47.6205f, -122.3493f }, latLon, 0.0001f);
        // back camera (sensor at 90 degrees) held upright
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, on.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // latLon is reused; getLatLong returning false means the picture has no GPS.
        assertFalse("GPS in the picture taken with Save location off", new ExifInterface(media.get(1)).getLatLong(latLon));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
