/*
 * Combines BasicBaseObject with FilterPanel.Item, delegating loadPreviewImage to the inherited
 * implementation and marking it for dependency-thread access.
 */
package com.ixlalor.camera.ui

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicBaseObject

abstract class AbstractFilterPanelItem : BasicBaseObject(), FilterPanel.Item {

    @AccessOnDependencyThread
    override fun loadPreviewImage(): Drawable = super.loadPreviewImage()

}
