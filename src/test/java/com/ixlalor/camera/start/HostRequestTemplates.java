package com.ixlalor.camera.start;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import com.ixlalor.camera.next.hardware.camera2.camcorder.HostCameraDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera HAL's request templates: Robolectric's camera device hands out requests with
 * no values, while a device's template sets its capture intent (that of the template's kind, on every
 * phone) and its 3A modes, which the OP core's focus control reads as the camera's focus mode (with
 * none it takes the camera for manual focus). With the vendor's phone asked ({@link VendorPhone}), each
 * template but the manual one also gets the modes a device's template of its kind sets: auto 3A,
 * continuous AF (video AF for recording) on a camera that can focus, AE on and auto white balance.
 * Otherwise it is {@link HostCameraDevice}.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class HostRequestTemplates extends HostCameraDevice {

    /** The device. */
    @RealObject
    private CameraDevice device;

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int template) {
        CaptureRequest.Builder builder = super.createCaptureRequest(template);
        // Indexed by template constant, from TEMPLATE_PREVIEW (1) to TEMPLATE_MANUAL (6). 0 is no
        // template.
        int[] intents = { 0, CameraMetadata.CONTROL_CAPTURE_INTENT_PREVIEW, CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE,
                CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD, CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT,
                CameraMetadata.CONTROL_CAPTURE_INTENT_ZERO_SHUTTER_LAG, CameraMetadata.CONTROL_CAPTURE_INTENT_MANUAL };
        // A template outside 1..6 keeps the request with no intent.
        if (template > 0 && template < intents.length)
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, intents[template]);
        // The manual template gets only its intent, so its 3A stays as the app sets it.
        if (!VendorPhone.isAsked() || template == CameraDevice.TEMPLATE_MANUAL)
            return builder;
        // Read by reflection from the device. Without characteristics there are no AF modes, so AF
        // is off.
        CameraCharacteristics c = ReflectionHelpers.getField(this.device, "mCharacteristics");
        int[] afModes = c != null ? c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) : null;
        boolean video = template == CameraDevice.TEMPLATE_RECORD || template == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
        int afMode = video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        boolean canFocus = false;
        // The camera must list the exact continuous mode of this template's kind. Listing only the
        // other continuous mode leaves AF off.
        for (int m : afModes != null ? afModes : new int[0])
            canFocus |= m == afMode;
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, canFocus ? afMode : CameraMetadata.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        return builder;
    }
}
