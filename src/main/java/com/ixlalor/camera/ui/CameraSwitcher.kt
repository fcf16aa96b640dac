package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component

/**
 * Button for user to switch camera.
 */
interface CameraSwitcher : Component {
    /**
     * Both properties default to true, so a new switcher counts as enabled and visible until
     * disable() or hide() is called.
     */
    companion object {
        /**
         * Read-only property for whether press action can be handled by user or not.
         */
        val PROP_IS_ENABLED = PropertyKey<Boolean>("IsEnabled", Boolean::class.javaObjectType, CameraSwitcher::class.java, true)
        /**
         * Read-only property for whether view should be visible to user or not.
         */
        val PROP_IS_VISIBLE = PropertyKey<Boolean>("IsVisible", Boolean::class.javaObjectType, CameraSwitcher::class.java, true)
    }
    /**
     * Disable button temporarily. Flags is reserved for extension.
     *
     * Switch to disabled state (reflected on [PROP_IS_ENABLED]) until returned [Handle] was closed.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle
    /**
     * Hide button temporarily. Flags is reserved for extension.
     *
     * Switch to invisible state (reflected on [PROP_IS_VISIBLE]) until returned [Handle] was closed.
     */
    @AccessOnDependencyThread
    fun hide(flags: Int = 0): Handle
    /**
     * Switch to other camera.
     *
     * Request was not accepted when other another switching is processing.
     *
     * @return A boolean to supply whether request was accepted or not.
     */
    @AccessOnDependencyThread
    fun switchToNextCamera(): Boolean
}
/**
 * The negated forms read the same property as isEnabled and isVisible, so each pair always gives
 * opposite answers.
 */
@ThreadSafe
val CameraSwitcher.isDisabled get() = !this[CameraSwitcher.PROP_IS_ENABLED]
@ThreadSafe
val CameraSwitcher.isEnabled: Boolean get() = this[CameraSwitcher.PROP_IS_ENABLED]
@ThreadSafe
val CameraSwitcher.isInvisible get() = !this[CameraSwitcher.PROP_IS_VISIBLE]
@ThreadSafe
val CameraSwitcher.isVisible: Boolean get() = this[CameraSwitcher.PROP_IS_VISIBLE]
