/*
 * Provides a self-timer action group whose sub-items stand for count-down durations of 0, 3, 5 and
 * 10 seconds, each with its own view ID, content description and icon. Selection follows
 * PhotoCaptureController's default count-down property: a property callback schedules
 * updateSelection, which marks the matching sub-item selected and invalidates the group icon.
 * updateSubItems builds and prunes the sub-items from a fixed target list, forces a selection
 * refresh and picks the shortest duration as the default item. Both updates run through
 * UniqueDispatcherOperation instances bound to onePlusCamera, are first scheduled at render
 * priority in the constructor, and are cancelled in onRelease after the callback is removed.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

import java.time.Duration

/**
 * Action item for count-down timer.
 */
class CountDownTimerActionItem(private val onePlusCamera: OnePlusCamera) : AbstractActionItemGroup<Duration?>(null) {

    // Private members.
    private var _defaultItem: ActionItem<Duration?>? = null
    /**
     * Only schedules updateSelectionOperation, so the lateinit operation is assigned before this
     * callback is registered and can fire.
     */
    private val defaultCountDownSecondsChangedCB: PropertyChangedCallback<Duration?>
    /**
     * Last duration read from the controller, compared in updateSelection to skip redundant
     * updates; null until the first update runs.
     */
    private var selectedTimer: Duration? = null
    /**
     * Sub-items keyed by their duration, kept in step with the group's own item list by
     * updateSubItems.
     */
    private val subItems: MutableMap<Duration, SubItem> = HashMap<Duration, SubItem>()
    private lateinit var updateSelectionOperation: UniqueDispatcherOperation
    private val updateSubItemsOperation: UniqueDispatcherOperation

    // Class to represent sub-item.
    private inner class SubItem(mode: Duration) : AbstractActionItem<Duration?>(mode) {
        // Private fields.
        override val viewId: Int? = loadViewId(mode)

        // Constructor.
        init {
            // Each sub-item's description is built by the outer group's loadContentDescription, so
            // it carries the group's description as a prefix.
            setReadOnly<CharSequence?>(ActionItem.PROP_CONTENT_DESCRIPTION, loadContentDescription(mode))
        }

        // Load icon according flags.
        override fun loadIcon(flags: Int): Drawable {
            // A sub-item with null data gets no lookup and falls through to an EmptyDrawable.
            var drawable = if (data != null) loadSubIcon(data!!, flags) else null
            drawable = drawable ?: EmptyDrawable()
            return drawable
        }

    }

    // Constructor.
    init {
        // Any change to the default count-down seconds only schedules a selection update rather
        // than running it inside the controller's notification.
        this.defaultCountDownSecondsChangedCB = object : PropertyChangedCallback<Duration?> {
            override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Duration?>?, e: PropertyChangeEventArgs<Duration?>?) {
                updateSelectionOperation.schedule()
            }
        }

        // Create operations.
        this.updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSelection)
        // Both operations are unique, so repeated schedule calls before they run collapse into one
        // run.
        this.updateSubItemsOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSubItems)

        // Attach to camera.
        onePlusCamera.photoCaptureController.addCallback<Duration>(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, this.defaultCountDownSecondsChangedCB)

        // Update item state.
        this.updateSubItemsOperation.schedule(DispatcherPriority.RENDER)
        // updateSubItems also triggers updateSelection itself, so this scheduled run usually finds
        // the timer unchanged and returns early.
        this.updateSelectionOperation.schedule(DispatcherPriority.RENDER)

        // Set action group properties.
        var resId: Int? = this.onePlusCamera.context.getBuiltInResourceId("string", "content_description_self_timer")
        if (resId != null) {
            setReadOnly<CharSequence?>(ActionItem.PROP_CONTENT_DESCRIPTION, this.onePlusCamera.context.getString(resId))
        }

        resId = this.onePlusCamera.context.getBuiltInResourceId("string", "content_description_self_timer")
        if (resId != null) {
            setReadOnly<String>(ActionItem.PROP_DISPLAY_NAME, this.onePlusCamera.context.getString(resId))
        }
    }

    /**
     * Get view ID.
     * @return ID of view.
     */
    override val viewId: Int?
        get() = this.onePlusCamera.context.getBuiltInResourceId("id", "count_down_timer_action_group")

    // Get default item.
    @ThreadSafe
    override val defaultItem: ActionItem<Duration?>?
        get() = this._defaultItem

    // Load content description of given target countdown timer.
    @AccessOnDependencyThread
    private fun loadContentDescription(timer: Duration): CharSequence? {
        // Matching uses whole seconds from Duration.getSeconds, so Duration.ofMillis(3500) is
        // treated as the 3s entry.
        var timerStr: String? = null
        if (timer.getSeconds() == 0L) {
            val resId = this.onePlusCamera.context.getBuiltInResourceId("string", "off")
            if (resId != null)
                timerStr = this.onePlusCamera.context.getString(resId)
        } else if (timer.getSeconds() == 3L) {
            val resId = this.onePlusCamera.context.getBuiltInResourceId("string", "action_item_countdown_timer_3s")
            if (resId != null)
                timerStr = this.onePlusCamera.context.getString(resId)
        } else if (timer.getSeconds() == 5L) {
            val resId = this.onePlusCamera.context.getBuiltInResourceId("string", "action_item_countdown_timer_5s")
            if (resId != null)
                timerStr = this.onePlusCamera.context.getString(resId)
        } else if (timer.getSeconds() == 10L) {
            val resId = this.onePlusCamera.context.getBuiltInResourceId("string", "action_item_countdown_timer_10s")
            if (resId != null)
                timerStr = this.onePlusCamera.context.getString(resId)
        } else {
            // Durations without a dedicated string fall back to seconds plus "s", for example 7
            // seconds gives "7s".
            timerStr = timer.getSeconds().toString() + "s"
        }
        // The group's current content description is read here and joined with the timer text by a
        // single space.
        return "${this.get(ActionItem.PROP_CONTENT_DESCRIPTION)} $timerStr"
    }

    // Construct drawable for current item.
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable {
        // The group icon reflects selectedTimer, so before the first selection update it is an
        // EmptyDrawable.
        var drawable: Drawable? = if (this.selectedTimer != null) loadIcon(this.selectedTimer!!, true) else null
        drawable = if (drawable != null) drawable else EmptyDrawable()
        return drawable
    }

    // Construct drawable for given timer.
    @AccessOnDependencyThread
    private fun loadIcon(timer: Duration, selectable: Boolean): Drawable {
        val drawable: Drawable?
        if (timer.getSeconds() == 0L) {
            // The group icon passes selectable as true, which picks the plain icon names; false
            // picks the "_enabled" variants.
            drawable = this.onePlusCamera.context.getBuiltInDrawable(if (selectable) "icon_self_timer_0s" else "icon_self_timer_0s_enabled")
        } else if (timer.getSeconds() == 3L) {
            drawable = this.onePlusCamera.context.getBuiltInDrawable(if (selectable) "icon_self_timer_3s" else "icon_self_timer_3s_enabled")
        } else if (timer.getSeconds() == 5L) {
            drawable = this.onePlusCamera.context.getBuiltInDrawable(if (selectable) "icon_self_timer_5s" else "icon_self_timer_5s_enabled")
        } else if (timer.getSeconds() == 10L) {
            drawable = this.onePlusCamera.context.getBuiltInDrawable(if (selectable) "icon_self_timer_10s" else "icon_self_timer_10s_enabled")
        } else {
            // Durations other than 0, 3, 5 or 10 seconds have no icon.
            drawable = EmptyDrawable()
        }
        return drawable ?: EmptyDrawable()
    }

    // Load icon for sub item.
    @AccessOnDependencyThread
    private fun loadSubIcon(timer: Duration, flags: Int): Drawable? {
        var resId: Int? = null
        var drawable: Drawable?

        // Without flag bit 1, use icons without background.
        if ((flags and 1) == 0) {
            // Flag bit 1 clear selects the "no_background" icons; a duration outside the four
            // known values leaves resId null and yields an EmptyDrawable.
            if (timer.getSeconds() == 0L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_0s_no_background")
            } else if (timer.getSeconds() == 3L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_3s_no_background")
            } else if (timer.getSeconds() == 5L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_5s_no_background")
            } else if (timer.getSeconds() == 10L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_10s_no_background")
            }
            drawable = if (resId != null) this.onePlusCamera.context.getDrawable(resId) else null
            drawable = if (drawable != null) drawable else EmptyDrawable()
        } else {
            // Flag bit 1 set selects the icons with background, using the same four-duration
            // mapping.
            if (timer.getSeconds() == 0L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_0s")
            } else if (timer.getSeconds() == 3L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_3s")
            } else if (timer.getSeconds() == 5L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_5s")
            } else if (timer.getSeconds() == 10L) {
                resId = this.onePlusCamera.context.getBuiltInResourceId("drawable", "icon_sub_panel_self_timer_10s")
            }
            drawable = if (resId != null) this.onePlusCamera.context.getDrawable(resId) else null
            drawable = if (drawable != null) drawable else EmptyDrawable()
        }
        return drawable
    }

    // Load view ID of target item.
    @AccessOnDependencyThread
    private fun loadViewId(timer: Duration): Int? {
        // Unknown durations return null, so such sub-items have no view ID.
        var resId: Int? = null
        if (timer.getSeconds() == 0L) {
            resId = this.onePlusCamera.context.getBuiltInResourceId("id", "count_down_timer_action_0s")
        } else if (timer.getSeconds() == 3L) {
            resId = this.onePlusCamera.context.getBuiltInResourceId("id", "count_down_timer_action_3s")
        } else if (timer.getSeconds() == 5L) {
            resId = this.onePlusCamera.context.getBuiltInResourceId("id", "count_down_timer_action_5s")
        } else if (timer.getSeconds() == 10L) {
            resId = this.onePlusCamera.context.getBuiltInResourceId("id", "count_down_timer_action_10s")
        }
        return resId
    }

    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        // Detach from camera.
        this.onePlusCamera.photoCaptureController.removeCallback<Duration>(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, this.defaultCountDownSecondsChangedCB)

        // Cancel operations.
        this.updateSelectionOperation.cancel()
        // Cancelling after the callback is removed means no new run can be scheduled once pending
        // ones are dropped.
        this.updateSubItemsOperation.cancel()

        // Call super.
        super.onRelease()
    }

    // Update selected item.
    @AccessOnDependencyThread
    private fun updateSelection() {
        // Get timer.
        val timer = this.onePlusCamera.photoCaptureController.get<Duration>(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)

        // Check state.
        if (this.selectedTimer == timer)
            // Skipping an unchanged timer avoids re-marking sub-items and raising a needless
            // icon-invalidated event.
            return

        // Update state.
        this.selectedTimer = timer

        // Update sub items.
        for (item in this.subItems.values) {
            // Exactly the sub-item whose duration equals the controller value is selected; all
            // others are cleared, including when the value is null.
            item.set<Boolean>(ActionItem.PROP_IS_SELECTED, timer == item.data)
        }

        // Notify.
        this.raise<EventArgs?>(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
    }

    // Update sub items.
    @AccessOnDependencyThread
    private fun updateSubItems() {
        // Get target timer lists.
        val targetCounts = TARGET_COUNTDOWN_TIMER_LISTS

        // Delete old items.
        for (item in this.subItems.values.toTypedArray()) {
            // Check timer.
            val timer = item.data
            // Sub-items whose duration is no longer in the target list are detached from the
            // group, dropped from the map and released; the map values are copied to an array
            // first so removal does not disturb the iteration.
            if (timer != null && !targetCounts.contains(timer)) {
                this.removeItem(item)
                this.subItems.remove(timer)
                item.release()
            }
        }

        // Make sure all sub items are added in correct position.
        var i = 0
        val count = targetCounts.size
        var j = 0
        // New sub-items go in at position i, which advances when an item is added; on a first run
        // with an empty map this places 0s, 3s, 5s and 10s at indices 0 to 3.
        while (j < count) {
            val timer = targetCounts[j]
            if (!targetCounts.contains(timer) || this.subItems.containsKey(timer)) {
                // Ignore
            } else if (this.subItems.containsKey(timer)) {
                ++i
            } else {
                val item = SubItem(timer)
                this.subItems[timer] = item
                this.addItem(i, item)
                ++i
            }
            j++
        }

        // Update selection.
        this.selectedTimer = null
        // Clearing selectedTimer first defeats the equality check in updateSelection, so newly
        // added sub-items get their selected flag even if the controller value did not change.
        this.updateSelectionOperation.invoke()

        // Update initial default value.
        var configuredTimer = Long.MAX_VALUE
        // The item with the fewest seconds becomes the default; with 0, 3, 5 and 10 seconds that
        // is the 0s item, and the strict comparison keeps the first item on ties.
        for (item in this.items) {
            val timer = item.data
            if (timer != null && timer.getSeconds() < configuredTimer) {
                configuredTimer = timer.getSeconds()
                this._defaultItem = item
            }
        }
    }

    companion object{
        /**
         * The order of this list sets the order in which sub-items are inserted into the group.
         */
        private val TARGET_COUNTDOWN_TIMER_LISTS = listOf(Duration.ofSeconds(0),Duration.ofSeconds(3),Duration.ofSeconds(5),Duration.ofSeconds(10))
    }
}
