/*
 * Shows a row of capture-mode names, lets a tap on one switch the camera mode, and slides and
 * recolors the row so the selected mode sits at the screen's horizontal center. Callbacks from the
 * capture mode manager, capture modes panel, filter panel and video capture controller call
 * scheduleUpdateUI with a single-bit flag, and onUpdateUI sends each set bit to one update method.
 * setupItems rebuilds one ItemViewHolder per preferred mode, and checkItemLayoutReady then polls
 * until the first item has a width, because the translation math needs measured view positions.
 * Panel visibility is recomputed from that readiness, the item list, the video recording state and
 * whether the target mode is among the preferred modes.
 */
package com.ixlalor.camera.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.state
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.capturemode.BokehCaptureMode
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.NightCaptureMode
import com.ixlalor.camera.capturemode.PanoramaCaptureMode
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.QuickSnapshotCaptureMode
import com.ixlalor.camera.capturemode.SlowMotionCaptureMode
import com.ixlalor.camera.capturemode.TimeLapseCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.Vibrator

import java.util.HashMap

/**
 * Component created through its Builder. Collaborators and views are looked up in
 * onCaptureUILayoutReady; until then the nullable members stay null and the update methods return
 * early.
 */
class CaptureModeIndicator private constructor(cameraActivity: CameraActivity)
	: CameraActivityComponent("Capture mode indicator", cameraActivity) {

	/**
	 * Component builder.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CaptureModeIndicator::class) {

		// Create component instance.
		override fun create(cameraActivity: CameraActivity): Component = CaptureModeIndicator(cameraActivity)
	}


	// Item view holder.
	internal inner class ItemViewHolder(container: ViewGroup, val captureMode: CaptureMode) {

		// Public members.
		val view: View
        /**
         * Same TextView as view; the item layout's root must be a TextView, or the cast in init
         * throws ClassCastException.
         */
        val displayNameView: TextView

        // Touch state.
        var isMovingTooFar = false
        /**
         * Touch-down coordinates in the view's own pixels, compared on each move against a
         * 20-pixel threshold.
         */
        var touchDownX = 0.0f
        var touchDownY = 0.0f

        // Constructor.
        init {
            // the view use to display name
            val displayNameTextView: TextView = LayoutInflater.from(container.context).inflate(
                    R.layout.layout_capture_mode_indicator_item, container,
                    false) as TextView
            this.displayNameView = displayNameTextView

            this.view = displayNameTextView
            displayNameTextView.tag = this
            // The name is read once here, so a later change of the mode's display name shows only
            // after setupItems rebuilds the items.
            displayNameTextView.text = this.captureMode[CaptureMode.PROP_DISPLAY_NAME]
            // The listener returns true for every event, so the view's own click handling never
            // runs and taps are recognized here instead.
            displayNameTextView.setOnTouchListener { view, event ->
                when (event.action) {
                    // A new gesture clears the drag flag left over from the previous one.
                    MotionEvent.ACTION_DOWN -> {
                        this.touchDownX = event.x
                        this.touchDownY = event.y
                        this.isMovingTooFar = false
                    }
                    MotionEvent.ACTION_MOVE -> if (!this.isMovingTooFar) {
                        // Either axis counts: down at x=100 then a move to x=125 gives 25 > 20, so
                        // the gesture becomes a drag and stays one until the next down.
                        if (Math.abs(event.x - this.touchDownX) > 20f
                            || Math.abs(event.y - this.touchDownY) > 20f)
                            this.isMovingTooFar = true
                    }
                    // CANCEL is treated like UP, so a cancelled gesture that stayed within 20
                    // pixels still switches mode; nothing happens while the window lacks focus.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> if (!this.isMovingTooFar && view.hasWindowFocus()) {
                        onItemClick(this)
                    }
                }
                true
            }
        }
	}


	/**
	 * Update flags are distinct single bits, so several can be ORed into one mask and tested
	 * independently in onUpdateUI.
	 */
	companion object {

		// Private constants.
		private const val UI_UPDATE_FLAG_BASE_VIEW_VISIBILITY = 0x100L
		private const val UI_UPDATE_FLAG_ITEMS = 0x200L
		private const val UI_UPDATE_FLAG_ITEMS_CONTAINER_ALPHA = 0x400L
		private const val UI_UPDATE_FLAG_ITEMS_CONTAINER_TRANSLATION = 0x800L
		private const val UI_UPDATE_FLAG_PANEL_VISIBILITY = 0x1000L
		private const val UI_UPDATE_FLAG_PANEL_POSITION = 0x2000L
		/**
		 * The video capture state callback always schedules this flag right after
		 * PANEL_VISIBILITY.
		 */
		private const val UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING = 0x4000L

		/// Animation interpolators
		private val INTERPOLATOR_INDICATOR_TRANSLATION_ANIMATION = DecelerateInterpolator(2f)
        /**
         * Shared by the text color fades and the background width animation, so they move in step.
         */
        private val INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION = PathInterpolator(0.4f, 0.0f, 0.3f, 1f)
		private val INTERPOLATOR_VIDEO_RECORDING_ANIMATION = DecelerateInterpolator(0.8f)

		// Private static fields
		private val FEATURE_INDICATOR_TRANSLATION_ANIMATION_DURATION = Feature.create("CaptureModeIndicator.IndicatorTranslationAnimationDuration")
		/**
		 * Animation durations come from Feature values; the translation duration is clamped to
		 * zero or more where used, and the recording duration falls back to 225 ms.
		 */
		private val FEATURE_VIDEO_RECORDING_ANIMATION_DURATION = Feature.create("CaptureModeIndicator.VideoRecordingAnimationDuration")
	}


	// Private members
	private val items = HashMap<CaptureMode, ItemViewHolder>()
	/**
	 * Wraps checkItemLayoutReady so it can be scheduled, rescheduled after a rebuild, and
	 * cancelled when the activity pauses.
	 */
	private val checkItemLayoutReadyOperation = UniqueDispatcherOperation(this, this::checkItemLayoutReady)
	private var baseView: View? = null
	private var captureModeManager: CaptureModeManager? = null
	private var captureModesPanel: CaptureModesPanel? = null
	/**
	 * The highlighted item. Set by checkItemLayoutReady and translateItemsTo, and used to fade the
	 * old item back to the unselected color.
	 */
	private var currentItem: ItemViewHolder? = null
	private var filterPanel: FilterPanel? = null
	private var indicatorBar: View? = null
    /**
     * True while the panel is moved out for recording; keeps the out and back animations from
     * running twice and hides the panel for video media.
     */
    private var isAnimatedForVideoRecording = false
    /**
     * False after every rebuild until the first child view has a nonzero width.
     */
    private var isItemLayoutReady = false
    private var itemBackground : ImageView? = null
	private var itemsContainer: ViewGroup? = null
    private var panel: View? = null
    /**
     * The three animators are kept so updateItemsContainerTranslation can cancel them; their
     * cancel listeners snap colors and width to the end values.
     */
    private var animatorBackground: Animator? = null
    private var animatorPrevious: Animator? = null
    private var animatorCurrent: Animator? = null

	// Calculate translation of item container.
	@AccessOnDependencyThread
	private fun calculateItemsContainerTranslation(): Float = captureModeManager?.let {
		// NaN when the manager or its current mode is missing; every caller skips the update on
		// NaN.
		it.captureMode?.let { captureMode ->
			calculateItemsContainerTranslation(captureMode)
		} ?: Float.NaN
	} ?: Float.NaN

	// Calculate translation of item container.
	@AccessOnDependencyThread
	private fun calculateItemsContainerTranslation(captureMode: CaptureMode): Float = itemsContainer?.let { container ->
		items[captureMode]?.run {
			// Example: screen width 1080, item left 600 and width 200 gives 540 − 700 = −160,
			// sliding the row 160 pixels left; the item's left is taken inside the container,
			// before any translation.
			val screenCenterX = screenSize.width.toFloat() / 2
			screenCenterX - (view.left.toFloat() + view.width.toFloat() / 2)
		} ?: Float.NaN
	} ?: Float.NaN

	// Check whether layout of item view is ready or not.
	@AccessOnDependencyThread
	private fun checkItemLayoutReady() {
		// check state
		if (this.isItemLayoutReady)
			// Once ready, further calls do nothing until setupItems clears the flag.
			return
		// Outside these states it returns without rescheduling; onActivityStateChanged schedules
		// it again on STARTING or RESUMING.
		when (this.cameraActivity.state) {
			BaseActivity.State.STARTING, BaseActivity.State.RESUMING, BaseActivity.State.RUNNING, BaseActivity.State.PAUSING -> {}
			else -> return
		}

		// get item view
		val container = this.itemsContainer ?: return
		// An empty container also returns without rescheduling; setupItems reschedules after
		// adding views.
		if (container.childCount <= 0)
			return
		val firstItemView = container.getChildAt(0)
		// Width 0 means the item is not laid out yet, so the check schedules itself again and
		// polls until layout completes.
		if (firstItemView.width <= 0) {
			Log.w(this.TAG, "checkItemLayoutReady() - Not ready, check later")
			this.checkItemLayoutReadyOperation.schedule()
			return
		}

		// update current item
		this.captureModeManager?.let {
			// Resolved only now, after a rebuild; stays null if the current mode is not among the
			// shown items.
			this.currentItem = this.items[it.captureMode]
		}

		// update state and UI
		Log.w(this.TAG, "checkItemLayoutReady() - Ready")
		// Readiness lets updatePanelVisibility show the panel, which then forces the first
		// translation.
		this.isItemLayoutReady = true
		this.scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)
	}

	/**
	 * Called when state of activity changes.
	 */
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// Super runs first; then a start or resume restarts polling if items are unmeasured.
		super.onActivityStateChanged(prevState, newState)
		when (newState) {
			BaseActivity.State.STARTING, BaseActivity.State.RESUMING -> {
				Log.d(this.TAG, "onActivityStateChanged() - state is $newState, isItemLayoutReady: ${this.isItemLayoutReady}")
				if (!this.isItemLayoutReady)
					this.checkItemLayoutReadyOperation.schedule()
				this.scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)
			}
			// A pause drops any pending poll; the state check in checkItemLayoutReady would stop
			// it anyway.
			BaseActivity.State.PAUSED -> this.checkItemLayoutReadyOperation.cancel()
			else -> {}
		}
	}

	/**
	 * Called when layout of capture UI is ready.
	 */
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// find components
		(this[Component.PROP_OWNER] as ComponentOwner).run {
			// find capture mode manager
			this.findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object: ComponentSearchCallback<Any> {
				// Each search callback stores the found component and registers listeners; the
				// three may arrive in any order, so every user of these fields checks for null.
				override fun onComponentFound(component: Any) {
					// set member
					component as CaptureModeManager
					captureModeManager = component

					// setup callbacks
					component.addCallback(CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH, object: PropertyChangedCallback<CaptureMode?> {
						// A non-null switch target slides the row there at once; null means the
						// switch ended, so the row slides to the manager's actual mode.
						override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureMode?>, e: PropertyChangeEventArgs<CaptureMode?>) {
							if (e.newValue != null) {
								scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)
								translateItemsTo(e.newValue!!)
							} else {
								captureModeManager?.captureMode?.let { captureMode ->
									scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)
									translateItemsTo(captureMode)
								}
							}
						}
					})
					// A new preferred list rebuilds every item view.
					component.addCallback(CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES, object: PropertyChangedCallback<List<CaptureMode>> {
						override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<CaptureMode>>, e: PropertyChangeEventArgs<List<CaptureMode>>) {
							scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS)
						}
					})
					// The first build happens here, since setupItems reads its list from this
					// manager.
					this@CaptureModeIndicator.scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS)
				}
			})

			// find capture mode panel
			this.findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object: ComponentSearchCallback<Any> {
				override fun onComponentFound(component: Any) {
					// set member
					component as CaptureModesPanel
					captureModesPanel = component

					// setup callbacks
					component.addCallback(CaptureModesPanel.PROP_TRANSLATION, object: PropertyChangedCallback<Float> {
						// The indicator panel follows the capture modes panel's vertical position
						// and fade.
						override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
							scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_POSITION)
						}
					})
				}
			})

			// Find filter panel
			this.findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java, object: ComponentSearchCallback<Any> {
				override fun onComponentFound(component: Any) {
					// set member
					component as FilterPanel
					filterPanel = component

					// setup callbacks
					component.addCallback(FilterPanel.PROP_EXPANDING_PROGRESS, object: PropertyChangedCallback<Float> {
						// The filter panel's expansion fades the items, background and bar.
						override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
							scheduleUpdateUI(UI_UPDATE_FLAG_ITEMS_CONTAINER_ALPHA)
						}
					})
				}
			})
		}

		// setup video capture controller
		videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object: PropertyChangedCallback<VideoCaptureController.CaptureState> {
			// Each recording state change rechecks visibility and then runs the move-out or
			// move-back animation.
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, e: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
				scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)
				scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING)
			}
		})

		// find views
		this.cameraActivity.findViewById<View>(R.id.capture_mode_indicator_base)?.let { baseView ->
			// find base view
			this.baseView = baseView

			// find panel and items container
			val panel = baseView.findViewById<View>(R.id.capture_mode_indicator_panel)
			// If the panel is missing, the container, background and bar stay null, and panel is
			// stored as null.
			if (panel != null) {
				this.itemsContainer = panel.findViewById(R.id.capture_mode_indicator_items_container)
                this.itemBackground = panel.findViewById(R.id.capture_mode_indicator_background)
				this.indicatorBar = panel.findViewById(R.id.capture_mode_indicator_bar)
			}
			this.panel = panel

			// update base view visibility
			this.scheduleUpdateUI(UI_UPDATE_FLAG_BASE_VIEW_VISIBILITY)
		}
	}

	// Called when one of items in indicator is clicked.
	@AccessOnDependencyThread
	internal fun onItemClick(item: ItemViewHolder) {
		// check capturing
		if (this.isCapturing)
			// Taps are ignored while capturing, and while the capture modes panel or filter panel
			// is expanded; a panel not yet found does not block.
			return

		// check capture mode panel
		val captureModesPanel = this.captureModesPanel
		if (captureModesPanel != null && !captureModesPanel.isCollapsed)
			return

		// check filter panel
		val filterPanel = this.filterPanel
		if (filterPanel != null && !filterPanel.isCollapsed)
			return

		// switch to capture mode
		Log.d(this.TAG, "onItemClick() - Capture mode: ${item.captureMode}")
		// Vibrates only on an accepted switch; a missing manager counts as failure and logs an
		// error.
		if (this.captureModeManager?.switchToCaptureMode(item.captureMode, CaptureModeManager.SwitchSource.CLICK_MODE_INDICATOR) == true)
			Vibrator.vibrate(this.cameraActivity, Vibrator.VIBRATE_SCENE_ID_SWITCH_MODE)
		else Log.e(this.TAG, "onItemClick() - Failed to switch to ${item.captureMode}")
	}

	/**
	 * Called on updating UI.
	 * @param updateFlags Flags to indicate type of UI to update.
	 */
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// update base view visibility
		if (updateFlags and UI_UPDATE_FLAG_BASE_VIEW_VISIBILITY != 0L)
			// Flags are tested in this fixed order, so with several bits set the items are rebuilt
			// before alpha, translation and visibility run on them.
			this.updateBaseViewVisibility()

		// setup items
		if (updateFlags and UI_UPDATE_FLAG_ITEMS != 0L)
			this.setupItems()

		// update items container alpha
		if (updateFlags and UI_UPDATE_FLAG_ITEMS_CONTAINER_ALPHA != 0L)
			this.updateItemsContainerAlpha()

		// update items container translation
		if (updateFlags and UI_UPDATE_FLAG_ITEMS_CONTAINER_TRANSLATION != 0L)
			this.updateItemsContainerTranslation()

		// update panel position
		if (updateFlags and UI_UPDATE_FLAG_PANEL_POSITION != 0L)
			// Position is applied before visibility, so a panel being shown already has its alpha
			// and offset.
			this.updatePanelPosition()

		// update panel visibility
		if (updateFlags and UI_UPDATE_FLAG_PANEL_VISIBILITY != 0L)
			this.updatePanelVisibility()

		// update panel position for video recording
		if (updateFlags and UI_UPDATE_FLAG_PANEL_VIDEO_RECORDING != 0L)
			this.updatePanelPositionForVideoRecording()

		// call super
		super.onUpdateUI(updateFlags)
	}

	// Select view ID of item for given capture mode, 0 if none.
	@AccessOnDependencyThread
	private fun selectItemViewId(captureMode: CaptureMode): Int {
		// The first matching branch wins; a mode type not listed gives 0, and the inflated view
		// keeps its layout ID.
		return 	when(captureMode) {
			is BokehCaptureMode -> R.id.capture_mode_indicator_bokeh
			is ManualCaptureMode -> R.id.capture_mode_indicator_manual
			is NightCaptureMode -> R.id.capture_mode_indicator_night
			is PanoramaCaptureMode -> R.id.capture_mode_indicator_panorama
			is PhotoCaptureMode -> R.id.capture_mode_indicator_photo
            is QuickSnapshotCaptureMode -> R.id.capture_mode_indicator_quick_snapshot
            is SlowMotionCaptureMode -> R.id.capture_mode_indicator_slowmotion
			is TimeLapseCaptureMode -> R.id.capture_mode_indicator_timelapse
            is VideoCaptureMode -> R.id.capture_mode_indicator_video
			else -> 0
		}
	}

	// Setup items
	@AccessOnDependencyThread
	private fun setupItems() {
		// check items container
		val container = this.itemsContainer ?: return

		// get preferred capture modes
		val captureModes = this.captureModeManager?.get(CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES) ?: listOf()

		Log.d(this.TAG, "setupItems() -  captureModes is empty: ${captureModes.isEmpty()}, items is empty: ${this.items.isEmpty()}")

		// clear items
		if (!items.isEmpty()) {
			Log.d(this.TAG, "setupItems() - Clear ${this.items.size} item(s)")
			// Every rebuild discards all holders and views, even when the new list equals the old
			// one.
			this.items.clear()
			container.removeAllViews()
		}

		// add items
		for (i in 0 until captureModes.size) {
			// List order becomes the child order in the container.
			val captureMode = captureModes[i]
			val item = ItemViewHolder(container, captureMode)

			// Set view id
			val viewId = selectItemViewId(captureMode)
			if( viewId != 0 ){
				item.view.id = viewId
			}

			// Keyed by mode, so a mode listed twice adds two views but keeps only the later holder
			// in the map.
			this.items[captureMode] = item
			container.addView(item.view)
			Log.d(this.TAG, "setupItems() - Add item [$i] for $captureMode")
		}

		// Set flag and reschedule task
		this.isItemLayoutReady = false
		this.checkItemLayoutReadyOperation.reschedule()

		// update UI
		this.scheduleUpdateUI(UI_UPDATE_FLAG_BASE_VIEW_VISIBILITY or UI_UPDATE_FLAG_PANEL_VISIBILITY)
	}

	// Translate to target item with animation.
	@AccessOnDependencyThread
	internal fun translateItemsTo(captureMode: CaptureMode) {
		// A negative configured duration becomes 0, making the slide and fades immediate.
		val duration = FEATURE_INDICATOR_TRANSLATION_ANIMATION_DURATION.getLong().coerceAtLeast(0L)
		// translate items
		this.itemsContainer?.let { container ->
			this.calculateItemsContainerTranslation(captureMode).let { translation ->
				if (!translation.isNaN()) {
					// The animation lock is held for the same duration as the slide.
					container.animate().translationX(translation).setDuration(duration).
							setInterpolator(INTERPOLATOR_INDICATOR_TRANSLATION_ANIMATION).start()
					this.acquireAnimationLock("CaptureModeIndicatorTranslation", AnimationHint.LIGHT_WEIGHT, duration)
				}
			}
		}

        val nextItem = this.items[captureMode]
        val prevItem = this.currentItem
        // Selecting the already highlighted item only slides the row; no color or background
        // animation starts.
        if( nextItem != prevItem) {
			prevItem?.run {
				// Animate color change on previous item
				val textView = displayNameView
				// Starts from the current text color, so an interrupted fade continues from where
				// it stopped.
				val animatorLast = ObjectAnimator.ofArgb(textView, "textColor", textView.textColors.defaultColor,
						onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text)).setDuration(duration)
				animatorLast.interpolator = INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION
				animatorLast.start()
				// If cancelled, the old item is set straight to the unselected color.
				animatorLast.addListener(object : Animator.AnimatorListener {
					override fun onAnimationCancel(animator: Animator) {
						Log.d(TAG, "translateItemsTo() - onAnimationCancel")
						textView.setTextColor(onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text))
					}

					override fun onAnimationEnd(animation: Animator) {}
					override fun onAnimationRepeat(animation: Animator) {}
					override fun onAnimationStart(animation: Animator) {}
				})
				// Stored so updateItemsContainerTranslation can cancel it.
				animatorPrevious = animatorLast
			}
            nextItem?.run {
                // Animate color change on next item
                val textView = displayNameView
                // Same fade as above but toward the selected color.
                val animatorNext = ObjectAnimator.ofArgb(textView, "textColor", textView.textColors.defaultColor,
                        onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text_select)).setDuration(duration)
                animatorNext.interpolator = INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION
                animatorNext.start()
                animatorNext.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {
                        Log.d(TAG, "translateItemsTo() - onAnimationCancel")
                        textView.setTextColor(onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text_select))
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
                animatorCurrent = animatorNext

                // Animate background change
                itemBackground?.let { imageView ->
					val animator = ValueAnimator.ofInt(imageView.layoutParams.width, textView.width).setDuration(duration)
					animator.interpolator = INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION
					animator.addUpdateListener { valueAnimator ->
						val value = valueAnimator.animatedValue
						// ofInt yields Int values; the check guards the assignment.
						if( value is Int ) {
							imageView.layoutParams.width = value
							imageView.requestLayout()
						}
					}
					animator.addListener(object: Animator.AnimatorListener {
						override fun onAnimationCancel(animator: Animator) {
							Log.d(TAG,"onAnimationCancel() - ")
							// Cancelling leaves the background at the selected text's full width.
							imageView.layoutParams.width = textView.width
							imageView.requestLayout()
						}
						override fun onAnimationEnd(animation: Animator) {}
						override fun onAnimationRepeat(animation: Animator) {}
						override fun onAnimationStart(animation: Animator) {}
					})
					animator.start()
					animatorBackground = animator
					Log.d(TAG,"translateItemsTo() - background width:"+imageView.layoutParams.width
							+", textView width :"+textView.width)
				}
            }
        }
		// If the mode has no item, currentItem becomes null and the next switch fades nothing out.
		this.currentItem = nextItem
	}


	// Update visibility of base view
	@AccessOnDependencyThread
	private fun updateBaseViewVisibility() {
		// Hidden with zero or one item, since there is nothing to choose between.
		this.baseView?.visibility = if (this.items.size <= 1) View.GONE else View.VISIBLE
	}

	// Update alpha value of items container.
	@AccessOnDependencyThread
	private fun updateItemsContainerAlpha() {
		// calculate alpha
		val alpha = Math.max(0.0f, 1 - (this.filterPanel?.expandingProgress ?: 0.0f) * 2)

        // Example: filter progress 0 gives alpha 1, 0.25 gives 0.5, and 0.5 or more gives 0.
        this.itemBackground?.alpha = alpha
        this.itemsContainer?.alpha = alpha
		this.indicatorBar?.alpha = alpha
	}

	// Update translation of items container
	@AccessOnDependencyThread
    private fun updateItemsContainerTranslation() {
		// Places the row on the current mode without animation; used when the panel becomes
		// visible.
		this.calculateItemsContainerTranslation().let { translation ->
			if (translation.isNaN())
				return
			// reset translation of items
			this.itemsContainer?.let { container ->
				container.animate().cancel()
				// The running slide is cancelled first so it cannot overwrite this position.
				container.translationX = translation
			}

			// reset state of animators
			this.animatorCurrent?.cancel()
			// Cancelling fires the cancel listeners, which snap colors and background width to
			// their end values before the explicit settings below.
			this.animatorPrevious?.cancel()
			this.animatorBackground?.cancel()

			// A missing manager looks up a null key, finds nothing, and leaves the items as they
			// are.
			this.items[this.captureModeManager?.captureMode]?.also { item ->
				// set text color
				item.displayNameView?.setTextColor(onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text_select))
				// set background width
				this.itemBackground?.run{ layoutParams?.run { width = item.displayNameView?.width ?: return } }
				this.itemBackground?.run { requestLayout() }
				// A different highlighted item is reset to the unselected color; currentItem
				// itself is not changed here.
				if (item != this.currentItem) {
					this.currentItem?.run {
						displayNameView?.setTextColor(onePlusCamera.context.getColor(R.color.capture_modes_indicator_item_text))
					}
				}
			}
		}
	}

	// Update vertical position of panel
	@AccessOnDependencyThread
	private fun updatePanelPosition() {
		// check panel
		val panel = this.panel ?: return

		// get 'capture modes panel'
		val capPanel = this.captureModesPanel
		// Follows the capture modes panel: expansion 0.25 gives alpha 0.75, and its translation is
		// copied directly.
		if (capPanel != null) {
			val prog = capPanel.expandingProgress
			panel.alpha = 1f - prog
			panel.translationY = capPanel.translation
		} else {
			// Without that panel, the position and alpha are reset.
			panel.alpha = 1f
			panel.translationY = 0f
		}
	}

	// Move panel out when video recording starts and back when it ends
	@AccessOnDependencyThread
	private fun updatePanelPositionForVideoRecording() {
		// check panel
		val panel = this.panel ?: return

		// animate
		when (this.videoCaptureController.captureState) {
			// When recording starts outside photo media, the panel moves down by a themed distance
			// and fades out, once per recording.
			VideoCaptureController.CaptureState.STARTING -> {
				if (!this.isAnimatedForVideoRecording && mediaType != MediaType.PHOTO) {
					this.isAnimatedForVideoRecording = true
					this.scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)


					// animate
                    val disY = obtainStyledDimensionPixels(R.attr.captureModesIndicatorVideoRecordingTranslationY, 0)
					// Adds to the current translationY, so an offset from updatePanelPosition is
					// kept while moving out.
					panel.animate()
						.translationY(panel.translationY + disY)
						.alpha(0f)
						.setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
						.setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225L))
						.start()
				}
			}
			// Any of these non-recording states returns the panel to translationY 0 and full
			// alpha; other states leave it where it is.
			VideoCaptureController.CaptureState.STOPPING, VideoCaptureController.CaptureState.UNAVAILABLE, VideoCaptureController.CaptureState.PREPARING, VideoCaptureController.CaptureState.RELEASING, VideoCaptureController.CaptureState.READY-> {
				if (this.isAnimatedForVideoRecording) {
					this.isAnimatedForVideoRecording = false
					this.scheduleUpdateUI(UI_UPDATE_FLAG_PANEL_VISIBILITY)

					// animate
					panel.animate()
						.translationY(0f)
						.alpha(1f)
						.setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
						.setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225L))
						.start()
				}
			}
			else -> {}
		}
	}

	// Update visibility of panel
	@AccessOnDependencyThread
	private fun updatePanelVisibility() {
		// get panel
		val panel = this.panel ?: return

		// check state
		var show = this.isItemLayoutReady && !this.items.isEmpty()
		// Requires measured items; video media hides only while moved out for recording, other
		// media hides while the video controller is capturing.
		if (show) {
			when (mediaType) {
				MediaType.VIDEO -> {
					if (this.isAnimatedForVideoRecording)
						show = false
				}
				else -> show = !this.videoCaptureController.isCapturing
			}
		}

		// check mode
		if (show) {
			// Shown only if the switch target, or the current mode when no switch is pending, is
			// in the preferred list; a missing manager hides it.
			show = this.captureModeManager?.let {
				val targetMode = it[CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH] ?: it.captureMode
				it[CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES].contains(targetMode)
			} == true
		}

		// INVISIBLE keeps the panel in layout, so item widths stay measured for later
		// translations.
		if (!show)
			panel.visibility = View.INVISIBLE
		else if (panel.visibility != View.VISIBLE) {
			// When the panel becomes visible, the row jumps to the current mode at once through a
			// forced translation update.
			this.show(panel)
			this.forceUpdateUI(UI_UPDATE_FLAG_ITEMS_CONTAINER_TRANSLATION)
		}
	}
}
