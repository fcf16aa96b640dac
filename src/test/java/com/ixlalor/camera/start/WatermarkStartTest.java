package com.ixlalor.camera.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera;
import com.ixlalor.camera.next.hardware.WatermarkCamera;
import android.graphics.Rect;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * The watermark on the vendor's phone ({@link VendorPhone}): turned on in Settings > Watermark, it enables
 * the OP core's watermark camera on the back camera; a shutter tap has the app draw its watermark for the
 * picture's size and hand it to the picture-processing service ({@code createWatermark}); the picture's
 * processing asks for the Watermark unit and the saved picture shows the watermark.
 */
public class WatermarkStartTest extends VendorPhoneStart {

    /**
     * Watermark on in Settings: the watermark camera is enabled with the slogan; a picture has the app
     * create its watermark image in the service and the picture's processing asks for the watermark.
     */
    @Test
    public void watermarkSettingEnablesWatermarkAndPictureGoesThroughService() throws IOException {
        CameraStart start = new CameraStart(System.out);
        start.launch(3000);
        start.perform("tap:setting_icon");
        start.perform("wait:500");
        start.perform("tap:text=Watermark");
        start.perform("wait:500");
        start.perform("tap:switch_widget");
        start.perform("wait:300");
        start.perform("back");
        start.perform("wait:300");
        start.perform("back");
        start.perform("wait:2000");
        Activity activity = start.getActivity();
        WatermarkCamera watermark = ((Camera) CameraStart.camera(activity)).asInterface(WatermarkCamera.class);
        assertNotNull("no watermark camera", watermark);
        assertEquals(Boolean.TRUE, watermark.get(SimpleFeatureCamera.Companion.getPROP_IS_ENABLED()));
        assertEquals(Boolean.TRUE, watermark.get(WatermarkCamera.Companion.getPROP_SLOGAN_ENABLED()));

        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:4000"); // the HDR picture takes three frames, as the README's watermark run waits
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000); // the picture, then the service's
        HostPictureProcessingService service = VendorPhone.pictureProcessing();
        List<String> calls = service.getCalls();
        assertTrue("calls " + calls, calls.stream().anyMatch(c -> c.matches("createProcessing\\(Camera2/0-Picture-.*\\) \\[.*Watermark.*\\]")));
        boolean drawn = false;
        for (String call : calls) {
            if (call.matches("createWatermark\\(v3_4000_3000_.*\\)")) {
                byte[] image = service.getWatermark(call.substring("createWatermark(".length(), call.length() - 1));
                // NV21 followed by its alpha: the watermark's text shows where the alpha is not 0
                for (int i = image == null ? 0 : image.length / 2; !drawn && i < image.length; i++)
                    drawn = image[i] != 0;
            }
        }
        assertTrue("no watermark image written for the picture: " + calls, drawn);
        // the saved picture (the service's) shows the watermark's text in its bounds: the host's frames are
        // one shade down each column, the text's boxes make a column of the bounds change
        Rect bounds = service.getWatermarkApplied();
        assertNotNull("no watermark blended into the picture: " + calls, bounds);
        List<String> saved = start.getMediaSaved();
        assertFalse("no picture saved", saved.isEmpty());
        BufferedImage picture = ImageIO.read(new File(saved.get(saved.size() - 1)));
        int marked = 0;
        for (int x = bounds.left; x < bounds.right; x++) {
            int min = 255, max = 0;
            for (int y = bounds.top; y < bounds.bottom; y++) {
                min = Math.min(min, picture.getRGB(x, y) & 0xff);
                max = Math.max(max, picture.getRGB(x, y) & 0xff);
            }
            marked += max - min > 2 ? 1 : 0;
        }
        assertTrue("no watermark on the saved picture", marked > 0);
    }
}
