package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import com.ixlalor.base.Handle;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostCameraDevice;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import com.ixlalor.camera.ui.CaptureBar;
import com.ixlalor.camera.ui.ProcessingDialog;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start as the launcher does it: the app comes up from its launcher entry on the camera screen
 * in Photo mode with the back camera open and its preview started, having answered the app's
 * first-start dialog as a person does; a tap on its shutter saves a picture, which its thumbnail
 * shows. Installed without its dangerous permissions, it asks for them, and opens the camera only when
 * they are allowed. Part of the default test run; alone: {@code mvn -B test -Dtest=CameraStartTest}.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostMediaCodec.class })
public class CameraStartTest {

    /** ID of the shutter (capture bar's primary button). */
    private static final String SHUTTER_ID = "capture_bar_primary_button";

    /** ID of the capture mode panel. */
    private static final String MODE_PANEL_ID = "capture_mode_indicator_panel";

    /** ID of the thumbnail of the latest media. */
    private static final String THUMBNAIL_ID = "thumbnail_icon";

    /**
     * Launcher entry hands over to the camera screen, which resumes in Photo mode on the back camera
     * with its preview started and shows shutter, mode panel and thumbnail; its processing dialog reads
     * visible while it is shown.
     */
    @Test
    public void launcherStartsCameraScreenInPhotoModeWithBackCameraPreview() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);

        assertNotNull("CameraEntry handed over to no activity", activity);
        assertEquals(CameraStart.PACKAGE + ".CameraActivity", activity.getClass().getName());
        assertEquals("RESUMED", start.lifecycleState(activity));
        assertEquals("Photo", CameraStart.captureModeId(activity));
        Object camera = CameraStart.camera(activity);
        assertNotNull("no camera", camera);
        String cameraClass = CameraStart.PACKAGE + ".next.hardware.Camera";
        assertEquals("BACK", lensFacing(camera));
        assertEquals("OPENED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_STATE")));
        assertEquals("STARTED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_PREVIEW_STATE")));
        for (String id : new String[] { SHUTTER_ID, MODE_PANEL_ID, THUMBNAIL_ID }) {
            View v = CameraStart.findShownView(activity, id);
            assertTrue(id + " not shown", v != null && v.isShown());
        }

        // the processing dialog reads visible while it is shown, and not once it is closed
        ProcessingDialog dialog = ((ComponentOwner) activity).findComponent(ProcessingDialog.class);
        Handle shown = dialog.show(null, "Processing", 0);
        start.perform("wait:500");
        assertEquals(Boolean.TRUE, dialog.get(ProcessingDialog.Companion.getPROP_IS_VISIBLE()));
        Handle.close(shown);
        start.perform("wait:500");
        assertEquals(Boolean.FALSE, dialog.get(ProcessingDialog.Companion.getPROP_IS_VISIBLE()));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * A tap on the shutter in Photo mode ends in a JPEG file in DCIM/Camera, reported saved by the
     * app's file manager, and the camera screen's thumbnail shows that picture; the shutter held down
     * records a quick video, saved as an MP4 with the frames it got; a press with the snap flag is not
     * taken for a hardware button's. Its stand-ins also give it a sandbox of its own, so that it starts
     * the app afresh (the app keeps its camera in static state).
     */
    @Test
    @Config(shadows = { HostPictureImage.class, HostNativeMemory.class, HostMediaScanner.class, HostImageDecoder.class, HostMediaRecorder.class, HostCameraDevice.class })
    public void shutterTapSavesPictureFileAndHeldShutterRecordsQuickVideo() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);
        start.perform("tap:" + SHUTTER_ID);
        start.perform("wait:3000");

        List<String> files = start.getFilesSaved();
        assertEquals("files saved: " + files, 1, files.size());
        assertTrue(files.get(0), files.get(0).matches("DCIM/Camera/IMG_.*\\.jpg \\([1-9][0-9]* bytes\\)"));
        assertEquals("media saved events", 1, start.getMediaSaved().size());
        // the thumbnail is decoded on a thread of its own
        start.settleUntil(() -> CameraStart.describeThumbnail(activity).endsWith(" shown"), 5000);
        String thumbnail = CameraStart.describeThumbnail(activity);
        String picture = files.get(0).substring(0, files.get(0).indexOf(" ("));
        assertTrue("thumbnail: " + thumbnail, thumbnail.matches("content://media/external/images/media/[0-9]+ " + Pattern.quote(picture) + ", image [0-9]+x[0-9]+ shown"));

        // a shutter held down records a quick video (the long press's default) from the preview the
        // camera core draws for the preview frame camcorder, until it is let go
        start.perform("longpress:" + SHUTTER_ID + ":3000");
        start.perform("wait:3000");
        files = start.getFilesSaved();
        assertEquals("files saved: " + files, 2, files.size());
        assertTrue("files saved: " + files, files.stream().anyMatch(f -> f.matches("DCIM/Camera/VID_.*\\.mp4 \\([1-9][0-9]* bytes\\)")));
        assertTrue("recorder frames " + HostMediaRecorder.lastRecordingFrames(), HostMediaRecorder.lastRecordingFrames() > 0);

        // the shutter pressed with the snap flag is not taken for a press of a hardware button
        CaptureBar captureBar = ((ComponentOwner) activity).findComponent(CaptureBar.class);
        Handle pressed = captureBar.pressPrimaryButton(CaptureBar.FLAG_SNAP);
        assertFalse("pressed by hardware button", captureBar.isPrimaryButtonPressedByHwButton());
        Handle.close(pressed);
        start.perform("wait:3000");
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * A tap on the camera switcher beside the capture bar switches from the back camera to the front
     * camera, which opens with its preview started. Naming the switcher's class for instrumentation
     * changes nothing in it but gives the test a sandbox of its own, so that it starts the app afresh
     * (a second start in one sandbox waits for the static camera access token the first still holds).
     */
    @Test
    @Config(instrumentedPackages = { "com.ixlalor.camera.ui.CameraSwitcherImpl" })
    public void switcherTapOpensFrontCameraWithPreview() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        assertNotNull("CameraEntry handed over to no activity", activity);
        start.perform("tap:camera_switcher_button");
        start.perform("wait:3000");

        Object camera = CameraStart.camera(activity);
        assertNotNull("no camera", camera);
        String cameraClass = CameraStart.PACKAGE + ".next.hardware.Camera";
        assertEquals("FRONT", lensFacing(camera));
        assertEquals("OPENED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_STATE")));
        assertEquals("STARTED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_PREVIEW_STATE")));
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * Installed with none of its dangerous permissions granted ({@code -Dstart.permissions=ask}), the camera
     * screen asks for them once the first-start dialog is answered (request 2000, the camera's among them)
     * and waits paused under the system's request; allowed (and the location asked for next, 2001), it opens
     * the back camera with its preview. A second start, denied them, finishes the camera screen
     * ({@link DeniedStart}). Naming the entry's class for instrumentation changes nothing in it but gives the
     * test a sandbox of its own.
     */
    @Test
    @Config(instrumentedPackages = { "com.ixlalor.camera.CameraEntry" })
    public void askedPermissionsAllowedOpenCameraAndDeniedFinishCameraScreen() {
        System.setProperty("start.permissions", "ask");
        try {
            CameraStart start = new CameraStart(System.out);
            Activity activity = start.launch(3000);
            assertNotNull("CameraEntry handed over to no activity", activity);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertNotNull("no permission asked for", asked);
            assertEquals(2000, asked.requestCode);
            assertTrue(Arrays.toString(asked.requestedPermissions), Arrays.asList(asked.requestedPermissions).contains("android.permission.CAMERA"));
            assertEquals("PAUSED", start.lifecycleState(activity));

            start.perform("allow");
            start.perform("allow");
            String cameraClass = CameraStart.PACKAGE + ".next.hardware.Camera";
            start.settleUntil(() -> CameraStart.camera(activity) != null
                    && "STARTED".equals(String.valueOf(CameraStart.property(CameraStart.camera(activity), cameraClass, "PROP_PREVIEW_STATE"))), 5000);
            assertEquals("RESUMED", start.lifecycleState(activity));
            Object camera = CameraStart.camera(activity);
            assertNotNull("no camera", camera);
            assertEquals("BACK", lensFacing(camera));
            assertEquals("OPENED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_STATE")));
            assertEquals("STARTED", String.valueOf(CameraStart.property(camera, cameraClass, "PROP_PREVIEW_STATE")));
            assertEquals("failures raised by the app", 0, start.getFailures().size());

            Result denied = new JUnitCore().run(DeniedStart.class);
            assertTrue("second start: " + denied.getFailures(), denied.wasSuccessful() && denied.getRunCount() == 1);
        } finally {
            System.clearProperty("start.permissions");
        }
    }

    /**
     * The second start of {@link #askedPermissionsAllowedOpenCameraAndDeniedFinishCameraScreen}, run from it: a start
     * as the launcher's, in a sandbox of its own as each test gets from the host's runner (a fresh install's
     * first start in a new process; the first start's app, with its camera, keeps its static state). Denied the
     * permissions it asks for, the camera screen finishes and is destroyed, having opened no camera.
     */
    public static class DeniedStart extends HostStart {

        /** Deny the permissions asked for after the first-start dialog. */
        @Test
        public void deny() {
            CameraStart start = new CameraStart(System.out);
            Activity activity = start.launch(3000);
            assertNotNull("CameraEntry handed over to no activity", activity);
            start.perform("deny");
            assertTrue("camera screen not finished", activity.isFinishing());
            assertEquals("DESTROYED", start.lifecycleState(activity));
            assertNull("camera opened", CameraStart.camera(activity));
            assertEquals("failures raised by the app", 0, start.getFailures().size());
        }
    }

    // Lens facing of a camera, read through CameraInfo.getLensFacing().
    private static String lensFacing(Object camera) {
        try {
            return String.valueOf(camera.getClass().getMethod("getLensFacing").invoke(camera));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }
}
