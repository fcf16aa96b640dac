/*
 * Drives a filter chooser panel in the camera UI. It holds the items passed to setup, shows them
 * in a FilmstripView through an adapter that recycles ItemViewHolder objects, and moves PROP_STATE
 * through collapsing and expanding while a ValueAnimator writes PROP_EXPANDING_PROGRESS. View
 * changes are batched as bit flags to scheduleUpdateUI, and onUpdateUI then applies alpha,
 * position, name container bounds and icon visibility. onCaptureUILayoutReady must run before
 * expand can succeed, because setupUI needs isCaptureUILayoutReady. That method also finds sibling
 * components and hooks their properties, so capture, countdown, review, zoom and touch changes
 * collapse the panel or re-evaluate the filter icon. Taps, slides and filmstrip scroll stops all
 * lead to selectItem or onItemSelected, which update the name overlay and PROP_SELECTED_ITEM.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.EventKey
import com.ixlalor.base.EventArgs
import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Outline
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isReviewing
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.Vibrator
import com.ixlalor.widget.FilmstripView
import com.ixlalor.widget.RotateRelativeLayout

import java.util.ArrayDeque

import kotlin.math.roundToInt

/**
 * Component which implements filter panel.
 */
internal class FilterPanelImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Filter panel", cameraActivity), FilterPanel {
    // Internal class.
    inner class ItemViewHolder(parent: ViewGroup) {

        /**
         * Filter panel which holds this item view.
         */
        val panel: FilterPanelImpl get() = this@FilterPanelImpl

        // Public fields.
        var item: FilterPanel.Item? = null
        /**
         * Index of the bound item within items, or -1 while the holder sits in
         * freeItemViewHolders; the click listener passes it to selectItem, which ignores -1
         * because it rejects negative positions.
         */
        var position = -1
        val view: View
        val previewImageView: ImageView

        // Constructor.
        init {
            // Inflated once per holder with attachToRoot false, because prepareItemView adds the
            // view to a filmstrip container and releaseItemView removes it, so one holder can move
            // between containers.
            this.view = LayoutInflater.from(parent.context).inflate(R.layout.layout_filter_panel_item, parent, false).apply {
                this.setOnClickListener {
                    // Set before selecting, so the same tap reaching the gesture handler's
                    // onSingleTapConfirmed is treated as an item tap and not as a tap outside the
                    // items that would collapse the panel.
                    isItemClicked = true
                    selectItem(position, true)
                }
            }
            // The item layout must contain the image id; otherwise building the holder fails with
            // a RuntimeException.
            this.previewImageView = this.view.findViewById<ImageView>(R.id.image) ?: throw RuntimeException("No preview image view")
            // Clipping to the shared outline provider rounds the preview corners by
            // itemImageCornerRadius, which is read in onCaptureUILayoutReady.
            this.previewImageView.clipToOutline = true
            this.previewImageView.outlineProvider = itemImageOutlineProvider
        }
    }

    /**
     * Fade state of the filter icon container. updateFilterIconVisibility moves it through OPENING
     * and OPENED when the icon should show and through CLOSING and CLOSED when it should not, and
     * the icon click listener ignores clicks in CLOSING or CLOSED.
     */
    private enum class VisibilityState {
        OPENING,
        OPENED,
        CLOSING,
        CLOSED
    }

    /**
     * Builder of [FilterPanel] component.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, FilterPanelImpl::class) {
        // Create component instance.
        override fun create(cameraActivity: CameraActivity): Component = FilterPanelImpl(cameraActivity)
    }

    // Constants.
    companion object {

        // Private constants for UI updates.
        private const val UI_UPDATE_FLAG_ALPHA = 0x100L
        /**
         * Each flag is a distinct bit, so several can be OR-ed into one scheduleUpdateUI call, and
         * onUpdateUI tests each one with a bitwise and.
         */
        private const val UI_UPDATE_FLAG_FILTER_NAME_CONTAINER_BOUNDS = 0x400L
        private const val UI_UPDATE_FLAG_POSITION = 0x200L
        private const val UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY = 0x800L

        // Private constants for features.
        private val FEATURE_COLLAPSING_DURATION = Feature.create("FilterPanel.CollapsingDuration")
        /**
         * Feature values are read each time they are used: expanding passes 600 to getLong,
         * collapsing passes 300, and the name timeout is read with no argument in onItemSelected.
         */
        private val FEATURE_EXPANDING_DURATION = Feature.create("FilterPanel.ExpandingDuration")
        private val FEATURE_FILTER_NAME_DISPLAYING_TIMEOUT = Feature.create("FilterPanel.FilterNameDisplayingTimeout")
        /**
         * updatePosition multiplies the filmstrip height by this ratio, passing 0f to getFloat; a
         * ratio of 0 removes the progress-based slide and leaves only the capture modes panel
         * translation.
         */
        private val FEATURE_INIT_TRANSLATION_RATIO = Feature.create("FilterPanel.InitialTranslationRatio")

        // Private constants.
        private val INTERPOLATOR_COLLAPSE = DecelerateInterpolator(2.0f)
        /**
         * The same instance is used for both directions, so expanding and collapsing follow one
         * DecelerateInterpolator curve.
         */
        private val INTERPOLATOR_EXPAND = INTERPOLATOR_COLLAPSE
    }

    // Private fields.
    private var animationLockHandle = Handle.INVALID
    /**
     * Read from the theme in onCaptureUILayoutReady.
     */
    private var captureBarSize: Int = 0
    /**
     * Found asynchronously in onCaptureUILayoutReady and null until then, so each reader falls
     * back: 0 progress for alpha and icon factor, 0 translation, and no blocking of gestures.
     */
    internal var captureModesPanel: CaptureModesPanel? = null
    /**
     * The single animator for either direction. Each new animated expand or collapse cancels it
     * first, so two animators never write PROP_EXPANDING_PROGRESS at once. It is cleared when an
     * animation ends in its expected state, and on every immediate change.
     */
    private var collapsingExpandingAnimator: ValueAnimator? = null
    /**
     * Open handles returned by disable. The filter icon stays hidden while this list is non-empty,
     * so each of several nested disables must be closed before the icon returns.
     */
    private val disableHandles = ArrayList<Handle>()
    private var filterIcon: View? = null
    private var filterIconContainer: View? = null
    private var filterIconContainerVisibilityState = VisibilityState.CLOSED
    private var filterNameContainer: RotateRelativeLayout? = null
    private var filterNameCopyrightView: TextView? = null
    private var filterNameTransitionView: TextView? = null
    private var filterNameView: TextView? = null
    private var filterPanelBaseView: View? = null
    /**
     * Pool of detached holders: releaseItemView pushes onto the tail and prepareItemView pops from
     * the tail, so a new holder is created only when the pool is empty.
     */
    private val freeItemViewHolders = ArrayDeque<ItemViewHolder>(16)
    /**
     * Set by an item click and consumed by the next confirmed single tap.
     */
    internal var isItemClicked = false
    /**
     * Becomes true when CaptureBar reports its primary button pressed and false when a screen
     * touch starts; while it is true, a confirmed tap outside the items does not collapse the
     * panel.
     */
    internal var isPrimaryButtonPressed = false
    internal var itemFilmstripView: FilmstripView? = null
    private var itemImageCornerRadius: Int = 0
    /**
     * One provider shared by every item image. The outline uses the view's current width and
     * height, so each view gets its own rounded rect; null arguments are skipped.
     */
    private val itemImageOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            if (view == null || outline == null)
                return
            outline.setRoundRect(0, 0, view.width, view.height, itemImageCornerRadius.toFloat())
        }
    }
    /**
     * Items given to setup. Only the handle returned by setup empties the list, through
     * releaseItems, and a non-empty list makes any further setup fail.
     */
    private val items = ArrayList<FilterPanel.Item>()
    private var itemWidth: Int = 0
    private var panelView: View? = null
    /**
     * Runs hideFilterName. collapse and onRotationChanged invoke it directly, and onItemSelected
     * reschedules it with the display timeout.
     */
    private val hideFilterNameOperation = UniqueDispatcherOperation(this) { hideFilterName() }
    internal var viewfinder: Viewfinder? = null
    internal var zoomControl: ZoomControl? = null
    /**
     * Registered at HIGH priority once GestureDetector is found. It claims gestures only while
     * this panel is not collapsed and the capture modes panel is collapsed.
     */
    private val gestureHandler = object : GestureHandler {
        override fun isDependencyThread() = this@FilterPanelImpl.isDependencyThread

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureDetector.GestureResult {
            // ignore if collapsed
            if (this@FilterPanelImpl.isCollapsed)
                return GestureDetector.GestureResult.IGNORE
            // ignore if CaptureModesPanel is expanding/expanded
            val captureModesPanel = this@FilterPanelImpl.captureModesPanel
            if (captureModesPanel != null && !captureModesPanel.isCollapsed)
                return GestureDetector.GestureResult.IGNORE
            // handle scrolling along the filmstrip only
            return if (this@FilterPanelImpl.windowRotation.isPortrait) {
                if (Math.abs(distanceX) >= Math.abs(distanceY)) GestureDetector.GestureResult.HANDLED else GestureDetector.GestureResult.IGNORE
            } else {
                if (Math.abs(distanceX) <= Math.abs(distanceY)) GestureDetector.GestureResult.HANDLED else GestureDetector.GestureResult.IGNORE
            }
        }

        override fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
            if (this@FilterPanelImpl.isCollapsed)
                return GestureDetector.GestureResult.IGNORE
            // collapse on tapping outside of items
            if (isItemClicked)
                isItemClicked = false
            else if (!isPrimaryButtonPressed)
                this@FilterPanelImpl.collapse()
            // Returns HANDLED in every case where the panel is not collapsed, including taps that
            // change nothing.
            return GestureDetector.GestureResult.HANDLED
        }

        override fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
            return this@FilterPanelImpl.onSlide(direction)
        }
    }
    private val itemFilmstripAdapter = object : FilmstripView.Adapter() {
        // The count and widths come straight from items and itemWidth; every item gets the same
        // width whatever the filmstrip width is.
        override fun getCount(): Int = items.size

        override fun getItemWidth(position: Int, filmstripWidth: Int): Int = itemWidth

        override fun prepareItemView(position: Int, container: ViewGroup?) {
            if (container == null)
                return
            val item = items[position]
            // Reuses the most recently released holder, then binds position, preview drawable,
            // item and accessibility name. Storing the holder in container.tag is how
            // releaseItemView finds it again.
            val holder = freeItemViewHolders.pollLast() ?: ItemViewHolder(container)
            holder.position = position
            holder.previewImageView.setImageDrawable(item.loadPreviewImage())
            holder.item = item
            holder.view.contentDescription = item.get(FilterPanel.Item.PROP_NAME)
            container.addView(holder.view)
            container.tag = holder
        }

        override fun releaseItemView(position: Int, container: ViewGroup?) {
            // recycle view holder
            (container?.tag as? ItemViewHolder)?.let { holder ->
                holder.item = null
                holder.previewImageView.setImageDrawable(null)
                holder.position = -1
                freeItemViewHolders.addLast(holder)
                container.removeView(holder.view)
                container.tag = null
            }
            super.releaseItemView(position, container)
        }
    }

    init{
        // Turns on logging of PROP_STATE changes for this component.
        enablePropertyLogs(FilterPanel.PROP_STATE, 1)
    }

    /**
     * Collapse panel.<br></br>
     * Raise [FilterPanel.PROP_STATE] to [FilterPanel.State.COLLAPSING].<br></br>
     * Property [FilterPanel.PROP_EXPANDING_PROGRESS] will be set according to expanding state.
     * @param flags Flags.
     */
    override fun collapse(flags: Int) {
        // check state
        verifyAccess()
        // The previous state is kept before COLLAPSING is written, because the animated path uses
        // it to tell whether a collapse is already running.
        val state = this.state
        if (state == FilterPanel.State.COLLAPSED)
            return
        // If setReadOnlyAndCheckFinalValue returns false, the method stops here and the animator,
        // lock and view stay as they were.
        if (!this.setReadOnlyAndCheckFinalValue(FilterPanel.PROP_STATE, FilterPanel.State.COLLAPSING))
            return

        // Invoked at once, so the filter name starts fading as soon as collapsing begins.
        hideFilterNameOperation()

        // Bit 0 of flags asks for an immediate change. onActivityStateChanged, releaseItems and
        // setup pass 1 to skip the animation.
        if ((flags and 1) == 0) { // with animation

            // A collapse already in progress keeps its running animator; only the state write
            // above happened again.
            if (state == FilterPanel.State.COLLAPSING) // already in animation
                return

            // cancel current animator
            if (collapsingExpandingAnimator != null)
                collapsingExpandingAnimator?.cancel()

            // start animation
            collapsingExpandingAnimator = ValueAnimator.ofFloat(expandingProgress, 0.0f).apply {
                this.duration = FEATURE_COLLAPSING_DURATION.getLong(300)
                this.interpolator = INTERPOLATOR_COLLAPSE
                this.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // onAnimationEnd also runs after cancel(). When an expand has replaced
                        // this animation, the state is EXPANDING, so this handler only logs and
                        // leaves the new animator and lock alone.
                        if (this@FilterPanelImpl.state != FilterPanel.State.COLLAPSING) {
                            Log.w(TAG, "collapse() - animation state is not collapsing : " + this@FilterPanelImpl.state)
                            return
                        }
                        animationLockHandle = animationLockHandle.close()
                        // The panel becomes invisible only after the fade finishes; progress and
                        // state are then pinned to their final values.
                        panelView?.visibility = View.INVISIBLE
                        collapsingExpandingAnimator = null
                        this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, 0f)
                        this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_STATE, FilterPanel.State.COLLAPSED)
                        this@FilterPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA)
                    }

                    override fun onAnimationStart(animation: Animator) {}
                })
                // Each frame writes the progress and schedules alpha and position updates, which
                // read expandingProgress in updateAlpha and updatePosition.
                this.addUpdateListener { animation ->
                    val expandingProgress = animation.animatedValue as Float
                    this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, expandingProgress)
                    this@FilterPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA or UI_UPDATE_FLAG_POSITION)
                }
                this.start()
            }

            // acquire animation lock
            if (animationLockHandle.isInvalid)
                animationLockHandle = acquireAnimationLock("ExpandCollapseFilterPanel", AnimationHint.LIGHT_WEIGHT)
        } else { // without animation
            // release animation lock
            animationLockHandle = animationLockHandle.close()

            // cancel current animator
            collapsingExpandingAnimator?.cancel()
            // Clearing the field after cancel means the next expand or collapse does not cancel a
            // finished animator again.
            collapsingExpandingAnimator = null

            panelView?.visibility = View.INVISIBLE
            setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, 0.0f)
            setReadOnly(FilterPanel.PROP_STATE, FilterPanel.State.COLLAPSED)
            // Position is scheduled here as well, since no update listener ran to move the panel.
            scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA or UI_UPDATE_FLAG_POSITION)
        }
    }

    /**
     * Disable panel (hide filter icon).
     * @param flags Flags.
     * @return Handle to enable panel.
     */
    override fun disable(flags: Int): Handle {
        verifyAccess()
        scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
        // Each call makes a new handle and adds it to disableHandles. Closing it removes that
        // handle and reschedules the icon visibility check, so the icon returns only after every
        // disable handle is closed.
        return SimpleHandle("Disable panel handle") { closingHandle ->
            this@FilterPanelImpl.verifyAccess()
            // Closing a handle removes it from the list and re-evaluates the icon's visibility.
            this@FilterPanelImpl.disableHandles.remove(closingHandle)
            this@FilterPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
        }.also { disableHandles.add(it) }
    }

    /**
     * Expand panel.<br></br>
     * Raise [.PROP_STATE] to [FilterPanel.State.EXPANDING].<br></br>
     * Property [.PROP_EXPANDING_PROGRESS] will be set according to expanding state.
     * @param flags Flags.
     * @return Whether expanding operation start successfully or not.
     */
    override fun expand(flags: Int): Boolean {
        // check state
        verifyAccess()
        // Already EXPANDED returns true at once, without setting up views or reselecting the item.
        val state = this.state
        if (state == FilterPanel.State.EXPANDED)
            return true
        // setupUI builds the panel views on the first expand. It returns false when the capture UI
        // is not ready or the panel view is missing, and in that case the state is left untouched.
        if (!this.setupUI())
            return false
        if (!this.setReadOnlyAndCheckFinalValue(FilterPanel.PROP_STATE, FilterPanel.State.EXPANDING))
            return false

        if ((flags and 1) == 0) { // with animation

            // An expand already in progress returns true early, so the reselection at the end of
            // this method is skipped.
            if (state == FilterPanel.State.EXPANDING) // already in animation
                return true

            // Made visible before animating, so the fade-in can be seen.
            panelView?.visibility = View.VISIBLE

            // cancel current animator
            if (collapsingExpandingAnimator != null)
                collapsingExpandingAnimator?.cancel()

            // start animation
            collapsingExpandingAnimator = ValueAnimator.ofFloat(expandingProgress, 1.0f).apply {
                this.duration = FEATURE_EXPANDING_DURATION.getLong(600)
                this.interpolator = INTERPOLATOR_EXPAND
                this.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Same guard as in collapse: a cancelled expand whose replacement set
                        // COLLAPSING only logs.
                        if (this@FilterPanelImpl.state != FilterPanel.State.EXPANDING) {
                            Log.w(TAG, "expand() - animation state is not expanding : " + this@FilterPanelImpl.state)
                            return
                        }
                        animationLockHandle = animationLockHandle.close()
                        collapsingExpandingAnimator = null
                        this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, 1.0f)
                        this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_STATE, FilterPanel.State.EXPANDED)
                        this@FilterPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA)
                    }

                    override fun onAnimationStart(animation: Animator) {}
                })
                this.addUpdateListener { animation ->
                    val expandingProgress = animation.animatedValue as Float
                    this@FilterPanelImpl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, expandingProgress)
                    this@FilterPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA or UI_UPDATE_FLAG_POSITION)
                }
                this.start()
            }

            // acquire animation lock
            if (animationLockHandle.isInvalid)
                animationLockHandle = acquireAnimationLock("ExpandCollapseFilterPanel", AnimationHint.LIGHT_WEIGHT)
        } else { // without animation
            // release animation lock
            animationLockHandle = animationLockHandle.close()

            // cancel current animator
            collapsingExpandingAnimator?.cancel()
            collapsingExpandingAnimator = null

            panelView?.visibility = View.VISIBLE
            setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, 1.0f)
            setReadOnly(FilterPanel.PROP_STATE, FilterPanel.State.EXPANDED)
            scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA or UI_UPDATE_FLAG_POSITION)
        }

        // select current item
        selectItem(items.indexOf(this.selectedItem), false)

        // complete
        return true
    }

    /**
     * Find item by tag.
     * @param tag Tag.
     * @return Found item, or Null if not able to find item with given tag.
     */
    override fun findItemByTag(tag: Any?): FilterPanel.Item? {
        verifyAccess()
        // Compares tags with ==, so equal tags match and a null tag matches the first item whose
        // tag is null; the first match wins.
        return this.items.firstOrNull { it.tag == tag }
    }

    /**
     * Get all items.
     * @return Filter items.
     */
    override val filterItems: List<FilterPanel.Item> get() {
        verifyAccess()
        // Returns the backing list itself, so later setup or release is visible through it.
        return this.items
    }

    @AccessOnDependencyThread
    private fun hideFilterName() {
        // Only fades alpha to 0; the container stays visible, and onItemSelected sets alpha to 0
        // and then fades it back to 1.
        filterNameContainer?.animate()?.alpha(0.0f)?.setDuration(300)?.start()
    }

    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)
        // On STOPPED the panel collapses immediately, with no animation, so no animator or
        // animation lock is left running.
        if (newState == BaseActivity.State.STOPPED)
            collapse(1)
    }

    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Schedule to update filter icon visibility.
        scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)

        return super.onAttachToCamera(camera)
    }

    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // get style
        this.captureBarSize = obtainStyledDimensionPixels(R.attr.captureBarSize)
        this.itemImageCornerRadius = this.obtainStyledDimensionPixels(R.attr.filterItemImageCornerRadius, 0)
        this.itemWidth = this.obtainStyledDimensionPixels(R.attr.filterItemWidth, 0)

        // find component
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java,
                ComponentSearchCallback<Any> {
                    val captureModesPanel = it as CaptureModesPanel
                    this.captureModesPanel = captureModesPanel
                    // The capture modes panel's progress feeds this panel's alpha and translation
                    // and the icon's alpha factor, so all three are rescheduled.
                    captureModesPanel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS) { _, _, _ ->
                        scheduleUpdateUI(UI_UPDATE_FLAG_ALPHA or UI_UPDATE_FLAG_POSITION or UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
                    }
                })
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java,
                ComponentSearchCallback<Any> {
                    (it as GestureDetector).registerGestureHandler(gestureHandler, GestureHandler.Priority.HIGH)
                })
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java,
                ComponentSearchCallback<Any> {
                    val viewfinder = it as Viewfinder
                    this.viewfinder = viewfinder
                    // Preview bounds decide where the filter name container sits.
                    viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS) { _, _, _ ->
                        scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_NAME_CONTAINER_BOUNDS)
                    }
                })
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java,
                ComponentSearchCallback<Any> {
                    (it as CaptureBar).addCallback(CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED) { _, _, e ->
                        if (e.newValue)
                            isPrimaryButtonPressed = true
                    }
                })
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java,
                ComponentSearchCallback<Any> {
                    (it as Touch3AControl).addCallback(Touch3AControl.PROP_IS_TOUCH_3A_TRIGGERED) { _, _, e ->
                        if (e.newValue && isExpandingOrExpanded)
                            collapse()
                    }
                })
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java,
                ComponentSearchCallback<Any> {
                    val zoomControl = it as ZoomControl
                    this.zoomControl = zoomControl
                    // While the zoom panel is expanded, updateFilterIconVisibility hides the
                    // filter icon.
                    zoomControl.addCallback(ZoomControl.PROP_IS_PANEL_EXPANDED) { _, _, _ ->
                        scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
                    }
                })

        // watch IS_TOUCHING_ON_SCREEN
        this.cameraActivity.addCallback(OnePlusCamera.PROP_IS_TOUCHING_ON_SCREEN, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
                if (e.newValue) // the primary button will not be pressed once the user hold on the screen
                    isPrimaryButtonPressed = false
            }
        })

        // watch CAPTURE_STATE
        videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, e: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                // Any capture state change while video capture is running collapses the panel, and
                // the icon is re-evaluated on every change.
                if (this@FilterPanelImpl.isCapturingVideo)
                    collapse() // collapse panel if recording video started
                scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
            }
        })
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, e: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
                // The filmstrip scroll mode is set to -1 during photo capture and to 1 otherwise,
                // the same value setupUI starts with.
                if (photoCaptureController.isCapturing)
                    itemFilmstripView?.setScrollMode(-1)
                else
                    itemFilmstripView?.setScrollMode(1)

                // Entering review collapses the panel and re-evaluates the icon, which
                // updateFilterIconVisibility hides while reviewing.
                if (e.newValue == PhotoCaptureController.CaptureState.REVIEWING) {
                    this@FilterPanelImpl.collapse()
                    scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
                }
            }
        })
        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
                // A starting countdown collapses the panel, and the icon is re-checked whether the
                // countdown starts or stops.
                if (e.newValue)
                    this@FilterPanelImpl.collapse()

                scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
            }
        })

        // register key handler
        this.cameraActivity.registerKeyEventHandler(object : KeyEventHandler {
            override fun isDependencyThread() = this@FilterPanelImpl.isDependencyThread

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                // collapse on KEYCODE_BACK
                if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 && isExpandingOrExpanded)
                    return KeyEventResult.HANDLED
                return KeyEventResult.IGNORE
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                // collapse on KEYCODE_BACK
                if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 && isExpandingOrExpanded) {
                    this@FilterPanelImpl.collapse()
                    return KeyEventResult.HANDLED
                }
                return KeyEventResult.IGNORE
            }
        })

        // load views
        this.cameraActivity.findViewById<ViewStub>(R.id.filter_panel_container).apply {
            this@FilterPanelImpl.filterPanelBaseView = this?.inflate()
        }

        // setup view
        setupFilterIcon()

        // update UI later
        this.scheduleUpdateUI(FilterPanelImpl.UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
    }

    @AccessOnDependencyThread
    internal fun onItemSelected(position: Int) {
        // The old selection is compared first, so repeated callbacks for the same item, such as a
        // scroll stop after a click, change nothing.
        val selectedItem: FilterPanel.Item? = this.selectedItem
        // A negative position maps to no item.
        val item = if (position >= 0) this.items[position] else null
        if (selectedItem == item) // no changes
            return

        Log.v(TAG, "onItemSelected() - Position: $position")

        // update filter name
        filterNameContainer?.layoutRotation = rotation
        filterNameView?.text = item?.get(FilterPanel.Item.PROP_NAME)

        // set Copyright
        item?.get(FilterPanel.Item.PROP_NAME)?.let {
            filterNameCopyrightView?.text = if (it == getString(R.string.filter_sarek) ||
                    it == getString(R.string.filter_vaeroy) ||
                    it == getString(R.string.filter_yllaas))
                getString(R.string.filter_copyright_hannes)
            else if (it == getString(R.string.filter_night_city) ||
                    it == getString(R.string.filter_north_california))
                getString(R.string.filter_copyright_red)
            else
                ""
        }

        // fade in
        if (state == FilterPanel.State.EXPANDED) {
            this.filterNameContainer?.apply {
                this.alpha = 0.0f
                this.animate().alpha(1.0f).setDuration(600).start()
            }
            // Rescheduling restarts the timeout on every new selection, so the name hides only
            // after the last change.
            hideFilterNameOperation.reschedule(FEATURE_FILTER_NAME_DISPLAYING_TIMEOUT.getLong())
        }

        // update UI
        scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)

        // super.set skips this class's set override, which would move the filmstrip a second time.
        super.set(FilterPanel.PROP_SELECTED_ITEM, item)
    }

    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        // Rotation hides the name at once, since layoutRotation is only updated on the next
        // selection.
        hideFilterNameOperation()
    }

    @AccessOnDependencyThread
    private fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
        // cancel if capturing
        if (this.isCapturing)
            return GestureDetector.GestureResult.IGNORE
        // cancel if collapsed
        if (isCollapsed)
            return GestureDetector.GestureResult.IGNORE
        // cancel if CaptureModesPanel is expanding/expanded
        val captureModesPanel = this.captureModesPanel
        if (captureModesPanel != null && !captureModesPanel.isCollapsed)
            return GestureDetector.GestureResult.IGNORE

        // return handled if item is touching
        if (this.itemFilmstripView?.isTouching ?: false)
            return GestureDetector.GestureResult.HANDLED

        // update next item
        if (this.state != FilterPanel.State.EXPANDED)
            return GestureDetector.GestureResult.HANDLED
        this.itemFilmstripView?.apply {
            val currentPosition = this.currentItem
            when (direction) {
                // LEFT asks for the next item and RIGHT for the previous one; at either end
                // selectItem rejects the index. With 5 items at position 4, LEFT asks for 5 and
                // nothing happens.
                GestureDetector.SlideDirection.LEFT -> this@FilterPanelImpl.selectItem(currentPosition + 1, true)
                GestureDetector.SlideDirection.RIGHT -> this@FilterPanelImpl.selectItem(currentPosition - 1, true)
                else -> {}
            }
        }

        return GestureDetector.GestureResult.HANDLED
    }

    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // update alpha
        if ((updateFlags and UI_UPDATE_FLAG_ALPHA) != 0L)
            // Flags are applied in a fixed order: alpha, name bounds, position, then icon
            // visibility, and super runs last.
            updateAlpha()

        // update filter name container bounds
        if ((updateFlags and UI_UPDATE_FLAG_FILTER_NAME_CONTAINER_BOUNDS) != 0L)
            updateFilterNameContainerBounds()

        // update position
        if ((updateFlags and UI_UPDATE_FLAG_POSITION) != 0L)
            updatePosition()

        // update filter icon visibility
        if ((updateFlags and UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY) != 0L)
            updateFilterIconVisibility()

        super.onUpdateUI(updateFlags)
    }

    @AccessOnDependencyThread
    private fun releaseItems(handle: Handle) {
        // Runs when the handle returned by setup is closed. The panel collapses immediately, the
        // selection and items are cleared, the filmstrip is notified, and the icon is
        // re-evaluated, which hides it because the list is empty.
        this.verifyAccess()

        // cancel expanding
        this.collapse(1)

        // clear selected item
        super.set(FilterPanel.PROP_SELECTED_ITEM, null)

        // clear all items
        this.items.clear()
        this.itemFilmstripAdapter.notifyDataSetChanged()

        // update UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
    }

    @AccessOnDependencyThread
    internal fun selectItem(position: Int, animated: Boolean) {
        // Out-of-range positions, including -1 and the index after the last item, are ignored with
        // no scroll or vibration.
        if (position < 0 || position >= items.size)
            return
        itemFilmstripView?.setCurrentItem(position, animated)
        // Vibrates on every accepted selection, including the reselection that expand performs.
        Vibrator.vibrate(cameraActivity, Vibrator.VIBRATE_SCENE_ID_ADJUST_FILTER)
        onItemSelected(position)
    }

    /**
     * Raise event; also used by the listeners of this panel.
     */
    public override fun <TArgs : EventArgs> raise(key: EventKey<TArgs>, e: TArgs) = super.raise(key, e)

    /**
     * Set read-only property; also used by the animator listeners of this panel.
     */
    public override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean = super.setReadOnly(key, value)

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // For the selected-item key, an unchanged item returns false. An item not in the list is
        // accepted only if it is null, which clears the filmstrip selection with -1. A known item
        // scrolls the filmstrip, animated only when the panel is not collapsed, and is then
        // stored.
        if (key == FilterPanel.PROP_SELECTED_ITEM) {
            val item = value as FilterPanel.Item?
            val itemIndex = items.indexOf(item)
            if (this.selectedItem == item)
                return false
            else if (itemIndex < 0) {
                if (item == null) {
                    itemFilmstripView?.setCurrentItem(-1, false)
                    return super.set(key, value)
                }
                return false
            }
            itemFilmstripView?.setCurrentItem(itemIndex, !isCollapsed)
            return super.set(key, value)
        }
        return super.set(key, value)
    }

    @AccessOnDependencyThread
    override fun setup(items: List<FilterPanel.Item>, flags: Int): Handle {
        // check state
        verifyAccess()
        // Preconditions: the component is running or initializing, no items are set yet, and the
        // input is non-empty. Any failure returns Handle.INVALID and changes nothing.
        if (!isRunningOrInitializing)
            return Handle.INVALID
        if (this.items.isNotEmpty()) {
            Log.e(TAG, "setup() - Already setup items")
            return Handle.INVALID
        }
        if (items.isEmpty()) {
            Log.e(TAG, "setup() - No item")
            return Handle.INVALID
        }

        // reset state
        this.collapse(1)

        // setup
        Log.d(TAG, "setup() - Setup ${items.size} item(s)")
        this.items.addAll(items)
        itemFilmstripAdapter.notifyDataSetChanged()

        // update UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)

        // complete
        return SimpleHandle("FilterItems") { handle ->
            releaseItems(handle)
        }
    }

    @AccessOnDependencyThread
    private fun setupFilterIcon() {
        // Runs once from onCaptureUILayoutReady; nothing is set up if the base view was not
        // inflated.
        this.filterPanelBaseView?.apply {
            // setup filter icon view
            this@FilterPanelImpl.filterIconContainer = this.findViewById<View>(R.id.filter_icon_container)?.apply {
                // get layout params
                (this.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    // update the bottom margin
                    it.bottomMargin += this@FilterPanelImpl.obtainStyledDimensionPixels(R.attr.captureBarSize)
                }
                this.setOnClickListener {
                    Log.d(TAG, "click filter icon container, filter icon visibility state: $filterIconContainerVisibilityState")

                    // Clicks are ignored while the icon fades out or is hidden; during OPENING a
                    // click still toggles the panel.
                    if (filterIconContainerVisibilityState == VisibilityState.CLOSING ||
                            filterIconContainerVisibilityState == VisibilityState.CLOSED)
                        return@setOnClickListener

                    if (this@FilterPanelImpl.isExpandingOrExpanded)
                        this@FilterPanelImpl.collapse()
                    else
                        this@FilterPanelImpl.expand()
                }
                this.findViewById<View>(R.id.filter_icon)?.let {
                    filterIcon = it
                    // The icon is registered with addAutoRotateView and kept in filterIcon for its
                    // selected state.
                    this@FilterPanelImpl.addAutoRotateView(it)
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun setupUI(): Boolean {
        // check state
        if (!this.isCaptureUILayoutReady)
            return false
        if (this.panelView != null)
            return true
        // Captures the name container and its text views, then configures the filmstrip with the
        // adapter, zero item margin, scroll mode 1 and a scroll listener.
        this.filterPanelBaseView?.apply {
            this.findViewById<RotateRelativeLayout>(R.id.filter_name_container)?.let {
                this@FilterPanelImpl.filterNameView= it.findViewById(R.id.filter_name)
                this@FilterPanelImpl.filterNameTransitionView = it.findViewById(R.id.filter_name_transition)
                this@FilterPanelImpl.filterNameCopyrightView = it.findViewById(R.id.filter_name_copyright)
                this@FilterPanelImpl.filterNameContainer = it
            }
            this.findViewById<View>(R.id.filter_panel)?.let { panel ->
                panel.findViewById<FilmstripView>(R.id.filter_item_filmstrip)?.let {
                    it.setAdapter(this@FilterPanelImpl.itemFilmstripAdapter)
                    it.setItemMargin(0)
                    it.setScrollMode(1)
                    // drags and their confirmed pick go to FilmstripScrollListener; any stop selects the item
                    val scrollListener = FilmstripScrollListener(it, this@FilterPanelImpl)
                    it.setScrollListener(object : FilmstripView.ScrollListener {
                        override fun onCurrentItemChanged(prevPosition: Int, position: Int) = scrollListener.onCurrentItemChanged(prevPosition, position)
                        override fun onItemSelected(position: Int) = scrollListener.onItemSelected(position)
                        // Every scroll stop reports the filmstrip's current item to
                        // onItemSelected, which returns early if the item has not changed.
                        override fun onScrollStopped() {
                            this@FilterPanelImpl.onItemSelected(it.currentItem)
                        }
                    })
                    this@FilterPanelImpl.itemFilmstripView = it
                }
                this@FilterPanelImpl.panelView = panel
            }
        }
        // forceUpdateUI applies the name bounds and icon visibility now rather than on the next
        // scheduled pass.
        this.forceUpdateUI(UI_UPDATE_FLAG_FILTER_NAME_CONTAINER_BOUNDS or UI_UPDATE_FLAG_FILTER_ICON_VISIBILITY)
        Log.d(TAG, "setupUI() - done")
        // Returns false when no filter_panel view exists, which makes expand fail.
        return this.panelView != null
    }

    @AccessOnDependencyThread
    private fun updateAlpha() {
        this.panelView?.apply {
            // Alpha is this panel's progress times one minus the capture modes panel's progress.
            // For example, 0.8 and 0.25 give 0.6, and a fully expanded capture modes panel makes
            // this panel transparent.
            alpha = this@FilterPanelImpl.expandingProgress*(1 - (this@FilterPanelImpl.captureModesPanel?.expandingProgress ?: 0.0f))
        }
    }

    @AccessOnDependencyThread
    private fun updateFilterIconVisibility() {
        if (!this.isCaptureUILayoutReady)
            return

        // The icon shows only with items present, no video capture, no countdown, no review, no
        // open disable handle and no expanded zoom panel.
        val shouldBeVisible = this.items.isNotEmpty() && !this.isCapturingVideo &&
                !this.photoCaptureController.isCountDownStarted &&
                !this.photoCaptureController.isReviewing && disableHandles.isEmpty() &&
                (this.zoomControl == null || !this.zoomControl!!.isPanelExpanded)

        if (shouldBeVisible) {
            // The same dimming as the panel alpha: capture modes progress 0.3 gives a factor of
            // 0.7.
            val factor = 1.0f - (captureModesPanel?.get(CaptureModesPanel.PROP_EXPANDING_PROGRESS) ?: 0f)
            when (filterIconContainerVisibilityState) {
                VisibilityState.OPENING -> {
                    // During the fade-in, a factor below 1 replaces the fade with a zero-length
                    // animation to the factor and marks OPENED; a factor of 1 lets the running
                    // fade finish.
                    if (factor < 1f) {
                        filterIconContainer?.animate()?.alpha(factor)?.setDuration(0)?.start()
                        filterIconContainer?.alpha = factor
                        filterIconContainerVisibilityState = VisibilityState.OPENED
                    }
                }
                VisibilityState.OPENED -> {
                    // Once opened, the alpha follows the factor directly, with no animation.
                    filterIconContainer?.alpha = factor
                    filterIconContainerVisibilityState = VisibilityState.OPENED
                }
                else -> { // VisibilityState.CLOSING, VisibilityState.CLOSED, default.
                    // From CLOSING or CLOSED, the container is made visible and fades to the
                    // factor over 600 ms; the end action marks OPENED.
                    filterIconContainerVisibilityState = VisibilityState.OPENING
                    filterIconContainer?.visibility = View.VISIBLE
                    filterIconContainer?.animate()?.alpha(factor)?.setDuration(600)?.
                            withEndAction {
                                filterIconContainerVisibilityState = VisibilityState.OPENED
                            }?.
                            start()
                }
            }
        } else {
            when (filterIconContainerVisibilityState) {
                VisibilityState.CLOSING, VisibilityState.CLOSED -> {}
                else -> { // VisibilityState.OPENING, VisibilityState.OPENED, default.
                    filterIconContainerVisibilityState = VisibilityState.CLOSING
                    // The state becomes CLOSED only in the callback passed to hide.
                    hide(filterIconContainer) {
                        filterIconContainerVisibilityState = VisibilityState.CLOSED
                    }
                }
            }
        }

        filterIcon?.apply {
            val selectedItem = this@FilterPanelImpl.selectedItem
            // The icon shows as selected when the selected item exists and is not the default.
            this.isSelected = selectedItem != null && !selectedItem.isDefault
        }
    }

    @AccessOnDependencyThread
    private fun updateFilterNameContainerBounds() {
        filterNameContainer?.apply {
            viewfinder?.let {
                val previewBounds = it.cameraPreviewOutputBounds
                        ?: return

                (this.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    // The margins and size follow the preview bounds, rounded with roundToInt, so
                    // a left of 12.5 becomes 13.
                    this.leftMargin = previewBounds.left.roundToInt()
                    this.topMargin = previewBounds.top.roundToInt()
                    this.width = previewBounds.width().roundToInt()
                    this.height = previewBounds.height().roundToInt()
                    requestLayout()
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updatePosition() {
        // Translation is the filmstrip height times (1 - progress) times the ratio, plus the
        // capture modes panel translation. For example, height 200, progress 0.25 and ratio 0.5
        // give 75.
        var translationY = (itemFilmstripView?.height ?: 0)*(1-expandingProgress)
        translationY *= FEATURE_INIT_TRANSLATION_RATIO.getFloat(0f)
        panelView?.translationY = translationY + (captureModesPanel?.translation ?: 0f)
    }
}
