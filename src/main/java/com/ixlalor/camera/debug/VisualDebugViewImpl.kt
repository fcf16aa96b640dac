/*
 * Shows debug items, each holding text or an image, in a layout placed over the camera preview,
 * with items sorted by priority. itemHandles keeps the items in priority order, and its indices
 * match the child indices of itemContainer. Items created before the layout is inflated are
 * attached once onCaptureUILayoutReady runs. Property callbacks on the activity, the action panel
 * and the viewfinder call scheduleUpdateUI with flags, and onUpdateUI uses those flags to refit
 * the layout to the preview bounds or to show or hide it. Every public entry point is meant to run
 * on the dependency thread.
 */
package com.ixlalor.camera.debug

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.cameraPreviewOutputBounds
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.widget.RotateRelativeLayout

import java.util.ArrayList

/**
 * Implementation of [VisualDebugView].
 */
class VisualDebugViewImpl : CameraActivityComponent, VisualDebugView {


	/**
	 * Builder for [VisualDebugViewImpl].
	 */
	class Builder(): CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, VisualDebugViewImpl::class) {
		/**
		 * Each call builds a new instance bound to the given activity through the private
		 * constructor.
		 */
		override fun create(cameraActivity: CameraActivity): Component = VisualDebugViewImpl(cameraActivity)
	}


	/**
	 * Debug item handle.
	 */
	private inner class ItemHandle(val priority: VisualDebugView.ItemPriority) : Handle("DebugItem") {

		/** Container view. **/
		val container: FrameLayout = FrameLayout(cameraActivity)
		/** Content view. **/
		var contentView: View? = null

		init {
			// The container spans the full width and wraps its content's height, using layout
			// params typed for a RelativeLayout parent.
			container.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
		}

		/** Called when handle is closed. **/
		override fun onClose(flags: Int) {
			// removeItem returns early for a handle that is no longer listed, so a repeated
			// removal changes nothing.
			removeItem(this)
		}
	}


	// Private constants
	companion object {
		/**
		 * These bits are combined with or and tested in onUpdateUI, and the flags are then passed
		 * on to the superclass.
		 */
		private val UI_UPDATE_FLAG_BASE_BOUNDS = 1L shl 8
		private val UI_UPDATE_FLAG_VISIBILITY = 1L shl 9
	}


	// Private fields
	private var baseLayout: RotateRelativeLayout? = null
	/**
	 * This stays null until the capture UI layout is inflated, so items created earlier exist only
	 * in itemHandles.
	 */
	private var itemContainer: ViewGroup? = null
	/**
	 * The list is ordered by priority ordinal, and entry i corresponds to child view i of
	 * itemContainer.
	 */
	private val itemHandles = ArrayList<ItemHandle>()
	private var primaryActionPanel : ActionPanel? = null
	private var viewfinder : Viewfinder? = null
	/**
	 * While this handle is valid, updateBaseBounds does not start a second viewfinder search.
	 */
	private var viewfinderSearchHandle : Handle? = null


	// Private constructor
	private constructor(cameraActivity: CameraActivity) : super("Visual debug view", cameraActivity)


	/** Create new debug item. **/
	@AccessOnDependencyThread
	@Suppress("NAME_SHADOWING")
	override fun createItem(priority: VisualDebugView.ItemPriority): Handle {
		verifyAccess()
		// Callers get Handle.INVALID, which is not in itemHandles, so updateItem rejects it.
		if (!isRunningOrInitializing)
			return Handle.INVALID
		val handle = ItemHandle(priority)
		// Example: with priorities [HIGH, NORMAL, LOW], a new NORMAL item stops at LOW (ordinal 3
		// > 2) and goes in at index 2. Equal priorities therefore keep their creation order.
		var index = itemHandles.size
		for (i in 0 until itemHandles.size) {
			val itemHandle = itemHandles[i]
			if (itemHandle.priority.ordinal > priority.ordinal) {
				index = i
				break
			}
		}
		itemHandles.add(index, handle)
		// Inserting the view at the same index as the list keeps the two in step. When there is no
		// container yet, onCaptureUILayoutReady attaches the view later.
		itemContainer?.addView(handle.container, index)
				?: Log.w(TAG, "createItem() - No container view")
		return handle
	}


	/** Called when UI layout of capture UI module is ready. **/
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		super.onCaptureUILayoutReady()

		// inflate UI
		val container = cameraActivity.findViewById<ViewStub>(R.id.visual_debug_view)?.inflate() as? RotateRelativeLayout
		if (container != null) {
			baseLayout = container
			itemContainer = container.findViewById<ViewGroup>(R.id.debug_item_container)
					?: run { Log.w(TAG, "onCaptureUILayoutReady() - No container view"); null }
			itemContainer?.let {
				it.run {
					for (item in itemHandles)
						// Items are appended in list order, which keeps the priority order for
						// items created before inflation.
						addView(item.container)
				}
			}
			// The update is forced because the layout now exists and needs its bounds and
			// visibility set at once.
			forceUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS or UI_UPDATE_FLAG_VISIBILITY)
		}
	}


	/** Called to initialize component. **/
	@AccessOnDependencyThread
	override fun onInitialize() {
		super.onInitialize()

		// add callback
		cameraActivity.addCallback(OnePlusCamera.PROP_IS_DEBUG_MODE) { _, _, _ -> scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY) }

		(this@VisualDebugViewImpl as Component)[Component.PROP_OWNER].let{
			// The primary action panel's visibility changes the top offset in updateBaseBounds, so
			// changes to it trigger a bounds update.
			it.findComponent(
					DispatcherPriority.DEFAULT,
					PrimaryActionPanel::class.java
			) { primaryActionPanel ->
				this@VisualDebugViewImpl.primaryActionPanel = primaryActionPanel
						primaryActionPanel.addCallback(ActionPanel.PROP_IS_VISIBLE
						) { _, _, _ ->
							scheduleUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS)
				}
			}
		}
	}


	/** No activity state changed callback is needed. **/
	@AccessOnDependencyThread
	override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>?  = null


	/** Called when camera activity rotation changed. **/
	@AccessOnDependencyThread
	override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
		super.onRotationChanged(prevRotation, rotation)

		// update layout rotation
		baseLayout?.let {
			// The debug layout rotates with the activity instead of being laid out again.
			it.layoutRotation = rotation
		}
	}


	/** Update value displayed in the debug view. **/
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {

		if (updateFlags and UI_UPDATE_FLAG_BASE_BOUNDS != 0L)
			updateBaseBounds()

		if (updateFlags and UI_UPDATE_FLAG_VISIBILITY != 0L)
			updateVisibility()

		// The flags reach the superclass after the flags handled here are processed.
		super.onUpdateUI(updateFlags)
	}


	/** Called to remove given debug item. **/
	@AccessOnDependencyThread
	private fun removeItem(handle: ItemHandle) {
		verifyAccess()
		val index = itemHandles.indexOf(handle)
		if (index < 0)
			return
		itemHandles.removeAt(index)
		// The same index is removed from the container, relying on the list and the child views
		// matching.
		itemContainer?.removeViewAt(index)
	}


	/** Update base layout bounds. **/
	@AccessOnDependencyThread
	private fun updateBaseBounds() {
		val baseLayout = baseLayout ?: return

		if (viewfinder == null) {
			// A search is already running, so the viewfinder callback will schedule the update
			// itself.
			if (viewfinderSearchHandle.isValid)
				return

			viewfinderSearchHandle = this@VisualDebugViewImpl[Component.PROP_OWNER].let{
				it.findComponent(
						DispatcherPriority.DEFAULT,
						Viewfinder::class.java
				) { viewfinder ->
					viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS
					) { _, _, _ ->
						scheduleUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS or UI_UPDATE_FLAG_VISIBILITY)
					}
					this@VisualDebugViewImpl.viewfinder = viewfinder
					// Once found, the viewfinder is stored and the update is scheduled again, so
					// the next pass takes the bounds path below.
					scheduleUpdateUI(UI_UPDATE_FLAG_BASE_BOUNDS or UI_UPDATE_FLAG_VISIBILITY)
				}
			}
			return
		}
		// get preview bounds
		val previewOutputBounds = this@VisualDebugViewImpl.viewfinder?.let{ it.cameraPreviewOutputBounds }
		// With no preview bounds yet, the layout keeps its current placement.
		if (previewOutputBounds == null || previewOutputBounds.let{ it.isEmpty() })
			return
		// The float preview bounds are rounded to whole pixels.
		val previewBounds = Rect().also { previewOutputBounds.round(it) }

		// update bounds
		val topOffset = this@VisualDebugViewImpl.cameraActivity[BaseActivity.PROP_DISPLAY_CUTOUT_INSETS].top
				.let{
					// Example: a cutout top inset of 80 px plus a visible panel size of 120 px
					// gives a topOffset of 200 px.
					val primaryActionPanelVisible = this@VisualDebugViewImpl.primaryActionPanel?.get(ActionPanel.PROP_IS_VISIBLE) ?: false
					if(primaryActionPanelVisible) it + obtainStyledDimensionPixels(R.attr.primaryActionPanelSize)
					else it
				}

		// Example: a screen height of 2400 px and a capture bar of 300 px give a bottomOffset of
		// 2100 px.
		val bottomOffset = screenSize.height - obtainStyledDimensionPixels(R.attr.captureBarSize)

		// The preview rect is clamped so the items stay between the top bars and the capture bar.
		if (previewBounds.top < topOffset)
			previewBounds.top = topOffset
		if (previewBounds.bottom > bottomOffset)
			previewBounds.bottom = bottomOffset

		// update layout parameters
		val layoutParams = baseLayout.layoutParams as? ViewGroup.MarginLayoutParams ?: return
		// When the bounds are unchanged, requestLayout is skipped.
		if (layoutParams.leftMargin == previewBounds.left
				&& layoutParams.topMargin == previewBounds.top
				&& layoutParams.width == previewBounds.width()
				&& layoutParams.height == previewBounds.height())
			return
		layoutParams.leftMargin = previewBounds.left
		layoutParams.topMargin = previewBounds.top
		layoutParams.width = previewBounds.width()
		layoutParams.height = previewBounds.height()
		baseLayout.requestLayout()
	}


	/** Update image of item. **/
	@AccessOnDependencyThread
	override fun updateItem(handle: Handle, drawable: Drawable): Boolean {
		verifyAccess()
		// Handles from elsewhere, and closed handles, are rejected.
		if (handle !is ItemHandle || !itemHandles.contains(handle))
			return false
		// get image view
		val imageView = handle.let {
			(handle.contentView as? ImageView) ?: run imageView@ {
				val imageView = ImageView(cameraActivity)
				// An existing text view is replaced, so an item shows either an image or text,
				// never both.
				handle.container.removeAllViews()
				handle.container.addView(imageView)
				handle.contentView = imageView
				// FIT_END scales the image to fit and pins it to the end edge.
				imageView.scaleType = ImageView.ScaleType.FIT_END
				return@imageView imageView
			}
		}
		imageView.setImageDrawable(drawable)
		return true
	}


	/** Update text or color of item. **/
	@AccessOnDependencyThread
	override fun updateItem(handle: Handle, text: CharSequence?, size: Float, color: Int): Boolean {
		verifyAccess()
		if (handle !is ItemHandle || !itemHandles.contains(handle))
			return false
		// get text view
		val textView = handle.let {
			(handle.contentView as? TextView) ?: run textView@ {
				val textView = TextView(cameraActivity)
				handle.container.removeAllViews()
				handle.container.addView(textView)
				handle.contentView = textView
				// The text is aligned to the end edge, and the shadow keeps it readable over the
				// preview.
				textView.gravity = Gravity.END
				textView.setShadowLayer(10f, 0f, 0f, Color.BLACK)
				return@textView textView
			}
		}

		// A negative size selects the themed default size.
		val actualTextSize = if (size < 0) obtainStyledDimension(R.attr.visualDebugViewTextSize) else size
		// Null text clears the item to an empty string.
		textView.text = text ?: ""
		textView.textSize = actualTextSize
		textView.setTextColor(color)
		return true
	}


	/** Update visibility of debug view. **/
	@AccessOnDependencyThread
	@Suppress("NAME_SHADOWING")
	private fun updateVisibility() {
		// check preview bounds
		val previewBounds = viewfinder?.let{ it.cameraPreviewOutputBounds }
		// Visibility stays unchanged until the preview bounds are known.
		if (previewBounds == null || previewBounds.let { it.isEmpty() }) {
			return
		}
		// update visibility
		baseLayout?.let{
		// The layout is shown only in debug or factory mode and is otherwise GONE.
		val visibility = if (isDebugMode || isFactoryMode) View.VISIBLE else View.GONE
		it.visibility = visibility
		}
	}
}
