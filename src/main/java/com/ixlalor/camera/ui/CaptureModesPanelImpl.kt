/*
 * Shows a grid of capture modes that is pulled up from the capture bar by vertical scrolling and
 * pushed back down, and switches the mode when an item is tapped. Changes from the capture mode
 * manager, zoom control and video capture controller only schedule UI update flags, and onUpdateUI
 * then routes each flag to its updater. The panel state runs COLLAPSED, DRAGGING or EXPANDING,
 * EXPANDED, COLLAPSING and back, and movePanelTo is the one place that turns a container
 * translation into progress properties, corner radii, color and dim alpha. onCaptureUILayoutReady
 * must run first to inflate the views and find the components, and each item rebuild posts
 * initializePanelPosition before the panel can move.
 */
package com.ixlalor.camera.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.VideoCaptureController.CaptureState
import com.ixlalor.camera.captureState
import com.ixlalor.camera.capturemode.BokehCaptureMode
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeComparators
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.NightCaptureMode
import com.ixlalor.camera.capturemode.PanoramaCaptureMode
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.QuickSnapshotCaptureMode
import com.ixlalor.camera.capturemode.SlowMotionCaptureMode
import com.ixlalor.camera.capturemode.TimeLapseCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.GestureDetector.GestureResult
import com.ixlalor.camera.widget.GestureRelativeLayout
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.Vibrator
import com.ixlalor.util.interpolateColor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Implementation of [CaptureModesPanel].
 */
@Suppress("PrivatePropertyName")
class CaptureModesPanelImpl private constructor(activity: CameraActivity) : CameraActivityComponent("Capture modes panel", activity), CaptureModesPanel {


	/**
	 * Holder for capture mode item.
	 */
	internal abstract inner class ItemViewHolder(parent: ViewGroup) {

		/**
		 * Capture modes panel which holds this item view.
		 */
		val panel: CaptureModesPanelImpl get() = this@CaptureModesPanelImpl


		// Public members.
		val iconBackground: View?
		val icon: ImageView?
		val view: View
		/**
		 * The item is inflated with the grid as parent but not attached, so its layout params are
		 * of the parent's type, which updateItems later casts to GridLayout.LayoutParams. The
		 * views looked up inside the item are nullable, and every later use goes through a safe
		 * call, so a layout without a name or icon just skips that setup.
		 */
		val displayName: TextView?


		// Initialize.
		init {
			// inflate view
			this.view = LayoutInflater.from(this@CaptureModesPanelImpl.cameraActivity).inflate(R.layout.layout_capture_modes_panel_item, parent, false)

			// setup icon background
			this.iconBackground = this.view.findViewWithTag<View>("icon_background")
			// The icon background and the name label both pass this holder to onItemClick, so
			// tapping either part of an item has the same effect. The icon is searched inside the
			// background, so it is null whenever the background is.
			this.iconBackground?.setOnClickListener(IconBackgroundClickListener(this))

			// setup icon
			this.icon = this.iconBackground?.findViewById<ImageView>(R.id.icon)

			// setup name
			@Suppress("RedundantNullableReturnType", "LeakingThis")
			this.displayName = this.view.findViewById<TextView>(R.id.name)?.also { displayName ->
				displayName.setOnClickListener(NameClickListener(this))
			}
		}
	}

	/**
	 * Item view holder for a capture mode.
	 */
	private inner class CaptureModeItemViewHolder(parent: ViewGroup, val captureMode: CaptureMode) : ItemViewHolder(parent) {

		/**
		 * Initialize [CaptureModeItemViewHolder].
		 */
		init {
			// setup icon
			this.icon?.setImageDrawable(this.captureMode.loadIcon(CaptureMode.IconUsage.CAPTURE_MODES_PANEL))

			// setup name
			this.displayName?.apply {
				// A null or blank display name falls back to the simple class name of the capture
				// mode, so a label is never left empty; captureModeDisplayNameChangedCB applies
				// the same rule when the name changes later.
				text = this@CaptureModeItemViewHolder.captureMode[CaptureMode.PROP_DISPLAY_NAME].let { displayName ->
					if (displayName?.isBlank() == false) displayName
					else this@CaptureModeItemViewHolder.captureMode.javaClass.simpleName
				}
			}

			// setup icon background
			this.iconBackground?.apply {
				// setup view identifier
				this@CaptureModesPanelImpl.selectItemViewId(this@CaptureModeItemViewHolder.captureMode)?.let { itemId ->
					this.id = itemId
				}

				// set content description (for TalkBack)
				this.contentDescription = this@CaptureModeItemViewHolder.displayName?.text
			}
		}
	}

	/**
	 * Item view holder for settings button
	 */
	private inner class SettingsItemViewHolder(parent: ViewGroup) : ItemViewHolder(parent) {

		/**
		 * The settings item has no capture mode, so onItemClick tells it apart by its type and
		 * opens the settings activity instead of switching modes.
		 */
		init {
			// setup icon
			this.icon?.setImageResource(R.drawable.capture_modes_panel_icon_settings)

			// setup title
			this.displayName?.apply {
				this.text = this@CaptureModesPanelImpl.getString(R.string.settings)
			}
		}
	}

	/**
	 * Handle to disable capture modes panel.
	 */
	private inner class DisablingHandle : Handle("Disabling handle") {

		// Close.
		override fun onClose(flags: Int) {
			// Closing a handle returned by disable() removes it from disablingHandles. Once the
			// set is empty, expanding and dragging are allowed again, but the panel is not
			// reopened here.
			enable(this)
		}
	}

	/**
	 * Listener for clicking on icon background of capture mode item.
	 */
	private inner class IconBackgroundClickListener(private val itemViewHolder: ItemViewHolder) : View.OnClickListener {

		// On click.
		override fun onClick(v: View?) {
			// Both listeners forward to onItemClick, which ignores the click unless the panel is
			// fully expanded.
			this@CaptureModesPanelImpl.onItemClick(this.itemViewHolder)
		}
	}

	/**
	 * Listener for clicking on name of capture mode item.
	 */
	private inner class NameClickListener(private val itemViewHolder: ItemViewHolder) : View.OnClickListener {

		// On click.
		override fun onClick(v: View?) {
			this@CaptureModesPanelImpl.onItemClick(this.itemViewHolder)
		}
	}


	/**
	 * Builder for [CaptureModesPanelImpl].
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CaptureModesPanelImpl::class) {
		// Create component.
		override fun create(cameraActivity: CameraActivity): Component = CaptureModesPanelImpl(cameraActivity)
	}


	// Private constants and static members
	companion object {
		/**
		 * Full-travel animation time in ms. Partial moves scale it by the distance left, so a drag
		 * released at linear progress 0.75 expands in (1 - 0.75) * 400 = 100 ms.
		 */
		private const val MAX_COLLAPSING_DURATION = 400L
		private const val MAX_EXPANDING_DURATION = 400L
		/**
		 * Separate bits that can be ORed into the one Long given to scheduleUpdateUI. onUpdateUI
		 * tests each bit on its own, so any new flag must use a bit that is still free.
		 */
		private const val UI_UPDATE_FLAG_ITEMS = 0x100L
		private const val UI_UPDATE_FLAG_ITEM_SELECTIONS = 0x200L
		private const val UI_UPDATE_FLAG_VISIBILITY = 0x400L
		private const val UI_UPDATE_FLAG_PANEL_ARROW_VISIBILITY = 0x800L
		private const val UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING = 0x1000L
		/**
		 * The settings item is added only while this feature is true. The tracing feature turns on
		 * extra property logs and trace output, and the duration feature overrides the 225 ms
		 * default of the recording shift animation.
		 */
		private val FEATURE_ENABLE_SETTINGS_BUTTON = Feature.create("CaptureModesPanel.EnableSettingsButton")
		private val FEATURE_TRACK_STATE = Feature.create("Tracing.CaptureModesPanel.State")
		private val FEATURE_VIDEO_RECORDING_ANIMATION_DURATION = Feature.create("CaptureModesPanel.VideoRecordingAnimationDuration")
		private val INTERPOLATOR_VIDEO_RECORDING_ANIMATION = DecelerateInterpolator(0.8f)
		// decelerating curve
		private val INTERPOLATOR_COLLAPSE = TimeInterpolator { input -> 1f - (1f - input) * (1f - input) }
		/**
		 * Expanding uses the same curve as collapsing, 1 - (1 - t)^2, so half the time covers
		 * three quarters of the distance: t = 0.5 gives 0.75.
		 */
		private val INTERPOLATOR_EXPAND = INTERPOLATOR_COLLAPSE
		/**
		 * PROP_EXPANDING_PROGRESS is the linear progress passed through this curve, 1 - (1 - t)^6,
		 * so it reads about 0.98 when the panel is only halfway up.
		 */
		private val INTERPOLATOR_EXPANDING_PROGRESS = DecelerateInterpolator(3.0f)
	}


	// Private fields.
	private var baseView: GestureRelativeLayout? = null
	/**
	 * Set by the component search in onCaptureUILayoutReady. Until then it is null, so updateItems
	 * and onItemClick return early.
	 */
	internal var captureModeManager: CaptureModeManager? = null
	/**
	 * The collapse animator that is running now. Its listeners compare themselves with this field,
	 * so an animator that has been cleared or replaced no longer moves the panel or finishes the
	 * collapse.
	 */
	internal var collapsingAnimator: ValueAnimator? = null
	/**
	 * A unique dispatcher operation that runs collapseInternal with the default duration. Clicks,
	 * back key up and taps schedule it, and starting a collapse or an expansion cancels any
	 * pending run.
	 */
	@Suppress("JoinDeclarationAndAssignment")
	private val collapseOperation: UniqueDispatcherOperation
	internal var expandingAnimator: ValueAnimator? = null
	/**
	 * Handle returned by disableCaptureUI while the panel is open. onExpanding acquires it once,
	 * and onCollapsed closes it so that the capture UI becomes usable again.
	 */
	private var expandingCUDHandle: Handle? = null
	internal var gestureDetector: GestureDetector? = null
	// consume touches on the area around the panel
	private val emptyTouchListener = View.OnTouchListener { _, _ -> true }
	/**
	 * Tracks whether baseView is currently in its shown state. updateVisibility only fades when
	 * the wanted visibility differs from this flag, and the flag starts false so the first visible
	 * update shows the view.
	 */
	private var isBaseViewAnimatedForVideoRecording = false
	/**
	 * Set by a second pointer or by the start of a scale gesture. While it is true, scrolls are
	 * ignored and a drag in progress is collapsed. onMovingGestureStopped clears it.
	 */
	internal var isMovingGestureCanceled = false
	/**
	 * Set while the container is shifted down for video recording, so the shift is applied once
	 * when recording starts and undone once when it stops.
	 */
	private var isPanelAnimatedForVideoRecording = false
	/**
	 * False until initializePanelPosition has computed panel_translation_when_collapsed.
	 * movePanelTo refuses to move before that, because every translation it sets is clamped
	 * against that value.
	 */
	private var isPanelReady = false
	/**
	 * Value of elapsedRealtime in ms at the last drag step. 0 means no drag is in progress, and
	 * onGestureScroll moves the panel only while it is non-zero.
	 */
	private var lastScrollingTime = 0L
	/**
	 * Scroll distance per ms of the last drag step. On release, its sign chooses between expanding
	 * (0 or more) and collapsing (negative).
	 */
	private var lastScrollingVelocity = 0f
	private var panel: View? = null
	private var panel_arrow: ImageView? = null
	/**
	 * The collapsed color is the capture bar background. movePanelTo blends it toward the expanded
	 * color by progress, and only the fully expanded state adds the border color.
	 */
	private var panel_background_color_collapsed = 0
	private var panel_background_color_expanded = 0
	private var panel_background_color_expanded_border = 0
	/**
	 * Replaced by the panel view's own background when that is a GradientDrawable, so color and
	 * radius changes go straight to the visible panel.
	 */
	private var panel_background_drawable = GradientDrawable()
	// [0..7]: corner radii of drawable, [8]: full radius of expanded panel
	private val panel_background_drawable_crop_radii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
	/**
	 * The view whose translationY moves the panel: 0 is fully expanded and
	 * panel_translation_when_collapsed is fully collapsed.
	 */
	private var panel_container: View? = null
	private var panel_grid: GridLayout? = null
	/**
	 * translationY of the container when it is collapsed, and the upper bound of the clamp in
	 * movePanelTo. It is recomputed every time the items are rebuilt, because the height of the
	 * grid can change.
	 */
	private var panel_translation_when_collapsed = 0f
	/**
	 * Created at most once, the first time updateItems finds the conditions met, and then kept and
	 * placed again on each rebuild.
	 */
	private var settingsItemViewHolders: SettingsItemViewHolder? = null
	internal var zoomControl: ZoomControl? = null
	/**
	 * Animation lock held while a collapse or expand animator runs. It is Handle.INVALID when none
	 * is held; callers check it before acquiring, so only one lock is taken, and onCollapsed and
	 * onExpanded close it.
	 */
	private var animationLockHandle = Handle.INVALID
	/**
	 * Stroke width in pixels of the border, applied only in the expanded state. The default of 1
	 * is replaced by the styled value when the layout is ready.
	 */
	private var peel_background_border_width: Int = 1
	//region Private Properties
	private val captureModeItemViewHolders = HashMap<CaptureMode, CaptureModeItemViewHolder>()
	/**
	 * Kept sorted by CaptureModeComparators.DEFAULT_ASC, and this order is the order of the grid.
	 * Each entry has a matching key in captureModeItemViewHolders.
	 */
	private val captureModeList = ArrayList<CaptureMode>()
	/**
	 * One entry for each handle returned by disable() and not yet closed. While any entry remains,
	 * expandInternal and onGestureScroll do nothing.
	 */
	private val disablingHandles = HashSet<Handle>()
	//endregion


	// Initialize.
	init {
		// create operations
		this.collapseOperation = UniqueDispatcherOperation(this) { collapseInternal() }

		// enable property logs
		this.enablePropertyLogs(CaptureModesPanel.PROP_STATE, 1)
		// The state is always logged. The progress and translation properties are set on every
		// animation or drag step, so they are logged only when tracing is enabled.
		if (FEATURE_TRACK_STATE.isTrue) {
			this.enablePropertyLogs(CaptureModesPanel.PROP_EXPANDING_PROGRESS, 1)
			this.enablePropertyLogs(CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS, 1)
			this.enablePropertyLogs(CaptureModesPanel.PROP_TRANSLATION, 1)
		}
	}


	/**
	 * Get [CaptureModeItemViewHolder] for [CaptureMode].
	 */
	private fun getItemViewHolder(captureMode: CaptureMode) =
			captureModeItemViewHolders[captureMode]


	/**
	 * Whether there is at least one handle for disabling capture modes panel or not.
	 */
	private val isDisablingRequested: Boolean
		get() = !this.disablingHandles.isEmpty()


	/**
	 * Collapse capture modes panel.
	 * @param flags Operation flags.
	 */
	@AccessOnDependencyThread
	override fun collapse(flags: Int) {
		// collapse without animation
		if ((flags and 1) != 0)
			// Bit 1 of the flags asks for no animation: a duration of 0 makes collapseInternal
			// post onCollapsed at once.
			this.collapseInternal(0)
		else
			this.collapseInternal()
	}


	/**
	 * Collapse capture modes panel.
	 */
	@AccessOnDependencyThread
	private fun collapseInternal(duration: Long = MAX_COLLAPSING_DURATION) {
		// check state
		if (!this.isRunningOrInitializing)
			// Nothing is done unless the component is running or initializing and the panel is not
			// already collapsed.
			return
		if (this.isCollapsed)
			return

		// cancel operations
		this.collapseOperation.cancel()

		// cancel animator
		if (this.collapsingAnimator != null) {
			// The field is cleared before cancel(). The end callback that cancel() triggers then
			// no longer matches the field and does not call onCollapsed twice.
			val animator = this.collapsingAnimator
			this.collapsingAnimator = null
			animator?.cancel()
		}

		// set state
		if (!this.setReadOnlyAndCheckFinalValue(CaptureModesPanel.PROP_STATE, CaptureModesPanel.State.COLLAPSING)) {
			// If setting the state does not end at COLLAPSING, the collapse is abandoned without
			// moving the panel.
			Log.w(TAG, "collapseInternal() - Interrupted")
			return
		}
		if (FEATURE_TRACK_STATE.isTrue) {
			Log.t(TAG, "collapseInternal() - Duration: $duration")
			Log.printShortStackTrace(TAG)
		}

		// animate panel
		val expandingProgress = this[CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS]
		// With no duration, or linear progress at 0.01 or below, there is nothing to animate, and
		// onCollapsed is posted so it runs after this call returns. The negated comparison also
		// sends a NaN progress down this path.
		if (duration <= 0 || !(expandingProgress > 0.01f)) {
			this.dispatcher.post(DispatcherPriority.INPUT) { this.onCollapsed() }
		} else {
			// The animation starts from the current translation, so a collapse begun in the middle
			// of a drag continues from where the finger left the panel. For example, a start of
			// 120 and a collapsed translation of 860 give a difference of 740, and an animated
			// value of 0.75 moves the panel to 675.
			val startTranslation = this.panel_container?.translationY ?: Float.NaN
			val translationDiff = this.panel_translation_when_collapsed - startTranslation
			this.collapsingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
				this.duration = duration
				interpolator = INTERPOLATOR_COLLAPSE
				addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						// Ignore the end of an animator that has been replaced or cancelled. Only
						// the current animator may finish the collapse.
						if (animation != this@CaptureModesPanelImpl.collapsingAnimator)
							return
						this@CaptureModesPanelImpl.collapsingAnimator = null
						this@CaptureModesPanelImpl.onCollapsed()
					}
				})
				// Every frame goes through movePanelTo, which clamps the translation and updates
				// the progress, radii, color and dim alpha.
				addUpdateListener { animator ->
					if (animator != this@CaptureModesPanelImpl.collapsingAnimator)
						return@addUpdateListener
					(animator.animatedValue as? Float)?.let { progress ->
						this@CaptureModesPanelImpl.movePanelTo(startTranslation + translationDiff * progress)
					}
				}
				start()
			}
			// The lock is acquired only if none is held, so a restarted animation does not leave
			// an extra lock that nothing closes.
			if (this.animationLockHandle.isInvalid())
				this.animationLockHandle = this.acquireAnimationLock("AnimateCaptureModesPanel", AnimationHint.HEAVY)
		}
	}


	/**
	 * Disable capture modes panel.
	 * @param flags Operation flags.
	 * @return Disabling handle.
	 */
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle {
		// Only the first handle starts an animated collapse, and later ones just join the set.
		// Each call creates a new handle object, so the set size equals the number of handles not
		// yet closed.
		if (this.disablingHandles.isEmpty())
			this.collapseInternal()
		val handle = DisablingHandle()
		this.disablingHandles.add(handle)
		Log.d(TAG, "disable() - Disabling handles : ${this.disablingHandles.size}");
		return handle
	}


	/**
	 * Remove given disabling handle.
	 */
	@AccessOnDependencyThread
	private fun enable(handle: Handle) {
		// Removing a handle that is not in the set leaves the set unchanged.
		this.disablingHandles.remove(handle)
		Log.d(TAG, "enable() = Remaining handles : ${this.disablingHandles.size}")
	}


	/**
	 * Ensure that all grid cells are available in the panel for showing captures modes properly.
	 * @param additionalCellCount Minimum number of items to reserve cells for.
	 * @return True if panel grid is available, False otherwise.
	 */
	@AccessOnDependencyThread
	private fun ensurePanelGridCells(additionalCellCount: Int = 0): Boolean {
		// Without the grid, the caller cannot lay out any cells.
		val grid = this.panel_grid ?: return false
		// Rows = ceil((max(additionalCellCount, children) + 1) / columns), so there is always at
		// least one cell beyond the current children. With 3 columns and 7 children: 8 / 3 = 2.67,
		// so 3 rows. The extra 0.1 only protects the truncating toInt().
		grid.rowCount = (Math.ceil((Math.max(additionalCellCount, (grid.childCount)) + 1).toDouble() / grid.columnCount) + 0.1).toInt()
		return true
	}


	/**
	 * Expand capture modes panel
	 * @param flags Operation flags.
	 */
	@AccessOnDependencyThread
	override fun expand(flags: Int) {
		// expand without animation
		if ((flags and 1) != 0)
			// Same flag meaning as in collapse: bit 1 makes the expansion instant.
			this.expandInternal(0)
		else
			this.expandInternal()
	}


	/**
	 * Expand capture modes panel
	 */
	@AccessOnDependencyThread
	private fun expandInternal(duration: Long = MAX_EXPANDING_DURATION) {
		// check state
		if (!this.isRunningOrInitializing)
			// Expanding is refused when the component is not running, when the panel is already
			// expanded, while disabling handles are held, or when there is no capture mode to
			// show.
			return
		if (this.isExpanded) {
			return
		}

		// handle is disabling
		if (this.isDisablingRequested) {
			return
		}

		if (this.captureModeList.isEmpty()) {
			Log.e(TAG, "expandInternal() - No capture modes")
			return
		}

		// cancel animator
		if (this.expandingAnimator != null) {
			// The previous expand animator is detached before it is cancelled, for the same reason
			// as in collapseInternal.
			val animator = this.expandingAnimator
			this.expandingAnimator = null
			animator?.cancel()
		}

		// set state
		val lastState = this.state
		// If setting the state does not end at EXPANDING, the expansion is abandoned.
		if (!this.setReadOnlyAndCheckFinalValue(CaptureModesPanel.PROP_STATE, CaptureModesPanel.State.EXPANDING)) {
			Log.w(TAG, "expandInternal() - Interrupted")
			return
		}
		if (FEATURE_TRACK_STATE.isTrue) {
			Log.t(TAG, "expandInternal() - Duration: $duration")
			Log.printShortStackTrace(TAG)
		}
		// onExpanding runs only when leaving COLLAPSED. Starting from DRAGGING, startDragging has
		// already run it.
		if (lastState == CaptureModesPanel.State.COLLAPSED) {
			this.onExpanding()
		}

		// animate panel
		val expandingProgress = this[CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS]
		// At linear progress 0.99 or above, the panel is treated as already open, and onExpanded
		// is posted without animating.
		if (duration <= 0 || !(expandingProgress < 0.99f)) {
			this.dispatcher.post(DispatcherPriority.INPUT) { this.onExpanded() }
		} else {
			// The target translation is 0, so the difference is the negated start. For example, a
			// start of 860 and an animated value of 0.75 give 860 - 645 = 215.
			val startTranslation = this.panel_container?.translationY ?: Float.NaN
			val translationDiff = -startTranslation
			this.expandingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
				this.duration = duration
				interpolator = INTERPOLATOR_EXPAND
				addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						if (animation != this@CaptureModesPanelImpl.expandingAnimator)
							return
						this@CaptureModesPanelImpl.expandingAnimator = null
						this@CaptureModesPanelImpl.onExpanded()
					}
				})
				addUpdateListener { animator ->
					if (animator != this@CaptureModesPanelImpl.expandingAnimator)
						return@addUpdateListener
					(animator.animatedValue as? Float)?.let { progress ->
						this@CaptureModesPanelImpl.movePanelTo(startTranslation + translationDiff * progress)
					}
				}
				start()
			}
			if (this.animationLockHandle.isInvalid())
				this.animationLockHandle = this.acquireAnimationLock("AnimateCaptureModesPanel", AnimationHint.HEAVY)
		}
	}


	/**
	 * Initialize capture panel position and related states.
	 */
	@AccessOnDependencyThread
	private fun initializePanelPosition() {
		// Checking state
		if(!this.isRunningOrInitializing) return

		// The collapsed translation depends on the measured height of the container. Until layout
		// gives it a height, this method posts itself again and retries.
		val panelContainer = this.panel_container ?: return
		if (panelContainer.height <= 0) {
			Log.w(TAG, "initializePanelPosition() - Layout not ready")
			this.dispatcher.post { this.initializePanelPosition() }
			return
		}
		Log.v(TAG, "initializePanelPosition()")

		// calculate translation
		val captureBarSize = this.obtainStyledDimensionPixels(R.attr.captureBarSize)
		// Collapsed translation = container height - capture bar size - top margin. For example,
		// 1200 - 300 - 40 = 860.
		this.panel_translation_when_collapsed = (panelContainer.height - captureBarSize - this.obtainStyledDimensionPixels(R.attr.captureModesPanelMarginTop, 0)).toFloat()

		// setup panel
		this.setReadOnly(CaptureModesPanel.PROP_TRANSLATION, 0f)
		// PROP_TRANSLATION is measured from the collapsed position, so 0 here means collapsed
		// while the container itself is moved to the full collapsed offset.
		panelContainer.translationY = this.panel_translation_when_collapsed
		this.panel_arrow?.visibility = View.VISIBLE
		this.baseView?.apply {
			// The dim background starts fully transparent, and movePanelTo raises its alpha with
			// progress up to 255 when expanded.
			this.background = this@CaptureModesPanelImpl.getDrawable(R.color.capture_modes_panel_dim_background).apply {
				this.alpha = 0
			}
		}
		// In the collapsed look the panel takes the capture bar color and has no border.
		this.panel_background_drawable.setColor(this.panel_background_color_collapsed)
		this.panel_background_drawable.setStroke(0, this.panel_background_color_collapsed) // remove border

		// Only now may movePanelTo move the panel, because the clamp bound is known.
		this.isPanelReady = true
	}


	/**
	 * Called when state of CaptureActivity changes.
	 * @param prevState Previous state of CaptureActivity.
	 * @param newState New state of CaptureActivity.
	 */
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// collapse panel when activity is paused
		if (newState == BaseActivity.State.PAUSED)
			// Pausing the activity collapses the panel at once, without animation.
			this.collapseInternal(0)
		// call super
		super.onActivityStateChanged(prevState, newState)
	}


	/**
	 * Called after layout of capture UI is ready
	 */
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// find components
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.SEND, CaptureModeManager::class.java, ComponentSearchCallback<CaptureModeManager> { captureModeManager ->
			this.captureModeManager = captureModeManager
			// A change in the list of modes rebuilds the items, while a change in the current mode
			// only refreshes the selection flags.
			captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODES) { _, _, _ ->
				this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS)
			}
			captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE) { _, _, _ ->
				this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEM_SELECTIONS)
			}
			// The items are built once as soon as the manager is found, without waiting for the
			// first change.
			this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS)
		})
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, GestureDetectorSearchCallback(this))
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, ComponentSearchCallback<ZoomControl> { zoomControl ->
			this.zoomControl = zoomControl
			// In video mode, the expanded state of the zoom control's panel decides whether this
			// panel stays visible, so a change there schedules a visibility update.
			zoomControl.addCallback(ZoomControl.PROP_IS_PANEL_EXPANDED) { _, _, _ ->
				this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
			}
		})

		// capture state
		this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<CaptureState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureState>, args: PropertyChangeEventArgs<CaptureState>) {
				// A change in capture state can hide or show the panel and shift it for recording,
				// so both flags are scheduled together.
				this@CaptureModesPanelImpl.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY or UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING)
			}
		})

		// inflate sub-view
		val panelViewStub = this.cameraActivity.findViewById<ViewStub>(R.id.capture_modes_panel_view_stub)
		// The sub-view is inflated only when the stub is found. Without it the view fields stay
		// null and most methods return early.
		if (panelViewStub?.inflate() != null) {
			// find views
			this.baseView = this.cameraActivity.findViewById<GestureRelativeLayout>(R.id.capture_modes_panel_base)?.apply {
				// disable gesture detection first
				this.gestureEnabled = false

				// find panel container
				this@CaptureModesPanelImpl.panel_container = this.findViewById<View>(R.id.capture_modes_panel_container)?.apply {
					// find panel and setup its background
					this@CaptureModesPanelImpl.panel = this.findViewById<View>(R.id.capture_modes_panel)?.also { panel_view ->
						this@CaptureModesPanelImpl.panel_background_drawable = panel_view.background as? GradientDrawable ?: GradientDrawable()
						// Index 8 holds the full radius for the expanded state. Indices 0 to 3 are
						// the x and y radii of the top-left and top-right corners in
						// GradientDrawable order, while the bottom corners at 4 to 7 stay 0.
						this@CaptureModesPanelImpl.panel_background_drawable_crop_radii[8] = this@CaptureModesPanelImpl.obtainStyledDimensionPixels(R.attr.captureModesPanelBackgroundRadius, 0).toFloat()
						this@CaptureModesPanelImpl.panel_background_drawable.cornerRadii = this@CaptureModesPanelImpl.panel_background_drawable_crop_radii
					}
					this@CaptureModesPanelImpl.panel_arrow = this.findViewById<ImageView>(R.id.capture_modes_panel_arrow)
					this@CaptureModesPanelImpl.panel_grid = this.findViewById<GridLayout>(R.id.capture_modes_panel_grid)
				}
			}

			// update
			this.scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_ARROW_VISIBILITY)
		}

		// setup key handling
		this.cameraActivity.registerKeyEventHandler(object : KeyEventHandler {
			// Key events are handed to the key up and key down methods of this component on its
			// dependency thread.
			override fun isDependencyThread(): Boolean = this@CaptureModesPanelImpl.isDependencyThread
			// Back is claimed on key down whenever the panel is not collapsed, so nothing else
			// acts on it. The collapse itself only happens on key up, and only when the panel is
			// fully expanded.
			override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult = this@CaptureModesPanelImpl.onKeyDown(keyCode)
			override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult = this@CaptureModesPanelImpl.onKeyUp(keyCode)
		})

		// setup color
		this.panel_background_color_collapsed = this.getColor(R.color.capture_bar_background)
		this.panel_background_color_expanded = this.getColor(R.color.capture_modes_panel_background)
		this.panel_background_color_expanded_border = this.getColor(R.color.capture_modes_panel_background_border)
		this.peel_background_border_width = this.obtainStyledDimensionPixels(R.attr.captureModesPanelBackgroundBorderWidth, 1)
	}


	/**
	 * Called when collapsing panel finished.
	 */
	@AccessOnDependencyThread
	internal fun onCollapsed() {
		// check state
		val lastState = this.state
		// Finishing is allowed only from DRAGGING or COLLAPSING. Any other state, for example an
		// expansion started in the meantime, is left untouched.
		when (lastState) {
			CaptureModesPanel.State.DRAGGING,
			CaptureModesPanel.State.COLLAPSING ->{}
			else -> {
				Log.w(TAG, "onCollapsed() - Current state is ${this[CaptureModesPanel.PROP_STATE]}")
				return
			}
		}

		// finish previous animator
		if (this.collapsingAnimator != null) {
			// Any collapse animator still set is cleared and cancelled, so no later frame moves
			// the panel after the final position below is applied.
			val animator = this.collapsingAnimator
			this.collapsingAnimator = null
			animator?.cancel()
		}

		// close animation lock
		this.animationLockHandle = this.animationLockHandle.close()

		// update UI
		this.baseView?.apply {
			// Dimming is cleared, gestures are turned off and the touch blocker is removed, so
			// touches around the panel reach the views behind it again.
			this.background?.alpha = 0
			this.gestureEnabled = false
			this.setOnTouchListener(null)
		}
		this.panel_container?.apply {
			this.translationY = this@CaptureModesPanelImpl.panel_translation_when_collapsed
		}
		// The grid is hidden completely, not only made transparent, while collapsed.
		this.panel_grid?.apply {
			this.alpha = 0f
			this.visibility = View.INVISIBLE
		}
		// The top corners become square so the collapsed panel matches the capture bar.
		for (i in 0..3){
			this.panel_background_drawable_crop_radii[i]=0f
		}
		this.panel_background_drawable.cornerRadii = this.panel_background_drawable_crop_radii
		this.panel_background_drawable.setColor(this.panel_background_color_collapsed)
		this.panel_background_drawable.setStroke(0, this.panel_background_color_collapsed) // remove border


		// notify state
		this.setReadOnly(CaptureModesPanel.PROP_TRANSLATION, 0f)
		this.setReadOnly(CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS, 0f)
		this.setReadOnly(CaptureModesPanel.PROP_EXPANDING_PROGRESS, 0f)
		this.expandingCUDHandle = Handle.close(this.expandingCUDHandle)
		this.setReadOnly(CaptureModesPanel.PROP_STATE, CaptureModesPanel.State.COLLAPSED)
	}


	/**
	 * Called when expanding panel finished.
	 */
	@AccessOnDependencyThread
	internal fun onExpanded() {
		// check state
		when (this.state) {
			// Finishing is allowed only from DRAGGING or EXPANDING, the states from which an
			// expansion can complete.
			CaptureModesPanel.State.DRAGGING,
			CaptureModesPanel.State.EXPANDING -> {}
			else -> {
				Log.w(TAG, "onExpanded() - Current state is ${this[CaptureModesPanel.PROP_STATE]}")
				return
			}
		}

		// finish previous animator
		if (this.expandingAnimator != null) {
			val animator = this.expandingAnimator
			this.expandingAnimator = null
			animator?.cancel()
		}

		// close animation lock
		this.animationLockHandle = this.animationLockHandle.close()

		// update UI
		this.baseView?.apply {
			// Full dimming, and gestures enabled on the base view so the open panel can be dragged
			// or tapped closed.
			this.background?.alpha = 255
			this.gestureEnabled = true
		}
		this.panel_container?.apply {
			this.translationY = 0f
		}
		this.panel_grid?.apply {
			this.alpha = 1f
		}
		// All four top radius values take the full expanded radius stored at index 8.
		for (i in 0..3){
			this.panel_background_drawable_crop_radii[i]=this.panel_background_drawable_crop_radii[8]
		}
		this.panel_background_drawable.cornerRadii = this.panel_background_drawable_crop_radii
		this.panel_background_drawable.setColor(this.panel_background_color_expanded)
		this.panel_background_drawable.setStroke(this.peel_background_border_width , this.panel_background_color_expanded_border)

		// notify state
		this.setReadOnly(CaptureModesPanel.PROP_TRANSLATION, -this.panel_translation_when_collapsed)
		this.setReadOnly(CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS, 1f)
		this.setReadOnly(CaptureModesPanel.PROP_EXPANDING_PROGRESS, 1f)
		this.setReadOnly(CaptureModesPanel.PROP_STATE, CaptureModesPanel.State.EXPANDED)
	}


	/**
	 * Called when panel start expanding.
	 */
	@AccessOnDependencyThread
	private fun onExpanding() {
		// check state
		when (this.state) {
			// onExpanding is called right after the state is set to DRAGGING or EXPANDING, and
			// does nothing in any other state.
			CaptureModesPanel.State.DRAGGING,
			CaptureModesPanel.State.EXPANDING -> {}
			else -> return
		}

		// cancel operations
		this.collapseOperation.cancel()

		// acquire disable capture UI handle
		if (this.expandingCUDHandle.isInvalid())
			// The capture UI stays disabled while the panel is open. The handle is taken only once
			// until onCollapsed closes it.
			this.expandingCUDHandle = this.disableCaptureUI("ExpandingCaptureModesPanel")

		// update UI
		this.baseView?.setOnTouchListener(this.emptyTouchListener)
		// The base view's touch listener now consumes touches around the panel, and the grid is
		// made visible; its alpha still follows the progress set in movePanelTo.
		this.panel_grid?.visibility = View.VISIBLE
	}


	/**
	 * Called when scale gesture started.
	 * @return Processing result of given gesture.
	 */
	@AccessOnDependencyThread
	internal fun onGestureScaleStarted(): GestureResult {
		// A pinch marks the moving gesture as cancelled and is not handled, so the scale reaches
		// other handlers, and the next scroll collapses any drag in progress.
		Log.d(TAG, "onGestureScaleStarted()")
		this.isMovingGestureCanceled = true
		return GestureResult.IGNORE
	}


	/**
	 * Move capture modes panel by specified distance.
	 * @param dx Distance moved on Y-axis.
	 */
	@AccessOnDependencyThread
	private fun movePanelBy(dx: Float) {
		// The argument is a Y distance. Subtracting it means a positive scroll lowers translationY
		// and moves the panel up toward expanded.
		val translation = this.panel_container?.translationY ?: return
		this.movePanelTo(translation - dx)
	}


	/**
	 * Move capture modes panel to specified translation.
	 * @param translation Translation on Y-axis.
	 */
	@AccessOnDependencyThread
	private fun movePanelTo(translation: Float) {
		// check state
		if (!this.isPanelReady)
			// Moves are ignored before the collapsed offset is known and outside DRAGGING,
			// COLLAPSING and EXPANDING.
			return
		when (this.state) {
			CaptureModesPanel.State.DRAGGING,
			CaptureModesPanel.State.COLLAPSING,
			CaptureModesPanel.State.EXPANDING -> {}
			else -> return
		}

		this.panel_container?.let { panelContainer ->
			// move panel
			val newTranslation = Math.max(0f, Math.min(this.panel_translation_when_collapsed, translation))
			panelContainer.translationY = newTranslation
			// Reported relative to collapsed: a container at 430 with an offset of 860 gives -430.
			this.setReadOnly(CaptureModesPanel.PROP_TRANSLATION, newTranslation - this.panel_translation_when_collapsed)

			// update expanding progress
			val linearProgress = 1f - Math.abs(newTranslation) / this.panel_translation_when_collapsed
			this.panel_grid?.alpha = linearProgress
			this.panel_arrow?.alpha = linearProgress
			// The top radii grow with progress, so at 0.5 they are half the expanded radius.
			for (i in 0..3){
				this.panel_background_drawable_crop_radii[i]=this.panel_background_drawable_crop_radii[8]*linearProgress
			}
			this.panel_background_drawable.cornerRadii = this.panel_background_drawable_crop_radii
			// The background color is blended from the collapsed color toward the expanded color
			// by the same linear progress.
			this.panel_background_drawable.setColor(this.panel_background_color_collapsed.interpolateColor(this.panel_background_color_expanded, linearProgress))
			this.setReadOnly(CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS, linearProgress)
			// The eased progress goes through INTERPOLATOR_EXPANDING_PROGRESS, so it leads the
			// linear value; at 0.5 linear it is already about 0.98.
			this.setReadOnly(CaptureModesPanel.PROP_EXPANDING_PROGRESS, INTERPOLATOR_EXPANDING_PROGRESS.getInterpolation(linearProgress))
			// update related views
			this.baseView?.background?.alpha = (linearProgress * 255).roundToInt()
		}
	}


	/**
	 * Called when scroll gesture occurred.
	 * @param e1 The first down motion event that started the scrolling.
	 * @param e2 The move motion event that triggered the current onScroll.
	 * @param distanceX The distance along the X axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
	 * @param distanceY The distance along the Y axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
	 * @return Processing result of given gesture.
	 */
	@AccessOnDependencyThread
	internal fun onGestureScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureResult {
		// check state
		if (this.isNotReadyToCapture)
			// Scrolls are ignored when capture is not ready, while disabled, or with one mode or
			// none, when there is nothing to switch to and the arrow is hidden as well.
			return GestureResult.IGNORE

		// handle is disabling
		if (this.isDisablingRequested)
			return GestureResult.IGNORE

		if (this.captureModeList.size <= 1)
			return GestureResult.IGNORE

		// check capture state
		when (this.videoCaptureController.captureState) {
			// The panel moves only while video capture is unavailable, preparing or ready. During
			// the other capture states, scrolls pass through.
			CaptureState.UNAVAILABLE,
			CaptureState.PREPARING,
			CaptureState.READY -> {}
			else -> return GestureResult.IGNORE
		}

		// cancel moving gesture
		if (e2.pointerCount > 1)
			// A second finger turns the scroll into a cancelled moving gesture.
			this.isMovingGestureCanceled = true

		// check scaling gesture
		if (this.isMovingGestureCanceled) {
			// A drag that gets cancelled collapses in a time proportional to its progress: 0.4
			// gives 160 ms.
			if (this.isDragging)
				this.collapseInternal((this[CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS] * MAX_EXPANDING_DURATION).roundToLong())
			return GestureResult.IGNORE
		}

		// A scroll that is mostly horizontal is passed on while collapsed, but consumed otherwise
		// so that nothing behind the open panel reacts to it.
		if (Math.abs(distanceX) >= Math.abs(distanceY)) {
			return if (this.state == CaptureModesPanel.State.COLLAPSED)
				GestureResult.IGNORE
			else
				GestureResult.HANDLED
		}

		// update panel position
		return when (this.state) {
			// When collapsed, only an upward scroll (positive distance) can start a drag.
			CaptureModesPanel.State.COLLAPSED ->  if (distanceY > 0 && this.startDragging(distanceY)) GestureResult.HANDLED else GestureResult.IGNORE
			CaptureModesPanel.State.DRAGGING -> {
				// The panel moves only while a drag time is recorded. The velocity is distance per
				// ms since the last step, so 30 px after 10 ms gives 3.
				if (this.lastScrollingTime > 0)
				{
					val time = SystemClock.elapsedRealtime()
					this.lastScrollingVelocity = distanceY / (time - this.lastScrollingTime).toFloat()
					this.lastScrollingTime = time
					this.movePanelBy(distanceY)
					if (FEATURE_TRACK_STATE.isTrue) {
						Log.t(TAG, "onGestureScroll() - Distance Y: $distanceY, velocity: $lastScrollingVelocity")
					}
				}
				GestureResult.HANDLED
			}
			// When expanded, only a downward scroll (negative distance) starts a drag back down.
			CaptureModesPanel.State.EXPANDED -> if (distanceY < 0 && this.startDragging(distanceY)) GestureResult.HANDLED else GestureResult.IGNORE
			else -> GestureResult.IGNORE
		}
	}


	/**
	 * Called when user clicks on an item.
	 * @param itemViewHolder Clicked item.
	 */
	@AccessOnDependencyThread
	internal fun onItemClick(itemViewHolder: ItemViewHolder) {
		// check state
		if (!this.isExpanded)
			// Clicks during animations or drags are ignored; only the fully expanded panel reacts.
			return

		// Whichever kind of item was clicked, and whether or not the switch succeeded, a collapse
		// is then scheduled through collapseOperation.
		when (itemViewHolder) {
			is CaptureModeItemViewHolder -> {
				val captureModeManager = this.captureModeManager ?: run {
					Log.e(TAG, "onItemClick() - No capture mode manager")
					return
				}
				Log.d(TAG, "onItemClick() - Capture mode: ${itemViewHolder.captureMode}")
				// The device vibrates only when the switch reports success. A failure is logged,
				// and the panel still collapses.
				if (captureModeManager.switchToCaptureMode(itemViewHolder.captureMode, CaptureModeManager.SwitchSource.CLICK_CAPTURE_MODES_PANEL))
					Vibrator.vibrate(this.cameraActivity, Vibrator.VIBRATE_SCENE_ID_SWITCH_MODE)
				else
					Log.e(TAG, "onItemClick() - Failed to switch to ${itemViewHolder.captureMode}")
			}
			is SettingsItemViewHolder -> {
				this.onePlusCamera.startSettingsActivity()
			}
		}

		// schedule collapse
		this.collapseOperation.schedule()
	}


	/**
	 * Called when user pressed certain key.
	 * @param keyCode Key code.
	 * @return Handling result of the key event.
	 */
	@AccessOnDependencyThread
	private fun onKeyDown(keyCode: Int) =
			if (!this.isCollapsed && keyCode == KeyEvent.KEYCODE_BACK)
				/**
				 * While the panel is not collapsed, key down of back is consumed so the activity
				 * does not act on it.
				 */
				KeyEventResult.HANDLED
			else
				KeyEventResult.IGNORE


	/**
	 * Called when user released certain key.
	 * @param keyCode Key code.
	 * @return Handling result of the key event.
	 */
	@AccessOnDependencyThread
	private fun onKeyUp(keyCode: Int): KeyEventResult {
		// Releasing back on an expanded panel schedules the collapse. In the other states back is
		// not handled here.
		if (this.isExpanded && keyCode == KeyEvent.KEYCODE_BACK) {
			this.collapseOperation.schedule()
			return KeyEventResult.HANDLED
		}
		return KeyEventResult.IGNORE
	}


	/**
	 * Called when moving gesture stopped.
	 */
	@AccessOnDependencyThread
	internal fun onMovingGestureStopped() {
		// reset flag
		this.isMovingGestureCanceled = false

		// check state
		if (!this.isDragging)
			// The cancel flag is cleared for the next gesture first. After that, only a drag in
			// progress needs to settle.
			return

		// On release, a velocity of 0 or more expands in the remaining share of 400 ms, for
		// example 120 ms at progress 0.7, and a negative velocity collapses in progress * 400 ms,
		// for example 280 ms.
		if (FEATURE_TRACK_STATE.isTrue) {
			Log.t(TAG, "onMovingGestureStopped() - Last velocity: $lastScrollingVelocity")
		}

		// adjust position
		if (lastScrollingVelocity >= 0) {
			// expand panel
			this.expandInternal(((1 - this[CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS]) * MAX_EXPANDING_DURATION).roundToLong())
		} else {
			// collapse panel
			this.collapseInternal(((this[CaptureModesPanel.PROP_LINEAR_EXPANDING_PROGRESS] * MAX_EXPANDING_DURATION)).roundToLong())
		}
		// Both values are reset, so the next scroll sequence must start through startDragging
		// again.
		this.lastScrollingTime = 0
		this.lastScrollingVelocity = 0f
	}


	/**
	 * Called when single tap gesture occurred.
	 * @return Handling result of the gesture.
	 */
	@AccessOnDependencyThread
	internal fun onSingleTapUp(): GestureResult {
		// Taps while the panel is moving are consumed without effect, a tap on the expanded panel
		// schedules a collapse, and taps on a collapsed panel are passed on.
		return when (this.state) {
			CaptureModesPanel.State.EXPANDING,
			CaptureModesPanel.State.COLLAPSING,
			CaptureModesPanel.State.DRAGGING -> GestureResult.HANDLED
			CaptureModesPanel.State.EXPANDED -> {
				this.collapseOperation.schedule()
				GestureResult.HANDLED
			}
			else -> GestureResult.IGNORE
		}
	}


	/**
	 * Called when update UI.
	 * @param updateFlags Update flags.
	 */
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// Every set bit runs its updater, in this fixed order, within one call.
		if ((updateFlags and UI_UPDATE_FLAG_ITEMS) != 0L)
			this.updateItems()
		if ((updateFlags and UI_UPDATE_FLAG_ITEM_SELECTIONS) != 0L)
			this.updateItemSelections()
		if ((updateFlags and UI_UPDATE_FLAG_VISIBILITY) != 0L)
			this.updateVisibility()
		if ((updateFlags and UI_UPDATE_FLAG_PANEL_ARROW_VISIBILITY) != 0L)
			this.updatePanelArrowVisibility()
		if ((updateFlags and UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING) != 0L)
			// The recording flag is served by updatePanelPosition, which shifts the container
			// while recording.
			this.updatePanelPosition()

		// call super
		super.onUpdateUI(updateFlags)
	}


	/**
	 * Select [CaptureModeItemViewHolder] id for its corresponding [CaptureMode].
	 */
	@AccessOnDependencyThread
	private fun selectItemViewId(captureMode: CaptureMode): Int? = when (captureMode) {
		is BokehCaptureMode -> R.id.capture_modes_panel_item_bokeh
		is ManualCaptureMode -> R.id.capture_modes_panel_item_manual
		is NightCaptureMode -> R.id.capture_modes_panel_item_night
		is PanoramaCaptureMode -> R.id.capture_modes_panel_item_panorama
		is PhotoCaptureMode -> R.id.capture_modes_panel_item_photo
		is QuickSnapshotCaptureMode -> R.id.capture_modes_panel_item_quick_snapshot
		is SlowMotionCaptureMode -> R.id.capture_modes_panel_item_slowmotion
		is TimeLapseCaptureMode -> R.id.capture_modes_panel_item_timelapse
		is VideoCaptureMode -> R.id.capture_modes_panel_item_video
		else -> null
	}


	/**
	 * Start dragging capture modes panel.
	 * @param dx Distance moved on Y-axis.
	 */
	@AccessOnDependencyThread
	private fun startDragging(dx: Float): Boolean {
		// check state
		val lastState = this.state
		// A drag may begin from COLLAPSED only while the capture UI is enabled. From EXPANDED it
		// may always begin.
		when (lastState) {
			CaptureModesPanel.State.COLLAPSED -> {
				if (!this.isCaptureUIEnabled)
					return false
			}
			CaptureModesPanel.State.EXPANDED -> {}
			else -> return false
		}

		if (this.captureModeList.isEmpty()) {
			Log.e(TAG, "startDragging() - No capture modes")
			return false
		}
		if (FEATURE_TRACK_STATE.isTrue) {
			Log.t(TAG, "startDragging() - Distance: $dx")
		}

		// update state
		this.lastScrollingTime = SystemClock.elapsedRealtime()
		// lastScrollingTime is set first so the first scroll in DRAGGING can compute a velocity.
		// onExpanding runs only when the drag opens a collapsed panel.
		if (this.setReadOnly(CaptureModesPanel.PROP_STATE, CaptureModesPanel.State.DRAGGING)) {
			if (lastState == CaptureModesPanel.State.COLLAPSED) {
				this.onExpanding()
			}
		}
		else {
			// If the state cannot be set to DRAGGING, the drag is refused and the scroll is passed
			// on.
			Log.w(TAG, "startDragging() - Interrupted")
			return false
		}

		// move panel
		this.movePanelBy(dx)

		// succeeded
		return true
	}


	/**
	 * Update items of panel.
	 */
	@AccessOnDependencyThread
	private fun updateItems() {
		// check state
		if (!this.isRunningOrInitializing)
			// Nothing is rebuilt while the component is not running, or before the manager, its
			// list of modes or the grid are available.
			return

		// check capture mode manager
		val captureModeManager = this.captureModeManager ?: return
		val captureModes = captureModeManager[CaptureModeManager.PROP_CAPTURE_MODES] ?: return

		// check capture mode panel
		val panelGrid = this.panel_grid ?: return
		// A set allows quick checks of which modes are still available.
		val captureModeSet = HashSet<CaptureMode>(captureModes)

		// remove unavailable capture modes
		for (i in this.captureModeList.size - 1 downTo 0) {
			// Walking backward keeps the earlier indices valid after removeAt.
			val captureMode = this.captureModeList[i]
			if (!captureModeSet.contains(captureMode)) {
				Log.d(TAG, "updateItems() - Remove $captureMode at $i")
				// The name callback is removed so that a mode no longer shown cannot change a
				// label.
				captureMode.removeCallback(CaptureMode.PROP_DISPLAY_NAME, this.captureModeDisplayNameChangedCB)
				this.captureModeList.removeAt(i)
				this.captureModeItemViewHolders.remove(captureMode)?.let { viewHolder ->
					panelGrid.removeView(viewHolder.view)
					// The view of the removed mode leaves both the grid and the views that rotate
					// with the device.
					this.removeAutoRotateView(viewHolder.view)
				}
			}
		}

		// add available view holders
		for (captureMode in captureModeSet) {
			// Modes that already have a holder keep their view, so only new modes are inflated.
			if (captureMode in this.captureModeItemViewHolders)
				continue
			val viewHolder = CaptureModeItemViewHolder(panelGrid, captureMode)
			// A missing key makes binarySearch return -(insertion point) - 1, and inv() turns that
			// into the insertion point, for example -3 into 2. The list stays sorted whatever the
			// iteration order of the set.
			var index = this.captureModeList.binarySearch(captureMode, CaptureModeComparators.DEFAULT_ASC)
			if (index < 0)
				index = index.inv()
			Log.d(TAG, "updateItems() - Add $captureMode at $index")
			// Each new mode gets the name callback so that its label follows later renames.
			captureMode.addCallback(CaptureMode.PROP_DISPLAY_NAME, this.captureModeDisplayNameChangedCB)
			this.captureModeList.add(index, captureMode)
			this.captureModeItemViewHolders[captureMode] = viewHolder
			panelGrid.addView(viewHolder.view)
			this.addAutoRotateView(viewHolder.view)
		}
		Log.d(TAG, "updateItems() - Capture modes: ${this.captureModeList}")

		// arrange grid
		this.ensurePanelGridCells()
		// Items are placed row by row in list order. With 3 columns and 5 modes the cells are
		// (0,0), (1,0), (2,0), (0,1), (1,1), and gridRow ends at 1.
		var gridColumn = 0
		var gridRow = 0
		val gridColumnCount = panelGrid.columnCount
		for (i in 0 until this.captureModeList.size) {
			val itemViewHolder = this.getItemViewHolder(this.captureModeList[i])
			// Only modes that have a holder get a cell, and the cast relies on the grid-typed
			// layout params made at inflation.
			if (itemViewHolder != null) {
				(itemViewHolder.view.layoutParams as GridLayout.LayoutParams).also { param ->
					param.columnSpec = GridLayout.spec(gridColumn++, 1)
					param.rowSpec = GridLayout.spec(gridRow, 1)
				}
				// When a row is full, the column wraps to 0 and the next row begins. A row filled
				// exactly therefore leaves gridRow pointing at a new, empty row.
				if (gridColumn >= gridColumnCount) {
					gridColumn = 0
					++gridRow
				}
			}
		}

		// add settings button
		if (this.settingsItemViewHolders == null
				&& !this.isServiceMode
				&& !this.isSecureMode
				&& FEATURE_ENABLE_SETTINGS_BUTTON.isTrue) {
			// The settings item is created at most once, only outside service and secure modes and
			// only when its feature is on.
			val viewHolder = SettingsItemViewHolder(panelGrid)
			panelGrid.addView(viewHolder.view)
			this.addAutoRotateView(viewHolder.view)
			this.settingsItemViewHolders = viewHolder
		}

		// put settings button to last column
		this.settingsItemViewHolders?.let { viewHolder ->
			(viewHolder.view.layoutParams as GridLayout.LayoutParams).also { param ->
				param.columnSpec = GridLayout.spec(gridColumnCount - 1, 1)
				// The settings item takes the last column of the row gridRow points to: (2,1) in
				// the 5-mode example, or (2,2) with 6 modes, a row that the extra cell from
				// ensurePanelGridCells provides.
				param.rowSpec = GridLayout.spec(gridRow, 1)
			}
		}

		// request layout
		panelGrid.requestLayout()

		// collapse
		if (this.isPanelReady)
			// A rebuild collapses a ready panel at once, marks it not ready and posts
			// initializePanelPosition, because the new grid can change the height of the container
			// and so the collapsed offset.
			this.collapseInternal(0L)
		this.isPanelReady = false
		this.dispatcher.post { this.initializePanelPosition() }

		// schedule update
		this.scheduleUpdateUI(UI_UPDATE_FLAG_ITEM_SELECTIONS or UI_UPDATE_FLAG_PANEL_ARROW_VISIBILITY)
	}


	/**
	 * Update selections of items according to selected Capture mode.
	 */
	@AccessOnDependencyThread
	private fun updateItemSelections() {
		// Selection is compared by identity with the manager's current mode. With no manager, or
		// no current mode, every item becomes unselected.
		val selectedCaptureMode = this.captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE)

		for (itemViewHolder in this.captureModeItemViewHolders.values) {
			val isSelected = (itemViewHolder.captureMode === selectedCaptureMode)
			itemViewHolder.displayName?.isSelected = isSelected
			itemViewHolder.iconBackground?.isSelected = isSelected
			itemViewHolder.icon?.isSelected = isSelected
		}
	}


	/**
	 * Update visibility of panel arrow.
	 */
	@AccessOnDependencyThread
	private fun updatePanelArrowVisibility() {
		// The arrow is shown only with more than one mode, the same condition under which
		// onGestureScroll allows dragging.
		this.panel_arrow?.visibility = if (this.captureModeList.size > 1) View.VISIBLE else View.GONE
	}

	/**
	 * Update video capture UI to adjust position of panel.
	 */
	@AccessOnDependencyThread
	private fun updatePanelPosition() {
		val panelContainer = this.panel_container ?: return
		when (this.videoCaptureController.captureState) {
			CaptureState.STARTING -> {
				// When recording starts in a media type other than photo, the container is shifted
				// down by the styled offset, once, from wherever it currently is.
				if (!this.isPanelAnimatedForVideoRecording && this.mediaType != MediaType.PHOTO) {
					this.isPanelAnimatedForVideoRecording = true
					panelContainer.animate()
							.translationY(panelContainer.translationY + this.obtainStyledDimensionPixels(R.attr.captureModesPanelVideoRecordingTranslationY, 0))
							.setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
							.setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225))
							.start()
				}
			}
			CaptureState.STOPPING,
			CaptureState.UNAVAILABLE,
			CaptureState.PREPARING,
			CaptureState.RELEASING,
			CaptureState.READY -> {
				// When recording ends or capture is unavailable, a shifted container animates back
				// to the collapsed offset and the flag is cleared.
				if (this.isPanelAnimatedForVideoRecording) {
					this.isPanelAnimatedForVideoRecording = false
					panelContainer.animate()
							.translationY(this.panel_translation_when_collapsed)
							.setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
							.setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225))
							.start()
				}
			}
			else -> {}
		}
	}


	/**
	 * Update visibility of UI for video recording.
	 */
	@AccessOnDependencyThread
	private fun updateVisibility() {
		val baseView = this.baseView ?: return
		var isVisible: Boolean
		var isAnimated = true
		// In video mode the panel is shown at once while the zoom control's panel is expanded,
		// faded in when capture is stopping, unavailable, preparing, releasing or ready, and
		// hidden otherwise; for other media types it is always visible.
		when (this.mediaType) {
			MediaType.VIDEO -> {
				if (this.zoomControl?.get(ZoomControl.PROP_IS_PANEL_EXPANDED) == true) {
					isVisible = true
					isAnimated = false
				} else {
					when (this.videoCaptureController.captureState) {
						CaptureState.STOPPING,
						CaptureState.UNAVAILABLE,
						CaptureState.PREPARING,
						CaptureState.RELEASING,
						CaptureState.READY -> isVisible = true
						else -> isVisible = false
					}
				}
			}
			else -> {
				isVisible = true
			}
		}
		// update visibility
		if (isVisible) {
			// Showing acts only on a change of state: it fades in over 600 ms from alpha 0, or
			// appears at full alpha with any running fade cancelled.
			if (!this.isBaseViewAnimatedForVideoRecording) {
				this.isBaseViewAnimatedForVideoRecording = true
				baseView.visibility = View.VISIBLE
				if (isAnimated) {
					baseView.alpha = 0f
					baseView.animate().alpha(1f).setDuration(600).start()
				} else {
					baseView.alpha = 1f
					baseView.animate().cancel()
				}
			}
		} else {
			if (this.isBaseViewAnimatedForVideoRecording) {
				this.isBaseViewAnimatedForVideoRecording = false
				// Hiding fades out over 300 ms and then sets the view to GONE, so it stops taking
				// up layout and touches.
				baseView.animate().alpha(0f).setDuration(300)
						.withEndAction { baseView.visibility = View.GONE }
						.start()
			}
		}
	}


	/**
	 * Display name changed callback for [CaptureMode].
	 */
	private val captureModeDisplayNameChangedCB = object : PropertyChangedCallback<String> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<String>, args: PropertyChangeEventArgs<String>) {
			// The source is the capture mode whose name changed. The update is skipped if that
			// mode no longer has a holder.
			this@CaptureModesPanelImpl.getItemViewHolder(source as CaptureMode)?.let { holder ->
				holder.displayName?.apply {
					// The new name falls back to the simple class name when it is null or blank,
					// and the content description is then copied from the label.
					text = args.newValue.let { newName ->
						if (newName?.isNotBlank() == true) newName
						else holder.captureMode.javaClass.simpleName
					}
				}
				holder.iconBackground?.apply {
					this.contentDescription = holder.displayName?.text
				}
			}
		}
	}

}
