/*
 * Places hint views into three containers chosen by hint role, wrapping each temporary hint in its
 * own hidden FrameLayout so that only one temporary hint shows at a time. Hint events, rotation,
 * camera preview state, video capture state and the primary action panel's sub panel state each
 * request work by passing a bit flag to scheduleUpdateUI; onUpdateUI later tests those bits and
 * runs the visibility or margin update. The containers exist only between onCreateView and
 * onDeinitialize, so hints that arrive before the view exists are added in onCreateView. While the
 * sub panel is expanding or expanded, the panel stays hidden through a handle from hide(), which
 * is closed again when the sub panel collapses.
 */
package com.ixlalor.camera.ui.hint

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ManualCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.ActionPanel.PanelState
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.threading.DispatcherPriority

/**
 * Implementation of [TopHintPanel].
 */
class TopHintPanelImpl(activity : CameraActivity) : AbstractHintPanel("TopHintPanelImpl", activity), TopHintPanel {


	// Private members
	private var primaryActionPanel: ActionPanel? = null
	/**
	 * Holds the handle from hide() while the sub panel is expanding or expanded, so at most one
	 * hide request is held by this panel.
	 */
	private var hiddenHandle : Handle? = null
	private var hintsContainer : View? = null
	private var secondaryHintsContainer : LinearLayout? = null
	private var primaryHintsContainer : LinearLayout? = null
	private var topMostHintsContainer : LinearLayout? = null
	/**
	 * Temporary hints in non-increasing compareTo order of priority, with equal priorities kept in
	 * insertion order; the list is kept even while no view exists, so onCreateView can replay it.
	 */
	private val sortedTempHints = ArrayList<Hint>()
	/**
	 * Maps each temporary hint to the FrameLayout that wraps its view; entries are made only when
	 * the secondary container exists, and removeHintView takes them out.
	 */
	private val tempHintContainers = HashMap<Hint, ViewGroup>()


	/**
	 * [ComponentBuilder] to create [TopHintPanelImpl] instance.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, TopHintPanelImpl::class.java) {
		override fun create(cameraActivity: CameraActivity): TopHintPanelImpl {
			return TopHintPanelImpl(cameraActivity)
		}
	}

	/**
	 * Add hint view to corresponding container.
	 *
	 * @param hint Selected hint.
	 */
	private fun addHintView(hint: Hint) {
		// get host
		val host = when (hint.role) {
			Hint.Role.TOP_MOST -> topMostHintsContainer
			Hint.Role.NORMAL -> primaryHintsContainer
			Hint.Role.TEMPORARY -> secondaryHintsContainer
		}
		// With no view yet, or after onDeinitialize, the hint gets no view here; onCreateView adds
		// it once the containers exist.
		if (host == null) {
			return
		}

		// create view
		val view = when (hint.role) {
			Hint.Role.TEMPORARY -> {
				val frameLayout = FrameLayout(cameraActivity)
				frameLayout.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				// The wrapper starts GONE; updateTempHintContainerVisibilities alone decides which
				// wrapper becomes visible.
				frameLayout.visibility = View.GONE
				frameLayout.addView(hint.view)
				tempHintContainers[hint] = frameLayout
				frameLayout
			}
			else -> hint.view
		}

		// add to container
		host.addView(view)
		hint.notifyViewAdded()
	}


	// Attach camera.
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		// A preview state change can require a new top margin; onDetachFromCamera removes this
		// same callback object.
		camera?.addCallback(Camera.PROP_PREVIEW_STATE, previewStateChangedCallback)
		return super.onAttachToCamera(camera)
	}


	// Called when UI of capture UI layout ready.
	override fun onCaptureUILayoutReady() {
		super.onCaptureUILayoutReady()

		get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, object : ComponentSearchCallback<PrimaryActionPanel> {
			override fun onComponentFound(component: PrimaryActionPanel) {
				primaryActionPanel = component
				component.addCallback(ActionPanel.PROP_SUB_PANEL_STATE, object:PropertyChangedCallback<PanelState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PanelState>, event: PropertyChangeEventArgs<PanelState>) {
						scheduleUpdateUI(UI_UPDATE_FLAG_CONTAINER_VISIBILITY)
					}
				})
			}
		})

		//Listener if video is capturing -> update hint bar UI
		videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE,videoCaptureStateChangedCB)

	}


	// Called to create view.
	@AccessOnDependencyThread
	override fun onCreateView(parent: ViewGroup): View {
		// create view
		val view = LayoutInflater.from(cameraActivity).inflate(R.layout.layout_top_hint_panel, parent, false)

		// get containers
		hintsContainer = view.findViewById(R.id.hints_container)
		topMostHintsContainer = view.findViewById(R.id.top_most_hints_container)
		primaryHintsContainer = view.findViewById(R.id.primary_hints_container)
		secondaryHintsContainer = view.findViewById(R.id.secondary_hints_container)

		// add existing hints
		iterateHints { hint ->
			if (hint.role != Hint.Role.TEMPORARY) {
				// Temporary hints are skipped here and added by the loop below from
				// sortedTempHints, so their wrappers are created in priority order.
				addHintView(hint)
			}
		}
		for (tempHint in sortedTempHints) {
			addHintView(tempHint)
		}

		// schedule update
		forceUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)

		return view
	}


	// Detach from camera.
	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera) {
		camera?.removeCallback(Camera.PROP_PREVIEW_STATE, previewStateChangedCallback)
		super.onDetachFromCamera(camera)
	}


	// Called when de-initializing.
	@AccessOnDependencyThread
	override fun onDeinitialize() {
		// clear
		topMostHintsContainer?.removeAllViews()
		// Nulling each container makes addHintView and removeHintView return early until
		// onCreateView runs again.
		topMostHintsContainer = null
		primaryHintsContainer?.removeAllViews()
		primaryHintsContainer = null
		secondaryHintsContainer?.removeAllViews()
		secondaryHintsContainer = null
		sortedTempHints.clear()
		tempHintContainers.clear()

		// call super
		super.onDeinitialize()
	}


	// Called when hint added.
	@AccessOnDependencyThread
	override fun onHintAdded(hint: Hint) {
		// add view
		this.addHintView(hint)

		// add to list
		if (hint.role == Hint.Role.TEMPORARY) {
			// check priority
			val priority = hint.priority
			// Finds the insertion index by scanning from the end for the last hint whose priority
			// compares greater than or equal to the new one, and inserts after it; if none does,
			// index stays 0. With priorities 5, 3, 3: a new 3 stops at i=2 and goes to index 3,
			// after its equals; a new 4 stops at i=0 and goes to index 1.
			var index = 0
			for (i in sortedTempHints.size - 1 downTo 0) {
				if (sortedTempHints[i].priority.compareTo(priority) >= 0) {
					index = i + 1
					break
				}
			}

			// add to list
			sortedTempHints.add(index, hint)

			// need update UI
			scheduleUpdateUI(UI_UPDATE_FLAG_TEMP_HINT_CONTAINER_VISIBILITIES)
		}
	}


	// Called when hint removed.
	@AccessOnDependencyThread
	override fun onHintRemoved(hint: Hint) {

		// remove view
		this.removeHintView(hint)

		// remove from list
		if (hint.role == Hint.Role.TEMPORARY) {
			// Removing the hint can change which wrapper should show, so visibilities are
			// recomputed.
			sortedTempHints.remove(hint)
			scheduleUpdateUI(UI_UPDATE_FLAG_TEMP_HINT_CONTAINER_VISIBILITIES)
		}
	}


	// Called when hint state changed
	@AccessOnDependencyThread
	override fun onHintStateChanged(hint: Hint, state: Hint.State) {
		super.onHintStateChanged(hint, state)

		if (hint.role == Hint.Role.TEMPORARY) {
			// A temporary hint that becomes CLOSED must lose its slot, and reopening one can take
			// it back, so visibilities are recomputed.
			scheduleUpdateUI(UI_UPDATE_FLAG_TEMP_HINT_CONTAINER_VISIBILITIES)
		}
	}

	/**
	 * Called when rotation of UI changed.
	 */
	@AccessOnDependencyThread
	override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
		super.onRotationChanged(prevRotation, rotation)

		// Turn containers upside down in inverse portrait
		val rotationAngle = if (rotation == Rotation.INVERSE_PORTRAIT) 180f else 0f
		topMostHintsContainer?.rotation = rotationAngle
		primaryHintsContainer?.rotation = rotationAngle
		secondaryHintsContainer?.rotation = rotationAngle

		// schedule layout change
		scheduleUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)
	}


	// Called to update UI.
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// update UI
		if (updateFlags and UI_UPDATE_FLAG_CONTAINER_VISIBILITY != 0L) {
			// Each flag is tested on its own, so one call can run any mix of the three updates
			// before the base class handles its remaining flags.
			updateContainerVisibility()
		}
		if (updateFlags and UI_UPDATE_FLAG_TEMP_HINT_CONTAINER_VISIBILITIES != 0L) {
			updateTempHintContainerVisibilities()
		}
		if (updateFlags and UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN != 0L) {
			updateHintContainerMargin()
		}

		// call super
		super.onUpdateUI(updateFlags)
	}


	// Remove hint view from corresponding container.
	@AccessOnDependencyThread
	private fun removeHintView(hint: Hint) {
		// get host
		val host = when (hint.role) {
			Hint.Role.TOP_MOST -> topMostHintsContainer
			Hint.Role.NORMAL -> primaryHintsContainer
			Hint.Role.TEMPORARY -> secondaryHintsContainer
		}
		if (host == null) {
			return
		}

		// check temp hint
		val view = when (hint.role) {
			// For temporary hints the wrapper is taken out of the map; a hint that never got a
			// wrapper yields null and the method returns without touching the host.
			Hint.Role.TEMPORARY -> tempHintContainers.remove(hint)
			else -> hint.view
		} ?: return

		// remove view
		val index = host.indexOfChild(view)
		// notifyViewRemoved is sent only when the view was really a child of the host, which pairs
		// it with the earlier notifyViewAdded.
		if (index >= 0) {
			host.removeViewAt(index)
			hint.notifyViewRemoved()
		}
	}




	/**
	 * Update layout margin of hint container
	 */
	@AccessOnDependencyThread
	private fun updateHintContainerMargin(){
		// Camera? -> manual camera enabled? -> histogram enabled?
		val isShowHistogram = (camera?.asInterface(ManualCamera::class.java)?.isEnabled ?: false) && settings.getBoolean("IsHistogramEnabled")

		//get margin by different situations
		val marginTop = when(isShowHistogram) {
			// Picks one of four margins: with the histogram shown, landscape rotations use the
			// landscape histogram attribute and portrait rotations the portrait one; without it,
			// landscape rotations use the landscape attribute and portrait rotations use 0.
			true -> {
				when(rotation) {
					Rotation.LANDSCAPE, Rotation.INVERSE_LANDSCAPE ->
						obtainStyledDimensionPixels(R.attr.topHintPanelContainerMarginTopWithHistogramlLand)
					Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT ->
						obtainStyledDimensionPixels(R.attr.topHintPanelContainerMarginTopWithHistogram)
				}
			}
			else -> {
				when(rotation) {
					Rotation.LANDSCAPE, Rotation.INVERSE_LANDSCAPE ->
						obtainStyledDimensionPixels(R.attr.topHintPanelContainerMarginTopLand)
					Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT -> 0
				}
			}
		}

		//update UI
		val layoutParam = hintsContainer?.layoutParams
		// The margin is written only when the container's layout params support margins;
		// requestLayout then makes the new value take effect.
		if (layoutParam is ViewGroup.MarginLayoutParams) {
			layoutParam.topMargin = marginTop
			Log.d(TAG, "updateHintContainerMargin() - Top : $marginTop")
		}

		// request layout
		hintsContainer?.requestLayout()
	}

	/**
	 * Listen to the video capture state
	 */
	private val videoCaptureStateChangedCB = object :
			PropertyChangedCallback<VideoCaptureController.CaptureState> {
		// A capture state change can change both whether the panel should be hidden and the top
		// margin, so both flags are requested.
		override fun onPropertyChanged(source: PropertySource,
		                               key: PropertyKey<VideoCaptureController.CaptureState>,
		                               args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
			//Update container visibility
			scheduleUpdateUI(UI_UPDATE_FLAG_CONTAINER_VISIBILITY)

			//Update UI for hint bar
			scheduleUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)
		}
	}
	/**
	 * Update layout visibility of hints container
	 */
	@AccessOnDependencyThread
	private fun updateContainerVisibility() {
		// Nothing happens until the primary action panel has been found and reports a sub panel
		// state.
		primaryActionPanel?.get(ActionPanel.PROP_SUB_PANEL_STATE)?.also {
			when (it) {
				PanelState.EXPANDING, PanelState.EXPANDED -> {
					// Hiding only when no valid handle is held prevents a second hide while one is
					// still in force.
					if (hiddenHandle.isInvalid()) {
						hiddenHandle = hide()
					}
				}
				PanelState.COLLAPSED -> {
					// Stores the result of close() in place of the handle, so a later expansion
					// can hide the panel again.
					hiddenHandle = hiddenHandle.close()
				}
				else -> {
					// Do nothing
				}
			}
		}
	}


	/**
	 * Update visibilities of containers which contains temporary hints.
	 */
	@AccessOnDependencyThread
	private fun updateTempHintContainerVisibilities() {
		// refresh visibilities
		var foundFirst = false
		// Walks from the end of the list, so the visible wrapper is the last non-CLOSED hint in
		// the order and every other wrapper is GONE. With priorities 5 and 3 both open, the hint
		// with priority 3 at index 1 shows and index 0 is hidden. Hints without a wrapper are
		// skipped.
		for (i in sortedTempHints.size - 1 downTo 0) {
			// get temp hint
			val hint = sortedTempHints[i]

			// get container
			val container = tempHintContainers[hint] ?: continue

			// update visibility
			var visibility = View.GONE
			if (!foundFirst && hint.state != Hint.State.CLOSED) {
				foundFirst = true
				visibility = View.VISIBLE
			}
			container.visibility = visibility
		}
	}


	// Preview state changed callback.
	private val previewStateChangedCallback = object : PropertyChangedCallback<OperationState> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, event: PropertyChangeEventArgs<OperationState>) {
			// Only a change to STARTED requests a margin update; other preview states are ignored.
			if (event.newValue == OperationState.STARTED) {
				scheduleUpdateUI(UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN)
			}
		}
	}


	// Constants
	companion object {

		// UI update flags
		private const val UI_UPDATE_FLAG_CONTAINER_VISIBILITY = 0x100L
		/**
		 * Each flag is a separate bit, so several requests can be OR-ed into one updateFlags value
		 * and tested apart in onUpdateUI.
		 */
		private const val UI_UPDATE_FLAG_TEMP_HINT_CONTAINER_VISIBILITIES = 0x200L
		private const val UI_UPDATE_FLAG_HINT_CONTAINER_MARGIN = 0x400L
	}
}
