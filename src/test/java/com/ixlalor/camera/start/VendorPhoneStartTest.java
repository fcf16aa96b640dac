package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.params.MeteringRectangle;
import com.ixlalor.base.Handle;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.ExposureControlCamera;
import com.ixlalor.camera.next.hardware.FocusControlCamera;
import com.ixlalor.camera.next.hardware.NormalizedROI;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start on the vendor's phone ({@code -Dstart.phone=vendor}, {@link VendorPhone}): the app builds
 * its OP camera core, which opens the back camera and starts preview once the picture-processing
 * service has activated it; focusing and metering on a point, as a tap on the viewfinder asks
 * {@code Touch3AControlImpl} to do, put AF and AE regions around that point into the preview request;
 * a shutter tap saves the picture, which the picture-processing service then replaces with the JPEG
 * it made from the frame, with the location fix and the capture's orientation in its EXIF; Video,
 * entered from the mode indicator, records with the OP camcorder the frames the camera sends it; a mode
 * removed in Settings > Custom modes is gone from the camera's preferred capture modes.
 */
public class VendorPhoneStartTest extends VendorPhoneStart {

    /**
     * The OP core starts preview in Photo mode; focus and metering on a point reach the request; a
     * shutter tap saves a JPEG through the OP core's picture path, tagged with the location fix and
     * orientation; Video mode records a video, the preview request sending the recorder its frames, and
     * the camera's audio restriction is back to none once it stops.
     */
    @Test
    public void opCoreStartsPreviewTakesRegionsAndSavesPicture() throws IOException {
        // An empty filter is passed when -Dstart.log is not given.
        CameraStart.showLog(System.getProperty("start.log", ""));
        // The fix must be set before launch; the EXIF check below expects exactly these
        // coordinates.
        System.setProperty("start.location", "47.6205,-122.3493");
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);
        assertEquals("RESUMED", start.lifecycleState(activity));
        assertEquals("Photo", CameraStart.captureModeId(activity));
        Camera camera = (Camera) CameraStart.camera(activity);
        assertNotNull("no camera", camera);
        assertEquals("OPCamera2CoreImpl", camera.getClass().getSimpleName());
        String cameraClass = CameraStart.PACKAGE + ".next.hardware.Camera";
        assertEquals("OPENED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_STATE")));
        assertEquals("STARTED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_PREVIEW_STATE")));

        // focus and meter around a point at 1/4 width, 3/4 height of the frame
        List<NormalizedROI> roi = Collections.singletonList(new NormalizedROI(new RectF(0, 0, 1, 1), new RectF(0.2f, 0.7f, 0.3f, 0.8f), 1f));
        FocusControlCamera focus = camera.asInterface(FocusControlCamera.class);
        ExposureControlCamera exposure = camera.asInterface(ExposureControlCamera.class);
        assertEquals("OPFocusControlCameraImpl", focus.getClass().getSimpleName());
        assertEquals("OPExposureControlCameraImpl", exposure.getClass().getSimpleName());
        assertTrue("auto focus refused", Handle.isValid(focus.autoFocus(roi, 0)));
        assertTrue("metering refused", Handle.isValid(exposure.startMetering(roi, 0)));
        // The regions only show up once a frame has been captured for the updated request.
        start.settle(500);

        MeteringRectangle[][] regions = VendorPhone.lastRegions();
        assertNotNull("no frame captured", regions);
        // Taken as the active array (4000×3000). The point checked is then (1000, 2250), and each
        // region must be narrower than 2000.
        Rect sensor = new Rect(0, 0, 4000, 3000);
        for (MeteringRectangle[] r : regions) {
            assertTrue("regions " + java.util.Arrays.toString(r), r != null && r.length > 0);
            Rect region = r[0].getRect();
            assertTrue("region " + region + " not around the point", sensor.contains(region)
                    && region.contains(sensor.width() / 4, sensor.height() * 3 / 4) && region.width() < sensor.width() / 2);
        }

        // a shutter tap: the OP core saves the picture from its YUV picture stream and has the service
        // process it; the JPEG the service hands back, made from that frame, replaces the saved picture
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        // The picture is saved twice: first as made from the YUV frame, then as the JPEG the
        // service hands back. saved.get(1) is the processed one.
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000);
        HostPictureProcessingService service = VendorPhone.pictureProcessing();
        // At least one processInputFrames call must have received a frame from the camera's
        // picture stream.
        assertTrue("calls " + service.getCalls(), service.getCalls().stream().anyMatch(c -> c.matches("processInputFrames\\(Camera2/0-Picture-.*\\)")));
        List<String> saved = start.getMediaSaved();
        assertEquals("media saved: " + saved, 2, saved.size());
        // The service's bytes and the saved file are checked alike, so the file is known to hold
        // the processed JPEG.
        for (BufferedImage picture : new BufferedImage[] { ImageIO.read(new ByteArrayInputStream(service.getPictureHandedBack())), ImageIO.read(new File(saved.get(1))) }) {
            assertEquals(4000, picture.getWidth());
            assertEquals(3000, picture.getHeight());
            // the frame's grey ramp, dark on the left
            assertTrue("not the frame's picture", (picture.getRGB(100, 1500) & 0xff) + 100 < (picture.getRGB(3900, 1500) & 0xff));
        }
        // the thumbnail of the processed picture is decoded on a thread of its own
        start.settleUntil(() -> CameraStart.describeThumbnail(activity).endsWith(" shown"), 5000);
        assertTrue(CameraStart.describeThumbnail(activity), CameraStart.describeThumbnail(activity).endsWith(" shown"));
        // the processed picture the app saved keeps the fix and the back camera's (sensor at 90 degrees) orientation
        assertEquals("GPS 47.6205,-122.3493, orientation 6", CameraStart.describeExif(saved.get(1)));

        // Video: the OP camcorder records, and the video is saved
        start.perform("tap:capture_mode_indicator_video");
        start.settle(3000);
        assertEquals("Video", CameraStart.captureModeId(activity));
        assertEquals("ENTERED", String.valueOf(CameraStart.property(CameraStart.captureMode(activity), CameraStart.PACKAGE + ".capturemode.CaptureMode", "PROP_STATE")));
        Object camcorder = CameraStart.camcorder(activity);
        assertEquals("OPNormalCamcorderImpl", camcorder.getClass().getSimpleName());
        assertEquals("READY", String.valueOf(CameraStart.property(camcorder, CameraStart.PACKAGE + ".next.hardware.Camcorder", "PROP_CAMCORDER_STATE")));
        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        // while recording, the preview request is the camcorder's: the record template, with the video stream
        String recording = CameraStart.describePreviewRequest(activity).replaceAll(", AE mode.*", "");
        assertTrue(recording, recording.startsWith("TEMPLATE_RECORD, streams [") && recording.contains("PREVIEW") && recording.contains("VIDEO"));
        // the recording restricts the camera's audio (vibration and sound) until it stops
        assertEquals("vibration and sound", CameraStart.describeAudioRestriction(activity));
        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        // The video is the third item saved, after the two pictures.
        start.settleUntil(() -> start.getMediaSaved().size() >= 3, 10000);
        assertTrue("recorder frames " + HostMediaRecorder.lastRecordingFrames(), HostMediaRecorder.lastRecordingFrames() > 0);
        assertFalse("video stream after stopping", CameraStart.describePreviewRequest(activity).contains("VIDEO"));
        assertEquals("audio restriction after stopping", "none", CameraStart.describeAudioRestriction(activity));
        saved = start.getMediaSaved();
        assertEquals("media saved: " + saved, 3, saved.size());
        // The path is what makes it a video: VID_ under DCIM/Camera, as .mp4, with data in it.
        assertTrue(saved.get(2), saved.get(2).matches(".*/DCIM/Camera/VID_.*\\.mp4") && new File(saved.get(2)).length() > 0);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * A tap on the first row's remove icon in Settings > Custom modes (Time-lapse) takes that mode out of
     * the camera's preferred capture modes once Settings are left. Naming the fragment's class for
     * instrumentation changes nothing in it but gives the test a sandbox of its own, so that it starts
     * the app afresh.
     */
    @Test
    @Config(instrumentedPackages = { "com.ixlalor.camera.settings.CustomModesFragment" })
    public void customModesRemoveIconTakesModeOutOfPreferredModes() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);
        assertTrue(CameraStart.preferredCaptureModeIds(activity).toString(), CameraStart.preferredCaptureModeIds(activity).contains("Time-lapse"));
        // The first back leaves Custom modes and the second leaves Settings; the preferred modes
        // change only once Settings are left.
        for (String action : "tap:setting_icon wait:1000 tap:text=Custom_modes wait:1500 tap:remove_icon wait:500 back wait:1000 back".split(" "))
            start.perform(action);
        start.settleUntil(() -> !CameraStart.preferredCaptureModeIds(activity).contains("Time-lapse"), 5000);
        // The list is compared exactly, order included: Time-lapse is gone and the other modes
        // keep their order.
        assertEquals(List.of("Panorama", "Slow-motion", "Video", "Photo", "Bokeh", "Night", "Manual"), CameraStart.preferredCaptureModeIds(activity));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
