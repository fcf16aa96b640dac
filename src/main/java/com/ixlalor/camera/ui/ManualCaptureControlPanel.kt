/*
 * Implements a camera's manual-capture panel: a row of item buttons for white balance, exposure
 * compensation, exposure time, sensitivity and focus, plus one expandable knob per mode stacked in
 * a shared container. Tapping an item goes through setControlMode, which collapses the previous
 * knob, expands the chosen one and slides the item row away; knob state changes flow back through
 * onKnobStateChangedListener to animate the indicator arrow and text. Assigning camera hands it to
 * every knob and registers property callbacks that refresh item labels through
 * updateControlItemValues. Layout, show and item refresh work goes through
 * UniqueDispatcherOperation instances bound to the creating thread's dispatcher, and show/hide
 * insist on the main thread.
 */
package com.ixlalor.camera.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.activeColorTemperature
import com.ixlalor.camera.next.hardware.ev
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureTime
import com.ixlalor.camera.next.hardware.exposureTimeNsToString
import com.ixlalor.camera.next.hardware.requestedColorTemperature
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.next.hardware.requestedFocusDistance
import com.ixlalor.camera.next.hardware.requestedSensitivity
import com.ixlalor.camera.next.hardware.sensitivity
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.camera.widget.manual.ColorTemperatureKnobView
import com.ixlalor.camera.widget.manual.ExposureCompensationKnobView
import com.ixlalor.camera.widget.manual.ExposureTimeKnobView
import com.ixlalor.camera.widget.manual.FocusKnobView
import com.ixlalor.camera.widget.manual.SensitivityKnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.widget.ViewUtils

/**
 * Built only from XML, since the sole constructor takes a Context and an AttributeSet; everything
 * else is wired up in init.
 */
class ManualCaptureControlPanel(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

	companion object {
		private val TAG = ManualCaptureControlPanel::class.java.simpleName
		/**
		 * Selected and default icons share full opacity, so a selected item differs only by bold
		 * text, while disabled items drop to 0.4.
		 */
		private const val ICON_DEFAULT_ALPHA = 1.0F
		private const val ICON_DISABLED_ALPHA = 0.4F
		private const val ICON_SELECTED_ALPHA = 1.0F
		private const val DURATION_HIDE_PANEL = 300L
		private const val DURATION_ITEM_CONTAINERS = 300L
		private const val DURATION_SHOW_PANEL = 300L
		/**
		 * Bit flags for show and hide, combinable with or; for example 3 gives an animated show
		 * that leaves the knobs as they are.
		 */
		const val FLAG_ANIMATION = 1
		const val FLAG_IGNORE_COLLAPSING_KNOB_VIEW = 2
	}

	/**
	 * Wraps one item button and restyles it whenever any of its four properties is assigned, so
	 * callers just set state and never touch the views directly.
	 */
	private inner class ItemViewHolder(val container: View, val imageView: ImageView, val textView: TextView) {
		var isSelected: Boolean = false
			set(value) {
				field = value
				updateStyle()
			}
		var isAuto: Boolean = true
			set(value) {
				field = value
				updateStyle()
			}
		var isEnabled: Boolean = true
			set(value) {
				field = value
				updateStyle()
			}
		var text: CharSequence?
			get() = textView.text
			set(value) {
				textView.text = value
				updateStyle()
			}

		init {
			updateStyle()
		}

		/**
		 * Precedence is disabled, then selected, then manual versus auto; a disabled item ignores
		 * isSelected and isAuto entirely, and a selected item gets bold text whether or not its
		 * value is manual.
		 */
		private fun updateStyle() {
			// Disabling the container also blocks its click listener, so a disabled mode cannot be
			// opened from its item.
			if (!isEnabled) {
				container.isEnabled = false
				imageView.alpha = ICON_DISABLED_ALPHA
				textView.alpha = ICON_DISABLED_ALPHA
				imageView.isSelected = false
				textView.setTextAppearance(R.style.ManualModeKnobText)
				container.setBackgroundResource(R.drawable.manual_item_background)
				return
			}
			container.isEnabled = true
			// The background is set on every branch because the manual branch swaps it and a later
			// restyle has to put the plain one back.
			if (isSelected) {
				imageView.alpha = ICON_SELECTED_ALPHA
				textView.alpha = ICON_SELECTED_ALPHA
				imageView.isSelected = false
				textView.setTextAppearance(R.style.ManualModeKnobTextBold)
				container.setBackgroundResource(R.drawable.manual_item_background)
			} else {
				imageView.alpha = ICON_DEFAULT_ALPHA
				textView.alpha = ICON_DEFAULT_ALPHA
				container.setBackgroundResource(R.drawable.manual_item_background)
				if (isAuto) {
					imageView.isSelected = false
					textView.setTextAppearance(R.style.ManualModeKnobText)
				} else {
					// Manually set values are highlighted
					imageView.isSelected = true
					textView.setTextAppearance(R.style.ManualModeKnobTextTinted)
					container.setBackgroundResource(R.drawable.manual_item_background_selected)
				}
			}
		}
	}
	enum class Alignment {
		BOTTOM,
		TOP
	}
	enum class ControlMode {
		COLOR_TEMPERATURE,
		EXPOSURE_COMPENSATION,
		EXPOSURE_TIME,
		FOCUS,
		SENSITIVITY
	}
	/**
	 * Tracks the item row's slide animation so repeated collapse or expand requests while one is
	 * running do not restart it.
	 */
	private enum class UIState {
		CLOSED,
		CLOSING,
		OPENED,
		OPENING;
	}

	/**
	 * Null means no knob is open; written only by setControlMode and exposed read-only through
	 * controlMode.
	 */
	private var _controlMode: ControlMode? = null
	/**
	 * Active values (measured color temperature, exposure time, sensitivity) can change every
	 * frame, so this callback schedules a refresh with a 200 argument instead of refreshing inline
	 * as the requested-value callback does.
	 */
	private val activeCameraChangedCallback: PropertyChangedCallback<Any?> = PropertyChangedCallback { source, key, args -> this.updateControlItemValuesOperation.schedule(200L) }
	private val autoStateDrawable: Drawable
	/**
	 * Filled only for items whose container exists in the inflated layout, so every lookup by mode
	 * is null-safe and silently skips missing items.
	 */
	private val controlItemViewHolders = HashMap<ControlMode, ItemViewHolder>()
	private var itemsContainer: View? = null
	private var itemsContainerUiState: UIState = UIState.CLOSED
	private lateinit var knobViewContainer: RelativeLayout
	private var knobViewIndicatorArrow: View? = null
	private var knobViewIndicatorText: TextView? = null
	/**
	 * Holds one knob per ControlMode, all added to knobViewContainer in init; only the knob of the
	 * current mode is meant to be expanded.
	 */
	private val knobViews = HashMap<ControlMode, CameraKnobView<*>>()
	var knobViewState: KnobView.State = KnobView.State.COLLAPSED
		/**
		 * The listener receives old and new state on every assignment, including when both are
		 * equal.
		 */
		private set(value) {
			val oldValue = field
			field = value
			knobViewStateChangedListener?.invoke(oldValue, value)
		}
	/**
	 * Each layout property only schedules updateLayout, so setting alignment and both margins back
	 * to back is applied in one layout pass once the operation runs.
	 */
	@AccessOnDependencyThread
	var marginBottom: Int = 0
		set(value) {
			updateLayoutOperation.schedule()
			field = value
		}
	@AccessOnDependencyThread
	var marginTop: Int = 0
		set(value) {
			updateLayoutOperation.schedule()
			field = value
		}
	/**
	 * Requested values change only when the user or code sets them, so labels are refreshed at
	 * once through invoke.
	 */
	private val requestedCameraChangedCallback: PropertyChangedCallback<Any?> = PropertyChangedCallback { source, key, args -> this.updateControlItemValuesOperation.invoke() }
	private val showPanelOperation: UniqueDispatcherOperation
	private val updateControlItemValuesOperation: UniqueDispatcherOperation
	private val updateLayoutOperation: UniqueDispatcherOperation
	@AccessOnDependencyThread
	var alignment: Alignment = Alignment.BOTTOM
		set(value) {
			updateLayoutOperation.schedule()
			field = value
		}
	var knobViewStateChangedListener: ((KnobView.State, KnobView.State) -> Unit)? = null
	/**
	 * The new camera is handed to the knobs first, then callbacks are added to it before being
	 * removed from the old one, and only then is the backing field replaced.
	 */
	var camera: Camera? = null
		set(value) {
			for ((_, knobView) in knobViews) {
				knobView.camera = value
			}
			val oldCamera = field
			// Each control interface is optional; a camera without focus control simply gets no
			// focus callback and its focus label is never updated.
			if (value != null) {
				value.asInterface(WhiteBalanceControlCamera::class.java)?.let { whiteBalanceCamera ->
					whiteBalanceCamera.addCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					whiteBalanceCamera.addCallback(WhiteBalanceControlCamera.PROP_ACTIVE_COLOR_TEMPERATURE, activeCameraChangedCallback as PropertyChangedCallback<Int>)
				}
				value.asInterface(ExposureControlCamera::class.java)?.let { exposureCamera ->
					exposureCamera.addCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					exposureCamera.addCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback as PropertyChangedCallback<Long>)
					exposureCamera.addCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					exposureCamera.addCallback(ExposureControlCamera.PROP_EXPOSURE_TIME, activeCameraChangedCallback as PropertyChangedCallback<Long>)
					exposureCamera.addCallback(ExposureControlCamera.PROP_SENSITIVITY, activeCameraChangedCallback as PropertyChangedCallback<Int>)
				}
				value.asInterface(FocusControlCamera::class.java)?.let { focusCamera ->
					focusCamera.addCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback as PropertyChangedCallback<Float>)
				}
			}
			// The same casts are used on removal as on registration, because removeCallback has to
			// receive the same callback object that addCallback was given.
			if (oldCamera != null) {
				oldCamera.asInterface(WhiteBalanceControlCamera::class.java)?.let { whiteBalanceCamera ->
					whiteBalanceCamera.removeCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					whiteBalanceCamera.removeCallback(WhiteBalanceControlCamera.PROP_ACTIVE_COLOR_TEMPERATURE, activeCameraChangedCallback as PropertyChangedCallback<Int>)
				}
				oldCamera.asInterface(ExposureControlCamera::class.java)?.let { exposureCamera ->
					exposureCamera.removeCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					exposureCamera.removeCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback as PropertyChangedCallback<Long>)
					exposureCamera.removeCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
					exposureCamera.removeCallback(ExposureControlCamera.PROP_EXPOSURE_TIME, activeCameraChangedCallback as PropertyChangedCallback<Long>)
					exposureCamera.removeCallback(ExposureControlCamera.PROP_SENSITIVITY, activeCameraChangedCallback as PropertyChangedCallback<Int>)
				}
				oldCamera.asInterface(FocusControlCamera::class.java)?.let { focusCamera ->
					focusCamera.removeCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback as PropertyChangedCallback<Float>)
				}
			}
			field = value
		}
	val controlMode: ControlMode?
		get() = _controlMode

	init {
		// All three operations are bound to the dispatcher current at construction, so they run on
		// the thread that created the view.
		showPanelOperation = UniqueDispatcherOperation(Dispatcher.current) {
			ViewUtils.setVisibility(this@ManualCaptureControlPanel, true, DURATION_SHOW_PANEL)
		}
		updateControlItemValuesOperation = UniqueDispatcherOperation(Dispatcher.current) { this.updateControlItemValues() }
		updateLayoutOperation = UniqueDispatcherOperation(Dispatcher.current) { this.updateLayout() }
		// Inflation has to come before any findViewById call, and every lookup after it tolerates
		// a missing id.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_manual_capture_control_panel, this)
		itemsContainer = findViewById(R.id.items_container)
		// The item row starts out treated as open, so the first animated collapse actually runs
		// instead of being skipped as already closed.
		itemsContainerUiState = UIState.OPENED
		findViewById<RelativeLayout>(R.id.knob_view_container)?.let {
			knobViewContainer = it
			// Every knob is created collapsed and reports state changes to
			// onKnobStateChangedListener, which drives knobViewState and the indicator.
			ColorTemperatureKnobView(context).let { view ->
				view.stateChangedListener = this::onKnobStateChangedListener
				view.collapse()
				knobViews[ControlMode.COLOR_TEMPERATURE] = view
				knobViewContainer.addView(view)
			}
			ExposureCompensationKnobView(context).let { view ->
				view.stateChangedListener = this::onKnobStateChangedListener
				view.collapse()
				knobViews[ControlMode.EXPOSURE_COMPENSATION] = view
				knobViewContainer.addView(view)
			}
			ExposureTimeKnobView(context).let { view ->
				view.stateChangedListener = this::onKnobStateChangedListener
				view.collapse()
				knobViews[ControlMode.EXPOSURE_TIME] = view
				knobViewContainer.addView(view)
			}
			FocusKnobView(context).let { view ->
				view.stateChangedListener = this::onKnobStateChangedListener
				view.collapse()
				knobViews[ControlMode.FOCUS] = view
				knobViewContainer.addView(view)
			}
			SensitivityKnobView(context).let { view ->
				view.stateChangedListener = this::onKnobStateChangedListener
				view.collapse()
				knobViews[ControlMode.SENSITIVITY] = view
				knobViewContainer.addView(view)
			}
		}
		findViewById<View>(R.id.indicator_arrow)?.let { knobViewIndicatorArrow = it }
		findViewById<TextView>(R.id.indicator_text)?.let { knobViewIndicatorText = it }
		// Each item is a toggle: tapping the item of the open mode closes it with
		// setControlMode(null), and tapping any other item switches to that mode.
		findViewById<View>(R.id.color_temperature_item_container)?.let { container ->
			val imageView = container.findViewById<ImageView>(R.id.color_temperature_item_image)
			val textView = container.findViewById<TextView>(R.id.color_temperature_item_text)
			controlItemViewHolders[ControlMode.COLOR_TEMPERATURE] = ItemViewHolder(container, imageView, textView)
			container.setOnClickListener {
				if (_controlMode == ControlMode.COLOR_TEMPERATURE)
					setControlMode(null)
				else
					setControlMode(ControlMode.COLOR_TEMPERATURE)
			}
		}
		findViewById<View>(R.id.exposure_compensation_item_container)?.let { container ->
			val imageView = container.findViewById<ImageView>(R.id.exposure_compensation_item_image)
			val textView = container.findViewById<TextView>(R.id.exposure_compensation_item_text)
			controlItemViewHolders[ControlMode.EXPOSURE_COMPENSATION] = ItemViewHolder(container, imageView, textView)
			container.setOnClickListener {
				if (_controlMode == ControlMode.EXPOSURE_COMPENSATION)
					setControlMode(null)
				else
					setControlMode(ControlMode.EXPOSURE_COMPENSATION)
			}
		}
		findViewById<View>(R.id.exposure_time_item_container)?.let { container ->
			val imageView = container.findViewById<ImageView>(R.id.exposure_time_item_image)
			val textView = container.findViewById<TextView>(R.id.exposure_time_item_text)
			controlItemViewHolders[ControlMode.EXPOSURE_TIME] = ItemViewHolder(container, imageView, textView)
			container.setOnClickListener {
				if (_controlMode == ControlMode.EXPOSURE_TIME)
					setControlMode(null)
				else
					setControlMode(ControlMode.EXPOSURE_TIME)
			}
		}
		findViewById<View>(R.id.focus_item_container)?.let { container ->
			val imageView = container.findViewById<ImageView>(R.id.focus_item_image)
			val textView = container.findViewById<TextView>(R.id.focus_item_text)
			controlItemViewHolders[ControlMode.FOCUS] = ItemViewHolder(container, imageView, textView)
			container.setOnClickListener {
				if (_controlMode == ControlMode.FOCUS)
					setControlMode(null)
				else
					setControlMode(ControlMode.FOCUS)
			}
		}
		findViewById<View>(R.id.sensitivity_item_container)?.let { container ->
			val imageView = container.findViewById<ImageView>(R.id.sensitivity_item_image)
			val textView = container.findViewById<TextView>(R.id.sensitivity_item_text)
			controlItemViewHolders[ControlMode.SENSITIVITY] = ItemViewHolder(container, imageView, textView)
			container.setOnClickListener {
				if (_controlMode == ControlMode.SENSITIVITY)
					setControlMode(null)
				else
					setControlMode(ControlMode.SENSITIVITY)
			}
		}
		// Two renderings of the same auto label, one with normal and one with bold text
		// appearance.
		val drawable = ShadowTextDrawable()
		drawable.setText(context.getString(R.string.manual_capture_control_auto))
		drawable.setTextAppearance(context, R.style.ManualModeKnobText)
		val boldDrawable = ShadowTextDrawable()
		boldDrawable.setText(context.getString(R.string.manual_capture_control_auto))
		boldDrawable.setTextAppearance(context, R.style.ManualModeKnobTextBold)
		// Shows the normal label when the view is not selected and the bold one when it is,
		// matching the text styles ItemViewHolder uses for unselected and selected items.
		autoStateDrawable = StateListDrawable().apply {
			addState(intArrayOf(-android.R.attr.state_selected), drawable)
			addState(SELECTED_STATE_SET, boldDrawable)
		}
		// Deferred rather than called directly, so alignment and margins are applied later through
		// the dispatcher.
		updateLayoutOperation.schedule()
	}

	/**
	 * Slides the item row down by its own height while fading it out, and is the counterpart of
	 * expandItemsContainer.
	 */
	@AccessOnDependencyThread private fun collapseItemsContainer(animation: Boolean = true) {
		this.itemsContainer?.let { container ->
			if (animation) {
				when (itemsContainerUiState) {
					UIState.CLOSING, UIState.CLOSED -> {}
					UIState.OPENING, UIState.OPENED -> {
						itemsContainerUiState = UIState.CLOSING
						// Cancelling first stops a running expand; its end action is skipped on
						// cancel, so the CLOSING state set just above is not overwritten with
						// OPENED.
						container.animate().cancel()
						container.animate().translationY(container.height.toFloat()).alpha(0f).setDuration(DURATION_ITEM_CONTAINERS)
							.withEndAction { itemsContainerUiState = UIState.CLOSED }
							.start()
					}
				}
			} else {
				container.alpha = 0f
				container.translationY = container.height.toFloat()
				itemsContainerUiState = UIState.CLOSED
			}
		}
	}

	/**
	 * Closing a knob always brings the item row back, using the same animation setting.
	 */
	@AccessOnDependencyThread private fun collapseKnobView(controlMode: ControlMode, animation: Boolean = true) {
		knobViews[controlMode]?.collapse(animation)
		expandItemsContainer(animation)
	}

	/**
	 * Collapses every knob and reopens the item row; a knob found still expanded also clears the
	 * current mode first.
	 */
	@AccessOnDependencyThread private fun collapseKnobViews(animation: Boolean = true) {
		for ((_, knobView) in knobViews) {
			if (knobView.isExpanded)
				setControlMode(null)
			knobView.collapse(animation)
		}
		expandItemsContainer(animation)
	}

	/**
	 * Restores the item row to its resting position, translation 0 and alpha 1, with the same
	 * state guards as collapseItemsContainer.
	 */
	@AccessOnDependencyThread private fun expandItemsContainer(animation: Boolean = true) {
		this.itemsContainer?.let { container ->
			if (animation) {
				when (itemsContainerUiState) {
					UIState.OPENING, UIState.OPENED -> {}
					UIState.CLOSING, UIState.CLOSED -> {
						itemsContainerUiState = UIState.OPENING
						container.animate().cancel()
						container.animate().translationY(0f).alpha(1f).setDuration(DURATION_ITEM_CONTAINERS)
							.withEndAction { itemsContainerUiState = UIState.OPENED }
							.start()
					}
				}
			} else {
				container.alpha = 1f
				container.translationY = 0f
				itemsContainerUiState = UIState.OPENED
			}
		}
	}

	/**
	 * Opening a knob always hides the item row, so the knob and the row are never both shown in
	 * their open form.
	 */
	@AccessOnDependencyThread private fun expandKnobView(controlMode: ControlMode, animation: Boolean = true) {
		knobViews[controlMode]?.expand(animation)
		collapseItemsContainer(animation)
	}

	/**
	 * Must be called on the main thread, or verifyAccess throws IllegalStateException.
	 */
	@AccessOnDependencyThread fun hide(flags: Int = 0) {
		verifyAccess()
		Log.v(TAG, "hide() - Flags : $flags")
		showPanelOperation.cancel()
		// Cancelling first keeps an animated show that is still pending from making the panel
		// visible again after this hide.
		ViewUtils.setVisibility(this, false, if ((flags and FLAG_ANIMATION) != 0) DURATION_HIDE_PANEL else 0L)
	}

	/**
	 * Returns null for a mode with no knob; otherwise it is whatever set the knob reports for its
	 * current camera.
	 */
	@AccessOnDependencyThread fun getControlModeSupportedValues(controlMode: ControlMode): Set<*>? {
		return knobViews[controlMode]?.supportedValues
	}

	/**
	 * Every knob shares this handler, so the panel's knobViewState always mirrors the knob that
	 * changed most recently.
	 */
	@AccessOnDependencyThread private fun onKnobStateChangedListener(knobView: KnobView, oldState: KnobView.State, newState: KnobView.State) {
		knobViewState = newState
		updateIndicator()
	}

	@AccessOnDependencyThread fun removeAllItemHViews() {
		controlItemViewHolders.clear()
		removeAllViews()
	}

	/**
	 * Clears only the bold selected styling; the current mode and the knob state stay as they are.
	 */
	@AccessOnDependencyThread fun resetAllItemsSelectedState() {
		for (mode in ControlMode.values()) {
			controlItemViewHolders[mode]?.isSelected = false
		}
	}

	/**
	 * Switching between two modes, such as FOCUS to SENSITIVITY, collapses the old knob at once
	 * and animates the new one open; closing with null animates the collapse so the item row
	 * slides back in smoothly.
	 */
	@AccessOnDependencyThread fun setControlMode(controlMode: ControlMode?) {
		val oldMode = _controlMode
		// With no previous mode there is no single knob to close, so every knob is collapsed
		// without animation instead.
		if (oldMode != null) {
			for (holder in controlItemViewHolders.values)
				holder.isSelected = false
			if (controlMode != null)
				collapseKnobView(oldMode, false)
			else
				collapseKnobView(oldMode, true)
		} else {
			collapseKnobViews(false)
		}
		// The new mode is stored only after the old knob is collapsed, because collapseKnobView
		// and collapseKnobViews can both lead back into this method.
		_controlMode = controlMode
		Log.d(TAG, "setControlMode() - Control mode : $controlMode")
		// The indicator text is copied from the item at once, so the knob shows the current value
		// before the next camera refresh arrives.
		_controlMode?.let { mode ->
			controlItemViewHolders[mode]?.isSelected = true
			knobViewIndicatorText?.text = controlItemViewHolders[mode]?.text
			expandKnobView(mode, true)
		}
	}

	/**
	 * Applies layout synchronously before visibility changes, so a changed alignment or margin is
	 * in place before the panel appears.
	 */
	@AccessOnDependencyThread fun show(flags: Int = 0) {
		verifyAccess()
		Log.v(TAG, "show() - Flags : $flags")
		updateLayout()
		// An animated show is scheduled with the same 300 ms value that is also used as the fade
		// duration, and hide cancels it if it has not run yet.
		if ((flags and FLAG_ANIMATION) != 0) {
			showPanelOperation.schedule(DURATION_SHOW_PANEL)
		} else {
			showPanelOperation.cancel()
			ViewUtils.setVisibility(this, true, 0L)
		}
		// Without FLAG_IGNORE_COLLAPSING_KNOB_VIEW every show closes any open knob with animation
		// and brings the item row back.
		if ((flags and FLAG_IGNORE_COLLAPSING_KNOB_VIEW) == 0)
			collapseKnobViews()
	}

	/**
	 * Reads the current camera's requested and active values and rewrites every item's label and
	 * auto flag, then copies the open mode's label to the indicator.
	 */
	@AccessOnDependencyThread private fun updateControlItemValues() {
		this.camera?.asInterface(WhiteBalanceControlCamera::class.java)?.let { whiteBalanceCamera ->
			val text = if (whiteBalanceCamera.requestedColorTemperature == 0) {
				if (whiteBalanceCamera.activeColorTemperature != 0)
					"${whiteBalanceCamera.activeColorTemperature}K"
				else
					context.getString(R.string.manual_capture_control_auto)
			} else {
				"${whiteBalanceCamera.requestedColorTemperature}K"
			}
			this.controlItemViewHolders[ControlMode.COLOR_TEMPERATURE]?.text = text
			this.controlItemViewHolders[ControlMode.COLOR_TEMPERATURE]?.isAuto = (whiteBalanceCamera.requestedColorTemperature == 0)
		}
		// Here null, not 0, marks an automatic exposure time or sensitivity.
		this.camera?.asInterface(ExposureControlCamera::class.java)?.let { exposureCamera ->
			// Exposure compensation only applies while exposure time or sensitivity is automatic
			this.controlItemViewHolders[ControlMode.EXPOSURE_COMPENSATION]?.isEnabled =
				(exposureCamera.requestedExposureTime == null || exposureCamera.requestedSensitivity == null)
			// Falls back from requested to measured to the auto string, so an automatic exposure
			// still shows the time the camera is actually using when one is known.
			val exposureTimeText = exposureCamera.requestedExposureTime?.let { it.exposureTimeNsToString() }
				?: exposureCamera.exposureTime?.let { it.exposureTimeNsToString() }
				?: context.getString(R.string.manual_capture_control_auto)
			this.controlItemViewHolders[ControlMode.EXPOSURE_TIME]?.text = exposureTimeText
			this.controlItemViewHolders[ControlMode.EXPOSURE_TIME]?.isAuto = (exposureCamera.requestedExposureTime == null)
			val sensitivityText = exposureCamera.requestedSensitivity?.toString()
				?: exposureCamera.sensitivity?.toString()
				?: context.getString(R.string.manual_capture_control_auto)
			this.controlItemViewHolders[ControlMode.SENSITIVITY]?.text = sensitivityText
			this.controlItemViewHolders[ControlMode.SENSITIVITY]?.isAuto = (exposureCamera.requestedSensitivity == null)
			// With both exposure time and sensitivity fixed, the label reads auto even when a
			// compensation value is stored, although isAuto below still follows only that value
			// being nonzero.
			val exposureCompensationText = if (exposureCamera.exposureCompensation != 0
				&& (exposureCamera.requestedExposureTime == null || exposureCamera.requestedSensitivity == null)) {
				String.format("%+.2f", exposureCamera.ev)
			} else {
				context.getString(R.string.manual_capture_control_auto)
			}
			this.controlItemViewHolders[ControlMode.EXPOSURE_COMPENSATION]?.text = exposureCompensationText
			this.controlItemViewHolders[ControlMode.EXPOSURE_COMPENSATION]?.isAuto = (exposureCamera.exposureCompensation == 0)
		}
		// NaN for the requested focus distance means autofocus; any number shows the manual label
		// rather than the distance itself.
		this.camera?.asInterface(FocusControlCamera::class.java)?.let { focusCamera ->
			val text = if (focusCamera.requestedFocusDistance.isNaN())
				context.getString(R.string.manual_capture_control_auto)
			else
				context.getString(R.string.manual_capture_control_manual)
			this.controlItemViewHolders[ControlMode.FOCUS]?.text = text
			this.controlItemViewHolders[ControlMode.FOCUS]?.isAuto = focusCamera.requestedFocusDistance.isNaN()
		}
		// Runs last so the indicator picks up the labels that were just written.
		updateIndicatorText()
	}

	/**
	 * The arrow appears as soon as a knob starts expanding, fades in once it is expanded and fades
	 * out while it collapses.
	 */
	@AccessOnDependencyThread private fun updateIndicator() {
		this.knobViewIndicatorArrow?.let { arrow ->
			when (knobViewState) {
				KnobView.State.COLLAPSED -> {
					arrow.animate().cancel()
					arrow.visibility = View.GONE
					arrow.alpha = 1f
				}
				KnobView.State.COLLAPSING -> {
					arrow.animate().cancel()
					arrow.animate().alpha(0f).setDuration(150L).start()
				}
				KnobView.State.EXPANDED -> {
					arrow.animate().cancel()
					arrow.animate().alpha(1f).setDuration(150L).start()
				}
				KnobView.State.EXPANDING -> {
					arrow.animate().cancel()
					arrow.visibility = View.VISIBLE
					arrow.alpha = 0f
				}
				else -> {}
			}
		}
		this.knobViewIndicatorText?.let { indicatorText ->
			val array = context.obtainStyledAttributes(intArrayOf(R.attr.manualCaptureControlIndicatorTextViewSize))
			// Hidden text sits half the attribute's size below its resting place; for example, 80
			// px gives 40f, and a missing attribute falls back to 100, giving 50f.
			val hiddenTranslationY = if (array != null) array.getDimensionPixelSize(0, 100).toFloat() / 2 else 100f
			// The indicator text is only shown while the knob is rotating
			when (knobViewState) {
				KnobView.State.COLLAPSED -> {
					indicatorText.animate().cancel()
					indicatorText.visibility = View.GONE
					indicatorText.scaleX = 1f
					indicatorText.scaleY = 1f
					indicatorText.alpha = 1f
					indicatorText.translationY = 0f
				}
				KnobView.State.EXPANDING -> {
					indicatorText.animate().cancel()
					indicatorText.visibility = View.VISIBLE
					indicatorText.scaleX = 0f
					indicatorText.scaleY = 0f
					indicatorText.alpha = 0f
					indicatorText.translationY = hiddenTranslationY
				}
				// Any state other than collapsed, expanding or rotating shrinks and fades the text
				// back toward its hidden offset.
				KnobView.State.ROTATING -> {
					indicatorText.animate().cancel()
					indicatorText.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
						.setDuration(150L).start()
				}
				else -> {
					indicatorText.animate().cancel()
					indicatorText.animate().alpha(0f).scaleX(0f).scaleY(0f).translationY(hiddenTranslationY)
						.setDuration(150L).start()
				}
			}
		}
	}

	/**
	 * Shows the label of the open mode's item, or clears the text when no mode is open.
	 */
	@AccessOnDependencyThread private fun updateIndicatorText() {
		this.knobViewIndicatorText?.let { indicatorText ->
			indicatorText.text = (controlItemViewHolders as Map<ControlMode?, ItemViewHolder>)[_controlMode]?.text
		}
	}

	/**
	 * Assumes the parent is a RelativeLayout; the opposite alignment rule is removed before the
	 * new one is added so the panel is never pinned to both edges.
	 */
	@AccessOnDependencyThread private fun updateLayout() {
		val params = layoutParams as RelativeLayout.LayoutParams
		when (alignment) {
			Alignment.TOP -> {
				params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			}
			Alignment.BOTTOM -> {
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			}
		}
		params.topMargin = marginTop
		params.bottomMargin = marginBottom
		requestLayout()
	}

	/**
	 * Compares against the main looper's thread, whatever dispatcher the operations were bound to.
	 */
	@AccessOnDependencyThread private fun verifyAccess() {
		if (Thread.currentThread() != Looper.getMainLooper().thread)
			throw IllegalStateException("Cross thread access")
	}
}
