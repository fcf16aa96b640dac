package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.ImageFormat;
import com.ixlalor.base.Handle;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.camera.capturemode.AbstractCaptureMode;
import com.ixlalor.camera.capturemode.AbstractCaptureModeFeature;
import com.ixlalor.camera.capturemode.CaptureMode;
import com.ixlalor.camera.next.hardware.FilterCamera;
import com.ixlalor.camera.next.hardware.NightCamera;
import com.ixlalor.camera.next.hardware.camera2.Camera2Core;
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo;
import com.ixlalor.camera.ui.FilterPanel;
import com.ixlalor.util.Feature;
import java.io.File;
import java.util.List;
import org.junit.Test;

/**
 * Night on the vendor's phone ({@code -Dstart.phone=vendor}, whose back camera reports super night and
 * RAW): entered from the mode indicator, its night camera is on, the session is the vendor's night
 * session with the RAW input stream, and the shutter saves the picture (as the picture-processing
 * service decides it: no night scene, a regular picture).
 */
public class NightModeStartTest extends VendorPhoneStart {

    /** Night stream configuration mode of the vendor's camera (OPNightCameraImpl). */
    private static final int SESSION_TYPE_NIGHT = 40971;

    /** A feature of a capture mode, available while {@link #available}. */
    static class AvailabilityFeature extends AbstractCaptureModeFeature<AbstractCaptureMode> {
        boolean available = true;

        AvailabilityFeature(AbstractCaptureMode mode) {
            super("Availability", null, mode);
        }

        @Override
        protected boolean onCheckAvailability() {
            return available;
        }

        void checkAvailability() {
            invalidateAvailability();
        }
    }

    /**
     * A tap on Nightscape enters Night with the night camera on in the vendor's night session, which
     * takes the RAW input stream; a shutter tap saves a JPEG. With the night filters on, a filter picked
     * on the strip is the night camera's, and one dragged there is saved for Night's next visit. A
     * feature of the mode that a handle activates is deactivated while it is unavailable.
     */
    @Test
    public void nightModeTakesPicture() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        Feature.create("NightCaptureMode.IsFilterEnabled").set(true); // as the projects with night filters have it
        start.perform("tap:capture_mode_indicator_night");
        start.settle(2000);
        assertEquals("Night", CameraStart.captureModeId(activity));
        Camera2Core camera = (Camera2Core) CameraStart.camera(activity);
        assertEquals(NightCamera.Mode.ON, camera.asInterface(NightCamera.class).get(NightCamera.Companion.getPROP_MODE()));
        assertEquals(Integer.valueOf(SESSION_TYPE_NIGHT), camera.getCaptureSessionType());
        InputStreamInfo input = camera.getInputStream();
        assertTrue("input stream " + input, input != null && input.getFormat() == ImageFormat.RAW_SENSOR && input.getWidth() == 4000);

        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        start.settleUntil(() -> !start.getMediaSaved().isEmpty(), 10000);
        List<String> saved = start.getMediaSaved();
        assertFalse("no media saved", saved.isEmpty());
        assertTrue(saved.get(0), saved.get(0).endsWith(".jpg") && new File(saved.get(0)).length() > 0);

        // Night's filter strip: a swipe picks the next filter, which the night camera takes; a filter
        // dragged on the strip is saved, and selected again when Night is entered again
        FilterPanel panel = ((ComponentOwner) activity).findComponents(FilterPanel.class)[0];
        start.perform("tap:filter_icon");
        start.settle(1000);
        start.perform("swipe:left");
        start.settle(1000);
        Object picked = panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag();
        assertNotEquals("Empty", picked);
        FilterCamera filterCamera = camera.asInterface(FilterCamera.class);
        assertEquals(picked, filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());
        start.perform("swipe:left:filter_item_filmstrip");
        start.settle(1500);
        Object dragged = panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag();
        assertNotEquals(picked, dragged);
        start.perform("tap:filter_icon");
        start.settle(1000);
        start.perform("tap:capture_mode_indicator_photo");
        start.settle(2000);
        assertEquals("Photo", CameraStart.captureModeId(activity));
        start.perform("tap:capture_mode_indicator_night");
        start.settle(2000);
        assertEquals(dragged, panel.get(FilterPanel.Companion.getPROP_SELECTED_ITEM()).getTag());
        assertEquals(dragged, filterCamera.get(FilterCamera.Companion.getPROP_FILTER()).getId());

        // a feature of the mode, activated by a handle, is deactivated while it is unavailable
        PropertyKey<Boolean> activated = CaptureMode.Feature.Companion.getPROP_IS_ACTIVATED();
        AvailabilityFeature feature = new AvailabilityFeature((AbstractCaptureMode) CameraStart.captureMode(activity));
        feature.checkAvailability();
        Handle handle = feature.activate(0);
        assertTrue(feature.get(activated));
        feature.available = false;
        feature.checkAvailability();
        assertFalse("activated while unavailable", feature.get(activated));
        feature.available = true;
        feature.checkAvailability();
        assertTrue(feature.get(activated));
        Handle.close(handle);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
