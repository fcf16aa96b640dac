/*
 * Registers OfflinePictureProcessProxy for on-demand creation and builds it from the
 * CameraActivity handed to create.
 */
package com.ixlalor.camera;

import com.ixlalor.base.component.ComponentCreationPriority;

public class OfflinePictureProcessProxyBuilder extends UIComponentBuilder {

    public OfflinePictureProcessProxyBuilder() {
        super(ComponentCreationPriority.ON_DEMAND, OfflinePictureProcessProxy.class);
    }

    @Override
    protected CameraComponent create(CameraActivity cameraActivity) {
        return new OfflinePictureProcessProxy(cameraActivity);
    }
}
