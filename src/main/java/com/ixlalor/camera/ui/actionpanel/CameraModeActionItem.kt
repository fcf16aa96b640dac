/*
 * Turns a camera's modes into an action-panel group with one child item per mode, showing the
 * selected mode's icon. Subclasses supply the current, default, supported and target modes, plus
 * icons, view IDs, content descriptions and enabling state. The notify methods schedule operations
 * that recompute the enabled flag, the selection or the child list. Children are kept in a
 * mode-keyed map and also in the group's item list in target-mode order. Release frees the
 * children and cancels pending operations before the base release.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Camera mode action item.
 * @property onePlusCamera Camera application instance.
 * @property camera Camera instance.
 * @property viewId See [ActionItem.viewId].
 */
abstract class CameraModeActionItem<TCamera : Camera, TMode>(val onePlusCamera: OnePlusCamera, val camera: TCamera, override val viewId: Int?)
	: AbstractActionItemGroup<TMode>(null) {
	
	// Private members.
	private var _defaultItem: ActionItem<TMode>? = null
	/**
	 * Last mode applied to the children's selection flags. While it is null, loadIcon returns an
	 * EmptyDrawable.
	 */
	private var selectedMode: TMode? = null
	/**
	 * Each entry here is also in the group's item list via addItem. Removal must update both.
	 */
	private val subItems = HashMap<TMode, SubItem>()
	private val updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera) { this.updateEnablingState() }
	private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera) { this.updateSelection() }
	private val updateSubItemsOperation = UniqueDispatcherOperation(onePlusCamera) { this.updateSubItems() }
	
	
	init {
		// The constructor queues the first enabling-state pass and the first child build, so the
		// group fills in without any notify call.
		this.updateEnablingStateOperation.schedule(DispatcherPriority.SEND)
		this.updateSubItemsOperation.schedule(DispatcherPriority.RENDER)
	}
	
	
	// Override properties.
	@ThreadSafe
	override val defaultItem: ActionItem<TMode>?
        get() = this._defaultItem
	
	
	// Override methods
	@AccessOnDependencyThread
	override fun loadIcon(flags: Int) = this.selectedMode?.let { selectedMode ->
		this.onLoadIcon(selectedMode, this.enablingState.isEnabled, true)
	} ?: EmptyDrawable()
	
	
	// Called to release.
	@AccessOnDependencyThread
	override fun onRelease() {
		// clean up sub-items
		this.subItems.forEach { _, subItem -> subItem.release() }
		// Children are released first, then the map is cleared, so no released child stays
		// reachable through it.
		this.subItems.clear()
		
		// cancel operations
		this.updateEnablingStateOperation.cancel()
		// Pending updates are cancelled so that none of them touches the released children or the
		// map afterwards.
		this.updateSelectionOperation.cancel()
		this.updateSubItemsOperation.cancel()
		
		// call super
		super.onRelease()
	}
	
	
	// Notify current enabling state.
	@AccessOnDependencyThread
	protected fun notifyEnablingStateChanged() {
		this.verifyAccess()
		// After release, notify calls are ignored instead of scheduling more work.
		if (this.isReleased)
			return
		this.updateEnablingStateOperation.schedule(DispatcherPriority.RENDER)
	}
	
	
	// Notify current mode.
	@AccessOnDependencyThread
	protected fun notifyModeChanged() {
		this.verifyAccess()
		if (this.isReleased)
			return
		this.updateSelectionOperation.schedule(DispatcherPriority.RENDER)
	}
	
	
	// Notify support modes changed.
	@AccessOnDependencyThread
	protected fun notifySupportedModesChanged() {
		this.verifyAccess()
		if (this.isReleased)
			return
		this.updateSubItemsOperation.schedule(DispatcherPriority.RENDER)
	}
	
	
	// Load content description
	@AccessOnDependencyThread
	protected open fun onLoadContentDescription(mode: TMode): CharSequence? = null
	
	
	// Load icon for item.
	@AccessOnDependencyThread
	protected abstract fun onLoadIcon(mode: TMode, isEnabled: Boolean, isSelectable: Boolean): Drawable?
	
	
	// Load icon for sub-item.
	@AccessOnDependencyThread
	protected abstract fun onLoadSubIcon(mode: TMode): Drawable?
	
	
	// Load view ID for item.
	@AccessOnDependencyThread
	protected abstract fun onLoadViewId(mode: TMode): Int?
	
	
	// Update current enabling state.
	@AccessOnDependencyThread
	private fun updateEnablingState() {
		val enablingState = this.enablingState
		// A preemptible state also counts as enabled, so the item stays usable when the camera
		// reports it can be preempted.
		super.set(ActionItem.PROP_IS_ENABLED, enablingState.isEnabled || enablingState.isPreemptible)
	}
	
	
	// Update current mode.
	@AccessOnDependencyThread
	private fun updateSelection() {
		val currentMode = this.currentMode
		// If the mode is unchanged, it skips the flag updates and the icon event. updateSubItems
		// clears selectedMode to force a full pass.
		if (this.selectedMode == currentMode)
			return
		for (item in this.subItems.values)
			item.set(ActionItem.PROP_IS_SELECTED, (item.mode == currentMode))
		this.selectedMode = currentMode
		// The icon event is raised because loadIcon derives the group icon from selectedMode.
		this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
	}
	
	
	// Update support modes.
	@AccessOnDependencyThread
	private fun updateSubItems() {
		// prepare
		val supportedModes = this.supportedModes
		val targetModes = this.targetModes
		
		// remove unsupported mode
		val subItemIter = this.subItems.iterator()
		while (subItemIter.hasNext()) {
			val entry = subItemIter.next()
			val mode = entry.key
			val subItem = entry.value
			// A child is dropped if its mode is missing from either the supported set or the
			// target list.
			if (!supportedModes.contains(mode) || !targetModes.contains(mode)) {
				subItemIter.remove()
				this.removeItem(subItem)
				subItem.release()
			}
		}
		
		// add supported mode
		var index = 0
		// index counts the children already placed, so a new child is inserted at its target-order
		// position. For example, with targets [A,B,C] all supported and A and C existing, A sets
		// index 1, B is inserted at 1, and C ends at 3.
		for (i in 0 until targetModes.count()) {
			val mode = targetModes[i]
			if (supportedModes.contains(mode)) {
				if (this.subItems.containsKey(mode))
					++index
				else {
					val subItem = SubItem(mode)
					this.subItems[mode] = subItem
					this.addItem(index, subItem)
					++index
				}
			}
		}
		
		// update selection
		this.selectedMode = null
		// selectedMode was just cleared, so the selection pass reapplies flags to the new children
		// and raises the icon event.
		this.updateSelectionOperation()
		for (item in this.items) {
			// The default item becomes the first item whose data equals defaultMode. If none
			// matches, the earlier value is kept.
			if (item.data == this.defaultMode) {
				this._defaultItem = item
				break
			}
		}
	}
	
	
	// Current mode.
	@AccessOnDependencyThread
	protected abstract val currentMode: TMode
	
	
	// Default mode.
	@ThreadSafe
	protected abstract val defaultMode: TMode
	
	
	// Current enabling state.
	@AccessOnDependencyThread
	protected abstract val enablingState: EnablingState
	
	
	// Supported modes of property owner.
	@AccessOnDependencyThread
	protected abstract val supportedModes: Set<TMode>
	
	
	// Target modes of property owner.
	@AccessOnDependencyThread
	protected abstract val targetModes: List<TMode>
	
	
	// Sub-item.
	private inner class SubItem(val mode: TMode) : AbstractActionItem<TMode>(mode) {
		// Fields.
		override val viewId: Int? = this@CameraModeActionItem.onLoadViewId(mode)
		
		// Constructor.
		init {
			// setup content description
			this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, this@CameraModeActionItem.onLoadContentDescription(this.mode))
		}
		
		// Load icon.
		override fun loadIcon(flags: Int) =
		    this@CameraModeActionItem.onLoadSubIcon(this.mode) ?: EmptyDrawable()
	}
}
