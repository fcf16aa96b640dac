package com.ixlalor.camera.ui.hint

import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Insets
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.uiState
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.widget.RotatableLayout
import com.ixlalor.widget.RotateRelativeLayout

/**
 * Base class for hint panel implementation.
 */
abstract class AbstractHintPanel(name:String, activity: CameraActivity) : CameraActivityComponent(name, activity), HintPanel {
    companion object {
        /**
         * Duration of hiding container in millisecond.
         */
        private const val DURATION_HIDE_CONTAINER = 150L
        /**
         * Duration of showing container in millisecond.
         */
        private const val DURATION_SHOW_CONTAINER = 150L
        /**
         * Flag of [updateUI] for updating container bounds.
         */
        private const val UI_UPDATE_FLAG_CONTAINER_BOUNDS = 0x100L
    }


    // Private members.
    private var activeContainer: View? = null
    private var container: ViewGroup? = null
    private val hidePanelHandles = ArrayList<HidePanelHandle>()
    private val hintHandles = ArrayList<HintHandle>()
    private val hintStateChangedCB: PropertyChangedCallback<Hint.State> = PropertyChangedCallback<Hint.State> { source, _, e ->
        this.onHintStateChanged(source as Hint, e.newValue)
    }
    private var viewfinder: Viewfinder? = null
    private val zoomControlSpaceReservationHandles = HashSet<Handle>()


    // Internal members.
    private var zoomControl: ZoomControl? = null


    /**
     * Add [Hint] to panel.
     */
    @AccessOnDependencyThread
    override fun addHint(hint: Hint): Handle {
        // check state
        verifyAccess()

        // find existing hint
        for (handle in this.hintHandles) {
            // Adding the same hint twice returns the existing handle, so the state callback is
            // registered once and onHintAdded is not repeated.
            if (handle.hint === hint)
                return handle
        }

        // add hint
        val handle = HintHandle(hint)
        this.hintHandles += handle
        // onHintAdded runs before the callback is attached, so a subclass sees the hint before any
        // state change for it.
        onHintAdded(hint)
        hint.addCallback(Hint.PROP_STATE, this.hintStateChangedCB)

        // complete
        return handle
    }


    /**
     * Hide panel.
     */
    @AccessOnDependencyThread
    override fun hide(flags: Int): Handle {
        // check state
        verifyAccess()

        // hide container view
        this.activeContainer?.let { container->
            // cancel active animation
            container.animate().cancel()

            // hide, flag 1 means no animation
            if ((flags and 1) == 0) {
                // State goes CLOSING now and CLOSED only when the fade ends; cancelling the
                // previous animation first keeps an older end action from overwriting this state.
                setReadOnly(HintPanel.PROP_STATE, HintPanel.State.CLOSING)
                container.animate()
                    .alpha(0f)
                    .setDuration(DURATION_SHOW_CONTAINER)
                    .withEndAction {
                        // Alpha is set again at the end so the final value holds even if the
                        // animator stops short of it.
                        container.alpha = 0f
                        setReadOnly(HintPanel.PROP_STATE, HintPanel.State.CLOSED)
                    }
            }
            else {
                container.alpha = 0f
                setReadOnly(HintPanel.PROP_STATE, HintPanel.State.CLOSED)
            }
        }

        // create handle
        val handle = HidePanelHandle()
        // Every call adds a new handle even when the panel is already hidden, and each one must be
        // closed before the panel becomes visible again.
        this.hidePanelHandles.add(handle)

        // complete
        return handle
    }


    /**
     * Called to invalidate hint container bounds.
     */
    @AccessOnDependencyThread
    protected fun invalidateHintContainerMargin() {
        // Scheduled, so several invalidations before the next UI update are merged into one
        // recomputation.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_CONTAINER_BOUNDS)
    }


    /**
     * Iterate all hints.
     */
    @AccessOnDependencyThread
    protected fun iterateHints(callback: (Hint)->Unit) {
        // check state
        verifyAccess()

        // iterate hints
        for (handle in this.hintHandles)
            callback(handle.hint)
    }


    /**
     * Called on capture UI layout ready.
     */
    @AccessOnDependencyThread
    protected override fun onCaptureUILayoutReady() {
        // find container
        this.container = this.cameraActivity.findViewById(R.id.hint_panels_container)
        this.activeContainer = this.container?.let { container->
            val view = this.onCreateView(container)
            if (view != null) {
                // Only a non-null view is attached; if onCreateView returns null, no container is
                // active and show/hide become no-ops.
                container.addView(view)
                (view as? RotatableLayout<*>)?.layoutRotation = this.rotation
            }
            view
        }

        // find viewfinder
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                // The viewfinder may be found after layout, so margins computed before then use
                // the static fallback.
                this@AbstractHintPanel.viewfinder = component as Viewfinder
            }
        })

        // update UI
        this.forceUpdateUI(UI_UPDATE_FLAG_CONTAINER_BOUNDS)
    }


    /**
     * Called on deinitialization.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // remove hint event
        for (handle in this.hintHandles) {
            // Callbacks are detached from every hint still registered so hints do not keep calling
            // back into a deinitialized panel.
            handle.hint.removeCallback(Hint.PROP_STATE, this.hintStateChangedCB)
            this.onHintRemoved(handle.hint)
        }
        // Cleared after the loop rather than through removeHint, which would modify the list while
        // it is being iterated.
        this.hintHandles.clear()

        // call super
        super.onDeinitialize()
    }


    /**
     * Called on initialization.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // find zoom control
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                val zoomControl = component as ZoomControl
                // Any change in zoom control UI state can change the portrait bottom inset, so
                // bounds are rescheduled.
                zoomControl.addCallback(ZoomControl.PROP_UI_STATE, PropertyChangedCallback<ZoomControl.UIState> { _, _, _ ->
                    this@AbstractHintPanel.scheduleUpdateUI(UI_UPDATE_FLAG_CONTAINER_BOUNDS)
                })
                this@AbstractHintPanel.zoomControl = zoomControl
                // Bounds are rescheduled once on discovery because an open zoom control affects
                // the inset before any state change fires.
                this@AbstractHintPanel.scheduleUpdateUI(UI_UPDATE_FLAG_CONTAINER_BOUNDS)
            }
        })
    }


    /**
     * Create container view.
     */
    @AccessOnDependencyThread
    protected abstract fun onCreateView(parent: ViewGroup): View?


    /**
     * Called when hint added.
     */
    @AccessOnDependencyThread
    protected abstract fun onHintAdded(hint: Hint)


    /**
     * Called when hint removed.
     */
    @AccessOnDependencyThread
    protected abstract fun onHintRemoved(hint: Hint)


    /**
     * Called when state of hint changed.
     */
    @AccessOnDependencyThread
    protected open fun onHintStateChanged(hint: Hint, state: Hint.State) {}


    /**
     * Called to measure margin for hint container.
     */
    @AccessOnDependencyThread
    protected open fun onMeasureHintContainerMargin(): Insets {
        // get static offet
        val primaryActionPanelMarginTop = this.obtainStyledDimensionPixels(R.attr.primaryActionPanelSize) +
                this.obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop) +
                this.obtainStyledDimensionPixels(R.attr.topHintPanelMarginTopToPrimaryActionPanel)
        val captureBarBottomMargin = this.obtainStyledDimensionPixels(R.attr.captureBarSize) +
                this.obtainStyledDimensionPixels(R.attr.zoomSwitcherMargin)

        // get scale factor of viewfinder
        val layoutParams = this.activeContainer?.layoutParams as? ViewGroup.MarginLayoutParams ?: return Insets(
                0,
                primaryActionPanelMarginTop,
                0,
                captureBarBottomMargin)

        // get preview rect
        val viewfinder = this.viewfinder ?: return Insets(
                0,
                primaryActionPanelMarginTop,
                0,
                captureBarBottomMargin)
        // Preview bounds are used only for landscape video while a recording is active.
        val previewRect = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS]

        // calculate margin top
        val topInset = when(this.rotation) {
            Rotation.LANDSCAPE,
            Rotation.INVERSE_LANDSCAPE -> {
                // Top margin to top edge of the screen, above the 4:3 preview area.
                val topMarginToTopScreenEdge: Int

                when (this.mediaType) {
                    // Different case for video mode.
                    MediaType.VIDEO -> {
                        // Get state of video capture controller.
                        val captureState = this.videoCaptureController.captureState
                        when (captureState) {
                            // Use preview rect.
                            VideoCaptureController.CaptureState.PAUSED,
                            VideoCaptureController.CaptureState.PAUSING,
                            VideoCaptureController.CaptureState.RECORDING,
                            VideoCaptureController.CaptureState.RESUMING -> {
                                // Top of preview rect already includes the top margin of preview frame.
                                topMarginToTopScreenEdge = previewRect.top.toInt()
                            }
                            else -> {
                                // Use screen size as it is.
                                val layoutWidth = if (this.screenSize.width < this.screenSize.height) {
                                    this.screenSize.width   // Define width for landscape or image
                                } else {
                                    this.screenSize.height
                                }
                                val layoutHeight = if (this.screenSize.width < this.screenSize.height) {
                                    this.screenSize.height   // Define height for landscape or image
                                } else {
                                    this.screenSize.width
                                }
                                // Assumes a 4:3 preview over the short screen side; e.g. width 1080
                                // gives 1440, and with height 2400 and a 200 px capture bar the
                                // top margin is 2400 - 200 - 1440 = 760.
                                val previewHeight = layoutWidth * 4 / 3
                                val playHeight = layoutHeight
                                val capturebar = obtainStyledDimensionPixels(R.attr.captureBarSize)
                                topMarginToTopScreenEdge = playHeight - capturebar - previewHeight // Top margin to top screen edge
                            }
                        }
                    }
                    else -> {
                        val layoutWidth = if (this.screenSize.width < this.screenSize.height) {
                            this.screenSize.width   // Define width for landscape or image
                        } else {
                            this.screenSize.height
                        }
                        val layoutHeight = if (this.screenSize.width < this.screenSize.height) {
                            this.screenSize.height   // Define height for landscape or image
                        } else {
                            this.screenSize.width
                        }
                        // Here width and height are first ordered short then long, so the result
                        // does not depend on the reported screen orientation: 1080x2400 or
                        // 2400x1080 both give 1440.
                        val previewHeight = layoutWidth * 4 / 3
                        val playHeight = layoutHeight
                        val capturebar = obtainStyledDimensionPixels(R.attr.captureBarSize)
                        topMarginToTopScreenEdge = playHeight - capturebar - previewHeight // Top margin to top screen edge
                    }
                }
                topMarginToTopScreenEdge
            }
            Rotation.PORTRAIT,
            Rotation.INVERSE_PORTRAIT ->
                this.obtainStyledDimensionPixels(R.attr.primaryActionPanelSize) +
                        this.obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop) +
                        this.obtainStyledDimensionPixels(R.attr.topHintPanelMarginTopToPrimaryActionPanel)
        }

        /**
         * Here we starting to calculate what extra space that we already used in the bottom of screen edge which include zoom control and capture bar.
         */
        val bottomInset = when(this.rotation) {
            Rotation.LANDSCAPE,
            Rotation.INVERSE_LANDSCAPE -> {
                when (this.mediaType) {
                    MediaType.VIDEO -> {
                        // Get state of video capture controller.
                        val captureState = this.videoCaptureController.captureState
                        when (captureState) {
                            // Use bottom of preview rect while recording.
                            VideoCaptureController.CaptureState.PAUSED,
                            VideoCaptureController.CaptureState.PAUSING,
                            VideoCaptureController.CaptureState.RECORDING,
                            VideoCaptureController.CaptureState.RESUMING ->
                                (screenSize.height - previewRect.bottom).toInt()
                            else ->
                                this.obtainStyledDimensionPixels(R.attr.captureBarSize)
                        }
                    }
                    else -> this.obtainStyledDimensionPixels(R.attr.captureBarSize)
                }
            }
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT -> {
                // space is kept for zoom control when reserved or when zoom control is showing
                val isZoomControlSpaceReserved = this.zoomControlSpaceReservationHandles.isNotEmpty() || when (this.zoomControl?.uiState) {
                    ZoomControl.UIState.OPENING, ZoomControl.UIState.OPENED -> true
                    else -> false
                }
                if (isZoomControlSpaceReserved)
                    // The reserved case adds the zoom switcher height and margins on both sides,
                    // e.g. bar 200 + 2*16 + 48 = 280 px against 200 + 16 = 216 px otherwise.
                    obtainStyledDimensionPixels(R.attr.captureBarSize) + (obtainStyledDimensionPixels(R.attr.zoomSwitcherMargin) * 2) + obtainStyledDimensionPixels(R.attr.zoomSwitcherHeight)
                else
                    obtainStyledDimensionPixels(R.attr.captureBarSize) + obtainStyledDimensionPixels(R.attr.zoomSwitcherMargin)
            }
        }

        // Side margins are kept from the current layout params; only top and bottom are computed
        // here.
        return Insets(layoutParams.leftMargin, topInset, layoutParams.rightMargin, bottomInset)
    }


    /**
     * Called when display rotation changed.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        val activeContainer = this.activeContainer
        if (activeContainer is RotatableLayout<*>) {
            // Bounds are recomputed only after the rotation animation calls back, because the
            // insets depend on the new rotation.
            this.rotateLayout(activeContainer, rotation) { _, _ ->
                activeContainer.layoutRotation = rotation
                this.forceUpdateUI(UI_UPDATE_FLAG_CONTAINER_BOUNDS)
            }
        }
    }


    /**
     * Called to update UI.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        super.onUpdateUI(updateFlags)

        // update container bounds
        if ((updateFlags and UI_UPDATE_FLAG_CONTAINER_BOUNDS) != 0L)
            this.updateContainerBounds()
    }


    /**
     * Remove hint from panel.
     */
    @AccessOnDependencyThread
    private fun removeHint(hintHandle: HintHandle) {
        // check state
        verifyAccess()

        // remove hint
        this.hintHandles -= hintHandle
        // Mirrors addHint: the callback is detached before onHintRemoved so no state change
        // arrives after removal.
        hintHandle.hint.removeCallback(Hint.PROP_STATE, this.hintStateChangedCB)
        this.onHintRemoved(hintHandle.hint)
    }


    /**
     * Reserve space for zoom control.
     */
    @AccessOnDependencyThread
    override fun reserveSpaceForZoomControl(flags: Int): Handle {
        // check state
        verifyAccess()
        // Reservations made outside the running or initializing state are refused and get
        // Handle.INVALID, which changes no margins.
        if (!this.isRunningOrInitializing)
            return Handle.INVALID

        // create handle
        val handle = SimpleHandle<Unit>("ReserveZoomControlSpace") { handle->
            // check state
            verifyAccess()

            // remove handle
            this.zoomControlSpaceReservationHandles.remove(handle)

            // update container bounds
            if (this.zoomControlSpaceReservationHandles.isEmpty())
                // Margins are recomputed only when the last reservation is released, since any
                // remaining one still keeps the zoom space.
                this.invalidateHintContainerMargin()
        }

        // add handle
        this.zoomControlSpaceReservationHandles.add(handle)

        // update layout
        if (this.zoomControlSpaceReservationHandles.size == 1)
            // Only the first reservation changes the bottom inset; later ones leave the layout as
            // it is.
            this.invalidateHintContainerMargin()

        return handle
    }


    /**
     * Show panel.
     */
    @AccessOnDependencyThread
    private fun show(hidePanelHandle: HidePanelHandle, flags: Int) {
        // check state
        verifyAccess()

        // remove handle
        this.hidePanelHandles.remove(hidePanelHandle)
        // The panel stays hidden while any hide handle is still open; only closing the last one
        // shows it again, so overlapping hide requests nest like a counter.
        if (!this.hidePanelHandles.isEmpty())
            return

        // show container
        this.activeContainer?.let { container ->
            // correct layout rotation for RotateRelativeLayout if needed
            if (container is RotateRelativeLayout) {
                // The rotation may have changed while hidden, so the layout rotation is corrected
                // and margins recomputed before fading in, otherwise the panel would appear with
                // stale bounds.
                if (container.layoutRotation != this.rotation) {
                    container.layoutRotation = this.rotation
                    this.updateContainerBounds()
                }
            }

            // cancel active animation
            container.animate().cancel()

            // show, flag 1 means no animation
            if ((flags and 1) == 0) {
                // State goes OPENING now and OPENED only after the fade ends; with flag bit 1 set,
                // the jump to OPENED is immediate.
                setReadOnly(HintPanel.PROP_STATE, HintPanel.State.OPENING)
                container.animate()
                    .alpha(1f)
                    .setDuration(DURATION_SHOW_CONTAINER)
                    .withEndAction {
                        container.alpha = 1f
                        setReadOnly(HintPanel.PROP_STATE, HintPanel.State.OPENED)
                    }
            }
            else {
                container.alpha = 1f
                setReadOnly(HintPanel.PROP_STATE, HintPanel.State.OPENED)
            }
        }
    }


    /**
     * Update layout margin of container.
     */
    @AccessOnDependencyThread
    private fun updateContainerBounds() {
        // calculate insets
        val insets = this.onMeasureHintContainerMargin()

        // update margin
        this.activeContainer?.let {
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params->
                params.leftMargin = insets.left
                params.topMargin = insets.top
                params.rightMargin = insets.right
                params.bottomMargin = insets.bottom

                Log.d(TAG, "updateContainerBounds() - Top : ${insets.top}, bottom : ${insets.bottom}")
            }
        }

        // layout
        this.activeContainer?.requestLayout()
    }


    /**
     * Handle for adding hint.
     */
    private inner class HintHandle(val hint: Hint) : Handle("${hint::class.java.simpleName}Handle") {
        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // Closing the handle removes the hint; closing it again calls removeHint once more,
            // and that call detaches the callback and calls onHintRemoved again.
            this@AbstractHintPanel.removeHint(this)
        }
    }


    /**
     * Handle for hiding panel.
     */
    private inner class HidePanelHandle : Handle("HidePanelHandle") {
        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // Close flags are passed to show, so bit 1 set on close skips the fade-in.
            this@AbstractHintPanel.show(this, flags)
        }
    }
}
