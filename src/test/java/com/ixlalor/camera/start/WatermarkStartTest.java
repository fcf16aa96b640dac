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
import org.robolectric.annotation.Config;

/**
 * The watermark on the vendor's phone ({@link VendorPhone}): turned on in Settings > Watermark, it enables
 * the OP core's watermark camera on the back camera; a shutter tap has the app draw its watermark for the
 * picture's size and hand it to the picture-processing service ({@code createWatermark}); the picture's
 * processing asks for the Watermark unit and the saved picture shows the watermark. A name typed in Custom
 * name goes into the id of the next picture's watermark.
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
        // A single tap flips the switch, so this test needs the watermark to be off at launch,
        // because the asserts below expect it to be on.
        start.perform("tap:switch_widget");
        start.perform("wait:300");
        // Two backs leave the Watermark page and then Settings, so that the shutter tap below
        // lands on the viewfinder.
        start.perform("back");
        start.perform("wait:300");
        start.perform("back");
        start.perform("wait:2000");
        Activity activity = start.getActivity();
        // asInterface gives null when the camera has no watermark interface, and the next assert
        // reports that.
        WatermarkCamera watermark = ((Camera) CameraStart.camera(activity)).asInterface(WatermarkCamera.class);
        assertNotNull("no watermark camera", watermark);
        assertEquals(Boolean.TRUE, watermark.get(SimpleFeatureCamera.Companion.getPROP_IS_ENABLED()));
        assertEquals(Boolean.TRUE, watermark.get(WatermarkCamera.Companion.getPROP_SLOGAN_ENABLED()));

        start.perform("tap:capture_bar_primary_button");
        start.perform("wait:4000"); // the HDR picture takes three frames, as the README's watermark run waits
        start.settleUntil(() -> start.getMediaSaved().size() >= 2, 10000); // the picture, then the service's
        HostPictureProcessingService service = VendorPhone.pictureProcessing();
        List<String> calls = service.getCalls();
        // String.matches has to match the whole call, so the pattern puts wildcards around the
        // camera id and the unit list.
        assertTrue("calls " + calls, calls.stream().anyMatch(c -> c.matches("createProcessing\\(Camera2/0-Picture-.*\\) \\[.*Watermark.*\\]")));
        boolean drawn = false;
        for (String call : calls) {
            // Only watermarks made for a 4000x3000 picture count. The id between the parentheses
            // is the key to the stored image, so createWatermark(v3_4000_3000_a) gives
            // v3_4000_3000_a.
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
        // The service's picture is saved after the app's, so the last saved file is the one with
        // the watermark blended in.
        BufferedImage picture = ImageIO.read(new File(saved.get(saved.size() - 1)));
        int marked = 0;
        // Only the low byte of each ARGB pixel, its blue, is compared. A column counts as marked
        // when its blue varies by more than 2 levels inside the bounds.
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

    /**
     * A name typed in Settings > Watermark > Custom name is in the next picture's watermark: the picture's
     * processing applies the watermark whose id carries the name's hash code. Naming the name box's class for
     * instrumentation changes nothing in it but gives the test a sandbox of its own, so that it starts the app afresh.
     */
    @Test
    @Config(instrumentedPackages = { "com.ixlalor.camera.settings.WatermarkEditTextPreference" })
    public void customNameTypedIsInNextPicturesWatermarkId() {
        CameraStart start = new CameraStart(System.out);
        start.launch(3000);
        // Actions are split on spaces, so no action may contain one. An underscore stands for a
        // space, which the hash of "Mara Quill" below requires.
        for (String action : ("tap:setting_icon wait:500 tap:text=Watermark wait:500 tap:switch_widget wait:300 tap:text=Custom_name wait:300"
                + " tap:edit_text wait:300 type:Mara_Quill wait:2000 back wait:300 back wait:2000 tap:capture_bar_primary_button wait:4000").split(" "))
            start.perform(action);
        // The hash code is inserted as it is, with a minus sign when it is negative, and the
        // pattern matches that sign literally.
        String picture = "picture\\(Camera2/0-Picture-.*\\) .* watermark v3_4000_3000_\\d+_\\w+_" + "Mara Quill".hashCode() + "_\\d+ .*";
        HostPictureProcessingService service = VendorPhone.pictureProcessing();
        // The call can come several seconds after the shutter. If it never comes, the assert below
        // fails and lists all calls.
        start.settleUntil(() -> service.getCalls().stream().anyMatch(c -> c.matches(picture)), 10000);
        assertTrue("calls " + service.getCalls(), service.getCalls().stream().anyMatch(c -> c.matches(picture)));
    }
}
