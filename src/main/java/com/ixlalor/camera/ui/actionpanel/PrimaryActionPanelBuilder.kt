/*
 * Component builder for the PrimaryActionPanel type at NORMAL creation priority; each create call
 * returns a new OOS11PrimaryActionPanelImpl bound to the given camera activity.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder

class PrimaryActionPanelBuilder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, PrimaryActionPanel::class.java) {
    @AccessOnDependencyThread
    override fun create(cameraActivity: CameraActivity): PrimaryActionPanel {
        return OOS11PrimaryActionPanelImpl(cameraActivity)
    }
}
