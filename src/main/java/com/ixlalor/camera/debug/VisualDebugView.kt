package com.ixlalor.camera.debug

import android.graphics.Color
import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

/**
 * Debugging view to display additional values for debugging.
 */
interface VisualDebugView : Component {

    /**
     * Priority of debug item.
     */
    enum class ItemPriority {
        /**
         * Declaration order is significant: the implementation compares ordinals, so items with a
         * lower ordinal are placed before those with a higher one.
         */
        HIGHEST,
        HIGH,
        NORMAL,
        LOW,
        /**
         * Adding a value in the middle shifts the ordinals and changes where existing priorities
         * sort.
         */
        LOWEST
    }

    /**
     * Create debug item.
     * @param priority Priority of debug Item. Item will be positioned based on given value.
     * @return Handle of debug item.
     */
    @AccessOnDependencyThread
    fun createItem(priority: ItemPriority = ItemPriority.NORMAL): Handle

    /**
     * Update image drawable of item.
     * @param handle Handle of item returned by [createItem].
     * @param drawable Drawable for image of debug item.
     * @return True if item is updated successfully.
     */
    @AccessOnDependencyThread
    fun updateItem(handle: Handle, drawable: Drawable): Boolean

    /**
     * Update text of item.
     * @param handle Handle of item returned by [createItem].
     * @param text Text to be displayed.
     * @param size Text size for item, negative to use default size.
     * @param color Color of text.
     * @return True if item is updated successfully.
     */
    @AccessOnDependencyThread
    fun updateItem(handle: Handle, text: CharSequence?, size: Float = -1f, color: Int = Color.GREEN): Boolean
}
