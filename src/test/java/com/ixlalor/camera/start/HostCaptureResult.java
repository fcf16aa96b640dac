package com.ixlalor.camera.start;

import android.hardware.camera2.TotalCaptureResult;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadata;

/**
 * Stand-in for the camera service's list of a capture result's keys: Robolectric's shadow of
 * {@link TotalCaptureResult} is not the metadata shadow that its {@code getKeys()} expects, so the
 * call fails with a ClassCastException. This one is that metadata shadow, which lists the keys with a value.
 */
@Implements(TotalCaptureResult.class)
public class HostCaptureResult extends ShadowCameraMetadata {
}
