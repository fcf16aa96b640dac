package com.ixlalor.camera.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.widget.TextView;
import com.ixlalor.camera.next.hardware.Camera;
import com.ixlalor.camera.next.hardware.ExposureControlCamera;
import com.ixlalor.camera.next.hardware.FocusControlCamera;
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Pro mode on the vendor's phone ({@code -Dstart.phone=vendor}): entered from the mode indicator, its
 * knobs (ISO, shutter, white balance, focus), turned as a person turns them, reach the camera's
 * requests, its histogram is made from the preview frames, and the shutter saves the picture taken
 * with them.
 */
public class ProModeStartTest extends VendorPhoneStart {

    /**
     * Each knob is opened by a tap on its item (a second tap: the first closes the open knob) and,
     * once it has opened, turned by a swipe; the next request carries the values, with AE, AWB and AF off, and the
     * picture the shutter takes is saved.
     */
    @Test
    public void knobsReachRequestAndPictureIsSaved() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        // The first knob opens with one tap as none is open yet; each later one takes two, and the
        // waits let a knob open before the swipe.
        for (String action : ("tap:capture_mode_indicator_manual wait:2000 tap:sensitivity_item_container wait:500 swipe:left wait:500 "
                + "tap:exposure_time_item_container wait:500 tap:exposure_time_item_container wait:500 swipe:right wait:500 "
                + "tap:color_temperature_item_container wait:500 tap:color_temperature_item_container wait:500 swipe:left wait:500 "
                + "tap:focus_item_container wait:500 tap:focus_item_container wait:500 swipe:left wait:500").split(" "))
            start.perform(action);
        assertEquals("Manual", CameraStart.captureModeId(activity));
        Camera camera = (Camera) CameraStart.camera(activity);
        Integer iso = camera.asInterface(ExposureControlCamera.class).get(ExposureControlCamera.Companion.getPROP_REQUESTED_SENSITIVITY());
        Long exposureTime = camera.asInterface(ExposureControlCamera.class).get(ExposureControlCamera.Companion.getPROP_REQUESTED_EXPOSURE_TIME());
        Integer colorTemperature = camera.asInterface(WhiteBalanceControlCamera.class).get(WhiteBalanceControlCamera.Companion.getPROP_REQUESTED_COLOR_TEMPERATURE());
        Float focusDistance = camera.asInterface(FocusControlCamera.class).get(FocusControlCamera.Companion.getPROP_REQUESTED_FOCUS_DISTANCE());
        // A knob not turned leaves ISO or exposure time null, colour temperature at 0 or focus
        // distance NaN.
        assertTrue("knobs not turned: ISO " + iso + ", exposure time " + exposureTime + ", color temperature " + colorTemperature + ", focus " + focusDistance,
                iso != null && exposureTime != null && colorTemperature > 0 && !focusDistance.isNaN());

        // The latest request the vendor's camera received, which must carry all four values.
        CaptureRequest request = VendorPhone.lastRequest();
        assertEquals(iso, request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(exposureTime, request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // Manual ISO and exposure time take effect only with AE off.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AWB_MODE));
        // The colour temperature goes in the vendor's own key, as the standard request has none.
        assertEquals(colorTemperature, request.get(VendorPhone.KEY_COLOR_TEMPERATURE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(focusDistance, request.get(CaptureRequest.LENS_FOCUS_DISTANCE));

        // the histogram is made from the camera's preview frames (a YUV preview frame callback)
        String histogram = CameraStart.describeHistogram(activity);
        // Positive width, height and luma sum: a missing or all-black preview frame fails.
        assertTrue("histogram: " + histogram, histogram.matches("frame [1-9][0-9]*x[1-9][0-9]*, luma sum [1-9][0-9]*"));

        start.perform("tap:capture_bar_primary_button");
        start.settle(3000);
        start.settleUntil(() -> !start.getMediaSaved().isEmpty(), 10000);
        // The picture's own request, apart from the preview's, must carry the same ISO and
        // exposure time.
        CaptureRequest picture = HostCaptureSession.lastPictureRequest();
        assertNotNull("no picture taken", picture);
        assertEquals(iso, picture.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(exposureTime, picture.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        List<String> saved = start.getMediaSaved();
        assertFalse("no media saved", saved.isEmpty());
        assertTrue(saved.get(0), saved.get(0).endsWith(".jpg") && new File(saved.get(0)).length() > 0);
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }

    /**
     * The ISO turned under the custom settings C1 and saved with the save button is back, in the camera's
     * request and on the ISO item, when C1 is chosen again after Off (auto). Naming Pro mode's class for
     * instrumentation changes nothing in it but gives the test a sandbox of its own, so that it starts the
     * app afresh.
     */
    @Test
    @Config(instrumentedPackages = { "com.ixlalor.camera.capturemode.ManualCaptureMode" })
    public void valueSavedUnderC1IsBackAfterOff() {
        CameraStart start = new CameraStart(System.out);
        Activity activity = start.launch(3000);
        // Read on each call, so it gives the text shown at that moment.
        Supplier<CharSequence> isoItem = () -> ((TextView) CameraStart.findShownView(activity, "sensitivity_item_text")).getText();
        for (String action : ("tap:capture_mode_indicator_manual wait:2500 tap:manual_custom_settings_action_item_group wait:1000 "
                + "tap:manual_custom_settings_action_item_c1 wait:1000 tap:sensitivity_item_container wait:500 swipe:left wait:500").split(" "))
            start.perform(action);
        Integer saved = ((Camera) CameraStart.camera(activity)).asInterface(ExposureControlCamera.class)
                .get(ExposureControlCamera.Companion.getPROP_REQUESTED_SENSITIVITY());
        // Without a turned ISO there would be nothing saved under C1 to check.
        assertNotNull("ISO not turned", saved);
        // The values are saved under C1 before Off is chosen; choosing Off first would save
        // nothing.
        for (String action : ("tap:manual_save_custom_settings_button wait:100 tap:manual_custom_settings_action_item_group wait:1000 "
                + "tap:manual_custom_settings_action_item_off wait:1000").split(" "))
            start.perform(action);
        // Off shows AUTO, and the request no longer carries the saved ISO.
        assertEquals("AUTO", isoItem.get().toString());
        assertNotEquals(saved, VendorPhone.lastRequest().get(CaptureRequest.SENSOR_SENSITIVITY));

        for (String action : "tap:manual_custom_settings_action_item_group wait:1000 tap:manual_custom_settings_action_item_c1".split(" "))
            start.perform(action);
        // The request may follow C1 a little later; waiting first, then asserting, makes a timeout
        // fail with both values.
        start.settleUntil(() -> saved.equals(VendorPhone.lastRequest().get(CaptureRequest.SENSOR_SENSITIVITY)), 5000);
        assertEquals(saved, VendorPhone.lastRequest().get(CaptureRequest.SENSOR_SENSITIVITY));
        // The ISO item shows the saved number again, not AUTO.
        assertEquals(saved.toString(), isoItem.get().toString());
        assertEquals("failures raised by the app", 0, start.getFailures().size());
    }
}
