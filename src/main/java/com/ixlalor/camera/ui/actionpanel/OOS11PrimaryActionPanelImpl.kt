/*
 * Runs a camera screen's primary action bar. It has a row of first-level action items, a
 * second-level strip that replaces the row when a group item opens, and a drop-down drawer (the
 * sub panel) that holds the items that do not fit in the row plus a settings entry. Item views
 * come from the base panel's view-holder hooks and are placed by updateItemsPosition; the show and
 * hide animations run from onUpdateUI when their flag bits are scheduled. The strip and the drawer
 * share one property, PROP_SUB_PANEL_STATE, so each collapse path checks the other's visibility
 * before it settles on EXPANDED or COLLAPSED. Capture-state callbacks, the back key, touch events,
 * camera changes and activity pause all lead to collapseSecondLevelPanel and then collapseDrawer.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.animation.AnimatorUtils

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.state
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isReviewing
import com.ixlalor.camera.obtainStyledDimensionPixel
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.CameraSwitcher
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.CaptureModesPanel
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.actionpanel.ActionPanel.PanelState
import com.ixlalor.camera.ui.isExpandingOrExpanded
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.interpolateColor
import com.ixlalor.view.MotionEventArgs

import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Implementation of [PrimaryActionPanel].
 */
class OOS11PrimaryActionPanelImpl(activity: CameraActivity):AbstractActionPanel("Primary action panel",
    activity), PrimaryActionPanel, SettingsIcon {
    /**
     * Each UI_UPDATE_FLAG value is a single bit, so callers can merge several requests into one
     * scheduleUpdateUI or forceUpdateUI call. For example, UI_UPDATE_FLAG_ITEMS_POSITION or
     * UI_UPDATE_FLAG_VISIBILITY is 0x2100, and onUpdateUI tests each bit on its own, so both
     * updateVisibility and updateItemsPosition run in that pass.
     */
    companion object {

        // Flags
        private const val UI_UPDATE_FLAG_VISIBILITY = 0x100L
        /**
         * Scheduled whenever the enabled look of the settings controls may change: a disable
         * handle being added or released, or a change in video capture state. It is handled by
         * updateSettingsEnability.
         */
        private const val UI_UPDATE_FLAG_SETTINGS_ENABILITY = 0x200L
        /**
         * Scheduled by expandDrawer and collapseDrawer respectively; updateSettingsShowAnimation
         * and updateSettingsHideAnimation do the actual view work in a later UI pass.
         */
        private const val UI_UPDATE_FLAG_SETTINGS_SHOW_ANIMATION = 0x400L
        private const val UI_UPDATE_FLAG_SETTINGS_HIDE_ANIMATION = 0x800L
        /**
         * Scheduled on every frame of the drawer's show animation, so
         * updateSettingsBackgroundColor can recolor the drawer from its current translationY.
         */
        private const val UI_UPDATE_FLAG_SETTINGS_BACKGROUND_COLOR = 0x1000L
        /**
         * Requests updateItemsPosition, which decides which first-level items stay in the row and
         * which move into the drawer list. Item add and remove schedule it, and layout-ready
         * forces it.
         */
        private const val UI_UPDATE_FLAG_ITEMS_POSITION = 0x2000L
        /**
         * Requests updateMoreIconEnability, which is scheduled from the video capture state
         * callback registered in onCaptureUILayoutReady.
         */
        private const val UI_UPDATE_FLAG_MORE_ICON_ENABILITY = 0x4000L

        private const val DIVIDER_SCALE_X = 0.5f
        /**
         * Alpha given to the drawer's settings container when it is disabled. The first-level
         * settings icon uses SETTING_MORE_ICON_DISABLED_ALPHA instead.
         */
        private const val FIRST_LEVEL_ITEM_DISABLED_ALPHA = 0.2f
        /**
         * Number of slots in the first-level row. The settings icon takes one slot unless the
         * panel is in secure or service mode. With six visible items plus settings (seven), the
         * row keeps four items and shows the more icon, and the rest go to the drawer.
         */
        private const val MAX_FIRST_LEVEL_ITEM_COUNT = 5
        private const val SECOND_LEVEL_ITEM_TRANSLATION_RATIO = 0.2f
        /**
         * Alpha for the more icon while video is recording, and for the first-level settings icon
         * while it is disabled.
         */
        private const val SETTING_MORE_ICON_DISABLED_ALPHA = 0.53f
        // Duration and delay
        // The duration for Expanding or Collapsing the setting panel.
        private val DURATION_EXPAND_COLLAPSE_PANEL = Feature.create("PrimaryActionPanel.DurationExpandCollapsePanel")
        // The duration of first level items' fade in/out animation.
        private val DURATION_ITEM_FADE_IN_OUT_ANIMATION = Feature.create("PrimaryActionPanel.DurationFadeInOutAnimation")
        // The duration between the starting first settings item's animation and the panel expanding animation.
        private val DURATION_SETTINGS_ITEM_INITIAL_ANIMATION = Feature.create("PrimaryActionPanel.DurationSettingsItemInitialAnimation")
        // The delay between settings items' animations.
        // The delay of the animation is starting from DURATION_SETTINGS_ITEM_INITIAL_ANIMATION.
        private val DELAY_SETTINGS_ITEM_ANIMATION = Feature.create("PrimaryActionPanel.DelaySettingsItemAnimation")

        // Interpolator for item fade-in and fade-out animation
        private val INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)

        // Interpolator for primary action panel background expand and collapse animation
        private val INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_EXPAND_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)
        /**
         * Mirror of the expand curve: control points (0.3, 0) and (0.4, 1) instead of (0.4, 0) and
         * (0.3, 1).
         */
        private val INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_COLLAPSE_ANIMATION = PathInterpolator(0.3f, 0f, 0.4f, 1f)

        // Interpolator for primary action panel layout animation
        private val INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)
    }


    // Internal class for primary action panel
    internal inner class ItemViewHolder<TData>(item:ActionItem<out TData>, view:View): AbstractActionPanel.ItemViewHolder<TData>(item, view) {

        /**
         * Panel which holds the item view.
         */
        val actionPanel: OOS11PrimaryActionPanelImpl
            get() = this@OOS11PrimaryActionPanelImpl

        // Fields
        var backgroundView: View? = null
        /**
         * The holder carries two views of one item. backgroundView and iconView are looked up in
         * the item's own layout, used in the row or in the strip. The subItem fields describe how
         * the item appears inside the drawer. paddingView is filled in only when a spacer is
         * inserted after this item's view, so visibility changes can hide the spacer together with
         * the item.
         */
        var iconView: ImageView? = null
        /**
         * Drawer row for a first-level item that overflowed the row. It holds the item's title and
         * an icons container, and updateItemsPosition adds it to the drawer list or removes it.
         */
        var subItemContainer: ViewGroup? = null
        /**
         * Receives the subItemView of each child of this item; onItemAdded adds them and
         * onItemRemoving takes them out.
         */
        var subItemIconsContainer: ViewGroup? = null
        var subItemTitle: TextView? = null
        /**
         * This item's own icon cell as it appears inside its parent's drawer row. It stays
         * detached until onItemAdded puts it in the parent's subItemIconsContainer.
         */
        var subItemView: View? = null
        var subItemIconView: ImageView? = null
        var subItemIconBackground: View? = null
        var paddingView:View? = null


        // Constructor
        init {
            // find background view
            this.backgroundView = view.findViewById(R.id.background)
            // find icon view
            this.iconView = view.findViewById(android.R.id.icon)
            // find sub item view
            this.subItemContainer = LayoutInflater.from(onePlusCamera.context)
                ?.inflate(R.layout.layout_oos11_sub_panel_item_container, subPanelItemListContainerView, false) as? ViewGroup
            // Both inflations pass a parent only so the layout params are resolved, with
            // attachToRoot false. Nothing is attached here, so updateItemsPosition and onItemAdded
            // decide where these views end up.
            this.subItemIconsContainer = this.subItemContainer?.findViewById(R.id.icons_container)
            this.subItemView = LayoutInflater.from(onePlusCamera.context)?.inflate(R.layout.layout_oos11_sub_panel_item, subItemContainer, false)
            this.subItemIconView = this.subItemView?.findViewById(android.R.id.icon)
            this.subItemIconBackground = this.subItemView?.findViewById(R.id.background)
            this.subItemTitle = this.subItemContainer?.findViewById(R.id.title)
            // set view ID
            item.viewId?.let { viewId ->
                view.id = viewId
            }

            // setup
            if (iconView != null) {
                // set view ID
                item.viewId?.let { viewId ->
                    iconView!!.id = viewId
                }
                // [Talk back] Set content description for icon button
                iconView!!.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)

                // The listener reports the holder's root view, not the icon, to
                // notifyItemViewClick. A tap on the icon therefore follows the same path as a
                // programmatic click on the root view in onItemClick.
                iconView!!.setOnClickListener(ItemIconClickListener(this, item, view))
            }
            // The viewId is set on the root, the icon and the drawer icon in turn, and each gets
            // the same content description for accessibility.
            if (subItemIconView != null){
                // set view ID
                item.viewId?.let { viewId ->
                    subItemIconView!!.id = viewId
                }
                // [Talk back] Set content description for sub item icon button
                subItemIconView!!.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)

                // A tap on a child's icon inside its parent's drawer row selects that child,
                // unless its flags say otherwise, and reports the child's own root view.
                subItemIconView!!.setOnClickListener(SubItemIconClickListener(this, item, view))
            }
        }
    }



    // Private fields
    internal var captureModesPanel: CaptureModesPanel? = null
    internal var primaryActionPanel: PrimaryActionPanel? = null

    /**
     * Root inflated from the ViewStub in onCaptureUILayoutReady. It stays null before that or when
     * the stub is absent, and then updateVisibility returns without doing anything.
     */
    private var containerView: View? = null
    private var backgroundView: View? = null
    private var firstLevelItemContainerView: ViewGroup? = null
    private var secondLevelItemContainerView: ViewGroup? = null
    private var settingsItemContainerView: View? = null
    /**
     * captureBar, filterPanel, cameraSwitcher and touch3AControl are set by asynchronous component
     * search callbacks, so every use goes through a null check. expandDrawer disables only the
     * components found by the time it runs.
     */
    private var captureBar: CaptureBar? = null
    private var filterPanel: FilterPanel? = null
    private var cameraSwitcher:CameraSwitcher? = null
    private var touch3AControl:Touch3AControl? = null
    /**
     * Holds one entry per outstanding disable request. PROP_IS_ENABLED of the settings icon stays
     * false while the set is non-empty.
     */
    private val settingsIconDisableHandles = HashSet<Handle>()
    /**
     * The group whose children currently fill the second-level strip. expandSecondLevelPanel sets
     * it and onSecondLevelPanelCollapsed clears it, and most collapse paths return early while it
     * is null.
     */
    private var activeFirstLevelItem:ActionItemGroup<*>? = null
    /**
     * A group clicked while another strip was open. onSecondLevelPanelCollapsed expands it once
     * the current strip has been torn down.
     */
    private var activeNextFirstLevelItem:ActionItemGroup<*>? = null
    /**
     * Read from theme attributes in onInitialize. While either of the two values is 0,
     * updateItemPadding leaves icon padding untouched.
     */
    private var defaultItemWidth:Int = 0
    private var defaultItemPadding:Int = 0
    /**
     * Set false each time expandSecondLevelPanel adds views. It becomes true once the first strip
     * child has a measured width, so the entry animation runs at most once per expansion.
     */
    private var isSecondLevelItemLayoutReady = false
    /**
     * Animation lock held from the start of an expand or animated collapse until
     * onSecondLevelPanelExpanded or onSecondLevelPanelCollapsed closes it. The isInvalid checks
     * keep a second lock from being acquired while one is held.
     */
    private var secondLevelPanelAnimationLockHandle: Handle = Handle.INVALID
    private var moreIcon: ImageView? = null
    private var moreIconContainer: View? = null
    /**
     * These keep the AnimationDrawable most recently started on the more icon. The show and hide
     * animations clear both before loading a new one.
     */
    private var moreIconDrawable: AnimationDrawable? = null
    private var closeIconDrawable: AnimationDrawable? = null
    private var firstLevelSettingsIcon: View? = null
    private var firstLevelSettingsIconContainer:View? = null
    private var subPanel: View? = null
    private var subPanelPrimaryActionPanel: View? = null
    private var subPanelItemListContainerView: ViewGroup? = null
    /**
     * onCaptureUILayoutReady replaces this with the drawer container's own GradientDrawable
     * background when it has one, so setColor on this field recolors the drawer on screen.
     */
    private var subPanelBackgroundDrawable: GradientDrawable = GradientDrawable()
    private var subPanelPrimaryActionPanelLineUp: ImageView? = null

    /**
     * The two endpoints of the drawer's background color. They are read from resources in
     * onCaptureUILayoutReady and blended by updateSettingsBackgroundColor.
     */
    private var settingpanelColorCollapsed = 0
    private var settingpanelColorExpanded = 0
    /**
     * Handles from disabling the camera switcher, the capture modes panel and the touch control
     * while the drawer is open. collapseDrawer closes them and stores the results back.
     */
    private var disableCameraSwitcherHandle: Handle = Handle.INVALID
    private var disableCaptureModesPanelHandle: Handle = Handle.INVALID
    private var disableTouch3AControlHandle: Handle = Handle.INVALID


    /**
     * Check second level item is ready or not, if it's ready, animate second lever item.
     */
    @AccessOnDependencyThread
    private fun checkSecondLayerItemLayoutReady() {
        // Returns early once ready, so a duplicate scheduled run does not replay the entry
        // animation.
        if (isSecondLevelItemLayoutReady)
            return
        // In any other activity state the method returns without setting the ready flag or calling
        // onSecondLevelPanelExpanded, so PROP_SUB_PANEL_STATE keeps the value
        // expandSecondLevelPanel gave it.
        when (cameraActivity.state) {
            BaseActivity.State.STARTING,
            BaseActivity.State.RESUMING,
            BaseActivity.State.RUNNING,
            BaseActivity.State.PAUSING -> {
                // check second items layout is ready or not
                val containerView = this.secondLevelItemContainerView ?: return
                // An empty strip has nothing to measure, so the method returns without scheduling
                // another check.
                if (containerView.childCount <= 0)
                    return
                val childView = containerView.getChildAt(0)
                // A width of 0 means the freshly added children have not been laid out yet. The
                // check re-schedules itself and keeps polling until a measured width appears or
                // the activity leaves the allowed states.
                if (childView.width <= 0) {
                    Log.w(TAG, "checkSecondLayerItemLayoutReady() - Not ready, check later")
                    this.checkSecondLayerItemLayoutReadyOperation.schedule()
                    return
                }
                // animate second items view
                Log.w(TAG, "checkSecondLayerItemLayoutReady() - Ready")
                this.isSecondLevelItemLayoutReady = true
                // The container itself is made fully opaque at once, because the children run
                // their own fade-in below.
                containerView.alpha = 1f
                var nearestItem:ActionItem<*>?= null
                // Starting at the screen width means the first child with a measured position
                // almost always becomes the nearest one.
                var nearestDistance = this.screenSize.width
                this.activeFirstLevelItem?.let {
                    // get active item center pos
                    val selectedItemCenterPosX = (this.findItemViewHolder(it) as? ItemViewHolder<*>)?.let {
                        // On-screen x of the center of the group's first-level view. When that
                        // holder is missing this is null: the first loop then skips every child,
                        // and the second loop fades children in without moving them.
                        val pos = IntArray(2)
                        it.view.getLocationOnScreen(pos)
                        pos[0]+(it.view.width/2)
                    }
                    var firstCenterPosX = 0f
                    var lastCenterPosX = 0f
                    val itemCount = it.items.size
                    for (i in 0..(itemCount - 1)) {
                        val item = it.items[i]
                        val viewHolder = this.findItemViewHolder(item) as ItemViewHolder<*>?
                        if (viewHolder == null || selectedItemCenterPosX == null)
                            continue
                        val pos = IntArray(2)
                        viewHolder.view.getLocationOnScreen(pos)
                        // The distance is measured from each child's left edge, not its center, to
                        // the group's center. The child whose left edge is closest becomes
                        // nearestItem.
                        val distance = ((pos[0] - selectedItemCenterPosX)).absoluteValue
                        if (distance < nearestDistance) {
                            nearestDistance = distance
                            nearestItem = item
                        }
                        if(i ==0) {
                            // get first item center pos
                            firstCenterPosX = pos[0] + viewHolder.view.width / 2f
                        }
                        if(i == it.items.size-1) {
                            // get last item center pos
                            lastCenterPosX = pos[0] + viewHolder.view.width / 2f
                        }
                    }
                    // Half the average spacing between the first and last child centers. Example:
                    // centers at 100 and 500 with 5 children give (500 − 100) / 4 / 2 = 50 px.
                    val translationStep = (lastCenterPosX - firstCenterPosX) / (it.items.size - 1) / 2f

                    var isNearestViewFound = false
                    for (item in it.items) {
                        val viewHolder = this.findItemViewHolder(item) as ItemViewHolder<*>?
                        if (viewHolder == null)
                            continue
                        // Every child fades from 0 to 1 over 150 ms, whether or not a horizontal
                        // offset is applied below.
                        viewHolder.view.alpha = 0f
                        viewHolder.view.animate()
                            .alpha(1f)
                            .setDuration(150)
                            .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                            .start()

                        selectedItemCenterPosX?.let {
                            val pos = IntArray(2)
                            viewHolder.view.getLocationOnScreen(pos)
                            // Children before the nearest one get −step, the nearest gets its
                            // center minus the group's center, and all later children get +step.
                            // With a step of 50, a nearest center of 300 and a group center of
                            // 280, earlier children start 50 px right, the nearest starts 20 px
                            // left (over the group icon), and later children start 50 px left.
                            val translation = when (isNearestViewFound) {
                                true -> {
                                    1f * translationStep
                                }
                                false -> {
                                    if (item == nearestItem) {
                                        isNearestViewFound = true
                                        (pos[0] + viewHolder.view.width / 2f) - selectedItemCenterPosX
                                    }else{
                                        -1f * translationStep
                                    }
                                }
                            }
                            // The offset is applied with its sign flipped as the starting
                            // translationX and animated back to 0, so the strip appears to unfold
                            // from the tapped icon.
                            viewHolder.view.translationX = -translation
                            viewHolder.view.animate()
                                .translationX(0f)
                                .setStartDelay(0)
                                .setDuration(150)
                                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                                .start()
                        }
                    }
                }
                // change primary panel state and active item
                this.onSecondLevelPanelExpanded()
            }
            else -> {}
        }
    }


    /**
     * Collapse primary action panel drawer
     */
    @AccessOnDependencyThread
    internal fun collapseDrawer(animate: Boolean = true) {
        // Only EXPANDED or EXPANDING drawers are collapsed. Calls in COLLAPSING or COLLAPSED do
        // nothing, which lets the back key, touch, capture and pause paths call this without
        // checking state first.
        when (subPanelState) {
            PanelState.EXPANDED,
            PanelState.EXPANDING -> {
                Log.v(TAG, "collapseDrawer()")
                // change state
                this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.COLLAPSING)
                // The dim background disappears at once. The drawer itself slides away in
                // updateSettingsHideAnimation, whose end action sets the final sub-panel state.
                this.backgroundView?.visibility = View.GONE
                this.scheduleUpdateUI(UI_UPDATE_FLAG_SETTINGS_HIDE_ANIMATION)
                // Closing these handles releases the disables taken in expandDrawer, so the camera
                // switcher, capture modes panel and touch control respond again.
                this.disableCameraSwitcherHandle = this.disableCameraSwitcherHandle.close()
                this.disableCaptureModesPanelHandle = this.disableCaptureModesPanelHandle.close()
                this.disableTouch3AControlHandle = this.disableTouch3AControlHandle.close()
            }
            else -> {}
        }
    }

    @AccessOnDependencyThread
    override fun collapseSubPanel(animate:Boolean, flags:Int){
        // check state
        verifyAccess()
        // A panel that is neither running nor initializing ignores the request.
        if(!this.isRunningOrInitializing)
            return
        // collapse second level panel
        collapseSecondLevelPanel(animate)
        // collapse drawer
        if(flags and 1 ==0)
            collapseDrawer()
    }


    /**
     * Collapse second level primary action panel.
     * @param animate Whether should run animation or not.
     */
    @AccessOnDependencyThread
    private fun collapseSecondLevelPanel(animate: Boolean = true) {
        // check state
        if (this.activeFirstLevelItem == null)
            // Without an active group there is no strip to collapse.
            return
        Log.v(TAG, "collapseSecondLevelPanel()")
        // While the drawer is visible the method goes on without touching the state, and
        // onSecondLevelPanelCollapsed later sets EXPANDED. Otherwise it tries to set COLLAPSING
        // and stops when setReadOnlyAndCheckFinalValue returns false.
        if (!(this.subPanel?.visibility==View.VISIBLE
            || this.setReadOnlyAndCheckFinalValue(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSING)))
            return Log.w(TAG, "collapseSecondLevelPanel() - Interrupted")
        val containerView = this.secondLevelItemContainerView
        // The immediate path clears the strip before returning. expandSecondLevelPanel and
        // onItemRemoving rely on that, since they go on to add or remove views straight after.
        if (!animate) {
            if (containerView != null) {
                containerView.animate().cancel()
                containerView.alpha = 0f
            }
            this.onSecondLevelPanelCollapsed()
        } else if (containerView != null) {
            // An animated collapse that interrupts an expansion reuses the lock taken by the
            // expansion instead of acquiring another.
            if(this.secondLevelPanelAnimationLockHandle.isInvalid)
                this.secondLevelPanelAnimationLockHandle = this.acquireAnimationLock("AnimateSecondLevelPanel", AnimationHint.LIGHT_WEIGHT, -1L)

            var nearestItem:ActionItem<*>?= null
            var nearestDistance = this.screenSize.width
            this.activeFirstLevelItem?.let {
                // get active item center pos
                val selectedItemCenterPosX = (this.findItemViewHolder(it) as? ItemViewHolder<*>)?.let {
                    val pos = IntArray(2)
                    it.view.getLocationOnScreen(pos)
                    pos[0]+(it.view.width/2)
                }
                var firstCenterPosX = 0f
                var lastCenterPosX = 0f
                val itemCount = it.items.size
                for (i in 0..(itemCount - 1)) {
                    val item = it.items[i]
                    val viewHolder = this.findItemViewHolder(item) as ItemViewHolder<*>?
                    if (viewHolder == null || selectedItemCenterPosX == null)
                        continue
                    val pos = IntArray(2)
                    viewHolder.view.getLocationOnScreen(pos)
                    val distance = ((pos[0] - selectedItemCenterPosX)).absoluteValue
                    if (distance < nearestDistance) {
                        nearestDistance = distance
                        nearestItem = item
                    }
                    if(i ==0) {
                        // get first item center pos
                        firstCenterPosX = pos[0] + viewHolder.view.width / 2f
                    }
                    if(i == it.items.size-1) {
                        // get last item center pos
                        lastCenterPosX = pos[0] + viewHolder.view.width / 2f
                    }
                }
                // Same step as in the entry animation, but the children now move from 0 to the
                // flipped offsets, so they converge on the group's icon while fading out. With a
                // step of 50, earlier children drift 50 px right and later ones 50 px left.
                val translationStep = (lastCenterPosX - firstCenterPosX) / (it.items.size - 1) / 2f

                var isNearestViewFound = false
                for (item in it.items) {
                    val viewHolder = this.findItemViewHolder(item) as ItemViewHolder<*>?
                    if (viewHolder == null)
                        continue
                    viewHolder.view.alpha = 1f
                    viewHolder.view.animate()
                        .alpha(0f)
                        .setDuration(150)
                        .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse)
                        .start()

                    selectedItemCenterPosX?.let {
                        val pos = IntArray(2)
                        viewHolder.view.getLocationOnScreen(pos)
                        val translation = when (isNearestViewFound) {
                            true -> {
                                1f * translationStep
                            }
                            false -> {
                                if (item == nearestItem) {
                                    isNearestViewFound = true
                                    (pos[0] + viewHolder.view.width / 2f) - selectedItemCenterPosX
                                }else{
                                    -1f * translationStep
                                }
                            }
                        }
                        // Each child's offset is reset to 0 before its exit animation starts.
                        // CollapseItemEndAction runs when that child's 150 ms animation ends.
                        viewHolder.view.translationX = 0f
                        viewHolder.view.animate()
                            .translationX(-translation)
                            .setDuration(150)
                            .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse)
                            .withEndAction(CollapseItemEndAction(viewHolder))
                            .start()
                    }
                }
            }

            // The container fade (325 ms) outlasts the 150 ms child animations, and its end action
            // runs the cleanup in onSecondLevelPanelCollapsed that removes the children.
            containerView.animate()
                .alpha(0f)
                .setDuration(325)
                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_auxiliary)
                .withEndAction {
                    this.onSecondLevelPanelCollapsed()
                }
                .start()
        } else
            this.dispatcher.post { this.onSecondLevelPanelCollapsed() }
        // All three branches fade the first-level row back in. expandSecondLevelPanel left it at
        // alpha 0 and GONE, so it is made visible here and faded in over 600 ms, and the end
        // action pins alpha to 1.
        this.firstLevelItemContainerView?.let {
            it.alpha = 0f
            it.visibility = View.VISIBLE
            it.animate()
                .alpha(1f)
                .setDuration(600)
                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_auxiliary)
                .withEndAction(FirstLevelFadeInEndAction(it))
                .start()
        }
    }



    /**
     * Disable settings icon and return a handle of request.
     */
    @AccessOnDependencyThread
    override fun disable(flags:Int): Handle = this.disableSettingsIcon()


    /**
     * Disable settings icon and return a handle of request.
     */
    @AccessOnDependencyThread
    private fun disableSettingsIcon(): Handle {
        // verifyAccess checks the calling thread. When not running, the caller gets Handle.INVALID
        // and nothing changes.
        this.verifyAccess()
        if (!this.isRunningOrInitializing)
            return Handle.INVALID
        // Closing the returned handle calls enableSettingsIcon with that same handle, which
        // releases this request.
        val handle = SimpleHandle("DisableSettingsIcon") { this.enableSettingsIcon(it) }
        this.settingsIconDisableHandles.add(handle)
        // Only the first outstanding request changes state. Example: with handles A and B taken,
        // only A disabled the icon, and B just joined the set.
        if (this.settingsIconDisableHandles.size > 1)
            return handle
        this.setReadOnly(SettingsIcon.PROP_IS_ENABLED, false)
        this.scheduleUpdateUI(UI_UPDATE_FLAG_SETTINGS_ENABILITY)
        return handle
    }


    /**
     * Enable settings icon.
     * @param handle Request handle.
     */
    @AccessOnDependencyThread
    private fun enableSettingsIcon(handle: Handle) {
        // check state
        this.verifyAccess()
        if (!this.isRunningOrInitializing)
            return

        // enable setting icon by handle
        if (this.settingsIconDisableHandles.remove(handle) && this.settingsIconDisableHandles.isEmpty()) {
            this.setReadOnly(SettingsIcon.PROP_IS_ENABLED, true)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SETTINGS_ENABILITY)
        }
    }


    /**
     * Expand primary drawer
     */
    @AccessOnDependencyThread
    private fun expandDrawer(animate: Boolean=true){
        // Only COLLAPSED or COLLAPSING drawers are expanded. A collapsing drawer is re-expanded,
        // and the show animation then restarts the drawer views from their start values.
        when(subPanelState){
            PanelState.COLLAPSING,
            PanelState.COLLAPSED -> {
                Log.v(TAG, "expandDrawer()")
                // change state
                this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.EXPANDING)
                // While the drawer is open, the camera switcher, capture modes panel and touch
                // control are disabled. A component that has not been found yet yields INVALID,
                // and closing that handle later has nothing to release.
                this.disableCameraSwitcherHandle = this.cameraSwitcher?.disable() ?: Handle.INVALID
                this.disableCaptureModesPanelHandle = this.captureModesPanel?.disable() ?: Handle.INVALID
                this.disableTouch3AControlHandle = this.touch3AControl?.disable() ?: Handle.INVALID
                // The show animation only runs in a later UI pass, but the state becomes EXPANDED
                // on the next line. EXPANDING lasts only between these two property writes.
                this.scheduleUpdateUI(UI_UPDATE_FLAG_SETTINGS_SHOW_ANIMATION)
                this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.EXPANDED)
            }
            else -> {}
        }
    }


    /**
     * Expand second level primary action panel.
     * @param item Item to expand.
     */
    @AccessOnDependencyThread
    private fun expandSecondLevelPanel(item: ActionItemGroup<*>): Boolean {
        // check state
        if (!this.firstLevelItems.contains(item)) {
            // Only groups in the first-level item list can open a strip.
            Log.e(TAG, "expandSecondLevelPanel() - Unknown first-level item $item")
            return false
        }
        if (item.items.isEmpty()) {
            Log.w(TAG, "expandSecondLevelPanel() - No sub item in $item")
            return false
        }
        // A strip is open for one group at most, so an existing one is torn down without animation
        // first.
        if (this.activeFirstLevelItem != null) {
            Log.w(TAG, "expandSecondLevelPanel() - Collapse first")
            this.collapseSecondLevelPanel(false)
        }

        // check container
        val containerView = this.secondLevelItemContainerView
        if (containerView == null)
            return Log.e(TAG, "expandSecondLevelPanel() - No container view").let { false }

        // start expanding
        Log.v(TAG, "expandSecondLevelPanel()")
        // The expansion stops before changing anything if the state cannot be set to EXPANDING.
        if (!this.setReadOnlyAndCheckFinalValue(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.EXPANDING))
            return Log.w(TAG, "expandSecondLevelPanel() - Interrupted").let { false }

        // reset state
        this.activeFirstLevelItem = item

        // acquire animation lock
        if(this.secondLevelPanelAnimationLockHandle.isInvalid)
            this.secondLevelPanelAnimationLockHandle = this.acquireAnimationLock("AnimateSecondLevelPanel", AnimationHint.LIGHT_WEIGHT, -1L)

        // animate first level items layout
        this.firstLevelItemContainerView?.let {
            // Each child of the first-level row shrinks to 0.6 over 150 ms while the whole row
            // fades to 0. FirstLevelFadeOutEndAction then sets the row to GONE, so the strip takes
            // its place.
            val lastIndex = it.childCount - 1
            if (lastIndex >= 0) {
                for (index in 0..lastIndex) {
                    val v = it.getChildAt(index)
                    v.animate()
                        .scaleX(0.6f)
                        .scaleY(0.6f)
                        .setDuration(150)
                        .withEndAction(ScaleDownEndAction(v))
                        .start()
                }
            }
            it.alpha = 1f
            it.visibility = View.VISIBLE
            it.animate()
                .alpha(0f)
                .setDuration(150)
                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_auxiliary)
                .withEndAction(FirstLevelFadeOutEndAction(it))
                .start()
        }

        // add sub items
        val itemCount = item.items.size
        // Children are added with spacers between them but not after the last one. Three children
        // give five views: child, spacer, child, spacer, child.
        var nextIndex = 0
        for (i in 0..(itemCount - 1)) {
            val viewHolder = this.findItemViewHolder(item.items[i]) as ItemViewHolder<*>? ?: continue
            val subItemV = viewHolder.view
            containerView.addView(subItemV, nextIndex++)
            if (i + 1 < itemCount) {
                val paddingView = View(cameraActivity.applicationContext)
                // A spacer's visibility follows the group's PROP_IS_VISIBLE flag. The spacer is
                // stored in the child's holder, so onItemVisibilityChanged later ties it to the
                // child's own visibility.
                paddingView.visibility = (if(item.get(ActionItem.PROP_IS_VISIBLE)) View.VISIBLE else View.GONE)
                // Spacers have layout weight 1, so they share the strip's free width equally
                // between the children.
                paddingView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                containerView.addView(paddingView, nextIndex++)
                viewHolder.paddingView = paddingView
            }
            this.addAutoRotateView(viewHolder.view)
        }
        // The entry animation needs measured child positions, so it is deferred to
        // checkSecondLayerItemLayoutReady, which polls until a layout pass has given the children
        // a width.
        this.isSecondLevelItemLayoutReady = false
        this.checkSecondLayerItemLayoutReadyOperation.reschedule()
        return true
    }


    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // On pause both panels are collapsed and any pending layout poll is cancelled before the
        // base class handles the state change.
        if(newState == BaseActivity.State.PAUSED){
            // collapse second level panel
            this.collapseSecondLevelPanel()

            // collapse sub panel
            this.collapseDrawer()

            // cancel pending layout check
            this.checkSecondLayerItemLayoutReadyOperation.cancel()
        }
        super.onActivityStateChanged(prevState, newState)
    }


    /**
     * Check whether layout of second level items is ready or not,
     * if it's ready, do animation.
     */
    private val checkSecondLayerItemLayoutReadyOperation = UniqueDispatcherOperation(this) {
        // One operation object is scheduled by the check itself, rescheduled by
        // expandSecondLevelPanel and cancelled when the activity pauses.
        this.checkSecondLayerItemLayoutReady()
    }


    /**
     * Changes of the panel state and the sub-panel state are written to the property log.
     */
    init {
        // enable property logs
        this.enablePropertyLogs(ActionPanel.PROP_PANEL_STATE, 1)
        this.enablePropertyLogs(ActionPanel.PROP_SUB_PANEL_STATE, 1)
    }


    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        // After the base class handles a camera change, the strip always collapses. The drawer
        // collapses too unless DO_NOT_COLLAPSE_DRAWER is set.
        super.onCameraChanged(prevCamera, newCamera)
        this.collapseSecondLevelPanel()
        if (DO_NOT_COLLAPSE_DRAWER.isFalse) {
            this.collapseDrawer()
        }
    }


    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The sibling components are found through callbacks at DEFAULT dispatcher priority, so
        // their fields may still be null when the code below runs.
        super.onCaptureUILayoutReady()

        // get components
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                this@OOS11PrimaryActionPanelImpl.filterPanel = component as FilterPanel
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                this@OOS11PrimaryActionPanelImpl.captureModesPanel = component as CaptureModesPanel
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                this@OOS11PrimaryActionPanelImpl.captureBar = component as CaptureBar
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CameraSwitcher::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                this@OOS11PrimaryActionPanelImpl.cameraSwitcher = component as CameraSwitcher
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                this@OOS11PrimaryActionPanelImpl.touch3AControl = component as Touch3AControl
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, PrimaryActionPanelSearchCallback(this))

        //listen to video capture state
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE,  object : PropertyChangedCallback<VideoCaptureController.CaptureState>{
            // This callback refreshes only the more icon. The video state callback from
            // onInitialize handles visibility and the settings controls.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                this@OOS11PrimaryActionPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_MORE_ICON_ENABILITY)
            }
        })

        // Every view field is bound from the inflated stub. If the stub is absent, containerView
        // and all of these fields stay null, and the later methods return early on their null
        // checks.
        this.containerView = this.cameraActivity.findViewById<ViewStub>(R.id.oos11_primary_action_panel)?.let {
            val inflatedView = it.inflate()
            inflatedView?.let {
                this.firstLevelItemContainerView = it.findViewById(R.id.first_level_items_container)
                this.subPanel = it.findViewById(R.id.primary_action_panel_sub_items_panel)
                var subPanelPrimaryActionPanel = it.findViewById<View>(R.id.primary_action_panel_sub_items_panel_container)
                // The drawer container's existing GradientDrawable is reused so that color changes
                // reach the screen. A new drawable is created only when the background is some
                // other type.
                var background: GradientDrawable? = subPanelPrimaryActionPanel.background as? GradientDrawable
                if (background == null) {
                    background = GradientDrawable()
                }
                this.subPanelBackgroundDrawable = background
                this.subPanelPrimaryActionPanel = subPanelPrimaryActionPanel
                this.subPanelItemListContainerView = it.findViewById(R.id.sub_items_panel_list_container)
                this.backgroundView = it.findViewById(R.id.primary_action_drawer_background)
                this.secondLevelItemContainerView = it.findViewById(R.id.second_level_items_container)
                // bind settings icon
                this.settingsItemContainerView = it.findViewById<View>(R.id.setting_container)?.apply {
                    // In secure or service mode the settings container is INVISIBLE, so it keeps
                    // its layout space but cannot be seen or tapped.
                    visibility = if (isSecureMode || isServiceMode) View.INVISIBLE else View.VISIBLE
                    // setup settings menu
                    val settingsIconContainer = findViewById<RelativeLayout>(R.id.settings_icon_container)
                    if (settingsIconContainer != null) {
                        // Both the drawer's settings container and the first-level settings icon
                        // open the settings activity.
                        settingsIconContainer.setOnClickListener {
                            this@OOS11PrimaryActionPanelImpl.onePlusCamera.startSettingsActivity()
                        }
                        this@OOS11PrimaryActionPanelImpl.addAutoRotateView(settingsIconContainer.findViewById<View>(R.id.sub_item_panel_setting_icon))
                    }
                }

                it.findViewById<View>(R.id.touch_receiver)?.let {touchReceiver->
                    val layoutParams = touchReceiver.layoutParams
                    // The touch receiver is sized to the panel's top margin plus the panel size,
                    // and its listener returns true, so it consumes every touch that lands in that
                    // band.
                    layoutParams.height = obtainStyledDimensionPixels(R.attr.oos11PrimaryActionPanelMarginTop, 0)+
                        obtainStyledDimensionPixels(R.attr.oos11PrimaryActionPanelSize, 0)
                    touchReceiver.requestLayout()
                    touchReceiver.setOnTouchListener { _, _ -> true }
                }

                this.moreIcon = it.findViewById<ImageView>(R.id.more_icon)?.apply {
                    // The static more image is swapped for one-shot open and close animations when
                    // the drawer is shown or hidden.
                    setImageResource(R.drawable.oos11_sub_panel_icon_01)
                    setOnClickListener {
                        // A tap on the more icon toggles the drawer through toggleSubItemsPanel,
                        // which applies the capture-modes and panel-state guards.
                        this@OOS11PrimaryActionPanelImpl.toggleSubItemsPanel()
                    }
                    this@OOS11PrimaryActionPanelImpl.addAutoRotateView(this)
                }
                this.moreIconContainer = it.findViewById<View>(R.id.more_icon_container)

                this.firstLevelSettingsIcon = it.findViewById<View>(R.id.setting_icon)?.apply {
                    visibility = if (isSecureMode || isServiceMode) View.INVISIBLE else View.VISIBLE
                    setOnClickListener {
                        this@OOS11PrimaryActionPanelImpl.onePlusCamera.startSettingsActivity()
                    }
                    this@OOS11PrimaryActionPanelImpl.addAutoRotateView(this)
                }

                this.firstLevelSettingsIconContainer = it.findViewById<View>(R.id.first_level_settings_icon_container)


                subPanelPrimaryActionPanelLineUp = it.findViewById(R.id.primary_action_panel_line_up)
            }
            inflatedView
        }

        this.containerView?.let {
            val paddingBottom = it.paddingBottom
            val paddingTop = it.paddingTop
            val paddingStart = it.paddingStart
            val paddingEnd = it.paddingEnd
            // The larger of the left and right display-cutout insets is added to both the start
            // and end padding, keeping the bar centered. Example: insets of 80 on the left and 0
            // on the right add 80 to each side.
            val expandPanelInsets = (this.onePlusCamera.context as BaseActivity)[BaseActivity.PROP_DISPLAY_CUTOUT_INSETS]
            if (expandPanelInsets != null) {
                val expandPanelPaddingWidth = Math.max(expandPanelInsets.left, expandPanelInsets.right)
                it.setPaddingRelative(paddingStart + expandPanelPaddingWidth, paddingTop, paddingEnd + expandPanelPaddingWidth, paddingBottom)
            }
        }

        // setup initial values
        if(this.firstLevelItemContainerView!=null)
            // The row starts EXPANDED and the sub panel COLLAPSED, and each state is set only if
            // its container was found. onItemClick and toggleSubItemsPanel both require
            // PROP_PANEL_STATE to be EXPANDED.
            this.setReadOnly(ActionPanel.PROP_PANEL_STATE, PanelState.EXPANDED)
        else
            Log.e(TAG,"onCaptureUILayoutReady() - No first-level item container")
        if(this.secondLevelItemContainerView!=null)
            this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.COLLAPSED)
        else
            Log.e(TAG,"onCaptureUILayoutReady() - No second-level item container")
        // Item placement and visibility are applied through forceUpdateUI as soon as the views
        // exist, instead of being queued with scheduleUpdateUI.
        this.forceUpdateUI(UI_UPDATE_FLAG_ITEMS_POSITION or UI_UPDATE_FLAG_VISIBILITY)

        // setup animation value
        settingpanelColorCollapsed = getColor(R.color.oos11_sub_panel_dim_background)
        settingpanelColorExpanded = getColor(R.color.oos11_sub_panel_background_expanded)

        // The drawer starts with the collapsed color, and updateSettingsBackgroundColor blends it
        // toward the expanded color during the show animation.
        subPanelBackgroundDrawable.setColor(settingpanelColorCollapsed)
    }


    @AccessOnDependencyThread
    override fun <TData> onCreateItemView(item:ActionItem<out TData>, parentItem:ActionItem<out TData>?, layoutInflater:LayoutInflater):View{
        // inflate view
        val view: View = if (parentItem == null) {
            // First-level items and child items use different layouts. Neither is attached here:
            // updateItemsPosition attaches first-level views, and expandSecondLevelPanel attaches
            // child views.
            layoutInflater.inflate(R.layout.layout_oos11_primary_action_panel_item, this.firstLevelItemContainerView, false)
        } else {
            layoutInflater.inflate(R.layout.layout_oos11_primary_action_second_panel_item, this.secondLevelItemContainerView, false)
        }

        // return view
        return view
    }


    @AccessOnDependencyThread
    override fun <TData> onCreateItemViewHolder(item:ActionItem<out TData>, parentItem:ActionItem<out TData>?, view:View):AbstractActionPanel.ItemViewHolder<TData> {
        val viewHolder = ItemViewHolder(item, view)

        // setup view
        val isItemEnabled = item.get(ActionItem.PROP_IS_ENABLED)
         // Initial visibility, enabled, selected and icon state are copied from the item's
         // properties. Later changes reach the views through the onItem…Changed overrides.
         viewHolder.view.visibility = if(item.get(ActionItem.PROP_IS_VISIBLE)) View.VISIBLE else View.GONE
         viewHolder.view.isEnabled = isItemEnabled
         viewHolder.iconView?.also {
             it.isEnabled = isItemEnabled
             it.isSelected = item.get(ActionItem.PROP_IS_SELECTED)
             // Icon padding shrinks or grows with the item's icon scale; see updateItemPadding.
             updateItemPadding(it, item.get(ActionItem.PROP_ICON_SCALE).toFloat())
                 if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue || ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                     Log.d(TAG, "[ActionPanel] Create item view holder, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}, parent: $parentItem")
             it.setImageDrawable(item.loadIcon())
         }

        viewHolder.subItemIconView?.also {
            it.isEnabled = isItemEnabled
            it.isSelected = item.get(ActionItem.PROP_IS_SELECTED)
            // The drawer icon is loaded with loadIcon(1), and onItemIconInvalidated reloads it the
            // same way.
            it.setImageDrawable(item.loadIcon(1))
        }
        viewHolder.subItemIconBackground?.also {
            it.isSelected = item.isSelected
        }
        // The selected background applies only to child items. First-level views show selection
        // through their icon only.
        if(!firstLevelItems.contains(item) && parentItem!=null){
            viewHolder.backgroundView?.also {
                it.isSelected = item.isSelected
            }
        }

        // Only top-level items get a title, because only their subItemContainer is ever placed in
        // the drawer list.
        if(parentItem == null){
            viewHolder.subItemTitle?.also {
                it.text = item.displayName
            }
        }

        // return
        return viewHolder
    }


    @AccessOnDependencyThread
    private fun onFirstLevelPanelCollapsed(){
        // update state
        this.setReadOnly(ActionPanel.PROP_PANEL_STATE, PanelState.COLLAPSED)
    }


    @AccessOnDependencyThread
    private fun onFirstLevelPanelExpanded(){
        // update state
        this.setReadOnly(ActionPanel.PROP_PANEL_STATE, PanelState.EXPANDED)
    }


    @AccessOnDependencyThread
    override fun onInitialize() {
        // The capture callbacks, the touch handler and the key handler are registered once here,
        // before any layout exists.
        super.onInitialize()
        this.cameraActivity.let {

            // listen to photo capture state
            it.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE,  object : PropertyChangedCallback<PhotoCaptureController.CaptureState>{
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
                    // Starting a photo closes the strip and the drawer. Every photo state change
                    // refreshes the bar's visibility, which hides it during review.
                    when (args.newValue) {
                        PhotoCaptureController.CaptureState.STARTING -> {
                            this@OOS11PrimaryActionPanelImpl.collapseSecondLevelPanel()
                            this@OOS11PrimaryActionPanelImpl.collapseDrawer()
                        }
                        else -> {}
                    }
                    this@OOS11PrimaryActionPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
                }
            })


            // Starting or ending the countdown refreshes visibility, because updateVisibility
            // hides the bar while a countdown runs.
            it.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, object : PropertyChangedCallback<Boolean>{
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                    this@OOS11PrimaryActionPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
                }
            })

            // listen to video capture state
            it.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState>{
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                    when (args.newValue) {
                        VideoCaptureController.CaptureState.STARTING -> {
                            this@OOS11PrimaryActionPanelImpl.collapseSecondLevelPanel()
                            this@OOS11PrimaryActionPanelImpl.collapseDrawer()
                        }
                        else -> {}
                    }
                    // Video state changes refresh the bar's visibility and the settings controls,
                    // since recording disables settings.
                    this@OOS11PrimaryActionPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY or UI_UPDATE_FLAG_SETTINGS_ENABILITY)
                }
            })

            // register touch event
            it.addHandler(OnePlusCamera.EVENT_TOUCH, { source: EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs ->
                this.onTouchEvent(source, key, e)
            })


        }
        // register key event
        this.onePlusCamera.registerKeyEventHandler(object : KeyEventHandler {
            override fun isDependencyThread(): Boolean = this@OOS11PrimaryActionPanelImpl.isDependencyThread

            // The back key-down is claimed only while PROP_SUB_PANEL_STATE is EXPANDED; otherwise
            // it is left for other handlers.
            override fun onKeyDown(keyCode:Int, event:KeyEvent): KeyEventResult  = when(keyCode){
                KeyEvent.KEYCODE_BACK->{
                    if(this@OOS11PrimaryActionPanelImpl.subPanelState == ActionPanel.PanelState.EXPANDED)
                        KeyEventResult.HANDLED
                    else
                        KeyEventResult.IGNORE
                }
                else -> KeyEventResult.IGNORE
            }

            override fun onKeyUp(keyCode:Int, event:KeyEvent): KeyEventResult = when(keyCode){
                KeyEvent.KEYCODE_BACK->{
                    // The state is read before collapsing so the result reflects what the drawer
                    // was. Both collapse calls run on every back key-up and return on their own
                    // when there is nothing to close.
                    val isHandled = (this@OOS11PrimaryActionPanelImpl.subPanelState == ActionPanel.PanelState.EXPANDED)
                    this@OOS11PrimaryActionPanelImpl.collapseSecondLevelPanel()
                    this@OOS11PrimaryActionPanelImpl.collapseDrawer()
                    if(isHandled)
                        KeyEventResult.HANDLED
                    else
                        KeyEventResult.IGNORE
                }
                else -> KeyEventResult.IGNORE
            }
        })


        // The fallback value 0 keeps updateItemPadding inactive when the theme lacks these
        // attributes.
        this.defaultItemPadding = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.oos11SubPanelItemPadding, 0)
        this.defaultItemWidth = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.oos11SubPanelItemIconContainerWidthHeight, 0)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemAdded(item:ActionItem<out TData>, parentItem:ActionItem<out TData>?, position:Int) {
        super.onItemAdded(item, parentItem, position)

        // Before the capture UI layout is ready, no binding or relayout happens here.
        if(!this.isCaptureUILayoutReady)
            return
        // A child item's drawer icon is added to its parent's drawer row and registered for
        // auto-rotation.
        if(parentItem != null) {
            // bind item view
            (this.findItemViewHolder(parentItem) as ItemViewHolder<*>?)?.also { parentItemViewHolder ->
                (this.findItemViewHolder(item) as ItemViewHolder<*>?)?.also { itemViewHolder ->
                    parentItemViewHolder.subItemIconsContainer?.addView(itemViewHolder.subItemView)
                    this.addAutoRotateView(itemViewHolder.subItemView)
                }
            }
        }
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS_POSITION or UI_UPDATE_FLAG_VISIBILITY)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemClick(item:ActionItem<out TData>, viewHolder:AbstractActionPanel.ItemViewHolder<TData>){
        // ignore if not ready to capture
        if(!this.isReadyToCapture && !this.isCaptureUIEnabled)
            return
        // Clicks are dropped while a photo capture is starting, running or stopping.
        when (photoCaptureController.captureState) {
            PhotoCaptureController.CaptureState.STARTING,
            PhotoCaptureController.CaptureState.CAPTURING,
            PhotoCaptureController.CaptureState.STOPPING -> return
            else -> {}
        }

        // check root item
        val isPrimaryActionPanelItem = this.firstLevelItems.contains(item)
        if (isPrimaryActionPanelItem) {
            // ignore if primary action panel is not expanded
            if (this.get(ActionPanel.PROP_PANEL_STATE) != PanelState.EXPANDED)
                return

            // update active item
            this.activeFirstLevelItem?.let {
                // A different group clicked while a strip is open is queued, so the collapse below
                // opens it afterwards.
                if (it != item && item is ActionItemGroup<*>) {
                    this.activeNextFirstLevelItem = item
                }
            }
            // The strip collapses when the tapped item is the open group (so tapping it again
            // closes it), a simple item, or when a group is now queued.
            val isFirstLevelItem = (item == this.activeFirstLevelItem||item is SimpleActionItem || this.activeNextFirstLevelItem != null)
            when {
                isFirstLevelItem -> this.collapseSecondLevelPanel()
                else -> {
                    when (item) {
                        is ActionItemGroup<*> -> {
                            // Groups with two or fewer children act as a toggle instead of opening
                            // a strip. The target is the last unselected child, or the first child
                            // when all are selected. With [A selected, B], B is clicked.
                            if (item.items.size <= 2) {
                                var targetItem = item.items[0]
                                for (subItem in item.items) {
                                    if (!subItem.isSelected) {
                                        targetItem = subItem
                                    }
                                }

                                val viewHolder = (this.findItemViewHolder(targetItem) as? ItemViewHolder<*>)
                                // The target's root view is clicked programmatically, so the
                                // change follows the child's own click path. The method returns
                                // before super, so the group itself is not reported. During photo
                                // review, execution falls through to super instead.
                                if (viewHolder != null && this.photoCaptureController.captureState != PhotoCaptureController.CaptureState.REVIEWING) {
                                    this.notifyItemViewClick(viewHolder.view)
                                    return
                                }
                            } else {
                                // Groups with more than two children open the second-level strip.
                                this.expandSecondLevelPanel(item)

                            }
                        }
                    }
                }
            }


            // After a top-level click, the drawer closes if its list is showing and no strip is
            // open, unless DO_NOT_COLLAPSE_DRAWER is set.
            if (DO_NOT_COLLAPSE_DRAWER.isFalse) {
                this@OOS11PrimaryActionPanelImpl.subPanelItemListContainerView?.let {
                    if (it.visibility == View.VISIBLE && this@OOS11PrimaryActionPanelImpl.activeFirstLevelItem == null) {
                        collapseDrawer()
                    }
                }
            }
        } else {

            // if click not primary action item
            this.get(ActionPanel.PROP_SUB_PANEL_STATE).let {
                // close second level panel if it is already opened
                if (it == PanelState.EXPANDED && item.isIconEnabled) {
                    // Clicking a child or drawer item while the sub panel is EXPANDED and its icon
                    // is enabled closes the strip and, unless DO_NOT_COLLAPSE_DRAWER is set, the
                    // drawer.
                    this.collapseSecondLevelPanel()
                    if (DO_NOT_COLLAPSE_DRAWER.isFalse)
                        this.collapseDrawer()
                }
            }
        }

        // The base class handles the click last, after this panel's own state changes.
        super.onItemClick(item, viewHolder)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemContentDescriptionChanged(item: ActionItem<out TData>) {
        super.onItemContentDescriptionChanged(item)
        // Items without a view holder are skipped; both the row icon and the drawer icon get the
        // new description.
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>? ?: return
        viewHolder.iconView?.let{
            it.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
        }
        viewHolder.subItemIconView?.let{
            it.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
        }
    }


    @AccessOnDependencyThread
    override fun <TData> onItemEnablingStateChanged(item:ActionItem<out TData>, isEnabled:Boolean){
        super.onItemEnablingStateChanged(item, isEnabled)
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder != null) {
            if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                Log.d(TAG, "[ActionPanel] Enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
            // The enabled state is applied to the root, the row icon and the drawer icon.
            // Disabling the open group also collapses its strip.
            viewHolder.view.isEnabled = isEnabled
            viewHolder.iconView?.isEnabled = isEnabled
            viewHolder.subItemIconView?.isEnabled = isEnabled

            if(!isEnabled){
                // stop second level primary action panel expanding
                if(item == this.activeFirstLevelItem) {
                    this.collapseSecondLevelPanel()
                }
            }
        }else if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
            Log.w(TAG, "[ActionPanel] Cannot find item view holder when enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
    }


    @AccessOnDependencyThread
    override fun <TData> onItemIconInvalidated(item: ActionItem<out TData>) {
        super.onItemIconInvalidated(item)
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder != null) {
            if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
                Log.d(TAG, "[ActionPanel] Icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
            // Both icon variants are reloaded from the item so the row and the drawer stay in
            // step.
            viewHolder.iconView?.setImageDrawable(item.loadIcon())
            viewHolder.subItemIconView?.setImageDrawable(item.loadIcon(1))
        }else if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
            Log.w(TAG, "[ActionPanel] Cannot find view holder when icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
    }


    @AccessOnDependencyThread
    override fun <TData> onItemIconScaleChanged(item:ActionItem<out TData>, scale:Float){
        super.onItemIconScaleChanged(item, scale)
        (this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.also {
            // Padding is recomputed from the item's PROP_ICON_SCALE property rather than from the
            // scale argument.
            it.iconView?.let { iconView->
                this.updateItemPadding(iconView, item.get(ActionItem.PROP_ICON_SCALE).toFloat())
            }
        }
    }


    @AccessOnDependencyThread
    override fun <TData> onItemRemoving(item:ActionItem<out TData>, parentItem:ActionItem<out TData>?, position:Int) {
        // collapse second-level panel if its first-level item is being removed
        if (this.activeFirstLevelItem == item) {
            // Removing the open group collapses its strip without animation, so no end action runs
            // later against a removed holder.
            Log.w(TAG, "onItemRemoving() - First-level item $item is about to be removed")
            this.collapseSecondLevelPanel(false)
        }

        if(this.isCaptureUILayoutReady) {
            // For a child item, its drawer icon is taken out of its parent's row, its strip view
            // is removed, and both views are unregistered from auto-rotation.
            if(parentItem != null){
                (this.findItemViewHolder(parentItem) as ItemViewHolder<*>?)?.also { parentItemViewHolder ->
                    (this.findItemViewHolder(item) as ItemViewHolder<*>?)?.also { itemViewHolder ->
                        parentItemViewHolder.subItemIconsContainer?.removeView(itemViewHolder.subItemView)
                    }
                }

                (this.findItemViewHolder(item) as ItemViewHolder<*>?)?.also {
                    // Remove the sub item view
                    this.secondLevelItemContainerView?.removeView(it.view)

                    //remove sub view from autorotateview
                    this.removeAutoRotateView(it.subItemView)
                    this.removeAutoRotateView(it.view)
                }
            }
            this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS_POSITION or UI_UPDATE_FLAG_VISIBILITY)
        }
        // The base removal runs last, so findItemViewHolder can still resolve holders during the
        // cleanup above.
        super.onItemRemoving(item, parentItem, position)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemSelectionChanged(item: ActionItem<out TData>, isSelected: Boolean) {
        super.onItemSelectionChanged(item, isSelected)
        (this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.also {
            // Selection is mirrored onto the row icon, the drawer icon and its background. The
            // item background is set only for non-first-level items.
            it.iconView?.isSelected = isSelected
            it.subItemIconView?.isSelected = isSelected
            it.subItemIconBackground?.isSelected = isSelected

            //set background selection for items other than first level
            if(!firstLevelItems.contains(item)){
                it.backgroundView?.also {
                    it.isSelected = item.isSelected
                }
            }

        }
    }


    @AccessOnDependencyThread
    override fun <TData> onItemVisibilityChanged(item: ActionItem<out TData>, isVisible: Boolean) {
        super.onItemVisibilityChanged(item, isVisible)
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>? ?: return
        // The spacer after the item follows the item's visibility, so a hidden item leaves no gap
        // in the row or strip.
        viewHolder.view.visibility = when(isVisible){
            true -> View.VISIBLE
            false-> View.GONE
        }
        viewHolder.paddingView?.also {paddingView->
            paddingView.visibility = when(isVisible){
                true -> View.VISIBLE
                false-> View.GONE
            }
        }
    }


    @AccessOnDependencyThread
    private fun onSecondLevelPanelCollapsed() {
        // remove second-level items
        this.activeFirstLevelItem = null
        val containerView = this.secondLevelItemContainerView
        if (containerView != null) {
            // Every child, spacers included, is unregistered from auto-rotation before the strip
            // is emptied.
            val itemCount = containerView.childCount
            for (i in 0..(itemCount - 1)) {
                this.removeAutoRotateView(containerView.getChildAt(i))
            }
            containerView.removeAllViews()
        }

        // update state of first-level items
        for (item in this.firstLevelItems) {
            (this.findItemViewHolder(item) as? ItemViewHolder<*>)?.let {
                // First-level icons take their enabled and selected look back from the item
                // properties.
                it.iconView?.isEnabled = item.isEnabled
                it.iconView?.isSelected = item.isSelected
            }
        }

        // clear handle
        this.secondLevelPanelAnimationLockHandle =  this.secondLevelPanelAnimationLockHandle.close()

        // update state
        if(this.subPanel?.visibility == View.VISIBLE)
            // The shared sub-panel state settles on EXPANDED if the drawer is still showing and on
            // COLLAPSED otherwise.
            this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.EXPANDED)
        else
            this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.COLLAPSED)

        // expand another item if needed
        this.activeNextFirstLevelItem?.let { nextItem->
            this.activeFirstLevelItem = nextItem
            // The queued group becomes active before expanding, so expandSecondLevelPanel first
            // runs its immediate collapse. The queue is cleared beforehand so that nested collapse
            // does not start a further expansion.
            this.activeNextFirstLevelItem = null
            this.expandSecondLevelPanel(nextItem)
        }
    }


    @AccessOnDependencyThread
    private fun onSecondLevelPanelExpanded() {
        // clear handle
        this.secondLevelPanelAnimationLockHandle = this.secondLevelPanelAnimationLockHandle.close()

        // update state
        this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.EXPANDED)
    }


    /**
     * Toggle sub items panel.
     */
    @AccessOnDependencyThread
    private fun toggleSubItemsPanel(){
        // The drawer cannot be toggled while the capture modes panel is expanding or expanded.
        if(this.captureModesPanel?.isExpandingOrExpanded == true){
            Log.w(TAG, "toggleSubItemsPanel() - Capture modes panel is expanding or expanded")
            return
        }
        // Toggling needs an EXPANDED row. An EXPANDING or EXPANDED drawer collapses, and a
        // COLLAPSING or COLLAPSED one expands.
        when(this.panelState){
            PanelState.EXPANDED->{
                when(this.subPanelState){
                    PanelState.EXPANDING,
                    PanelState.EXPANDED->{
                        this.collapseDrawer()
                    }
                    else->{
                        this.expandDrawer()
                    }
                }
            }
            else->{
                Log.w(TAG, "toggleSubItemsPanel() - Invalid state : ${this.panelState}")
            }
        }
    }


    /**
     * Called when touch event received
     */
    @AccessOnDependencyThread
    private fun onTouchEvent(source:EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs){
        // Touches are ignored unless the sub panel is EXPANDING or EXPANDED. Lifting or cancelling
        // a touch then closes the strip at once and the drawer with its animation.
        if (this.subPanelState == PanelState.COLLAPSING || this.subPanelState == PanelState.COLLAPSED)
            return

        when (e.action) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                this.collapseSecondLevelPanel(false)
                this.collapseDrawer()
            }
        }
    }


    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags:Long){
        // The handlers run in a fixed order, visibility first and items position near the end, and
        // the same flags then go to the base class.
        if(updateFlags and UI_UPDATE_FLAG_VISIBILITY != 0L)
            this.updateVisibility()
        if(updateFlags and UI_UPDATE_FLAG_SETTINGS_ENABILITY != 0L)
            this.updateSettingsEnability()
        if (updateFlags and UI_UPDATE_FLAG_SETTINGS_SHOW_ANIMATION != 0L)
            updateSettingsShowAnimation()
        if (updateFlags and UI_UPDATE_FLAG_SETTINGS_HIDE_ANIMATION != 0L)
            updateSettingsHideAnimation()
        if (updateFlags and UI_UPDATE_FLAG_SETTINGS_BACKGROUND_COLOR != 0L)
            updateSettingsBackgroundColor()
        if(updateFlags and UI_UPDATE_FLAG_ITEMS_POSITION != 0L)
            this.updateItemsPosition()
        if(updateFlags and UI_UPDATE_FLAG_MORE_ICON_ENABILITY != 0L)
            this.updateMoreIconEnability()
        super.onUpdateUI(updateFlags)
    }


    /**
     * Update positions of items depending screen. Move extra more first level items to settings panel item lists.
     */
    @AccessOnDependencyThread
    private fun updateItemsPosition() {
        // Both the row and the drawer list are needed; a missing one is logged and nothing moves.
        val firstLevelItemListContainerView = this.firstLevelItemContainerView ?: return Log.w(TAG, "updateItemsPosition() - first level item container view is null")
        val subPanelItemListContainerView = this.subPanelItemListContainerView ?: return Log.w(TAG, "updateItemsPosition() - sub panel item list container is null")
        Log.v(TAG, "updateItemsPosition() - firstLevelItems size : ${this.firstLevelItems.size}")
        // clean removed views
        for(i in firstLevelItemListContainerView.childCount-2 downTo  0) {
            val view = firstLevelItemListContainerView.getChildAt(i)
            view?.also {
                (it.tag as? ItemViewHolder<*>)?.also { itemViewHolder ->
                    if (!this.firstLevelItems.contains(itemViewHolder.item)) {
                        this.removeAutoRotateView(it)
                        firstLevelItemListContainerView.removeViewAt(i)
                    }
                }
            }
        }

        // clean removed views in sub panel list
        for(i in subPanelItemListContainerView.childCount downTo  0) {
            val view = subPanelItemListContainerView.getChildAt(i)
            view?.also {
                (it.tag as? ItemViewHolder<*>)?.also { itemViewHolder ->
                    if (!this.firstLevelItems.contains(itemViewHolder.item)){
                        this.removeAutoRotateView(it)
                        subPanelItemListContainerView.removeViewAt(i)
                    }
                }
            }
        }


        // calculate visible count
        var visibleCount = 0
        // Only visible items count toward the slot total, plus the settings icon outside secure
        // and service mode. Five visible items plus settings make 6, which exceeds
        // MAX_FIRST_LEVEL_ITEM_COUNT.
        for(item in this.firstLevelItems){
            if (item.isVisible)
                visibleCount++
        }

        // count settings icon as a first level item
        if (!this.isSecureMode && !this.isServiceMode)
            visibleCount++

        var isNeedPlaceMoreToFirstLevel = (visibleCount > MAX_FIRST_LEVEL_ITEM_COUNT)

        // When the items overflow, the more icon appears and the first-level settings icon is
        // hidden, since settings then lives in the drawer.
        this.moreIconContainer?.visibility = if (isNeedPlaceMoreToFirstLevel) View.VISIBLE else View.GONE
        this.firstLevelSettingsIconContainer?.visibility = if (this.isSecureMode || this.isServiceMode || visibleCount>MAX_FIRST_LEVEL_ITEM_COUNT) View.GONE else View.VISIBLE

        // update position for each item
        var visibleItemCount=0
        // With overflow, visible items numbered 1 to 4 stay in the row and later ones go to the
        // drawer. Without overflow, the fifth also stays. A hidden item keeps the count it had
        // after the previous visible one.
        for(item in this.firstLevelItems){

            // find view holder
            val viewHolder = this.findItemViewHolder(item) as? ItemViewHolder<*>
            if(viewHolder == null) {
                Log.w(TAG, "updateItemsPosition() - item view holder not found, item : $item")
                continue
            }

            if (item.isVisible)
                visibleItemCount++

            if (visibleItemCount < MAX_FIRST_LEVEL_ITEM_COUNT || (visibleItemCount == MAX_FIRST_LEVEL_ITEM_COUNT && !isNeedPlaceMoreToFirstLevel)) {
                // An item that fits in the row again is taken out of the drawer list.
                subPanelItemListContainerView.removeView(viewHolder.subItemContainer)

                // Means the view is not bind yet
                if(viewHolder.view.parent == null) {
                    // determine new index
                    val lastIndex = if(firstLevelItemListContainerView.childCount>0){
                        // New row views are inserted ahead of the container's last two children.
                        firstLevelItemListContainerView.childCount-2
                    }else
                        0

                    viewHolder.view.tag = viewHolder

                    // Add to first level UI
                    firstLevelItemListContainerView.addView(viewHolder.view, lastIndex)
                    this.addAutoRotateView(viewHolder.view)

                    // Add padding view
                    if(visibleItemCount < MAX_FIRST_LEVEL_ITEM_COUNT && visibleItemCount<visibleCount) {
                        // A weighted spacer follows the item only while more visible slots come
                        // after it, so none trails the last item.
                        val paddingView = View(cameraActivity.applicationContext)
                        paddingView.visibility = (if (viewHolder.item.get(ActionItem.PROP_IS_VISIBLE)) View.VISIBLE else View.GONE)
                        paddingView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                        firstLevelItemListContainerView.addView(paddingView, lastIndex + 1)
                        paddingView.tag = viewHolder
                        viewHolder.paddingView = paddingView
                    }
                }
            } else {

                // Place remaining sub items to more button submenu
                val index = firstLevelItemListContainerView.indexOfChild(viewHolder.view)

                Log.v(TAG, "updateItemsPosition() - first level index : : $index , view: ${viewHolder.view}")
                // The first removal takes the item's view. The child that followed it, where its
                // spacer was inserted, then shifts into the same index, and the second removal
                // takes it.
                if(index>=0) {
                    firstLevelItemListContainerView.removeViewAt(index)
                    this.removeAutoRotateView(viewHolder.view)
                    firstLevelItemListContainerView.removeViewAt(index)
                }
                viewHolder.subItemContainer?.let {
                    // The drawer row is added once, and only for visible items; a row that already
                    // has a parent is left where it is.
                    if(it.parent == null && item.isVisible) {
                        it.tag = viewHolder
                        subPanelItemListContainerView.addView(it)
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateMoreIconEnability() {
        if (this.moreIcon != null) {
            // The more icon is disabled while the sub panel is mid-transition or video is
            // recording. Only recording dims it; a transition leaves alpha as it was.
            val isMoreVisible = when (this.subPanelState) {
                ActionPanel.PanelState.EXPANDING,
                ActionPanel.PanelState.COLLAPSING -> false
                else -> true
            }
            if (videoCaptureController.isCapturing || !isMoreVisible) {
                this.moreIcon!!.isEnabled = false

                if (videoCaptureController.isCapturing) {
                    this.moreIcon!!.alpha = SETTING_MORE_ICON_DISABLED_ALPHA
                }

            } else {
                this.moreIcon!!.isEnabled = true
                this.moreIcon!!.alpha = 1f
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateSettingsBackgroundColor() {
        // The blend fraction is 1 − (−translationY / height). For a drawer 400 px tall at
        // translationY −100, the fraction is 1 − 0.25 = 0.75; at 0 it is 1.
        this.subPanel?.let{subPanel->
            this.subPanelBackgroundDrawable.setColor(this.settingpanelColorCollapsed.interpolateColor(this.settingpanelColorExpanded, (1f-(-1f*subPanel.translationY/subPanel.height))))
        }
    }
    

    /**
     * Update enability of settings icon.
     */
    @AccessOnDependencyThread
    private fun updateSettingsEnability() {
        this.settingsItemContainerView?.let {
            // The drawer's settings entry needs no outstanding disable request, no video recording
            // and no video capture error.
            var isButtonEnabled = this.get(SettingsIcon.PROP_IS_ENABLED)

            if (isButtonEnabled) {
                isButtonEnabled = !videoCaptureController.isCapturing
            }

            // Also disable when video error
            isButtonEnabled = isButtonEnabled && (this.videoCaptureController[VideoCaptureController.PROP_CAPTURE_ERROR] == VideoCaptureController.CaptureError.NONE)

            if (isButtonEnabled) {
                it.isEnabled = true
                it.alpha = 1f
            } else {
                it.isEnabled = false
                it.alpha = FIRST_LEVEL_ITEM_DISABLED_ALPHA
            }
        }

        this.firstLevelSettingsIcon?.let {
            // The first-level settings icon applies the same checks except the video capture
            // error, and dims to a different alpha.
            var isButtonEnabled = this.get(SettingsIcon.PROP_IS_ENABLED)

            if (isButtonEnabled) {
                isButtonEnabled = !videoCaptureController.isCapturing
            }

            if (isButtonEnabled) {
                it.isEnabled = true
                it.alpha = 1f
            } else {
                it.isEnabled = false
                it.alpha = SETTING_MORE_ICON_DISABLED_ALPHA
            }

        }
    }


    @AccessOnDependencyThread
    private fun updateSettingsHideAnimation() {
        // get component
        val secondLevelItemContainerView = this.secondLevelItemContainerView ?: return
        val subPanel = this.subPanel ?: return
        val subPanelItemListContainerView = this.subPanelItemListContainerView ?: return
        val settingsItemContainerView = this.settingsItemContainerView ?: return
        val moreIcon = this.moreIcon ?: return
        val subPanelPrimaryActionPanelLineUp = this.subPanelPrimaryActionPanelLineUp ?: return

        // calculate translation
        val transY = (-1 * (subPanel.height - this.obtainStyledDimensionPixels(R.attr.oos11SubPanelTitleMarginTop, 0)).toFloat())

        // animate  background
        subPanel.apply {
            // The drawer slides up by its height minus the title's top margin while fading out
            // over 375 ms. With a 600 px height and a 100 px margin, transY is −500.
            // SubPanelHideEndAction then sets it GONE.
            alpha = 1f
            translationY = 0f
            visibility = View.VISIBLE

            animate()
                .alpha(0f)
                .translationY(transY)
                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse)
                .setDuration(375)
                .withEndAction(SubPanelHideEndAction(subPanel))
                .start()

            //Line UP
            subPanelPrimaryActionPanelLineUp.apply {
                alpha = 0.4f
                // The divider line fades from 0.4 to 0 in 30 ms, ahead of the other views.
                animate().alpha(0f).setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse).setDuration(30).start()
            }

            // animate item list
            subPanelItemListContainerView.apply {
                alpha = 1f
                // The list fades top-first, each child waiting DELAY × (position + 1). With the
                // fallback 30, children 0, 1 and 2 start at 30, 60 and 90 ms.
                this.childCount.also { itemCount ->
                    (0..itemCount - 1).forEach { position ->
                        this.getChildAt(position).apply {
                            alpha = 1f
                            animate()
                                .alpha(0f)
                                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse)
                                .setStartDelay(DELAY_SETTINGS_ITEM_ANIMATION.getLong(30) * (position + 1))
                                .setDuration(125)
                                .start()
                        }
                    }
                }
            }

            // animate setting panel
            settingsItemContainerView.apply {
                // The settings entry fades last. With 3 children and the fallbacks its delay is 50
                // + 30 × 4 = 170 ms. Its end action resolves the COLLAPSING state that
                // collapseDrawer set, choosing EXPANDED if the strip still holds children.
                alpha = 1f
                animate()
                    .alpha(0f)
                    .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                    .setStartDelay(DURATION_SETTINGS_ITEM_INITIAL_ANIMATION.getLong(50) + DELAY_SETTINGS_ITEM_ANIMATION.getLong(30) * (subPanelItemListContainerView.childCount + 1))
                    .setDuration(225)
                    .withEndAction{
                        // collapse latter panel
                        if(secondLevelItemContainerView.childCount>0)
                            this@OOS11PrimaryActionPanelImpl.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.EXPANDED)
                        else
                            this@OOS11PrimaryActionPanelImpl.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, PanelState.COLLAPSED)
                    }
                    .start()
            }

            // update more icon
            this@OOS11PrimaryActionPanelImpl.moreIconDrawable = null
            this@OOS11PrimaryActionPanelImpl.closeIconDrawable = null
            // Both stored drawables are cleared first, so a new one-shot close animation is loaded
            // and started on every hide.
            if(this@OOS11PrimaryActionPanelImpl.closeIconDrawable == null) {

                val animationDrawable = this@OOS11PrimaryActionPanelImpl.getDrawable(R.drawable.oos11_sub_panel_icon_close) as AnimationDrawable

                moreIcon.setImageDrawable(animationDrawable)
                animationDrawable.isOneShot = true
                animationDrawable.start()
                this@OOS11PrimaryActionPanelImpl.closeIconDrawable = animationDrawable
            }
        }
    }


    @AccessOnDependencyThread
    private fun updateSettingsShowAnimation() {
        // get component
        this.backgroundView ?: return
        this.subPanel ?: return
        val subPanel = this.subPanel!!
        val subPanelItemListContainerView = this.subPanelItemListContainerView ?: return
        val settingsItemContainerView = this.settingsItemContainerView ?: return
        val moreIcon = this.moreIcon ?: return
        val subPanelPrimaryActionPanelLineUp = this.subPanelPrimaryActionPanelLineUp ?: return

        // calculate translation
        val transY = (-1 * (subPanel.height - this.obtainStyledDimensionPixels(R.attr.oos11SubPanelTitleMarginTop, 0)).toFloat())

        // animate background
        subPanel.apply {
            // The drawer starts at transY and transparent, then slides down to 0 while fading in;
            // each frame schedules a background recolor.
            alpha = 0f
            translationY = transY
            visibility = View.VISIBLE

            animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                .setDuration(375)
                .setUpdateListener {
                    this@OOS11PrimaryActionPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_SETTINGS_BACKGROUND_COLOR)
                }
                .withEndAction(SubPanelShowEndAction(subPanel))
                .start()

            // animate setting panel
            settingsItemContainerView.apply {
                alpha = 0f
                animate()
                    .alpha(1f)
                    .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                    .setDuration(225)
                    .start()
            }

            // animate item list
            subPanelItemListContainerView.apply {
                alpha = 1f

                for (pos in 0..this.childCount - 1) {
                    val item = this.getChildAt(pos)
                    // Items appear bottom-first: the delay grows as pos shrinks. With fallbacks
                    // 100 and 30 and 3 children, children 0, 1 and 2 wait 190, 160 and 130 ms.
                    // Alpha starts 130.5 ms later, truncated to a whole number (320 for 190.5 +
                    // 130).
                    val delay = DURATION_SETTINGS_ITEM_INITIAL_ANIMATION.getLong(100) + DELAY_SETTINGS_ITEM_ANIMATION.getLong(30) * (this.childCount - pos)
                    val duration = 225L
                    item.apply {
                        alpha = 0f
                        translationY = -1 * this@OOS11PrimaryActionPanelImpl.obtainStyledDimensionPixels(R.attr.oos11SubPanelAnimationTranslationY, 0).toFloat()
                        animate()
                            .translationY(0f)
                            .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                            .setStartDelay(delay)
                            .setDuration(duration)
                            .start()
                        animate()
                            .alpha(1f)
                            .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                            .setStartDelay((delay + 130.5f).toLong())
                            .setDuration(duration)
                            .start()
                    }
                }
            }

            // The divider waits until after the list. With 3 children and the fallbacks that is 50
            // + 30 × 3 = 140 ms, and its fade starts at 270 ms.
            var delay = DURATION_SETTINGS_ITEM_INITIAL_ANIMATION.getLong(50) + DELAY_SETTINGS_ITEM_ANIMATION.getLong(30) * (subPanelItemListContainerView.childCount)
            val duration = 225L
            //Line up
            subPanelPrimaryActionPanelLineUp.apply {
                alpha = 0f
                translationY = -1 * this@OOS11PrimaryActionPanelImpl.obtainStyledDimensionPixels(R.attr.oos11SubPanelAnimationTranslationY, 0).toFloat()
                animate()
                    .translationY(0f)
                    .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_standard)
                    .setStartDelay(delay)
                    .setDuration(duration)
                    .start()
                animate()
                    .alpha(1f)
                    .setInterpolator(AnimatorUtils.op_control_interpolator_fast_out_slow_in_reverse)
                    .setStartDelay((delay + 130.5f).toLong())
                    .setDuration(duration)
                    .start()
            }


            this@OOS11PrimaryActionPanelImpl.moreIconDrawable = null
            this@OOS11PrimaryActionPanelImpl.closeIconDrawable = null
            // Both stored drawables are cleared, so a new one-shot more animation is loaded and
            // started on every show.
            if(this@OOS11PrimaryActionPanelImpl.moreIconDrawable == null) {

                val animationDrawable = this@OOS11PrimaryActionPanelImpl.getDrawable(R.drawable.oos11_sub_panel_icon_more) as AnimationDrawable

                moreIcon.setImageDrawable(animationDrawable)
                animationDrawable.isOneShot = true
                animationDrawable.start()
                this@OOS11PrimaryActionPanelImpl.moreIconDrawable = animationDrawable
            }
        }
    }


    @AccessOnDependencyThread
    private fun updateVisibility() {
        val containerView = this.containerView ?: return
        // The bar shows unless a photo is under review, a countdown runs, a video is under review,
        // or video is recording in PHOTO media type with no capture error.
        if(!photoCaptureController.isReviewing && !photoCaptureController.isCountDownStarted && !videoCaptureController.isReviewing()
            &&(!this.isCapturingVideo || this.mediaType!=MediaType.PHOTO || this.videoCaptureController[VideoCaptureController.PROP_CAPTURE_ERROR] != VideoCaptureController.CaptureError.NONE))
        {
            // show is called only when the container is not VISIBLE or its alpha is more than 0.01
            // away from 1, so repeated passes do not restart it.
            if(containerView.visibility != View.VISIBLE || !containerView.alpha.isCloseTo(1f, 0.01f)) {
                this.show(containerView)
            }
        }else{
            // Afterwards PROP_IS_VISIBLE is true only when there are first-level items, the row
            // container exists and the root container is VISIBLE.
            this.hide(containerView)
        }

        // update substates
        this.setReadOnly(ActionPanel.PROP_IS_VISIBLE, (!this@OOS11PrimaryActionPanelImpl.firstLevelItems.isEmpty() && this.firstLevelItemContainerView != null && this.containerView?.visibility == View.VISIBLE))
    }


    /**
     * Scale up or down the padding of a given item view.
     */
    @AccessOnDependencyThread
    private fun updateItemPadding(v: ImageView, scale: Float) {
        // A scale within 0.01 of 1 leaves padding unchanged. Otherwise padding = padding × scale +
        // (width / 2) × (1 − scale), with width / 2 in integer math. Padding 10, width 48 and
        // scale 0.5 give 5 + 12 = 17 px on every side.
        if (Math.abs(scale - 1) > 0.01f && this.defaultItemPadding > 0 && this.defaultItemWidth > 0) {
            val padding = ((this.defaultItemPadding * scale) + ((this.defaultItemWidth / 2) * (1 - scale))).roundToInt()
            v.setPadding(padding, padding, padding, padding)
        }
    }


}

// Default action panel item click listener
private open class ItemIconClickListener(protected val itemViewHolder: OOS11PrimaryActionPanelImpl.ItemViewHolder<*>, item: ActionItem<out Any?>, private val view: View) : View.OnClickListener {

    // Private fields
    private val isActiveItemDeselected = item.getFlags(ActionItem.FLAG_IS_ACTIVE_ITEM_DESELECTED)
    /**
     * Both flags are read once, when the listener is built, so later flag changes on the item do
     * not reach this listener.
     */
    private val isSelectionIndependent = item.getFlags(ActionItem.FLAG_SELECT_INDEPENDENTLY)
    private val item = item as ActionItem<Any?>

    // Check whether a given item is enabled or not
    protected val isEnabled: Boolean
        get() {
            val owner = this.item.owner
            // A click counts only if the item is enabled and its owner, when there is one, is open
            // and enabled.
            return this.item[ActionItem.PROP_IS_ENABLED] && (owner == null || (!owner.isClosed && owner[ActionPanel.PROP_IS_ENABLED]))
        }


    override fun onClick(v: View) {
        if (!this.isEnabled){
            if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                Log.w(this.itemViewHolder.actionPanel.TAG, "[ActionPanel] Ignore click for disabled item, item: ${this.item}, enabled: ${this.item[ActionItem.PROP_IS_ENABLED]}, owner enabled: ${this.item.owner?.get(ActionPanel.PROP_IS_ENABLED)}")
            return
        }
        // A click selects the item unless the item selects independently or deselects when active;
        // the root view is then reported to the panel.
        if (!this.isSelectionIndependent && !this.isActiveItemDeselected)
            this.item.isSelected = true
        this.itemViewHolder.actionPanel.notifyItemViewClick(this.view)
    }
}

// Sub  item click listener
private open class SubItemIconClickListener(protected val itemViewHolder: OOS11PrimaryActionPanelImpl.ItemViewHolder<*>, item: ActionItem<out Any?>, private val view: View) : View.OnClickListener {

    // Private fields
    private val isActiveItemDeselected = item.getFlags(ActionItem.FLAG_IS_ACTIVE_ITEM_DESELECTED)
    private val isSelectionIndependent = item.getFlags(ActionItem.FLAG_SELECT_INDEPENDENTLY)
    private val item = item as ActionItem<Any?>

    // Check whether a given item is enabled or not
    protected val isEnabled: Boolean
        get() {
            // Same enabled rule as the row icon listener: the item must be enabled and its owner,
            // if any, open and enabled.
            val owner = this.item.owner
            return this.item[ActionItem.PROP_IS_ENABLED] && (owner == null || (!owner.isClosed && owner[ActionPanel.PROP_IS_ENABLED]))
        }


    override fun onClick(v: View) {
        if (!this.isEnabled){
            if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                Log.w(this.itemViewHolder.actionPanel.TAG, "[ActionPanel] Ignore click for disabled item, item: ${this.item}, enabled: ${this.item[ActionItem.PROP_IS_ENABLED]}, owner enabled: ${this.item.owner?.get(ActionPanel.PROP_IS_ENABLED)}")
            return
        }
        // A tap in the drawer selects the child under the same flag rules and reports the child's
        // root view.
        if (!this.isSelectionIndependent && !this.isActiveItemDeselected)
            this.item.isSelected = true
        this.itemViewHolder.actionPanel.notifyItemViewClick(this.view)
    }
}

// Action on end of collapsing item animation
private class CollapseItemEndAction(override val viewHolder: OOS11PrimaryActionPanelImpl.ItemViewHolder<*>)
    : ActionPanelImpl.DefaultActionItemClickListener.EndAction<OOS11PrimaryActionPanelImpl.ItemViewHolder<*>, ActionItem<Any?>> {
    /**
     * Runs when one strip child's exit animation ends. The strip itself is emptied by the
     * container's end action.
     */
    override fun run() {
        this.onAnimationCompleted(false)
    }
}

/**
 * Runs after the row's fade-in and pins it VISIBLE at full alpha.
 */
private class FirstLevelFadeInEndAction(override val view: View)
    : ActionPanelImpl.DefaultActionItemClickListener.EndAction<View, ActionItem<Any?>> {

    override fun run() {
        this.onAnimationCompleted(false)
        this.view.visibility = View.VISIBLE
        this.view.alpha = 1f
    }
}

/**
 * Runs after the drawer slides in and pins alpha 1 and translationY 0.
 */
private class SubPanelShowEndAction(override val view: View): ActionPanelImpl.DefaultActionItemClickListener.EndAction<View, ActionItem<Any?>> {
    override fun run() {
        this.onAnimationCompleted(false)
        this.view.alpha = 1f
        this.view.translationY = 0f
    }
}

/**
 * Runs after the drawer slides out and sets it GONE, which the collapse paths check when picking
 * the sub-panel state.
 */
private class SubPanelHideEndAction(override val view: View): ActionPanelImpl.DefaultActionItemClickListener.EndAction<View, ActionItem<Any?>> {
    override fun run() {
        this.onAnimationCompleted(false)
        this.view.visibility = View.GONE
    }
}


/**
 * Runs after the row fades out during strip expansion and sets it GONE so the strip takes its
 * place.
 */
private class FirstLevelFadeOutEndAction(override val view: View)
    : ActionPanelImpl.DefaultActionItemClickListener.EndAction<View, ActionItem<Any?>> {

    override fun run() {
        this.onAnimationCompleted(false)
        this.view.visibility = View.GONE
    }
}


/**
 * Runs after each row child finishes shrinking to 0.6 during strip expansion.
 */
private class ScaleDownEndAction(override val view: View)
    : ActionPanelImpl.DefaultActionItemClickListener.EndAction<View, ActionItem<Any?>> {

    override fun run() {
        this.onAnimationCompleted(false)
    }
}
