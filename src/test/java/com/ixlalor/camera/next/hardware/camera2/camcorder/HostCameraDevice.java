package com.ixlalor.camera.next.hardware.camera2.camcorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Stand-in for the camera device's audio restriction: Robolectric's camera device has no remote
 * device behind it ({@code setCameraAudioRestriction()} throws a NullPointerException), while a
 * device keeps the mode the recorder sets while it records.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class HostCameraDevice extends ShadowCameraDeviceImpl {

    /** Audio restriction mode last set. */
    private int audioRestriction;

    /**
     * Set the audio restriction mode.
     * @param mode Mode.
     */
    @Implementation
    protected void setCameraAudioRestriction(int mode) {
        // Keep the mode so that the getter returns it. It reads 0 until it is set.
        this.audioRestriction = mode;
    }

    /**
     * Get the audio restriction mode.
     * @return Mode.
     */
    @Implementation
    protected int getCameraAudioRestriction() {
        // Returns the mode last set.
        return this.audioRestriction;
    }
}
