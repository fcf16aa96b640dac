/*
 * Decides whether the activity gets a SceneClassifyUI, built on demand. It applies the same gate
 * as the controller builder: no UI for listed products, when the enable property is "0", or on the
 * SM8150 platform. With matching gates, the UI and controller are created or skipped together.
 */
package com.ixlalor.camera.sceneclassify;

import android.os.Build;

import com.ixlalor.base.Device;
import com.ixlalor.base.HardwarePlatform;
import com.ixlalor.base.component.ComponentCreationPriority;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.CameraComponent;
import com.ixlalor.camera.UIComponentBuilder;

import java.util.Locale;

/**
 * Builder for SceneClassifyUI.
 */
public final class SceneClassifyUIBuilder extends UIComponentBuilder
{
	public SceneClassifyUIBuilder()
	{
		super(ComponentCreationPriority.ON_DEMAND, SceneClassifyUI.class);
	}
	
	@Override
	protected CameraComponent create(CameraActivity cameraActivity)
	{
		// The product name is lower-cased with Locale.US and compared exactly, so only lower-case
		// list entries can match.
		String product = android.os.Build.PRODUCT.toLowerCase(Locale.US);
		for (int i = 0; i < Device.ONEPLUS_PRODUCT_LIST.length; ++i){
            if(Device.ONEPLUS_PRODUCT_LIST[i].equals(product)){
                return null;
            }
        }

		// skip creation if scene classify is disabled by property or on SM8150.
        String isEnable = Device.getSystemProperty("persist.vendor.camera.sceneclassify.enable");
		// An absent property means enabled, and only the exact string "0" turns the UI off.
		final boolean sceneClassifyEnable = isEnable != null ? !isEnable.equals("0") : true;
		final boolean isSubsetOfSm8150 = HardwarePlatform.getCurrent() == HardwarePlatform.SM8150;
		if(!sceneClassifyEnable || isSubsetOfSm8150){
			return null;
		}
		return new SceneClassifyUI(cameraActivity);
	}
}
