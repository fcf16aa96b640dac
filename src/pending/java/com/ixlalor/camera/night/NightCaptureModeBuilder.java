/*
 * Builds a NightCaptureMode for the activity, but returns null in service mode, so no night mode
 * is created there.
 */
package com.ixlalor.camera.night;

import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.capturemode.CaptureMode;
import com.ixlalor.camera.capturemode.CaptureModeBuilder;

public class NightCaptureModeBuilder implements CaptureModeBuilder {

	@Override
	public CaptureMode createCaptureMode(CameraActivity cameraActivity) {
		if (cameraActivity.isServiceMode()) {
			return null;
		}
		return new NightCaptureMode(cameraActivity);
	}

}
