/*
 * Decides whether the camera thread gets a SceneClassifyController. It is registered at launch
 * priority, and create returns null, so no controller is made, for products in Device's product
 * list, when the enable property is "0", or on the SM8150 platform. Otherwise it builds the
 * controller on the given camera thread.
 */
package com.ixlalor.camera.sceneclassify;

import android.os.Build;

import com.ixlalor.base.Device;
import com.ixlalor.base.HardwarePlatform;
import com.ixlalor.base.component.ComponentCreationPriority;
import com.ixlalor.camera.CameraThread;
import com.ixlalor.camera.CameraThreadComponent;
import com.ixlalor.camera.CameraThreadComponentBuilder;

import java.util.Locale;

/**
 * Builder for SceneClassifyController.
 */
public final class SceneClassifyControllerBuilder extends CameraThreadComponentBuilder
{
	public SceneClassifyControllerBuilder()
	{
		super(ComponentCreationPriority.LAUNCH, SceneClassifyController.class);
	}
	
	@Override
	protected CameraThreadComponent create(CameraThread cameraThread)
	{
		// Lower-casing with Locale.US keeps the match independent of the user's locale, and equals
		// needs an exact match, so a list entry with upper-case letters never matches.
		String product = android.os.Build.PRODUCT.toLowerCase(Locale.US);
		for (int i = 0; i < Device.ONEPLUS_PRODUCT_LIST.length; ++i){
             if(Device.ONEPLUS_PRODUCT_LIST[i].equals(product)){
                return null;
             }
        }

		// skip creation if scene classify is disabled by property or on SM8150.
        String isEnable = Device.getSystemProperty("persist.vendor.camera.sceneclassify.enable");
		// A missing property counts as enabled, and only the exact value "0" disables, so a value
		// such as "false" still leaves the feature on.
		final boolean sceneClassifyEnable = isEnable != null ? !isEnable.equals("0") : true;
		final boolean isSubsetOfSm8150 = HardwarePlatform.getCurrent() == HardwarePlatform.SM8150;
		if(!sceneClassifyEnable || isSubsetOfSm8150){
			return null;
		}
		return new SceneClassifyController(cameraThread);
	}
}
