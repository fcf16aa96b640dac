package com.ixlalor.camera.start;

import com.ixlalor.camera.next.hardware.camera2.camcorder.HostMediaCodec;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The host a start of the app runs on: Robolectric with the host's stand-ins ({@link HostRunner}),
 * which the launcher ({@link CameraLauncher}) and the tests that start the app on the vendor's phone
 * ({@link VendorPhoneStart}) take from here, so that those tests start the app as the launcher does.
 */
@RunWith(HostRunner.class)
@Config(shadows = { HostSurfaceView.class, HostCaptureSession.class, HostCameraCharacteristics.class, HostCaptureResult.class, HostPictureImage.class, HostNativeMemory.class, HostMediaScanner.class, HostImageDecoder.class, HostMediaCodec.class, HostRequestTemplates.class, HostMediaRecorder.class, HostServiceBinding.class, HostHardwarePlatform.class, HostCameraMetadata.class, HostCameraMetadata.Native.class, HostCameraMetadata.Locking.class, HostCameraMetadata.Libraries.class, HostImageNatives.class, HostImageNatives.Conversion.class, HostYuvImage.class, HostHighSpeedSession.class, HostHighSpeedSession.Device.class, HostPanoramaEngine.class, HostGyroscope.class, HostWatermarkNatives.class, HostEGL14.class, HostGLES20.class, HostRenderScript.class, HostBlurPreview.class, HostSceneDetection.class, HostProcess.class, HostProcess.Binders.class })
public abstract class HostStart {
}
