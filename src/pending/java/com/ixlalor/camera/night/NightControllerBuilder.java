/*
 * Registers NightController for creation at launch priority, while the night UI and capture-mode
 * builders use on-demand creation, and constructs it on the CameraThread passed to create.
 */
package com.ixlalor.camera.night;

import com.ixlalor.base.component.ComponentCreationPriority;
import com.ixlalor.camera.CameraThread;
import com.ixlalor.camera.CameraThreadComponent;
import com.ixlalor.camera.CameraThreadComponentBuilder;

public final class NightControllerBuilder extends CameraThreadComponentBuilder {

	public NightControllerBuilder() {
		super(ComponentCreationPriority.LAUNCH, NightController.class);
	}

	@Override
	protected CameraThreadComponent create(CameraThread cameraThread) {
		return new NightController(cameraThread);
	}

}
