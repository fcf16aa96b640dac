package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.FaceBeautyCamera;
import com.ixlalor.camera.next.hardware.ScreenFlashCamera;
import org.junit.Test;

/**
 * The front camera's controls on the vendor's phone ({@link VendorPhone}): Photo mode offers face beauty
 * and screen flash in its action panel. A face beauty level chosen there reaches the camera's requests and
 * the picture's processing; with screen flash on, a shutter tap lights the screen (the app's white
 * overlay at full brightness) before the picture is captured.
 */
public class FrontCameraControlsStartTest extends VendorPhoneStart {

    /**
     * Face beauty level 1 chosen on the front camera reaches the preview request and the picture's
     * processing; screen flash on lights the screen after the shutter tap and before the capture.
     */
    @Test
    public void faceBeautyLevelReachesCameraAndScreenFlashLightsScreenBeforeCapture() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        start.perform("tap:camera_switcher_button");
        start.perform("wait:2500");
        Camera camera = (Camera) CameraStart.camera(activity);
        // After the switch the camera is Camera2/1, the front one; the back one is Camera2/0.
        assertEquals("Camera2/1", camera.getId());

        // face beauty: the item toggles the camera's levels (0 and its maximum, 1)
        FaceBeautyCamera faceBeauty = camera.asInterface(FaceBeautyCamera.class);
        assertNotNull("face beauty item", CameraStart.findShownView(activity, "face_beauty_level_action_item_group"));
        start.perform("tap:face_beauty_level_action_item_group");
        start.perform("wait:500");
        // One tap on the item moves the level from 0 to 1, its maximum here.
        assertEquals(1, faceBeauty.get(FaceBeautyCamera.Companion.getPROP_LEVEL()).getLevel());
        CaptureRequest preview = HostCaptureSession.lastPreviewRequest();
        // Uses the same vendor key prefix as the filter keys.
        assertEquals(Integer.valueOf(1), preview.get(new CaptureRequest.Key<>(FilterPanelStartTest.REQUEST_KEY + "FaceBeautyLevel", Integer.class)));

        // screen flash on, then the shutter: the overlay is lit before the picture is captured
        start.perform("tap:screen_flash_mode_action_item_group");
        start.perform("wait:500");
        // Tapping the group opens its options; this second tap picks On.
        start.perform("tap:screen_flash_mode_action_item_on");
        start.perform("wait:500");
        assertEquals(ScreenFlashCamera.Mode.ON, camera.asInterface(ScreenFlashCamera.class).get(ScreenFlashCamera.Companion.getPROP_MODE()));
        // the frame that first shows the overlay lit: whether a picture had been captured by then
        boolean[] lit = new boolean[2];
        // Registered before the shutter tap, so it sees the first lit frame.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
            View flash = CameraStart.findShownView(activity, "screen_flash");
            if (!lit[0] && flash != null && flash.isShown() && flash.getAlpha() > 0) {
                lit[0] = true;
                lit[1] = HostCaptureSession.lastPictureRequest() == null;
            }
            return true;
        });
        start.perform("tap:capture_bar_primary_button");
        // Checked right after the tap, with no wait, while the screen flash is still lit.
        View overlay = CameraStart.findShownView(activity, "screen_flash");
        assertTrue("screen flash not shown", overlay != null && overlay.isShown() && overlay.getAlpha() > 0);
        // Brightness must be exactly full, with no tolerance.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue("picture captured before the screen flash", lit[0] && lit[1]);

        start.perform("wait:3000");
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000); // the picture, then the service's
        assertNotNull("no picture captured", HostCaptureSession.lastPictureRequest());
        assertTrue("calls " + VendorPhone.pictureProcessing().getCalls(), VendorPhone.pictureProcessing().getCalls().stream()
                .anyMatch(c -> c.matches("createProcessing\\(Camera2/1-Picture-.*\\) \\[.*FaceBeauty.*\\]")));
        assertEquals("media saved", 2, start.getMediaSaved().size());
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
