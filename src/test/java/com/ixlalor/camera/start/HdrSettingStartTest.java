package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import com.ixlalor.camera.hardware.OPHdrCamera;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.HdrCamera;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

/**
 * HDR on the vendor's phone ({@link VendorPhone}): with the HDR setting on (its default) Photo mode puts
 * the OP core's HDR camera in auto, the picture-processing service decides HDR and the capture runs as
 * an HDR capture (the vendor's HDR snapshot key, a burst of the three frames decided with their exposure
 * compensation, each added to the HDR processing); turned off in Settings, the HDR camera is off and the
 * next capture is a plain one.
 */
public class HdrSettingStartTest extends VendorPhoneStart {

    /** The vendor's request key of an HDR capture. */
    private static final CaptureRequest.Key<Integer> HDR_SNAPSHOT = new CaptureRequest.Key<>(FilterPanelStartTest.REQUEST_KEY + "HDRsnapshot", Integer.class);

    /**
     * HDR on: auto mode, HDR decided, an HDR capture of three frames; HDR turned off in Settings: mode off,
     * a plain capture.
     */
    @Test
    public void hdrSettingReachesHdrCameraAndCapture() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        // HDR is on by default, so the first capture runs with the HDR camera in auto.
        assertEquals(HdrCamera.Mode.AUTO, hdrMode(activity));
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        // on a slow machine the frames reach the processing later
        start.settleUntil(() -> inputFrames(VendorPhone.pictureProcessing().getCalls()) == 3, 10000);
        // The picture request carries the vendor's HDR snapshot key set to 1.
        assertEquals(Integer.valueOf(1), HostCaptureSession.lastPictureRequest().get(HDR_SNAPSHOT));
        List<String> calls = VendorPhone.pictureProcessing().getCalls();
        // The service decided HDR with exposure compensation -6, 0 and 6.
        assertTrue("calls " + calls, calls.stream().anyMatch(c -> c.matches("decideCaptureParams\\(.*\\) HDR \\[-6, 0, 6\\]")));
        assertTrue("calls " + calls, lastPictureProcessing(calls).matches(".* \\[.*HDR.*\\]"));
        // the three frames decided, at their exposure compensation, each an input frame of the processing
        assertEquals("[-6, 0, 6]", HostCaptureSession.lastStillRequests().stream()
                .map(r -> String.valueOf(r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))).collect(Collectors.toList()).toString());
        assertEquals("calls " + calls, 3, inputFrames(calls));

        start.perform("tap:setting_icon");
        start.perform("wait:500");
        // This tap turns the setting off; going back returns to the camera screen.
        start.perform("tap:text=Ultrashot HDR");
        start.perform("wait:300");
        start.perform("back");
        start.perform("wait:2000");
        // Uses start.getActivity() rather than activity, so the check runs on the screen the start
        // holds after Settings.
        assertEquals(HdrCamera.Mode.OFF, hdrMode(start.getActivity()));
        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:3000");
        // Each capture saves two media (the picture and the service's), so there are four after
        // the second capture.
        start.settleUntil(() -> start.getMediaSaved().size() == 4, 10000);
        assertNull("HDR capture", HostCaptureSession.lastPictureRequest().get(HDR_SNAPSHOT));
        calls = VendorPhone.pictureProcessing().getCalls();
        assertTrue("calls " + calls, !lastPictureProcessing(calls).contains("HDR"));
        assertEquals("media saved", 4, start.getMediaSaved().size());
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    // Mode of the HDR camera of the camera screen's camera.
    private static HdrCamera.Mode hdrMode(Activity activity) {
        return ((Camera) CameraStart.camera(activity)).asInterface(OPHdrCamera.class).get(HdrCamera.Companion.getPROP_MODE());
    }

    // The input frames added to the last picture processing created.
    private static long inputFrames(List<String> calls) {
        // Keeps the id inside the parentheses. For example, "createProcessing(Camera2/0-Picture-7)
        // [HDR]" gives "Camera2/0-Picture-7". On "none" nothing matches and the count is 0.
        String processing = lastPictureProcessing(calls).replaceFirst("createProcessing\\((.*)\\) .*", "$1");
        return calls.stream().filter(c -> c.equals("addInputFrame(" + processing + ")")).count();
    }

    // The last picture processing created, with its units.
    private static String lastPictureProcessing(List<String> calls) {
        // reduce keeps the last match. When there is none it gives "none", which no HDR pattern
        // matches.
        return calls.stream().filter(c -> c.startsWith("createProcessing(Camera2/0-Picture-")).reduce((a, b) -> b).orElse("none");
    }
}
