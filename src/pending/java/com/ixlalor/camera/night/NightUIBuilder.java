/*
 * Registers NightUI for on-demand creation and constructs it for the CameraActivity passed to
 * create.
 */
package com.ixlalor.camera.night;

import com.ixlalor.base.component.ComponentCreationPriority;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.CameraComponent;
import com.ixlalor.camera.UIComponentBuilder;

public final class NightUIBuilder extends UIComponentBuilder {

	public NightUIBuilder() {
		super(ComponentCreationPriority.ON_DEMAND, NightUI.class);
	}

	@Override
	protected CameraComponent create(CameraActivity cameraActivity) {
		return new NightUI(cameraActivity);
	}

}
