/*
 * Runs the camera's primary action drawer: a top row of action-item icons plus a sub-items panel
 * that opens below it, with a settings icon in that panel. Items reported through the onItem*
 * callbacks are turned into ItemViewHolder views. High-priority first-level items go into the
 * fixed container. Normal-priority groups go into the dynamic container, but only while a
 * non-default child is selected. Children go into their group's icon row in the sub-items panel.
 * Opening the sub-panel takes disable handles on the capture UI and on neighbouring components,
 * and collapsing closes them, so expand and collapse must stay paired. View refreshes are batched
 * as update flags that onUpdateUI handles, and item callbacks are ignored until
 * onCaptureUILayoutReady has built the views.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isReviewing
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.CameraSwitcher
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.CaptureModesPanel
import com.ixlalor.camera.ui.GestureDetector
import com.ixlalor.camera.ui.GestureHandler
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.state
import com.ixlalor.camera.ui.isExpandingOrExpanded
import com.ixlalor.camera.widget.GestureRelativeLayout
import com.ixlalor.threading.DispatcherPriority

import java.util.ArrayList

/**
 * Serves both as the primary action panel and as the settings-icon provider; the panel state and
 * sub-panel state move between EXPANDING, EXPANDED, COLLAPSING and COLLAPSED, and every gesture,
 * key and toggle path checks them before acting.
 */
internal class PrimaryActionDrawer(activity: CameraActivity): AbstractActionPanel("Primary Action Drawer", activity), PrimaryActionPanel, SettingsIcon {

    /**
     * The update flags are separate bits so several can be scheduled together; the video-capture
     * callback, for example, schedules 0x100 or 0x200 = 0x300, and onUpdateUI then runs both the
     * visibility and the settings-enability steps.
     */
    companion object {

        /**
         * Alpha value for disabled item.
         */
        private const val ITEM_DISABLED_ALPHA = 0.2f

        // Update flags
        /** Update visibility of action drawer. */
        private const val UPDATE_FLAG_VISIBILITY = 0x100L
        /** Update settings icon enability. */
        private const val UPDATE_FLAG_SETTINGS_ENABILITY = 0x200L
        /** Update items in dynamic items container. */
        private const val UPDATE_FLAG_DYNAMIC_CONTAINER_ITEMS = 0x400L
    }


    private var anchorIcon: ImageView? = null
    private var backgroundView: View? = null
    private var baseView: View? = null
    private var cameraSwitcher: CameraSwitcher? = null
    private var captureBar: CaptureBar? = null
    /**
     * Group holders whose views are currently attached to dynamicItemsContainer;
     * updateDynamicContainerItems diffs against this list so it adds and removes only what
     * changed.
     */
    private val activeDynamicItemViewHolders = ArrayList<ItemViewHolder<*>>()
    private var captureModesPanel : CaptureModesPanel? = null
    /**
     * This handle and the four below are taken in expandDrawer and closed in collapseDrawer; they
     * hold Handle.INVALID whenever the matching component was not found.
     */
    private var disableCameraSwitcherHandle = Handle.INVALID
    private var disableCaptureModesPanelHandle = Handle.INVALID
    private var disableCapturingHandle = Handle.INVALID
    private var disableCaptureUiHandle = Handle.INVALID
    private var disableTouch3AControlHandle = Handle.INVALID
    private var dynamicItemsContainer: LinearLayout? = null
    private var fixedItemsContainer: LinearLayout? = null
    /**
     * Created lazily on first use in onCreateItemViewHolder and reused after that.
     */
    private var layoutInflater: LayoutInflater? = null
    private var settingsContainer: View? = null
    private var settingsIcon: ImageView? = null
    private var subItemsListContainer: LinearLayout? = null
    private var subItemsPanel: View? = null
    private var topContainer: View? = null
    private var touch3AControl: Touch3AControl? = null
    /**
     * Outstanding settings-icon disable handles; the icon is re-enabled only once this list
     * becomes empty.
     */
    private var settingsIconDisableHandles = ArrayList<Handle>()

    /**
     * Turns on property-change logging for both the panel state and the sub-panel state.
     */
    init {
        enablePropertyLogs(ActionPanel.PROP_PANEL_STATE, 1)
        enablePropertyLogs(ActionPanel.PROP_SUB_PANEL_STATE, 1)
    }

    /**
     * Collapse drawer.
     */
    @AccessOnDependencyThread
    private fun collapseDrawer(animate: Boolean = true) {
        // Acts only while the sub-panel is expanding or expanded, so calling it again, or while
        // already collapsed, does nothing; it passes through COLLAPSING to COLLAPSED within this
        // one call.
        when (subPanelState) {
            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED -> {
                Log.v(TAG, "collapseDrawer()")
                setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSING);
                backgroundView?.visibility = View.GONE
                subItemsPanel?.visibility = View.GONE;
                // Releases every disable taken in expandDrawer, giving control back to the capture
                // UI, capture bar, camera switcher, capture modes panel and touch 3A control once
                // the panel is hidden.
                disableCaptureUiHandle = disableCaptureUiHandle.close()
                disableCapturingHandle = disableCapturingHandle.close()
                disableCameraSwitcherHandle = disableCameraSwitcherHandle.close()
                disableCaptureModesPanelHandle = disableCaptureModesPanelHandle.close()
                disableTouch3AControlHandle = disableTouch3AControlHandle.close()
                // COLLAPSED is set only after all handles are closed, so observers of the
                // sub-panel state see a fully released drawer.
                setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSED);
            }
            else -> {}
        }
    }


    /** Collapse sub-panel.
     */
    @AccessOnDependencyThread
    override fun collapseSubPanel(animate: Boolean, flags: Int) {
        verifyAccess()
        // While the component is neither running nor initializing the request is dropped.
        if (!isRunningOrInitializing)
            return
        collapseDrawer(animate)
    }


    /**
     * Disable settings icon.
     *
     * @param flags Handle flags.
     * @return [Handle] to re-enable icon. [Handle.isClosed] will be got true after enabling.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        // Each call returns a separate handle, and the icon stays disabled until every returned
        // handle is closed.
        return disableSettingsIcon()
    }


    /**
     * Disable settings icon.
     *
     * @return [Handle] to re-enable icon. [Handle.isClosed] will be got true after enabling.
     */
    @AccessOnDependencyThread
    private fun disableSettingsIcon(): Handle {
        verifyAccess()

        // When not running, the caller receives Handle.INVALID, and no disable is recorded.
        if (!isRunningOrInitializing)
            return Handle.INVALID

        // Closing this handle calls enableSettingsIcon with the handle itself, and that call
        // removes it from the list.
        val handle = SimpleHandle("DisableSettingsIcon") { h ->
            this@PrimaryActionDrawer.enableSettingsIcon(h)
        }

        settingsIconDisableHandles.add(handle)
        // Only the first outstanding handle flips the property. With two disables, the first sets
        // PROP_IS_ENABLED to false and the second is just recorded; closing either one leaves one
        // handle in the list, so the icon stays disabled until the other is closed too.
        if (settingsIconDisableHandles.size > 1)
            return handle
        setReadOnly(SettingsIcon.PROP_IS_ENABLED, false)
        scheduleUpdateUI(UPDATE_FLAG_SETTINGS_ENABILITY)
        return handle
    }

    /**
     * Invoked only from a disable handle's close callback; it re-enables the icon when the last
     * handle goes away.
     */
    @AccessOnDependencyThread
    private fun enableSettingsIcon(handle: Handle) {
        verifyAccess()

        if (!isRunningOrInitializing)
            return

        // remove returns false for a handle that is no longer in the list, so closing the same
        // handle twice cannot re-enable the icon while other handles are still open.
        if (settingsIconDisableHandles.remove(handle) && settingsIconDisableHandles.isEmpty()) {
            setReadOnly(SettingsIcon.PROP_IS_ENABLED, true)
            scheduleUpdateUI(UPDATE_FLAG_SETTINGS_ENABILITY)
        }
    }


    /**
     * Expand drawer.
     */
    @AccessOnDependencyThread
    private fun expandDrawer(animate: Boolean = true) {
        // Acts only from COLLAPSING or COLLAPSED; when already open, this call does nothing.
        when (subPanelState) {
            ActionPanel.PanelState.COLLAPSING, ActionPanel.PanelState.COLLAPSED -> {
                Log.v(TAG, "expandDrawer()")
                setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.EXPANDING)
                // Disables are taken before the panel becomes visible, so capturing, camera
                // switching, mode changes and touch 3A stay blocked for as long as the drawer is
                // open; a missing component yields Handle.INVALID so collapseDrawer can close all
                // five uniformly.
                disableCaptureUiHandle = disableCaptureUI("Primary Action Drawer Expanded")
                disableCapturingHandle = captureBar?.disableCapturing() ?: Handle.INVALID
                disableCameraSwitcherHandle = cameraSwitcher?.disable() ?: Handle.INVALID
                disableCaptureModesPanelHandle = captureModesPanel?.disable() ?: Handle.INVALID
                disableTouch3AControlHandle = touch3AControl?.disable() ?: Handle.INVALID
                // The background view and the sub-items panel are shown and hidden together.
                backgroundView?.visibility = View.VISIBLE
                subItemsPanel?.visibility = View.VISIBLE
                setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.EXPANDED)
            }
            else -> {}
        }
    }


    /**
     * Check whether gestures to move the drawer should be accepted or not.
     *
     * @return Whether gestures to move the drawer should be accepted or not.
     */
    @AccessOnDependencyThread
    private fun isMovingGestureAccept(): Boolean {
        // check visibility
        if (!this.isVisible)
            // Moving gestures are accepted only when the drawer is visible, the capture modes
            // panel is not opening or open, and the first-level panel is expanding or expanded.
            return false

        // check capture modes panel state
        when (captureModesPanel?.state) {
            // An open capture modes panel owns the gesture, so the drawer stays out of its way.
            CaptureModesPanel.State.EXPANDING, CaptureModesPanel.State.EXPANDED ->
                return false
            else -> {}
        }

        // check panel state
        when (this.panelState) {
            // updateVisibility sets the panel state to EXPANDED whenever the drawer is visible, so
            // this mostly follows visibility.
            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED -> return true
            else -> return false
        }
    }


    /**
     * Collapses the drawer when the activity pauses, so no disable handles stay open while paused.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // collapse drawer
        if (newState == BaseActivity.State.PAUSED)
            // Collapsing happens before the base class handles the state change.
            collapseDrawer()

        super.onActivityStateChanged(prevState, newState)
    }


    /**
     * Called when current Camera instance has been changed.
     */
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        // Switching cameras always closes the sub-panel and releases its disables.
        super.onCameraChanged(prevCamera, newCamera)
        collapseDrawer()
    }


    /**
     * Builds the drawer's views from its ViewStub, wires the click and touch listeners, looks up
     * sibling components, and sets the initial panel states; the item callbacks do nothing until
     * this has run.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // get base view
        val baseViewStub = onePlusCamera.context.findViewById<ViewStub>(R.id.primary_action_drawer)
        // Inflating replaces the stub in the hierarchy; a missing stub leaves baseView null, which
        // makes updateVisibility return early.
        val baseView = baseViewStub?.inflate()
        if (baseView != null)
            this.baseView = baseView
        // The inflated root must be a GestureRelativeLayout; if it is not, setup stops here, and
        // neither the panel states nor the listeners are set.
        val gestureLayout = baseView as? GestureRelativeLayout
        if (gestureLayout == null) {
            Log.e(TAG, "onCaptureUILayoutReady() - Cannot inflate primary action drawer")
            return
        }

        // setup background view
        backgroundView = cameraActivity.findViewById(R.id.primary_action_drawer_background)

        // setup top container (first level item container)
        topContainer = gestureLayout.findViewById(R.id.primary_action_drawer_top_container)
        // Both item containers live inside the top container, so they stay null if the top
        // container is missing.
        fixedItemsContainer = topContainer?.findViewById(R.id.fixed_items_container)
        dynamicItemsContainer = topContainer?.findViewById(R.id.dynamic_items_container)
        // The anchor icon sits inside the dynamic container; dynamic groups are inserted at index
        // 0, which keeps them ahead of it.
        anchorIcon = dynamicItemsContainer?.findViewById(R.id.primary_action_drawer_anchor_icon)
        // Tapping the anchor toggles the sub-items panel through toggleSubItemsPanel, which also
        // checks the panel states.
        anchorIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleSubItemsPanel()
            }
        })

        // setup sub-items pannel (second level item conatiner)
        subItemsPanel = gestureLayout.findViewById(R.id.primary_action_drawer_sub_items_panel)
        settingsContainer = subItemsPanel?.findViewById(R.id.sub_items_panel_settings_container)
        // The settings icon lives inside the sub-items panel, so it can only be reached while the
        // drawer is expanded.
        val settingsIcon = settingsContainer?.findViewById<ImageView>(R.id.sub_items_panel_settings_icon)
        settingsIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d(TAG, "Start settings activity")
                onePlusCamera.startSettingsActivity()
            }
        })
        this.settingsIcon = settingsIcon
        // First-level items each get a sub-item row, and these rows are added to this list
        // container.
        subItemsListContainer = subItemsPanel?.findViewById(R.id.sub_items_panel_list_container)

        // setup switcher between first and second item panel
        val touchReceiver = gestureLayout.findViewById<View>(R.id.touch_receiver)
        if (touchReceiver != null) {
            // The touch strip is sized to cover the top row: vertical padding plus top-container
            // height, each defaulting to 0. For example, 24 px plus 96 px gives a 120 px tall
            // receiver.
            touchReceiver.layoutParams.height = obtainStyledDimensionPixels(R.attr.primaryActionDrawerVerticalPadding, 0) +
                    obtainStyledDimensionPixels(R.attr.primaryActionDrawerTopContainerHeight, 0)
            touchReceiver.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // The event is force-unwrapped, so a null event would throw here.
                    when (event!!.action) {
                        // disable gesture to do scroll and slide, touch events can be received
                        MotionEvent.ACTION_DOWN -> gestureLayout.gestureEnabled = false
                        // enable gesture to do scroll and slide
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> gestureLayout.gestureEnabled = true
                    }
                    // Returning true for every event keeps the rest of the touch stream, including
                    // UP and CANCEL, coming to this receiver, and those events are what switch the
                    // layout's gestures back on.
                    return true
                }
            })
        }

        // find camera switcher
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CameraSwitcher::class.java, object : ComponentSearchCallback<Any> {
            // These component fields stay null until each search callback runs, which is why every
            // use of them goes through a null-safe call.
            override fun onComponentFound(component: Any) {
                cameraSwitcher = component as CameraSwitcher
            }
        })

        // find capture bar
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                captureBar = component as CaptureBar
            }
        })

        // find capture modes panel
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                val panel = component as CaptureModesPanel
                // When the capture modes panel starts to open, the drawer collapses, so the two
                // panels are never open together.
                panel.addCallback(CaptureModesPanel.PROP_STATE, object : PropertyChangedCallback<CaptureModesPanel.State> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State>, args: PropertyChangeEventArgs<CaptureModesPanel.State>) {
                        // A null new state is ignored.
                        val newState = args.newValue ?: return
                        when (newState) {
                            CaptureModesPanel.State.EXPANDED, CaptureModesPanel.State.EXPANDING ->
                                collapseDrawer()
                            else -> {}
                        }
                    }
                })
                // The panel is stored only after its state listener is attached.
                captureModesPanel = panel
            }
        })

        // Find touch 3A control
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                touch3AControl = component as Touch3AControl
            }
        })

        // find gesture detector
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                (component as GestureDetector).registerGestureHandler(object : GestureHandler {
                    // The gesture handler reports the drawer's own dependency thread and forwards
                    // scroll, tap and slide to the private onGesture* methods.
                    override fun isDependencyThread(): Boolean {
                        return this@PrimaryActionDrawer.isDependencyThread()
                    }

                    // Only the scroll distances are passed on; the two motion events are not used.
                    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureDetector.GestureResult {
                        return onGestureScroll(distanceX, distanceY)
                    }

                    override fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
                        return onGestureSingleTapConfirmed()
                    }

                    override fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
                        return onGestureSlide(direction)
                    }
                })
            }
        })

        // verify
        if (topContainer != null)
            // The top row starts out EXPANDED; updateVisibility then keeps the panel state in step
            // with actual visibility.
            setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.EXPANDED)
        else
            Log.e(TAG, "onCaptureUILayoutReady() - No first-level item container")
        if (subItemsPanel != null)
            // The sub-panel starts out COLLAPSED; expandDrawer acts only from COLLAPSING or
            // COLLAPSED, so this initial state is what allows the first expansion.
            setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSED)
        else
            Log.e(TAG, "onCaptureUILayoutReady() - No second-level item container")
        // Visibility is computed right away instead of waiting for a scheduled pass.
        forceUpdateUI(UPDATE_FLAG_VISIBILITY)
    }


    /**
     * Inflates an item's root view without attaching it; onItemAdded or
     * updateDynamicContainerItems attaches it later.
     */
    @AccessOnDependencyThread
    override fun <TData> onCreateItemView(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, layoutInflater: LayoutInflater): View {
        return if (parentItem == null) {
            // A first-level item takes its layout parameters from the fixed container, even when
            // it will end up in the dynamic container.
            layoutInflater.inflate(R.layout.layout_primary_action_drawer_icon, fixedItemsContainer, false)
        } else {
            // A child item inflates against its parent holder's icon row; if that holder is not
            // found, the parent is null and the inflated root keeps no layout parameters.
            layoutInflater.inflate(R.layout.layout_primary_action_drawer_sub_icon, (findItemViewHolder(parentItem, false) as? ItemViewHolder<*>)?.subIconsContainer, false)
        }
    }


    @AccessOnDependencyThread
    override fun <TData> onCreateItemViewHolder(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, view: View): AbstractActionPanel.ItemViewHolder<TData> {
        // Builds the holder and applies the item's current visibility, enabled state, selection
        // and icon, so a new view starts in step with its item.
        val itemViewHolder = ItemViewHolder(item, view)
        // The inflater is cached on first use and reused for later items.
        val layoutInflater = this.layoutInflater ?: LayoutInflater.from(cameraActivity).also {
            this.layoutInflater = it
        }
        val view = itemViewHolder.view
        view.visibility = if (item.isVisible) View.VISIBLE else View.GONE
        view.isEnabled = item.isEnabled
        val iconView = itemViewHolder.iconView
        iconView?.let { _iconView ->
            _iconView.isEnabled = item.isEnabled
            _iconView.isSelected = item.isSelected
            if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue || ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                Log.d(TAG, "[ActionPanel] Create view holder, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}, parent: $parentItem")
            _iconView.setImageDrawable(item.loadIcon())
        }
        // Every first-level item gets a sub-item row, but the row is shown only for a visible
        // ActionItemGroup; onItemAdded attaches the row only for groups.
        if (parentItem == null) {
            val subItemContainer = layoutInflater.inflate(R.layout.layout_primary_action_drawer_sub_item, subItemsListContainer, false)
            subItemContainer.visibility = if (item.isVisible && item is ActionItemGroup<*>) View.VISIBLE else View.GONE
            itemViewHolder.subItemContainer = subItemContainer
            itemViewHolder.subIconsContainer = subItemContainer.findViewById(R.id.icons_container)
            itemViewHolder.titleTextView = subItemContainer.findViewById(R.id.title)
        } else {
            // Selection is shown on a child's background view only; first-level items show
            // selection on their icon.
            itemViewHolder.backgroundView?.isSelected = item.isSelected
        }
        // The holder is returned with all its views filled in but not yet attached to any
        // container.
        return itemViewHolder
    }


    /**
     * Called when receiving vertical scrolling gesture.
     *
     * @param distanceX Number of pixels of mouse movement since last scroll along X axis.
     * @param distanceY Number of pixels of mouse movement since last scroll along Y axis.
     * @return Gesture handling result.
     */
    @AccessOnDependencyThread
    private fun onGestureScroll(distanceX: Float, distanceY: Float): GestureDetector.GestureResult {
        // check availability of panel states
        if (!isMovingGestureAccept())
            // A scroll is only claimed here; the open or close itself happens in onGestureSlide.
            return GestureDetector.GestureResult.IGNORE

        // only accept vertical movement
        if (Math.abs(distanceX) > Math.abs(distanceY))
            // Mostly horizontal scrolls are left for other handlers. For example, distanceX = 10
            // and distanceY = -3 gives 10 > 3, so the result is IGNORE.
            return GestureDetector.GestureResult.IGNORE

        return when (subPanelState) {
            // While the sub-panel is closed, only a negative distanceY is claimed. For example,
            // distanceY = -12 gives HANDLED, while +12 gives IGNORE.
            ActionPanel.PanelState.COLLAPSING, ActionPanel.PanelState.COLLAPSED ->
                if (distanceY < 0)
                    GestureDetector.GestureResult.HANDLED
                else GestureDetector.GestureResult.IGNORE
            // While the sub-panel is open, the sign flips, so a positive distanceY is claimed
            // instead.
            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED ->
                if (distanceY > 0)
                    GestureDetector.GestureResult.HANDLED
                else GestureDetector.GestureResult.IGNORE
            else -> GestureDetector.GestureResult.IGNORE
        }
    }


    /**
     * Called when receiving single tap confirmed gesture.
     *
     * @return Gesture handling result.
     */
    @AccessOnDependencyThread
    private fun onGestureSingleTapConfirmed(): GestureDetector.GestureResult {
        // check availability of panel states
        if (!isMovingGestureAccept())
            return GestureDetector.GestureResult.IGNORE

        // While the sub-panel is open, single taps are swallowed without collapsing it; while it
        // is closed, taps pass on.
        return when (subPanelState) {
            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED ->
                GestureDetector.GestureResult.HANDLED
            else -> GestureDetector.GestureResult.IGNORE
        }
    }


    /**
     * Called when receiving slide gesture.
     *
     * @param direction Slide direction.
     * @return Gesture handling result.
     */
    @AccessOnDependencyThread
    private fun onGestureSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
        // check availability of panel states
        if (!isMovingGestureAccept())
            return GestureDetector.GestureResult.IGNORE

        return when (subPanelState) {
            // Sliding DOWN opens a closed sub-panel; any other direction is left for other
            // handlers.
            ActionPanel.PanelState.COLLAPSING, ActionPanel.PanelState.COLLAPSED ->
                if (direction == GestureDetector.SlideDirection.DOWN) {
                    expandDrawer()
                    GestureDetector.GestureResult.HANDLED
                } else GestureDetector.GestureResult.IGNORE
            // While the sub-panel is open, every slide is claimed, but only UP collapses it, so a
            // DOWN slide on an open drawer is swallowed.
            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED -> {
                if (direction == GestureDetector.SlideDirection.UP)
                    collapseDrawer()
                GestureDetector.GestureResult.HANDLED
            }
            else -> GestureDetector.GestureResult.IGNORE
        }
    }


    /**
     * Subscribes to capture-state changes and key events; the listeners collapse the drawer when a
     * capture starts and schedule UI updates.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()

        val cameraActivity = this.cameraActivity

        // capturing state changed
        cameraActivity.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
            // When a photo capture starts, the drawer collapses; every photo capture-state change
            // also triggers a visibility update, because reviewing hides the drawer.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
                if (args.newValue == PhotoCaptureController.CaptureState.STARTING) {
                    collapseDrawer()
                }
                scheduleUpdateUI(UPDATE_FLAG_VISIBILITY)
            }
        })

        // Photo is count down
        cameraActivity.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, object : PropertyChangedCallback<Boolean> {
            // Countdown start and stop change visibility, because updateVisibility hides the
            // drawer during a countdown.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                scheduleUpdateUI(UPDATE_FLAG_VISIBILITY)
            }
        })

        // Video capture
        cameraActivity.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
            // When a video capture starts, the drawer collapses; every video state change also
            // refreshes both visibility and settings enability.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                if (args.newValue == VideoCaptureController.CaptureState.STARTING)
                    collapseDrawer()
                scheduleUpdateUI(UPDATE_FLAG_VISIBILITY or UPDATE_FLAG_SETTINGS_ENABILITY)
            }
        })

        // register key event handler
        onePlusCamera.registerKeyEventHandler(object : KeyEventHandler {
            override fun isDependencyThread(): Boolean {
                return this@PrimaryActionDrawer.isDependencyThread()
            }

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                // BACK is claimed on key down only while the sub-panel is expanding or expanded,
                // so the key-up that follows comes back here.
                return when (keyCode) {
                // consume BACK key if sub panel is expanding or expanded
                    KeyEvent.KEYCODE_BACK ->
                        when (get(ActionPanel.PROP_SUB_PANEL_STATE)) {
                            ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED ->
                                KeyEventResult.HANDLED
                            else -> KeyEventResult.IGNORE
                        }
                    else -> KeyEventResult.IGNORE
                }
            }

            // BACK key up is claimed only when the drawer was open and has been collapsed;
            // otherwise other handlers get it.
            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                return when (keyCode) {
                // collapse sub panel when BACK key has been release
                    KeyEvent.KEYCODE_BACK -> {
                        // The open state is read before collapsing, because collapseDrawer sets
                        // the state to COLLAPSED and a check afterwards would always read closed.
                        val isOpen = subPanelState == ActionPanel.PanelState.EXPANDING || subPanelState == ActionPanel.PanelState.EXPANDED
                        collapseDrawer()
                        if (isOpen) KeyEventResult.HANDLED else KeyEventResult.IGNORE
                    }
                    else -> KeyEventResult.IGNORE
                }
            }
        })
    }


    /**
     * Places a newly added item's view into the right container once the layout exists.
     */
    @AccessOnDependencyThread
    override fun <TData> onItemAdded(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int) {
        super.onItemAdded(item, parentItem, position)

        // check state
        if (!isCaptureUILayoutReady)
            // Before onCaptureUILayoutReady, no containers exist, and the item gets no view here.
            return

        // get item view holder
        val itemViewHolder = this.findItemViewHolder(item) as? ItemViewHolder<*>
        if (itemViewHolder == null) {
            Log.e(TAG, "onItemAdded() - Cannot find item view holder, items : $item")
            return
        }

        if (parentItem == null) {// add as first level item
            // HIGH items are attached straight away; NORMAL items wait for the dynamic-container
            // refresh; other priorities get no first-level view.
            when (item.priority) {
                ActionItem.Priority.HIGH -> {
                    // add item to fixed items container
                    Log.d(TAG, "onItemAdded() - Priority high : $item")
                    fixedItemsContainer?.addView(itemViewHolder.view)
                }
                ActionItem.Priority.NORMAL -> {
                    // schedule to update dynamic items container
                    scheduleUpdateUI(UPDATE_FLAG_DYNAMIC_CONTAINER_ITEMS)
                }
                else -> {}
            }

            // add sub-items
            if (item is ActionItemGroup<*>) {
                // A group also adds its sub-item row, titled with the group's display name, to the
                // sub-items list.
                subItemsListContainer?.addView(itemViewHolder.subItemContainer)
                itemViewHolder.titleTextView?.text = item.displayName
            }
        } else {// find parent item view holder as sub item
            // A child's icon goes into its parent group's icon row, so the parent must have been
            // added first.
            val parentViewHolder = this.findItemViewHolder(parentItem, false) as? ItemViewHolder<*>
            if (parentViewHolder == null) {
                Log.e(TAG, "onItemAdded() - Cannot find parent item view holder")
                return
            }
            parentViewHolder.subIconsContainer?.addView(itemViewHolder.view)
        }
    }


    /**
     * Item clicks are dropped unless the camera is ready to capture and no photo capture is in
     * progress.
     */
    @AccessOnDependencyThread
    override fun <TData> onItemClick(item: ActionItem<out TData>, viewHolder: AbstractActionPanel.ItemViewHolder<TData>) {
        // check states
        if (!isReadyToCapture)
            return
        if (photoCaptureController.isCapturing)
            return

        Log.d(TAG, "onItemClick()")

        super.onItemClick(item, viewHolder)
    }



    @AccessOnDependencyThread
    override fun <TData> onItemContentDescriptionChanged(item: ActionItem<out TData>) {
        super.onItemContentDescriptionChanged(item)
        // Only the icon view receives the new content description.
        val viewHolder = findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder != null)
            viewHolder.iconView?.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemEnablingStateChanged(item: ActionItem<out TData>, isEnabled: Boolean) {
        super.onItemEnablingStateChanged(item, isEnabled)

        // update view
        val itemViewHolder = findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (itemViewHolder == null) {// check whether item view holder is exist or not
            // A missing holder is logged only when enabling-state tracing is on; apart from that,
            // the change is ignored.
            if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
                Log.w(TAG, "[ActionPanel] Cannot find item view holder when enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
            return

        }
        // log enabling state changed
        if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
            Log.d(TAG, "[ActionPanel] Enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")

        itemViewHolder.view.isEnabled = isEnabled // this isEnabled may not equals to item.isEnabled

        val iconView = itemViewHolder.iconView
        if (iconView != null) {
            iconView.isEnabled = isEnabled
            // The icon's alpha follows isIconEnabled rather than the isEnabled argument. For
            // example, a clickable item whose icon is disabled is drawn at 0.2 alpha.
            iconView.alpha = if (item.isIconEnabled) 1.0f else ITEM_DISABLED_ALPHA
        }
    }


    @AccessOnDependencyThread
    override fun <TData> onItemIconInvalidated(item: ActionItem<out TData>) {
        super.onItemIconInvalidated(item)

        // get view holder of item
        val viewHolder = findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder == null) {
            // When there is no holder, the invalidated icon is skipped, and a warning is logged
            // only with icon tracing on.
            if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
                Log.w(TAG, "[ActionPanel] Cannot find view holder when icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
            return
        }
        // log icon invalidated
        if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
            Log.d(TAG, "[ActionPanel] Icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")

        // reload icon
        viewHolder.iconView?.setImageDrawable(item.loadIcon())
    }


    @AccessOnDependencyThread
    override fun <TData> onItemIconScaleChanged(item: ActionItem<out TData>, scale: Float) {
        super.onItemIconScaleChanged(item, scale)

        // update view
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder == null) {
            return
        }
        val iconView : ImageView? = viewHolder.iconView
    }


    /**
     * Detaches the item's views first and calls the base class last, the reverse of onItemAdded.
     */
    @AccessOnDependencyThread
    override fun <TData> onItemRemoving(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int) {
        // check state
        if (!isCaptureUILayoutReady)
            return

        // get item view holder
        val itemViewHolder = this.findItemViewHolder(item) as? ItemViewHolder<*>
        if (itemViewHolder == null) {
            Log.e(TAG, "onItemRemoving() - Cannot find item view holder, items : $item")
            return
        }

        if (parentItem == null) {// remove as first level item
            // HIGH items are removed from the fixed container directly; NORMAL items are dropped
            // from the dynamic container by the scheduled refresh.
            when (item.priority) {
                ActionItem.Priority.HIGH -> {
                    // remove item to fixed items container
                    Log.d(TAG, "onItemRemoving() - Priority high : $item")
                    fixedItemsContainer?.removeView(itemViewHolder.view)
                }
                ActionItem.Priority.NORMAL -> {
                    // schedule to update dynamic items container
                    scheduleUpdateUI(UPDATE_FLAG_DYNAMIC_CONTAINER_ITEMS)
                }
                else -> {}
            }

            // remove sub-items
            if (item is ActionItemGroup<*>)
                // A group's sub-item row leaves the sub-items list together with it.
                subItemsListContainer?.removeView(itemViewHolder.subItemContainer)
        } else {// remove parent item view holder as sub item
            // A child's icon is removed from its parent's icon row; if the parent holder is gone,
            // the base removal is skipped too.
            val parentViewHolder = findItemViewHolder(parentItem, false) as? ItemViewHolder<*>
            if (parentViewHolder == null) {
                Log.e(TAG, "onItemRemoving() - Cannot find parent item view holder")
                return
            }
            parentViewHolder.subIconsContainer?.removeView(itemViewHolder.view)
        }
        super.onItemRemoving(item, parentItem, position)
    }



    @AccessOnDependencyThread
    override fun <TData> onItemSelectionChanged(item: ActionItem<out TData>, isSelected: Boolean) {
        super.onItemSelectionChanged(item, isSelected)

        // update view
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder == null) {
            return
        }
        viewHolder.iconView?.isSelected = isSelected
        // Only non-first-level items show selection on their background, matching how holders are
        // created.
        if (!firstLevelItems.contains(item))
            viewHolder.backgroundView?.isSelected = isSelected
        // Selecting or deselecting a group's child can decide whether that group shows in the
        // dynamic container, so a refresh is scheduled.
        scheduleUpdateUI(UPDATE_FLAG_DYNAMIC_CONTAINER_ITEMS)
    }


    @AccessOnDependencyThread
    override fun <TData> onItemVisibilityChanged(item: ActionItem<out TData>, isVisible: Boolean) {
        super.onItemVisibilityChanged(item, isVisible)

        // update view
        val viewHolder = this.findItemViewHolder(item, false) as ItemViewHolder<*>?
        if (viewHolder == null) {
            return
        }
        // Hidden items use GONE, so they also give up their space in the row.
        viewHolder.view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }


    /**
     * Each flag bit is handled on its own, and the base class runs last. For example, 0x300
     * updates visibility and settings enability but not the dynamic items.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // update visibility
        if (updateFlags and UPDATE_FLAG_VISIBILITY != 0L)
            updateVisibility()

        // update settings icon enability
        if (updateFlags and UPDATE_FLAG_SETTINGS_ENABILITY != 0L)
            updateSettingsEnability()

        // update dynamic container items
        if (updateFlags and UPDATE_FLAG_DYNAMIC_CONTAINER_ITEMS != 0L)
            updateDynamicContainerItems()

        // call super
        super.onUpdateUI(updateFlags)
    }


    /**
     * Toggle sub-items panel visibility.
     */
    @AccessOnDependencyThread
    private fun toggleSubItemsPanel() {
        // check state
        if (captureModesPanel?.isExpandingOrExpanded == true) {
            // The sub-panel does not toggle while the capture modes panel is opening or open.
            Log.w(TAG, "toggleSubItemsPanel() - Capture modes panel is expanding or expanded")
            return
        }
        // Toggling works only while the top row is EXPANDED, which updateVisibility sets whenever
        // the drawer is visible.
        when (this.panelState) {
            ActionPanel.PanelState.EXPANDED -> {
                when (subPanelState) {
                    ActionPanel.PanelState.EXPANDING, ActionPanel.PanelState.EXPANDED ->
                        collapseDrawer()
                    else -> expandDrawer()
                }
            }
            else ->
                Log.w(TAG, "toggleSubItemsPanel() - Invalid state : " + this.panelState);
        }
    }


    /**
     * Update items in dynamic items container.
     */
    @AccessOnDependencyThread
    private fun updateDynamicContainerItems() {
        // prepare for removing item view holders which should not visible at this moment
        val removingItemViewHolders = ArrayList<ItemViewHolder<*>>()
        // Every holder currently shown starts out marked for removal; holders that still qualify
        // are unmarked in the loop below.
        for (item in activeDynamicItemViewHolders)
            removingItemViewHolders.add(item)

        // switch and get item view holders
        for (item in firstLevelItems) {
            // only normal priority groups are shown here
            if (item !is ActionItemGroup<*> || item.priority != ActionItem.Priority.NORMAL)
                // Only first-level groups with NORMAL priority are candidates for the dynamic
                // container.
                continue

            // show group only while an item other than its default one is selected
            val defaultItem = item.defaultItem
            // A group without a default item, or whose default item is selected, stays out of the
            // dynamic container.
            if (defaultItem == null || defaultItem.isSelected)
                continue

            val itemViewHolder = findItemViewHolder(item, false) as ItemViewHolder<*>?
            if (itemViewHolder == null)
                continue

            // add item view holder to container
            if (activeDynamicItemViewHolders.contains(itemViewHolder))
                // For example, if A and B are shown and B and C now qualify, B is kept, C is
                // inserted, and A is left in the removal list.
                removingItemViewHolders.remove(itemViewHolder)
            else {
                // Inserting at index 0 places each newly qualifying group first, ahead of the
                // anchor icon and of groups already shown.
                this.dynamicItemsContainer?.addView(itemViewHolder.view, 0)
                activeDynamicItemViewHolders.add(itemViewHolder)
            }
        }

        // remove items view holder
        for (itemViewHolder in removingItemViewHolders) {
            // Holders still marked for removal are detached and dropped from the active list.
            this.dynamicItemsContainer?.removeView(itemViewHolder.view)
            activeDynamicItemViewHolders.remove(itemViewHolder)
        }
    }


    /**
     * Update visibility of capture drawer.
     */
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // Without an inflated base view there is nothing to show or hide, and the visibility
        // properties are left unchanged.
        if (baseView == null)
            return

        // fade in/out main container
        baseView?.let { _baseView ->
            if (photoCaptureController.isReviewing
                    || photoCaptureController.isCountDownStarted
                    || videoCaptureController.isReviewing()
                    || (isCapturingVideo && mediaType == MediaType.PHOTO)) {
                // The drawer hides while a photo or video is being reviewed, during a photo
                // countdown, and while video is recording in photo media type.
                hide(_baseView)
            } else {
                // show is called only when the drawer is not already fully shown. An alpha of
                // 0.995 is within 0.01 of 1 and counts as shown, while 0.5 mid-fade triggers show.
                if (_baseView.visibility != View.VISIBLE || !_baseView.alpha.isCloseTo(1.0f, 0.01f))
                    show(_baseView)
            }
        }

        // update properties
        val isVisible = (this.firstLevelItems.isNotEmpty() || this[SettingsIcon.PROP_IS_ENABLED])
                && (topContainer != null && baseView?.visibility == View.VISIBLE)
        Log.d(TAG, "updateVisibility() - ${this.firstLevelItems.size} ${topContainer} ${baseView?.visibility}")
        // The drawer counts as visible when it has first-level items or an enabled settings icon,
        // and also has a top container and a VISIBLE base view.
        setReadOnly(ActionPanel.PROP_IS_VISIBLE, isVisible)
        if (isVisible)
            // The panel state mirrors visibility, and the gesture and toggle checks rely on it
            // being EXPANDED.
            setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.EXPANDED)
        else
            setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.COLLAPSED)
    }


    @AccessOnDependencyThread
    private fun updateSettingsEnability() {
    }


    /**
     * Holds the item's root view plus optional child views; the sub-item fields are filled only
     * for first-level items, and only in onCreateItemViewHolder.
     */
    inner class ItemViewHolder<TData>(item: ActionItem<out TData>, view: View) : AbstractActionPanel.ItemViewHolder<TData>(item, view) {
        var backgroundView: View? = null

        var iconView: ImageView? = null

        var subIconsContainer: LinearLayout? = null

        var subItemContainer: View? = null

        var titleTextView: TextView? = null

        init {
            // The background and icon are looked up by platform ids, so a layout without them
            // leaves these fields null.
            this.backgroundView = view.findViewById(android.R.id.background)
            this.iconView = view.findViewById(android.R.id.icon)
            // When the item supplies a view id, that id is set on both the root view and the icon
            // view.
            item.viewId?.let {
                this.view.id = it
            }
            this.iconView?.let { _iconView ->
                item.viewId?.let { _iconView.id = it }
                _iconView.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
                _iconView.setOnClickListener {
                    // Icon clicks are dropped while a photo is being reviewed; otherwise the root
                    // view, not the icon, is reported to the panel.
                    if (photoCaptureController.captureState != PhotoCaptureController.CaptureState.REVIEWING)
                        this@PrimaryActionDrawer.notifyItemViewClick(view)
                }
            }
        }
    }
}
