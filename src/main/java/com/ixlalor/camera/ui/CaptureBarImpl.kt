/*
 * Builds the capture bar at the bottom of the content view and turns touches and hardware shutter
 * keys into press handles for the primary button. Each press creates a PrimaryButtonPressingHandle
 * and posts a long-press check. Closing that handle releases the button and raises a click event
 * when no long-press fired; if no handler marks that event handled, a photo or video capture runs
 * as the fallback. Other components change the bar through handles: disabling lists, drawable
 * stacks in which the last added drawable is shown, drag permissions, icon scaling and snap
 * positions. State goes out at once through read-only properties, while views are only updated in
 * onUpdateUI, via UI_UPDATE_FLAG_BUTTONS and UI_UPDATE_FLAG_VISIBILITY.
 */
package com.ixlalor.camera.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Size
import android.util.SizeF
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.closeToNull
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

/**
 * Implementation of [CaptureBar]: the bar at the bottom of the camera screen which holds the
 * primary (shutter) button, the secondary button and the pause/resume button.
 *
 * A press of the primary button raises [CaptureBar.EVENT_PRIMARY_BUTTON_CLICKED] (or
 * [CaptureBar.EVENT_PRIMARY_BUTTON_LONG_CLICKED] once it is held) so that the capture mode can
 * handle it; if nobody handles the event, the capture bar starts the capture of the current media
 * type through [PhotoCaptureController] or [VideoCaptureController].
 */
class CaptureBarImpl private constructor(cameraActivity: CameraActivity)
    : CameraActivityComponent("Capture bar", cameraActivity), CaptureBar {

    /**
     * Constants and features of the capture bar.
     */
    companion object {
        /**
         * Duration in milliseconds of the fade transition of the primary button after long-press.
         */
        val FEATURE_PRIMARY_BUTTON_LONG_PRESS_FADE_TRANSITION_DURATION = Feature.create("CaptureBar.PrimaryButtonLongPressFadeTransitionDuration")
        /**
         * Maximum picture count of burst capture started by long-pressing the primary button.
         */
        private val FEATURE_BURST_MAX_PICTURE_COUNT = Feature.create("Burst.MaxPictureCount")

        // Flags of UI update.
        private const val UI_UPDATE_FLAG_BUTTONS = 1L shl 10
        /**
         * Covers the whole bar, which is hidden while the review screen is opened, and the
         * pause/resume button, which is shown only in recording-related capture states.
         */
        private const val UI_UPDATE_FLAG_VISIBILITY = 1L shl 11
    }


    /**
     * Builder of [CaptureBarImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.HIGH, CaptureBarImpl::class) {
        /**
         * Create capture bar for given camera activity.
         */
        override fun create(cameraActivity: CameraActivity): Component = CaptureBarImpl(cameraActivity)
    }


    /**
     * Base view of capture bar.
     */
    internal var baseView: View? = null
    /**
     * Capture modes panel, when found.
     */
    internal var captureModesPanel: CaptureModesPanel? = null
    /**
     * Handle of pressing primary button by click.
     */
    internal var defaultPrimaryButtonPressingHandle: Handle? = null
    /**
     * Handle of pressing secondary button by click.
     */
    internal var defaultSecondaryButtonPressingHandle: Handle? = null
    /**
     * Whether the scaling animation of a long-press is completed or not.
     */
    internal var isLongPressScalingAnimationCompleted = false
    /**
     * Whether primary button icon is moving to (or staying at) a snap position.
     */
    internal var isSnapProcessInProgress = false
    /**
     * Size of primary button icon after scaling, Null if not scaled.
     */
    internal var primaryButtonIconScaledSize: SizeF? = null
    /**
     * Size of primary button after scaling, Null if not scaled.
     */
    internal var primaryButtonScaledSize: Size? = null
    /**
     * Review screen, when found.
     */
    internal var reviewScreen: ReviewScreen? = null

    // Private fields.
    private val capturingDisablingHandles = ArrayList<Handle>()
    /**
     * Held only for bursts, meaning more than one picture. Closing it when the primary button is
     * released ends the burst.
     */
    private var currentPhotoCaptureHandle: PhotoCaptureController.CaptureHandle? = null
    /**
     * Non-null exactly while the primary button is pressed. The delayed long-press check and the
     * release compare handles against this field by identity, so they can tell whether they belong
     * to the current press.
     */
    private var currentPrimaryButtonPressingHandle: PrimaryButtonPressingHandle? = null
    private var currentSecondaryButtonPressingHandle: SecondaryButtonPressingHandle? = null
    /**
     * Raw screen position at ACTION_DOWN. Drag offsets are measured from this point.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    /**
     * Handles from enablePrimaryButtonDragging. Their flags are ORed together to decide which
     * directions a drag may move.
     */
    private val draggingHandles = ArrayList<DraggingHandle>()
    /**
     * Press handle opened by a shutter key down and closed by the matching key up.
     */
    private var hwPrimaryButtonPressingHandle: Handle? = null
    private val pauseResumeButtonDisablingHandles = ArrayList<Handle>()
    private var pauseResumeButton: ImageView? = null
    /**
     * Stack of backgrounds in which the drawable of the last open handle is shown. Closing the top
     * handle falls back to the one below it.
     */
    private val primaryButtonBackgroundHandles = ArrayList<DrawableHandle>()
    private var primaryButton: ImageView? = null
    private var primaryButtonContainer: ViewGroup? = null
    /**
     * Each listener gets the raw touch position. Any listener that returns true consumes the move,
     * and the button is then not translated.
     */
    private val primaryButtonDragListeners = ArrayList<(Int, Int) -> Boolean>()
    private val primaryButtonIconHandles = ArrayList<DrawableHandle>()
    private var primaryButtonIconScaleHandle: PrimaryButtonIconScaleHandle? = null
    /**
     * Current snap handle. While it is set, the reset on release is skipped and closing it
     * performs the reset instead.
     */
    private var primaryButtonIconSnapHandle: SnapPositionHandle? = null
    private var secondaryButton: ImageView? = null
    private val secondaryButtonDisablingHandles = ArrayList<Handle>()


    /**
     * Handle of primary button icon scaling, read by [PrimaryButtonIconScaleListener].
     */
    internal inner class PrimaryButtonIconScaleHandle(val scaleValue: Float) : Handle("PrimaryButtonIconScale") {
        /**
         * Capture bar which scales its primary button icon.
         */
        val captureBar: CaptureBarImpl get() = this@CaptureBarImpl

        // Restore scale of icon.
        override fun onClose(flags: Int) {
            // A newer scale request replaces this field, so closing an older handle must not undo
            // the newer scale.
            if (this@CaptureBarImpl.primaryButtonIconScaleHandle !== this)
                return
            this@CaptureBarImpl.primaryButtonIconScaleHandle = null
            this@CaptureBarImpl.restoreScaleValues()
        }
    }

    // Handle of a drawable set to primary button.
    private inner class DrawableHandle(name: String, val drawable: Drawable, val list: MutableList<DrawableHandle>) : Handle(name) {
        override fun onClose(flags: Int) {
            // Removing a handle from the middle of the stack changes nothing visible, because
            // onUpdateUI always shows the last remaining entry.
            this.list.remove(this)
            this@CaptureBarImpl.scheduleUpdateUI(UI_UPDATE_FLAG_BUTTONS)
        }
    }

    // Handle which keeps a state while it is in the given list.
    private inner class ListHandle(name: String, private val list: MutableList<Handle>) : Handle(name) {
        override fun onClose(flags: Int) {
            // Same contract as the switcher's handle: a second close finds nothing to remove and
            // causes no update.
            if (this.list.remove(this))
                this@CaptureBarImpl.onDisablingHandlesChanged()
        }
    }

    // Handle of primary button dragging.
    private inner class DraggingHandle(val flags: Int) : Handle("PrimaryButtonDragging") {
        override fun onClose(flags: Int) {
            // Only ends permission for this handle's directions. A translation already applied
            // stays until the button is reset elsewhere.
            this@CaptureBarImpl.draggingHandles.remove(this)
        }
    }

    // Handle of pressing primary button.
    private inner class PrimaryButtonPressingHandle(val flags: Int) : Handle("PressPrimaryButton") {
        // Whether long-press has been triggered.
        var isLongPressed = false

        override fun onClose(flags: Int) {
            // Closing the handle is the only way a press ends. releasePrimaryButton ignores any
            // handle that is not the current one.
            this@CaptureBarImpl.releasePrimaryButton(this)
        }
    }

    // Handle of pressing secondary button.
    private inner class SecondaryButtonPressingHandle : Handle("PressSecondaryButton") {
        // Whether long-press has been triggered.
        var isLongPressed = false

        override fun onClose(flags: Int) {
            this@CaptureBarImpl.releaseSecondaryButton(this)
        }
    }

    // Handle of primary button icon snap position.
    private inner class SnapPositionHandle(val flags: Int) : Handle("PrimaryButtonIconSnapPosition") {
        override fun onClose(flags: Int) {
            // Only the current snap handle triggers a reset. The reset is posted to the container
            // view rather than run inline.
            if (this@CaptureBarImpl.primaryButtonIconSnapHandle !== this)
                return
            this@CaptureBarImpl.primaryButtonIconSnapHandle = null
            this@CaptureBarImpl.primaryButtonContainer?.let {
                it.post(PrimaryButtonResetRunnable(it, this@CaptureBarImpl))
            }
        }
    }


    // Add drag listener.
    @AccessOnDependencyThread
    override fun addPrimaryButtonDragListener(listener: (startDegree: Int, endDegree: Int) -> Boolean) {
        this.verifyAccess()
        this.primaryButtonDragListeners.add(listener)
    }


    // Disable capturing.
    @AccessOnDependencyThread
    override fun disableCapturing(flags: Int): Handle {
        this.verifyAccess()
        // The handle joins the list before onDisablingHandlesChanged runs, so
        // PROP_IS_CAPTURE_ENABLED is already false when this returns.
        return ListHandle("DisableCapturing", this.capturingDisablingHandles).also {
            this.capturingDisablingHandles.add(it)
            this.onDisablingHandlesChanged()
        }
    }


    // Disable pause/resume button.
    @AccessOnDependencyThread
    override fun disablePauseResumeButton(): Handle {
        this.verifyAccess()
        return ListHandle("DisablePauseResumeButton", this.pauseResumeButtonDisablingHandles).also {
            this.pauseResumeButtonDisablingHandles.add(it)
            this.onDisablingHandlesChanged()
        }
    }


    // Disable secondary button.
    @AccessOnDependencyThread
    override fun disableSecondaryButton(): Handle {
        this.verifyAccess()
        return ListHandle("DisableSecondaryButton", this.secondaryButtonDisablingHandles).also {
            this.secondaryButtonDisablingHandles.add(it)
            this.onDisablingHandlesChanged()
        }
    }


    // Enable dragging of primary button.
    @AccessOnDependencyThread
    override fun enablePrimaryButtonDragging(draggingFlags: Int): Handle {
        this.verifyAccess()
        // Dragging handles change no property and schedule no UI update; they are read only while
        // the button is being dragged.
        return DraggingHandle(draggingFlags).also { this.draggingHandles.add(it) }
    }


    /**
     * Whether primary button is pressed by hardware button or not.
     */
    override val isPrimaryButtonPressedByHwButton: Boolean
        get() = ((this.currentPrimaryButtonPressingHandle?.flags ?: 0) and CaptureBar.FLAG_TRIGGERED_BY_HW) != 0


    /**
     * Called when double tap on preview is detected. The capture bar leaves the gesture to others.
     */
    internal fun onDoubleTap(x: Float, y: Float): GestureDetector.GestureResult {
        Log.v(TAG, "onDoubleTap() - ($x, $y) ignored")
        return GestureDetector.GestureResult.IGNORE
    }


    // Press primary button.
    @AccessOnDependencyThread
    override fun pressPrimaryButton(flags: Int): Handle {
        this.verifyAccess()
        // onDisablingHandlesChanged keeps PROP_IS_CAPTURE_ENABLED in sync with
        // capturingDisablingHandles, so any open capture-disabling handle makes presses return
        // Handle.INVALID.
        if (!this.get(CaptureBar.PROP_IS_CAPTURE_ENABLED)) {
            Log.w(TAG, "pressPrimaryButton() - Capturing is disabled")
            return Handle.INVALID
        }
        // Only one press is allowed at a time, whether it comes from touch or from a key. A second
        // source gets INVALID.
        if (this.currentPrimaryButtonPressingHandle != null) {
            Log.w(TAG, "pressPrimaryButton() - Primary button is already pressed")
            return Handle.INVALID
        }
        val handle = PrimaryButtonPressingHandle(flags)
        // Stored before the property changes, so callbacks reacting to
        // PROP_IS_PRIMARY_BUTTON_PRESSED already see this press as current.
        this.currentPrimaryButtonPressingHandle = handle
        this.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED, true)

        // long-press
        this.dispatcher.post(ViewConfiguration.getLongPressTimeout().toLong()) {
            if (this.currentPrimaryButtonPressingHandle !== handle)
                return@post
            Log.d(TAG, "pressPrimaryButton() - Long pressed")
            handle.isLongPressed = true
            this.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED, true)
            val e = EventArgs()
            this.raise(CaptureBar.EVENT_PRIMARY_BUTTON_LONG_CLICKED, e)
            // The burst fallback needs an unhandled long-click event, photo mode and burst
            // enabled. capturePhoto keeps the capture handle only when the configured count is
            // above 1, and in that case the burst runs until release.
            if (!e.isHandled && this.mediaType == MediaType.PHOTO && this.photoCaptureController[PhotoCaptureController.PROP_IS_BURST_CAPTURE_ENABLED]) {
                // burst capture until primary button is released
                this.capturePhoto(FEATURE_BURST_MAX_PICTURE_COUNT.getInt(1))
            }
        }
        // The caller must close this handle to release the button, which is what produces the
        // click or released events.
        return handle
    }


    // Press secondary button.
    @AccessOnDependencyThread
    override fun pressSecondaryButton(): Handle {
        this.verifyAccess()
        // Unlike the primary button, this checks the disabling list directly rather than a
        // property, and it rejects a second press in the same check.
        if (this.secondaryButtonDisablingHandles.isNotEmpty() || this.currentSecondaryButtonPressingHandle != null) {
            Log.w(TAG, "pressSecondaryButton() - Cannot press secondary button")
            return Handle.INVALID
        }
        val handle = SecondaryButtonPressingHandle()
        this.currentSecondaryButtonPressingHandle = handle
        this.setReadOnly(CaptureBar.PROP_IS_SECONDARY_BUTTON_PRESSED, true)
        // Same identity-guarded long-press timer as the primary button, but with no capture
        // fallback.
        this.dispatcher.post(ViewConfiguration.getLongPressTimeout().toLong()) {
            if (this.currentSecondaryButtonPressingHandle !== handle)
                return@post
            handle.isLongPressed = true
            this.setReadOnly(CaptureBar.PROP_IS_SECONDARY_BUTTON_LONG_PRESSED, true)
            this.raise(CaptureBar.EVENT_SECONDARY_BUTTON_LONG_CLICKED, EventArgs())
        }
        return handle
    }


    // Release primary button.
    @AccessOnDependencyThread
    private fun releasePrimaryButton(handle: PrimaryButtonPressingHandle) {
        // A handle that is no longer current, for example one closed a second time, is ignored.
        if (this.currentPrimaryButtonPressingHandle !== handle)
            return
        // The current handle is cleared before any event is raised, so a new press can start from
        // inside the listeners. The burst capture handle is closed next, which stops a burst
        // started by a long-press.
        this.currentPrimaryButtonPressingHandle = null

        // stop burst capture
        this.currentPhotoCaptureHandle = this.currentPhotoCaptureHandle.closeToNull()

        // raise events
        if (!handle.isLongPressed) {
            // A click is raised only for a short press, because a long press has already raised
            // its own event. A handled click suppresses the default capture.
            val e = EventArgs()
            this.raise(CaptureBar.EVENT_PRIMARY_BUTTON_CLICKED, e)
            if (!e.isHandled)
                this.onPrimaryButtonClicked()
        }
        this.raise(CaptureBar.EVENT_PRIMARY_BUTTON_RELEASED, EventArgs())

        // update state
        this.setReadOnly(CaptureBar.PROP_PRIMARY_BUTTON_DRAGGING_PROGRESS, FloatArray(2))
        // Pressed flags are cleared after the events, so listeners still see the button as pressed
        // while they handle them. The dragging progress has just been reset to [0, 0].
        this.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED, false)
        this.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_PRESSED, false)
        // The button is moved back here only when no snap position holds it. Otherwise, closing
        // the snap handle performs the reset.
        if (this.primaryButtonIconSnapHandle == null && !this.isSnapProcessInProgress)
            this.primaryButtonContainer?.let { it.post(PrimaryButtonResetRunnable(it, this)) }
    }


    // Release secondary button.
    @AccessOnDependencyThread
    private fun releaseSecondaryButton(handle: SecondaryButtonPressingHandle) {
        if (this.currentSecondaryButtonPressingHandle !== handle)
            return
        this.currentSecondaryButtonPressingHandle = null
        // Same short/long split as the primary button: a click is raised only when no long-press
        // fired.
        if (!handle.isLongPressed)
            this.raise(CaptureBar.EVENT_SECONDARY_BUTTON_CLICKED, EventArgs())
        this.setReadOnly(CaptureBar.PROP_IS_SECONDARY_BUTTON_LONG_PRESSED, false)
        this.setReadOnly(CaptureBar.PROP_IS_SECONDARY_BUTTON_PRESSED, false)
    }


    // Called when primary button clicked and no one handled it: capture by current media type.
    @AccessOnDependencyThread
    private fun onPrimaryButtonClicked() {
        when (this.mediaType) {
            // Single picture. capturePhoto does not keep the handle for a count of 1, so release
            // has nothing to stop.
            MediaType.PHOTO -> this.capturePhoto(1)
            MediaType.VIDEO -> {
                val controller = this.videoCaptureController
                // A single press starts recording from READY and stops it from RECORDING or
                // PAUSED. Other states, such as PAUSING, are only logged.
                when (controller[VideoCaptureController.PROP_CAPTURE_STATE]) {
                    VideoCaptureController.CaptureState.READY -> controller.start(VideoCaptureController.CaptureParams())
                    VideoCaptureController.CaptureState.RECORDING,
                    VideoCaptureController.CaptureState.PAUSED -> controller.stop()
                    else -> Log.w(TAG, "onPrimaryButtonClicked() - Video capture state is ${controller[VideoCaptureController.PROP_CAPTURE_STATE]}")
                }
            }
            else -> Log.w(TAG, "onPrimaryButtonClicked() - Unknown media type")
        }
    }


    // Start photo capture.
    @AccessOnDependencyThread
    private fun capturePhoto(pictureCount: Int) {
        val params = PhotoCaptureController.CaptureParams().apply {
            captureTime = System.currentTimeMillis()
            targetPictureCount = pictureCount
        }
        // A null handle means the capture did not start. This is only logged and leaves the press
        // state untouched.
        val handle = this.photoCaptureController.capture(params)
        if (handle == null) {
            Log.w(TAG, "capturePhoto() - Failed to capture")
            return
        }
        // keep burst capture till release
        if (pictureCount > 1)
            // Kept so that releasePrimaryButton can close it and end the burst.
            this.currentPhotoCaptureHandle = handle
    }


    // Set background of primary button.
    @AccessOnDependencyThread
    override fun setPrimaryButtonBackground(background: Drawable, flags: Int): Handle {
        this.verifyAccess()
        // Added on top of the stack, so it replaces the shown background until its handle closes.
        return DrawableHandle("PrimaryButtonBackground", background, this.primaryButtonBackgroundHandles).also {
            this.primaryButtonBackgroundHandles.add(it)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_BUTTONS)
        }
    }


    // Set icon of primary button.
    @AccessOnDependencyThread
    override fun setPrimaryButtonIcon(icon: Drawable, flags: Int): Handle {
        this.verifyAccess()
        return DrawableHandle("PrimaryButtonIcon", icon, this.primaryButtonIconHandles).also {
            this.primaryButtonIconHandles.add(it)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_BUTTONS)
        }
    }


    // Scale icon of primary button.
    @AccessOnDependencyThread
    override fun setPrimaryButtonIconScaleSize(scaleValue: Float): Handle {
        this.verifyAccess()
        // Before onCaptureUILayoutReady creates the container, nothing can be scaled and INVALID
        // is returned.
        val view = this.primaryButtonContainer ?: return Handle.INVALID
        val handle = PrimaryButtonIconScaleHandle(scaleValue)
        // The field is replaced without closing the previous handle, so that handle's onClose
        // becomes a no-op.
        this.primaryButtonIconScaleHandle = handle
        this.isLongPressScalingAnimationCompleted = false
        // Scales the whole container, not only the icon. The update listener and end action
        // receive the view and handle.
        view.animate().scaleX(scaleValue).scaleY(scaleValue)
            .setUpdateListener(PrimaryButtonIconScaleListener(view, handle))
            .withEndAction(PrimaryButtonLongPressRunnable(view, this))
            .start()
        return handle
    }


    // Move icon of primary button to given position.
    @AccessOnDependencyThread
    override fun setPrimaryButtonIconSnapPosition(dest: Rect?, flags: Int): Handle {
        this.verifyAccess()
        val view = this.primaryButtonContainer ?: return Handle.INVALID
        // A null destination records a snap handle without moving anything. The handle still
        // blocks dragging and the reset on release until it is closed.
        if (dest == null) {
            // no position to move to, keep icon where it is until handle closed
            return SnapPositionHandle(flags).also {
                this.primaryButtonIconSnapHandle = it
                this.isSnapProcessInProgress = true
            }
        }
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // Subtracting the current translation gives the untranslated origin, so the new
        // translation is absolute. For example, with the view at window x 100, translationX 20 and
        // width 80, left is 80; centring on a rect centred at x 300 gives translationX 300 - 80 -
        // 40 = 180.
        val left = location[0] - view.translationX
        val top = location[1] - view.translationY
        val handle = SnapPositionHandle(flags)
        this.primaryButtonIconSnapHandle = handle
        this.isSnapProcessInProgress = true
        val animator = view.animate()
            .translationX(dest.exactCenterX() - left - view.width / 2f)
            .translationY(dest.exactCenterY() - top - view.height / 2f)
        // FLAG_NO_ANIMATION moves the button in one step, but the end action still runs.
        if ((flags and CaptureBar.FLAG_NO_ANIMATION) != 0)
            animator.setDuration(0)
        // PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED is set only when the movement ends; nothing in
        // this class sets it back to false.
        animator.withEndAction { this.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED, true) }.start()
        return handle
    }


    /**
     * Set read-only property; also used by the runnables which restore primary button.
     */
    public override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean = super.setReadOnly(key, value)


    /**
     * Restore scale values of primary button after scaling.
     */
    internal fun restoreScaleValues() {
        // Animates the scale back to 1 and removes the update listener, so the scale listener
        // stops running. The scaled-size runnable is posted to the container afterwards.
        this.primaryButtonContainer?.let {
            it.animate().scaleX(1f).scaleY(1f).setUpdateListener(null).start()
            it.post(PrimaryButtonScaledSizeRunnable(it, this))
        }
        this.isLongPressScalingAnimationCompleted = false
    }


    // Called when one of disabling handles changed.
    private fun onDisablingHandlesChanged() {
        // Only the capture-disabling list feeds a property. The secondary and pause/resume lists
        // affect only the views' enabled state.
        this.setReadOnly(CaptureBar.PROP_IS_CAPTURE_ENABLED, this.capturingDisablingHandles.isEmpty())
        this.scheduleUpdateUI(UI_UPDATE_FLAG_BUTTONS)
    }


    // Called when capture UI layout is ready.
    @SuppressLint("ClickableViewAccessibility")
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // create views
        val context = this.cameraActivity
        val content = context.findViewById<ViewGroup>(android.R.id.content) ?: run {
            Log.e(TAG, "onCaptureUILayoutReady() - No content view")
            return
        }
        val barSize = this.obtainStyledDimensionPixels(R.attr.captureBarSize)
        // The primary button is two thirds of the bar height, and the side buttons are half of
        // that. For example, a 150 px bar gives a 100 px primary button and 50 px side buttons.
        val buttonSize = barSize * 2 / 3
        val base = FrameLayout(context)
        val primaryButtonContainer = FrameLayout(context).apply { id = R.id.capture_bar_primary_button }
        val primaryButton = ImageView(context)
        primaryButtonContainer.addView(primaryButton, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER))
        base.addView(primaryButtonContainer, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER))
        val secondaryButton = ImageView(context)
        base.addView(secondaryButton, FrameLayout.LayoutParams(buttonSize / 2, buttonSize / 2, Gravity.CENTER_VERTICAL or Gravity.END))
        // Starts GONE; onUpdateUI shows it only in recording-related capture states.
        val pauseResumeButton = ImageView(context).apply { visibility = View.GONE }
        base.addView(pauseResumeButton, FrameLayout.LayoutParams(buttonSize / 2, buttonSize / 2, Gravity.CENTER_VERTICAL or Gravity.START))
        content.addView(base, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barSize, Gravity.BOTTOM))

        // listeners
        primaryButtonContainer.setOnClickListener(PrimaryButtonClickListener(this))
        // Touches drive press, release and drag through onPrimaryButtonTouch, which returns true
        // for every event.
        primaryButtonContainer.setOnTouchListener { _, event -> this.onPrimaryButtonTouch(event) }
        secondaryButton.setOnClickListener(SecondaryButtonClickListener(this))
        pauseResumeButton.setOnClickListener {
            // Clicks are dropped while any pause/resume disabling handle is open.
            if (this.pauseResumeButtonDisablingHandles.isEmpty())
                this.raise(CaptureBar.EVENT_PAUSE_RESUME_BUTTON_CLICKED, EventArgs())
        }
        // After every layout of the bar, the container's window bounds are published again, so
        // PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT follows layout changes.
        base.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val location = IntArray(2)
            primaryButtonContainer.getLocationInWindow(location)
            val rect = Rect(location[0], location[1], location[0] + primaryButtonContainer.width, location[1] + primaryButtonContainer.height)
            this.setReadOnly(CaptureBar.PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT, rect)
        }

        this.baseView = base
        this.primaryButtonContainer = primaryButtonContainer
        this.primaryButton = primaryButton
        this.secondaryButton = secondaryButton
        this.pauseResumeButton = pauseResumeButton
        this.addAutoRotateView(secondaryButton)
        this.addAutoRotateView(pauseResumeButton)
        // Both flags are set so the new views reflect handles that were opened before they
        // existed.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_BUTTONS or UI_UPDATE_FLAG_VISIBILITY)

        // hardware shutter keys press primary button
        this.cameraActivity.registerKeyEventHandler(object : KeyEventHandler {
            override fun isDependencyThread() = this@CaptureBarImpl.isDependencyThread

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                if (!isShutterKey(keyCode))
                    return KeyEventResult.IGNORE
                // Key repeats, and keys pressed while another press is active, open no second
                // press. They are still reported as HANDLED.
                if (event.repeatCount == 0 && this@CaptureBarImpl.currentPrimaryButtonPressingHandle == null)
                    this@CaptureBarImpl.hwPrimaryButtonPressingHandle = this@CaptureBarImpl.pressPrimaryButton(CaptureBar.FLAG_TRIGGERED_BY_HW)
                return KeyEventResult.HANDLED
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                if (!isShutterKey(keyCode))
                    return KeyEventResult.IGNORE
                // closeToNull closes whatever handle the key down stored, even INVALID, and clears
                // the field, so a stray key up does nothing further.
                this@CaptureBarImpl.hwPrimaryButtonPressingHandle = this@CaptureBarImpl.hwPrimaryButtonPressingHandle.closeToNull()
                return KeyEventResult.HANDLED
            }
        })
    }


    // Check whether given key takes picture or not.
    private fun isShutterKey(keyCode: Int) = when (keyCode) {
        // Volume keys, media-next and the camera key all act as shutter keys, and the key handler
        // consumes them.
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_CAMERA -> true
        else -> false
    }


    // Called when initializing.
    override fun onInitialize() {
        super.onInitialize()
        val owner = this.get(Component.PROP_OWNER)
        // Each lookup passes a callback bound to this bar, at default dispatcher priority.
        owner.findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, CaptureModesPanelCallback(this))
        owner.findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, GestureDetectorCallback(this))
        owner.findComponent(DispatcherPriority.DEFAULT, ReviewScreen::class.java, ReviewScreenCallback(this))
        // Capture state changes only refresh visibility, which is what shows or hides the
        // pause/resume button.
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ ->
            this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
        })
    }


    // Handle touch on primary button: press on down, release on up, drag when enabled.
    private fun onPrimaryButtonTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new press is made only if no valid default handle remains, so a repeated
                // ACTION_DOWN does not stack presses.
                if (this.defaultPrimaryButtonPressingHandle?.isValid != true)
                    this.defaultPrimaryButtonPressingHandle = this.pressPrimaryButton()
                this.dragStartX = event.rawX
                this.dragStartY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> this.onPrimaryButtonDragged(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Up and cancel both release the press, so a short cancelled gesture still raises
                // a click.
                this.defaultPrimaryButtonPressingHandle = this.defaultPrimaryButtonPressingHandle.closeToNull()
            }
        }
        return true
    }


    // Called when primary button is dragged.
    private fun onPrimaryButtonDragged(event: MotionEvent) {
        val view = this.primaryButtonContainer ?: return
        // No drag happens without a dragging handle, or while a snap position holds the icon.
        if (this.draggingHandles.isEmpty() || this.isSnapProcessInProgress)
            return
        var flags = 0
        for (handle in this.draggingHandles)
            flags = flags or handle.flags
        var dx = event.rawX - this.dragStartX
        var dy = event.rawY - this.dragStartY
        // Each axis is zeroed when it moves in a disallowed direction. For example, with only
        // FLAG_PRIMARY_BUTTON_DRAGGING_LEFT, a move of dx = -30, dy = 12 becomes a translation of
        // (-30, 0).
        if ((dx < 0 && (flags and CaptureBar.FLAG_PRIMARY_BUTTON_DRAGGING_LEFT) == 0) || (dx > 0 && (flags and CaptureBar.FLAG_PRIMARY_BUTTON_DRAGGING_RIGHT) == 0))
            dx = 0f
        if ((dy < 0 && (flags and CaptureBar.FLAG_PRIMARY_BUTTON_DRAGGING_TOP) == 0) || (dy > 0 && (flags and CaptureBar.FLAG_PRIMARY_BUTTON_DRAGGING_BOTTOM) == 0))
            dy = 0f
        // Iterates over a copy, so listeners can be added during the call. The first listener that
        // returns true ends the loop and leaves translation and progress unchanged.
        for (listener in ArrayList(this.primaryButtonDragListeners)) {
            if (listener(event.rawX.toInt(), event.rawY.toInt()))
                return
        }
        view.translationX = dx
        view.translationY = dy
        // Progress is the offset in button widths, with the width clamped to at least 1 so nothing
        // divides by zero before layout. For example, dx -50 on a 100 px button gives -0.5; dy is
        // also divided by the width.
        val size = view.width.coerceAtLeast(1).toFloat()
        this.setReadOnly(CaptureBar.PROP_PRIMARY_BUTTON_DRAGGING_PROGRESS, floatArrayOf(dx / size, dy / size))
    }


    // Update UI.
    override fun onUpdateUI(updateFlags: Long) {
        if ((updateFlags and UI_UPDATE_FLAG_BUTTONS) != 0L) {
            this.primaryButton?.let { button ->
                button.setImageDrawable(this.primaryButtonIconHandles.lastOrNull()?.drawable)
                button.background = this.primaryButtonBackgroundHandles.lastOrNull()?.drawable
            }
            this.primaryButtonContainer?.isEnabled = this.capturingDisablingHandles.isEmpty()
            this.secondaryButton?.isEnabled = this.secondaryButtonDisablingHandles.isEmpty()
            this.pauseResumeButton?.isEnabled = this.pauseResumeButtonDisablingHandles.isEmpty()
        }
        if ((updateFlags and UI_UPDATE_FLAG_VISIBILITY) != 0L) {
            // The whole bar is GONE while the review screen is opened. Without a review screen,
            // the bar stays visible.
            val isReviewing = this.reviewScreen?.get(ReviewScreen.PROP_IS_OPENED) ?: false
            this.baseView?.visibility = if (isReviewing) View.GONE else View.VISIBLE
            // pause/resume button is shown while recording
            this.pauseResumeButton?.visibility = when (this.videoCaptureController[VideoCaptureController.PROP_CAPTURE_STATE]) {
                VideoCaptureController.CaptureState.RECORDING,
                VideoCaptureController.CaptureState.PAUSING,
                VideoCaptureController.CaptureState.PAUSED,
                VideoCaptureController.CaptureState.RESUMING -> View.VISIBLE
                else -> View.GONE
            }
        }
        // The base class gets the same flags after this bar's own view updates.
        super.onUpdateUI(updateFlags)
    }
}
