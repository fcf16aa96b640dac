package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.ixlalor.camera.next.hardware.BokehCamera;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.CameraInfo;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

/**
 * Portrait on the vendor's phone ({@code -Dstart.phone=vendor}, platform SM8250, whose front camera
 * the OP bokeh builder takes; its back camera is a single lens with no portrait lens group): entered
 * from the mode indicator on the front camera with its bokeh on, the shutter saves the picture the
 * picture-processing service made of it.
 */
public class PortraitStartTest extends VendorPhoneStart {

    /**
     * A tap on Portrait enters it on the front camera with bokeh on; a shutter tap saves the picture,
     * processed by the service.
     */
    @Test
    public void portraitTakesBokehPictureOnFrontCamera() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        start.perform("tap:capture_mode_indicator_bokeh");
        start.settle(2000);
        assertEquals("Bokeh", CameraStart.captureModeId(activity));
        Camera camera = (Camera) CameraStart.camera(activity);
        // The mode moves to the front camera, as the back camera has no portrait lens group.
        assertEquals(CameraInfo.LensFacing.FRONT, camera.getLensFacing());
        BokehCamera bokeh = camera.asInterface(BokehCamera.class);
        // The bokeh the OP builder makes for a single lens.
        assertEquals("OnePlusSingleBokehCameraImpl", bokeh.getClass().getSimpleName());
        assertEquals(BokehCamera.Mode.ON, bokeh.get(BokehCamera.Companion.getPROP_MODE()));

        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        // Two files are awaited so the service's picture has arrived before the checks.
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000); // the picture, then the service's
        List<String> calls = VendorPhone.pictureProcessing().getCalls();
        // The service must have received the picture's frames, not only the app's own JPEG.
        assertTrue("calls " + calls, calls.stream().anyMatch(c -> c.matches("processInputFrames\\(Camera2/1-Picture-.*\\)")));
        List<String> saved = start.getMediaSaved();
        assertTrue("media saved: " + saved, !saved.isEmpty() && saved.get(0).endsWith(".jpg") && new File(saved.get(0)).length() > 0);
        // one tap, one picture: the service's replaces the app's own in the same file
        List<String> pictures = start.getFilesSaved().stream().filter(f -> f.contains(".jpg ")).collect(Collectors.toList());
        assertEquals("pictures saved: " + pictures, 1, pictures.size());
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
