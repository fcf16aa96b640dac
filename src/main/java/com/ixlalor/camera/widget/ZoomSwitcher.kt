/*
 * Shows a row of zoom options, one inflated item view per ZoomSwitcherItem, on top of the
 * selection and click logic of the Switcher base class. The base class reports items being added,
 * removed, selected and clicked through the overridden hooks, and each hook keeps the matching
 * ItemViewHolder, its alpha state and the shared background in step. Each item's touch listener
 * scales the view while it is pressed, performs a click on release and arms a delayed long-press
 * operation through the dispatcher captured at construction. pressedItem is the state shared
 * between the touch listener and that delayed operation. onRotationChanged turns every item's
 * inner container toward the new orientation by the shorter way round.
 */
package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Rotation
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCameraComponent
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.ui.toZoomString
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Vibrator
import com.ixlalor.widget.ViewUtils

open class ZoomSwitcher : Switcher<ZoomSwitcherItem> {

    // Constants
    private val backgroundResId: Int

    // Private fields
    private val dispatcher: Dispatcher
    /**
     * Maps each item to its holder so the base-class hooks, which only pass items, can reach the
     * views; entries are added in onItemAdded and removed in onItemRemoved.
     */
    private val itemViewHolders = HashMap<ZoomSwitcherItem, ItemViewHolder>()
    /**
     * Stays NaN until onRotationChanged first runs; the animation setter uses it to put containers
     * back at the last target angle.
     */
    private var lastRotation = Float.NaN
    /**
     * Zoom value passed to toZoomString when item text is built, in the holder init and in
     * invalidateItem.
     */
    var teleZoom = Float.NaN
    /**
     * First child of the inflated switcher layout; item views are inserted into it at their list
     * positions.
     */
    private var zoomSwitcher: ViewGroup
    private val longPressItemOperation: UniqueDispatcherOperation
    /**
     * Item under the finger while a long press can still fire; set on ACTION_DOWN, cleared on
     * release, cancel, leaving the bounds, or when the long press runs.
     */
    private var pressedItem: ZoomSwitcherItem? = null

    /**
     * Get or set whether animation for item click is enabled or not.
     */
    @AccessOnDependencyThread
    var isItemClickAnimationEnabled: Boolean = false
        set(value) {
            // Turning animation off stops any running press or rotation animation, so no view is
            // left shrunk or part-way through a turn.
            if (!value) {
                for (h in itemViewHolders.values) {
                    h.view.let {
                        it.animate().cancel()
                        it.scaleX = 1.0f
                        it.scaleY = 1.0f
                    }
                    h.rotatableContainer.let {
                        it.animate().cancel()
                        // Cancelling the rotate animation leaves the container where it stopped,
                        // so it is set to the last recorded target when one exists and differs.
                        if (!lastRotation.equals(Float.NaN) && lastRotation != h.rotatableContainer.rotation) {
                            it.setRotation(lastRotation)
                        }
                    }
                }
            }
            field = value
        }

    /**
     * Initialize new ZoomSwitcher instance.
     * @param context Context.
     * @param attrs AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // get resource ID
        this.backgroundResId = this.context.getBuiltInResourceId("drawable", "zoom_switcher_background") ?: 0
        // create switcher
        this.dispatcher = Dispatcher.current
        // The switcher layout is inflated into this view, and its first child becomes the
        // container; a missing layout or resource ID throws, so construction fails.
        val containerView = LayoutInflater.from(this.context)
            .inflate(
                this.context.getBuiltInResourceId("layout", "layout_zoom_switcher")
                ?: throw RuntimeException("No container view"),
                this,
                true)
        this.zoomSwitcher = containerView?.let { this.getChildAt(0) as ViewGroup }
            ?: throw RuntimeException("No container view")
        // Wraps longPressItem so that reschedule and cancel act on a single pending run on this
        // dispatcher.
        this.longPressItemOperation = UniqueDispatcherOperation(this.dispatcher, { longPressItem() })

        // The setter's reset loop only runs for false, so this just stores true while no holders
        // exist yet.
        this.isItemClickAnimationEnabled = true
        this.teleZoom = Float.NaN
    }

    @AccessOnDependencyThread
    override fun invalidateItem(item: ZoomSwitcherItem) {
        // A teleZoom within 0.05 of 1.0, as checked by isCloseTo, is formatted as if it were 2.0.
        // Only the text is refreshed here; icons and alpha are left as they are.
        var tempTeleZoom = teleZoom
        if (tempTeleZoom.isCloseTo(1.0f, 0.05f)) {
            tempTeleZoom = 2.0f
        }
        itemViewHolders[item]?.let {
            it.zoomTextView?.text = item.displayedZoom.toZoomString(tempTeleZoom)
        }
    }

    /**
     * Perform long click on the pressed item.
     */
    @AccessOnDependencyThread
    private fun longPressItem() {
        // Runs DURATION_START_LONG_PRESS_BUTTON ms after touch down, unless a release or move
        // cancelled it first. Clearing pressedItem afterwards keeps one press from firing twice.
        pressedItem?.let {
            this.performItemLongClick(it, true)
        }
        pressedItem = null
    }

    @AccessOnDependencyThread
    override fun onItemAdded(pos: Int, item: ZoomSwitcherItem) {
        super.onItemAdded(pos, item)
        // The holder inflates its view without attaching it, so it is added here at pos to keep
        // view order equal to item order.
        val viewHolder = ItemViewHolder(item)
        this.zoomSwitcher.addView(viewHolder.view, pos)
        this.updateItemView(viewHolder, false)
        this.itemViewHolders[item] = viewHolder

        // With several items the background sits on the container, and the per-item copies are
        // removed. A lone item carries the background on its own view. For example, adding a
        // second item moves the background from the first item's view to the container.
        if (this.backgroundResId != 0) {
            if (this.items.size > 1) {
                this.zoomSwitcher.setBackgroundResource(this.backgroundResId)
                for (holder in this.itemViewHolders.values)
                    holder.view.background = null
            } else
                viewHolder.view.setBackgroundResource(this.backgroundResId)
        }
    }

    @AccessOnDependencyThread
    override fun onItemClick(pos: Int, item: ZoomSwitcherItem, fromUser: Boolean) {
        // Only user-driven clicks vibrate; programmatic selection goes straight to the base class.
        if (fromUser) {
            context?.let {
                Vibrator.vibrate(it, Vibrator.VIBRATE_SCENE_ID_ZOOM_CHANGE_ITEM_CLICK)
            }
        }

        super.onItemClick(pos, item, fromUser)
    }

    @AccessOnDependencyThread
    override fun onItemRemoved(pos: Int, item: ZoomSwitcherItem) {
        // The view is detached before the base call, and the item count is checked after it.
        val viewHolder = this.itemViewHolders.remove(item)
        if (viewHolder != null)
            this.zoomSwitcher.removeView(viewHolder.view)
        super.onItemRemoved(pos, item)
        // When one item remains, the background moves from the container back to that item's view;
        // with none left, only the container background is cleared.
        if (this.items.size <= 1) {
            this.zoomSwitcher.background = null
            if (this.items.isNotEmpty() && this.backgroundResId != 0)
                this.itemViewHolders[this.items[0]]?.view?.setBackgroundResource(this.backgroundResId)
        }
    }

    @AccessOnDependencyThread
    override fun onItemSelected(prevPos: Int, prevItem: ZoomSwitcherItem?, pos: Int, item: ZoomSwitcherItem?, animate: Boolean) {
        // Both the item losing selection and the one gaining it are redrawn, so only one item
        // shows its selected state.
        super.onItemSelected(prevPos, prevItem, pos, item, animate)
        if (prevItem != null) {
            val viewHolder = this.itemViewHolders[prevItem]
            if (viewHolder != null)
                this.updateItemView(viewHolder, animate)
        }
        if (item != null) {
            val viewHolder = this.itemViewHolders[item]
            if (viewHolder != null)
                this.updateItemView(viewHolder, animate)
        }
    }

    /**
     * Handle rotation change.
     * @param windowsRotation Window rotation.
     * @param rotation Device rotation.
     * @param duration Animation duration setting.
     */
    @AccessOnDependencyThread
    fun onRotationChanged (windowsRotation: Rotation, rotation: Rotation, duration: Long = 600) {
        // Target angle is the difference between window and device orientation. It is stored so
        // that the animation setter can restore it.
        val degree = (windowsRotation.getDeviceOrientation() - rotation.getDeviceOrientation()).toFloat()
        lastRotation = degree
        for (holder in itemViewHolders.values) {
            val uiViewRotation = holder.rotatableContainer.rotation
            // Containers already within 0.1 degree of the target are snapped with no animation.
            if (Math.abs(uiViewRotation - degree) < 0.1f) {
                ViewUtils.rotate(holder.rotatableContainer, degree, 0, null)
            } else {
                // When the gap is over 180 degrees, the start angle is shifted by 360 so the
                // animation takes the shorter path. Example: a target of -270 with the container
                // at 0 gives a gap of 270, so the start becomes -360 and the turn is 90 degrees.
                if (Math.abs(degree - uiViewRotation) > 180f) {
                   if (uiViewRotation > degree) {
                      holder.rotatableContainer.rotation = uiViewRotation-360
                   } else {
                      holder.rotatableContainer.rotation = uiViewRotation+360
                   }
                }
                ViewUtils.rotate(holder.rotatableContainer, degree, duration, OnePlusCameraComponent.INTERPOLATOR_ROTATION)
            }
        }
    }

    /**
     * Updating current item alpha for changing current icon to selected icon.
     * @param viewHolder Item to be updated.
     */
    @AccessOnDependencyThread
    private fun updateItemView(viewHolder: ItemViewHolder, animate: Boolean) {
        // Compared by identity, so only the exact item instance selected in the base class counts
        // as selected.
        val selectedItem = this.selectedItem
        val isItemSelected = (selectedItem === viewHolder.item)

        // update icon alpha
        val iconAlpha = if (isItemSelected) 0.0f else 1.0f
        // Selected items hide the normal icon and show either the zoom text or, when the item has
        // a selectedIcon, the selected icon view; unselected items do the opposite.
        if (animate) {
            viewHolder.iconView.animate()
                    .alpha(iconAlpha)
                    .setDuration(ITEM_ANIMATION_DURATION)
                    .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                    .start()

            val alpha = if (isItemSelected) 1.0f else 0.0f
            if (viewHolder.item.selectedIcon == null) {
                viewHolder.zoomTextContainer.animate()
                    .alpha(alpha)
                    .setDuration(ITEM_ANIMATION_DURATION)
                    .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                    .start()
            } else {
                viewHolder.selectedIconView.animate()
                    .alpha(alpha)
                    .setDuration(ITEM_ANIMATION_DURATION)
                    .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                    .start()
            }
        } else {
            // Cancelling first stops an animation that is still running from later overwriting the
            // alpha set directly here.
            viewHolder.iconView.let {
                it.animate().cancel()
                it.alpha = iconAlpha
            }
            // update zoom text container alpha
            val alpha = if (isItemSelected) 1.0f else 0.0f
            if (viewHolder.item.selectedIcon == null)
                viewHolder.zoomTextContainer.let {
                    it.animate().cancel()
                    it.alpha = alpha
                }
            else
                viewHolder.selectedIconView.let {
                    it.animate().cancel()
                    it.alpha = alpha
                }
        }
    }

    // View holder which holds reference to all views of one item view of switcher
    private inner class ItemViewHolder(val item: ZoomSwitcherItem) {

        /** Container view of this item. */
        val view: View

        /** Container view of icon view. */
        val rotatableContainer: View

        /** ImageView which displaying item icon. */
        val iconView: ImageView

        /** ImageView which displaying selected icon. */
        val selectedIconView: ImageView

        /** Container View of zoom text view. */
        val zoomTextContainer: View

        /** TextView which displaying zoom of this item. */
        val zoomTextView: TextView

        /** True if item is touching, false otherwise */
        private var isTouching = false

        // Constructor
        init {
            // create container view
            val context = this@ZoomSwitcher.context
            // Not attached here; onItemAdded inserts the view at the right position. The
            // zoomSwitcher container is passed only to supply layout params.
            val view = LayoutInflater
                    .from(context)
                    .inflate(context
                            .getBuiltInResourceId("layout", "layout_zoom_switcher_item")
                            ?: throw RuntimeException("No container view"),
                            zoomSwitcher,
                            false)
            if (this.item.viewId != null)
                view.id = this.item.viewId
            // touch listener
            view.tag = this
            // Consumes every event except a move out of bounds, so release and cancel handling
            // stays in this listener.
            view.setOnTouchListener(object: View.OnTouchListener {

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        // On finger tap down
                        MotionEvent.ACTION_DOWN -> {
                            if (isItemClickAnimationEnabled) {
                                view.animate()
                                        .scaleX(0.7f)
                                        .scaleY(0.7f)
                                        .setDuration(ITEM_ANIMATION_DURATION)
                                        .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                                        .start()
                            }
                            // Schedule long press check
                            pressedItem = this@ItemViewHolder.item
                            // reschedule restarts the delay on each touch down, so a long press
                            // fires only 500 ms after the latest press.
                            longPressItemOperation.reschedule(DURATION_START_LONG_PRESS_BUTTON)
                            isTouching = true
                        }
                        // On finger tap up/cancel
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {
                            // isTouching guards against a release after the finger left the view,
                            // which must not count as a click.
                            if (isTouching) {
                                // Restore scale
                                if (isItemClickAnimationEnabled) {
                                    view.animate()
                                            .scaleX(1.0f)
                                            .scaleY(1.0f)
                                            .setDuration(ITEM_ANIMATION_DURATION)
                                            .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                                            .start()
                                }
                                // Cancel check for long press active
                                longPressItemOperation.cancel()
                                pressedItem = null
                                // ACTION_CANCEL restores the view and drops the press without
                                // clicking; only ACTION_UP clicks.
                                if (event.action == MotionEvent.ACTION_UP) {
                                    // Click to this item
                                    this@ZoomSwitcher.performItemClick(this@ItemViewHolder.item, true)
                                }
                                isTouching = false
                            }
                        }
                        // Check is finger still holding in item
                        MotionEvent.ACTION_MOVE -> {
                            // The finger has left the view bounds, so the press is dropped and the
                            // event is returned as not consumed. The pending long press is
                            // cancelled as well.
                            if (isTouching && (event.x < 0 || event.y < 0 || event.x > view.width || event.y > view.height)) {
                                if (isItemClickAnimationEnabled) {
                                    view.animate()
                                            .scaleX(1.0f)
                                            .scaleY(1.0f)
                                            .setDuration(ITEM_ANIMATION_DURATION)
                                            .setInterpolator(ITEM_ANIMATION_INTERPOLATOR)
                                            .start()
                                }
                                longPressItemOperation.cancel()
                                pressedItem = null
                                isTouching = false
                                return false
                            }
                        }
                    }
                    // Returning true keeps the view receiving the rest of the gesture after
                    // ACTION_DOWN.
                    return true
                }
            })
            // long click listener
            view.setOnLongClickListener { view ->
                this@ZoomSwitcher.performItemLongClick(item, true)
                // return true to consume the long click so that click is not invoked
                true
            }
            // The remaining child lookups all throw if the resource ID or the view is missing, so
            // a holder always has every view.
            this.view = view
            // icon view
            this.rotatableContainer = view.findViewById(
                    context.getBuiltInResourceId("id", "rotatable_container")
                    ?: throw RuntimeException("No icon container"))
                ?: throw RuntimeException("No icon container")
            this.iconView = view.findViewById<ImageView>(context.getBuiltInResourceId("id", "icon")
                    ?: throw RuntimeException("No icon view"))?.also {
                it.setImageDrawable(this.item.icon)
            }
                    ?: throw RuntimeException("No icon view")
            this.selectedIconView = view.findViewById<ImageView>(context.getBuiltInResourceId("id", "icon_selected")
                    ?: throw RuntimeException("No selected icon view"))?.also {
                it.setImageDrawable(this.item.selectedIcon)
            }
                    ?: throw RuntimeException("No selected icon view")
            // zoom container and zoom text
            this.zoomTextContainer = view.findViewById(
                    context.getBuiltInResourceId("id", "zoom_text_container")
                    ?: throw RuntimeException("No zoom text container"))
                ?: throw RuntimeException("No zoom text container")
            this.zoomTextView = view.findViewById<TextView>(context.getBuiltInResourceId("id", "zoom")
                    ?: throw RuntimeException("No zoom text view"))?.also {
                // Initial text uses teleZoom as it is, without the near-1.0 substitution made in
                // invalidateItem.
                it.text = this.item.displayedZoom.toZoomString(teleZoom)
            }
                    ?: throw RuntimeException("No zoom text view")
        }
    }

    companion object {
        /**
         * Duration in ms shared by press scaling and the selection alpha fades.
         */
        private val ITEM_ANIMATION_DURATION = 225L
        /**
         * Cubic curve through control points (0.4, 0) and (0.6, 1), which eases in and out.
         */
        private val ITEM_ANIMATION_INTERPOLATOR = PathInterpolator(0.4f, 0f, 0.6f, 1f)

        // Constant value for long press
        private val DURATION_START_LONG_PRESS_BUTTON: Long = 500
    }
}
