package com.ixlalor.camera.ui

import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component

/**
 * Capture bar view.
 */
interface CaptureBar : Component {
    /**
     * These flags are bit values meant to be combined with "or". Values 1 to 4 change how an
     * action is carried out, and 256 to 2048 choose drag directions.
     */
    companion object {
        /**
         * Perform action without animation.
         */
        const val FLAG_NO_ANIMATION = 1
        /**
         * Indicate that action is triggered by hardware button.
         */
        const val FLAG_TRIGGERED_BY_HW = 2
        /**
         * Perform action without animation and move controls to default position immediately.
         */
        const val FLAG_SNAP = FLAG_NO_ANIMATION
        /**
         * Perform action without animation, move controls to default position immediately and
         * lock them until next long-press.
         */
        const val FLAG_SNAP_AND_LOCK = 4

        /**
         * Set flag of [enablePrimaryButtonDragging] to reponse drag.
         */
        const val FLAG_PRIMARY_BUTTON_DRAGGING_LEFT = 256
        /**
         * Set flag of [enablePrimaryButtonDragging] to reponse drag.
         */
        const val FLAG_PRIMARY_BUTTON_DRAGGING_RIGHT = 512
        /**
         * Set flag of [enablePrimaryButtonDragging] to reponse drag.
         */
        const val FLAG_PRIMARY_BUTTON_DRAGGING_TOP = 1024
        /**
         * Set flag of [enablePrimaryButtonDragging] to reponse drag.
         */
        const val FLAG_PRIMARY_BUTTON_DRAGGING_BOTTOM = 2048

        /**
         * Read-only property for primary button icon container rect.
         */
        val PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT = PropertyKey<Rect>("PrimaryButtonIconContainer", Rect::class.java, CaptureBar::class.java, Rect(0, 0, 0, 0))
        /**
         * Read-only property for primary button icon was moved by user or not.
         */
        val PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED = PropertyKey<Boolean>("IsPrimaryButtonIconRelocated", Boolean::class.javaObjectType, CaptureBar::class.java, false)
        /**
         * Read-only property for primary/secondary button whether is pressed by long-press.
         *
         * If you want to know long-press is triggered by which button,
         * use [isPrimaryButtonPressedByHwButton] in [EVENT_PRIMARY_BUTTON_RELEASED]'s event handler.
         */
        val PROP_IS_PRIMARY_BUTTON_LONG_PRESSED = PropertyKey<Boolean>("IsPrimaryButtonLongPressed", Boolean::class.javaObjectType, CaptureBar::class.java, false)
        /**
         * Read-only property for primary button whether is pressed by short-press.
         */
        val PROP_IS_PRIMARY_BUTTON_PRESSED = PropertyKey<Boolean>("IsPrimaryButtonPressed", Boolean::class.javaObjectType, CaptureBar::class.java, false)
        /**
         * Read-only property for secondary button whether is pressed by long-press.
         */
        val PROP_IS_SECONDARY_BUTTON_LONG_PRESSED = PropertyKey<Boolean>("IsSecondaryButtonLongPressed", Boolean::class.javaObjectType, CaptureBar::class.java, false)
        /**
         * Read-only property for secondary button whether is pressed by short-press.
         */
        val PROP_IS_SECONDARY_BUTTON_PRESSED = PropertyKey<Boolean>("IsSecondaryButtonPressed", Boolean::class.javaObjectType, CaptureBar::class.java, false)
        /**
         * Read-only property for capturing availability.
         */
        val PROP_IS_CAPTURE_ENABLED = PropertyKey<Boolean>("IsCaptureEnabled", Boolean::class.javaObjectType, CaptureBar::class.java, true)
        /**
         * Read-only property for the progress of user dragging primary button.
         *
         * [0] is the horizontal progress. 1.0f is the progress of dragging to the most left side.
         * 2.0f is the progress which dragged to the most right side.
         *
         * [1] is the vertical progress. 1.0f is the progress of dragging to the most top side.
         * 2.0f is the progress which dragged to the most bottom side.
         */
        val PROP_PRIMARY_BUTTON_DRAGGING_PROGRESS = PropertyKey<FloatArray>("PrimaryButtonDraggingProgressX", FloatArray::class.java, CaptureBar::class.java, FloatArray(2))
        
        /**
         * Event raised when user click pause/resume button.
         */
        val EVENT_PAUSE_RESUME_BUTTON_CLICKED = EventKey<EventArgs>("PauseResumeButtonClicked", EventArgs::class.java, CaptureBar::class.java)
        /**
         * Event raised when user click primary button.
         */
        val EVENT_PRIMARY_BUTTON_CLICKED = EventKey<EventArgs>("PrimaryButtonClicked", EventArgs::class.java, CaptureBar::class.java)
        /**
         * Event raised when user long-click primary button.
         */
        val EVENT_PRIMARY_BUTTON_LONG_CLICKED = EventKey<EventArgs>("PrimaryButtonLongClicked", EventArgs::class.java, CaptureBar::class.java)
        /**
         * Event raised after user release finger from primary button.
         */
        val EVENT_PRIMARY_BUTTON_RELEASED = EventKey<EventArgs>("PrimaryButtonReleased", EventArgs::class.java, CaptureBar::class.java)
        /**
         * Event raised when user click secondary button.
         */
        val EVENT_SECONDARY_BUTTON_CLICKED = EventKey<EventArgs>("SecondaryButtonClicked", EventArgs::class.java, CaptureBar::class.java)
        /**
         * Event raised when user long-click secondary button.
         */
        val EVENT_SECONDARY_BUTTON_LONG_CLICKED = EventKey<EventArgs>("SecondaryButtonLongClicked", EventArgs::class.java, CaptureBar::class.java)
    }

    /**
     * Add a event listener on UI thread with primary button drags to bottomleft/bottomright side
     */
    @AccessOnDependencyThread
    fun addPrimaryButtonDragListener(listener:(startDegree: Int, endDegree: Int)->Boolean)

    /**
     * Disable capturing (including capture button, touch capture, preview double tap capture and hardware button).
     *
     * Return [Handle] to restore to previous state.
     */
    @AccessOnDependencyThread
    fun disableCapturing(flags: Int = 0): Handle

    /**
     * Disable pause/resume button.
     *
     * Return [Handle] to restore pause/resume button state.
     */
    @AccessOnDependencyThread
    fun disablePauseResumeButton(): Handle

    /**
     * Disable secondary button.
     *
     * Return [Handle] to restore secondary button state.
     */
    @AccessOnDependencyThread
    fun disableSecondaryButton(): Handle

    /**
     * Function for caller to decide which directions of primary button dragging should be response.
     * Return [Handle] to restore to previous state.
     */
    @AccessOnDependencyThread
    fun enablePrimaryButtonDragging(draggingFlags: Int): Handle

    /**
     * Check whether primary button was pressed by hardware button or not.
     */
    @ThreadSafe
    val isPrimaryButtonPressedByHwButton: Boolean

    /**
     * Press primary button.
     */
    @AccessOnDependencyThread
    fun pressPrimaryButton(flags: Int = 0): Handle

    /**
     * Press secondary button.
     */
    @AccessOnDependencyThread
    fun pressSecondaryButton(): Handle

    /**
     * Set background drawable of primary button.
     */
    @AccessOnDependencyThread
    fun setPrimaryButtonBackground(background: Drawable, flags: Int = 0): Handle

    /**
     * Set icon drawable of primary button.
     */
    @AccessOnDependencyThread
    fun setPrimaryButtonIcon(icon: Drawable, flags: Int = 0): Handle

    /**
     * Function for camera to set the size of primary button icon and relocate it from UI thread.
     */
    @AccessOnDependencyThread
    fun setPrimaryButtonIconScaleSize(scaleValue: Float = 1.0f): Handle

    /**
     * Function for camera to set primary button icon snap position.
     * Return [Handle] to restore to previous state.
     */
    @AccessOnDependencyThread
    fun setPrimaryButtonIconSnapPosition(dest: Rect?, flags: Int = 0): Handle
}

/**
 * Each accessor reads one Boolean property from the CaptureBar by key and is marked safe to call
 * from any thread.
 */
@get:ThreadSafe
val CaptureBar.isPrimaryButtonLongPressed: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED]

@get:ThreadSafe
val CaptureBar.isPrimaryButtonPressed: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED]

@get:ThreadSafe
val CaptureBar.isPrimaryButtonIconRelocated: Boolean
    get() = this[CaptureBar.PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED]

@get:ThreadSafe
val CaptureBar.isSecondaryButtonLongPressed: Boolean
    get() = this[CaptureBar.PROP_IS_SECONDARY_BUTTON_LONG_PRESSED]

@get:ThreadSafe
val CaptureBar.isSecondaryButtonPressed: Boolean
    get() = this[CaptureBar.PROP_IS_SECONDARY_BUTTON_PRESSED]
