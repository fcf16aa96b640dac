/*
 * Built-in filter panel item that stores its localized name as a read-only property when built and
 * loads its preview from an optional drawable resource, falling back to an empty drawable.
 */
package com.ixlalor.camera.ui

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.drawable.EmptyDrawable

/**
 * Simple built-in Filter panel item.
 */
open class SimpleFilterPanelItem(
    protected val onePlusCamera: OnePlusCamera,
    tag: Any?,
    nameResId: Int,
    private val previewImageResId: Int?
) : AbstractFilterPanelItem() {

    // Public properties.
    @AccessOnDependencyThread
    var isDefault: Boolean
        get() = get(FilterPanel.Item.PROP_IS_DEFAULT)
        set(value) { setReadOnly(FilterPanel.Item.PROP_IS_DEFAULT, value) }

    // Initializer.
    init {
        // The name is resolved once, when the item is created.
        this.setReadOnly(FilterPanel.Item.PROP_NAME, onePlusCamera.context.getString(nameResId))
    }

    // Get descriptor of filter item.
    override var tag: Any? = tag
        get() = field

    // Load preview image.
    @AccessOnDependencyThread
    override fun loadPreviewImage(): Drawable {
        if (previewImageResId != null) {
            // Returns early only when a drawable is actually obtained.
            onePlusCamera.context.getDrawable(previewImageResId)?.let { return it }
        }
        // Reached when no resource id was given or no drawable came back.
        return EmptyDrawable()
    }
}
