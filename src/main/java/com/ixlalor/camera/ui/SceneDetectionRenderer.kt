package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.objects
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

import kotlin.math.abs
import kotlin.math.sign

/**
 * Component which renders detected objects on camera preview overlay.
 */
class SceneDetectionRenderer private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Scene detection renderer", cameraActivity)
{
	// Builder of component
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, SceneDetectionRenderer::class)
	{
		// Create component
		override fun create(cameraActivity: CameraActivity) = if (FEATURE_IS_ENABLED.isTrue) SceneDetectionRenderer(cameraActivity) else null
	}


	// Companion objects
	companion object
	{
		/**
		 * Used to smooth out rectangle movement between one frame and the next.
		 */
		private const val INTERPOLATION_FACTOR = 4

		// Feature which indicates whether scene detection should be enabled or not.
		val FEATURE_IS_ENABLED = Feature.create("SceneDetectionRenderer.IsEnabled")
	}


	// Private fields
	private var cameraPreviewOverlay : CameraPreviewOverlay? = null

	private var objectDetectionCamera : ObjectDetectionCamera? = null

	private var viewfinder: Viewfinder? = null

	/**
	 * A single Paint is shared for both box outlines and labels, so both use the same colour and
	 * stroke settings.
	 */
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = Color.RED
		style = Paint.Style.STROKE
		strokeWidth = 4f
		textSize = 36f
	}

	private val rects = ArrayList<Rect>()
	private val targetRects = ArrayList<Rect>()
	private val targetTypes = mutableListOf<String>()
	private val tempPoint = Point()
	private val tempRect2 = Rect()


	// Called when attach to camera.
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean
	{
		// call super
		super.onAttachToCamera(camera)

		// get scene detection camera
		camera.asInterface(ObjectDetectionCamera::class.java)?.let {
			this.objectDetectionCamera = it
			// This callback is removed in onDetachFromCamera using the same stored reference.
			it.addCallback(ObjectDetectionCamera.PROP_OBJECTS, this.objectChangedCallback)
		}

		return true
	}


	// Called when camera UI layout is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady()
	{
		// call super
		super.onCaptureUILayoutReady()

		// find camera preview overlay
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CameraPreviewOverlay::class.java, object : ComponentSearchCallback<CameraPreviewOverlay> {
			override fun onComponentFound(component: CameraPreviewOverlay) {
				this@SceneDetectionRenderer.cameraPreviewOverlay = component
				// Rendering starts only after the overlay is found, so onRenderScenes is not
				// called before the layout is ready.
				component.registerRenderer(this@SceneDetectionRenderer.cameraPreviewOverlayRenderer)
			}
		})

		// find viewfinder
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, object : ComponentSearchCallback<Viewfinder> {
			override fun onComponentFound(component: Viewfinder) {
				this@SceneDetectionRenderer.viewfinder = component
			}
		})
	}


	// Called when detaching from camera.
	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera)
	{
		// remove callbacks
		this.objectDetectionCamera?.removeCallback(ObjectDetectionCamera.PROP_OBJECTS, this.objectChangedCallback)

		// call super
		super.onDetachFromCamera(camera)
	}


	// Called when rendering scenes.
	@AccessOnDependencyThread
	private fun onRenderScenes(canvas: Canvas, viewportRect: Rect)
	{
		var requiresRepaint = false

		// reset rects to same number of items as target
		if (this.rects.size != this.targetRects.size)
		{
			// When the count changes, rects receives the very same Rect instances as targetRects
			// rather than copies. Those boxes then equal their targets immediately and appear
			// without easing.
			this.rects.clear()
			this.targetRects.forEach { this.rects.add(it) }
		}

		// iterate over rects and update left, top, right, bottom
		for (i in this.rects.indices)
		{
			// Entries that already match are skipped, so an unchanged box costs nothing and does
			// not request another frame.
			if (this.rects[i] != this.targetRects[i])
			{
				val dLeft = this.targetRects[i].left - this.rects[i].left
				val dTop = this.targetRects[i].top - this.rects[i].top
				val dRight = this.targetRects[i].right - this.rects[i].right
				val dBottom = this.targetRects[i].bottom - this.rects[i].bottom

				// Each edge moves a quarter of the way toward its target per frame, and integer
				// division truncates toward zero. For a gap of 10 the edge moves 2, and for a gap
				// of 4 it moves 1. Below 4 the quotient would be 0 and the edge would stall, so it
				// steps by exactly 1 in the gap's direction instead. This guarantees every edge
				// eventually lands on its target.
				this.rects[i].left = if (abs(dLeft) < INTERPOLATION_FACTOR) (this.rects[i].left + sign(dLeft.toDouble())).toInt() else this.rects[i].left + dLeft / INTERPOLATION_FACTOR
				this.rects[i].top = if (abs(dTop) < INTERPOLATION_FACTOR) (this.rects[i].top + sign(dTop.toDouble())).toInt() else this.rects[i].top + dTop / INTERPOLATION_FACTOR
				this.rects[i].right = if (abs(dRight) < INTERPOLATION_FACTOR) (this.rects[i].right + sign(dRight.toDouble())).toInt() else this.rects[i].right + dRight / INTERPOLATION_FACTOR
				this.rects[i].bottom = if (abs(dBottom) < INTERPOLATION_FACTOR) (this.rects[i].bottom + sign(dBottom.toDouble())).toInt() else this.rects[i].bottom + dBottom / INTERPOLATION_FACTOR

				// Any edge still moving keeps the animation going; see the invalidate below.
				requiresRepaint = true
			}
		}

		// draw rects
		for (i in this.rects.indices)
		{
			canvas.drawRect(this.rects[i], this.paint)
			// Measures the label text so it can be placed just above the box's top edge instead of
			// overlapping the stroke.
			this.paint.getTextBounds(this.targetTypes[i], 0, this.targetTypes[i].length, this.tempRect2)
			// The label is indexed by i in targetTypes, which relies on targetTypes being the same
			// length as rects. That holds because both lists are rebuilt together in updateScenes.
			canvas.drawText(this.targetTypes[i], this.rects[i].left.toFloat(), this.rects[i].top.toFloat() - this.tempRect2.height(), this.paint)
		}

		// invalidate camera preview overlay
		if (requiresRepaint)
			// The overlay is invalidated only while some box has not reached its target, so
			// repainting stops once everything has converged.
			this.cameraPreviewOverlay?.invalidate()
	}


	// Update scenes
	@AccessOnDependencyThread
	private fun updateScenes()
	{
		// Nothing is updated until both the viewfinder and the object detection interface are
		// available, so early property changes are ignored.
		this.viewfinder?.also { viewfinder ->
			this.objectDetectionCamera?.objects?.also { objects ->
				// update target rectangles
				this.targetRects.clear()
				// targetRects and targetTypes are cleared and filled together so that index i in
				// each refers to the same detected object.
				this.targetTypes.clear()
				// Only cats and dogs with a fully numeric region are kept. The NaN check is nested
				// under the type check, because the second if is the body of the first.
				objects.forEach {
					// filter out not: cat or dog
					if (it.type == ObjectDetectionCamera.ObjectType.CAT || it.type == ObjectDetectionCamera.ObjectType.DOG)

					// filter out NaNs
					if (!it.roi.left.isNaN() && !it.roi.top.isNaN() && !it.roi.right.isNaN() && !it.roi.bottom.isNaN())
					{
						val rect = Rect()
						// An object is added only if its region maps onto the viewfinder;
						// otherwise both lists skip it.
						if (viewfinder.rectFromPreview(it.roi, tempPoint, rect))
						{
							this.targetRects.add(rect)
							this.targetTypes.add(it.type.toString())
						}
					}
				}

				// invalidate scenes
				this.cameraPreviewOverlay?.invalidate()
			}
		}
	}


	// Callback to process property change
	private val objectChangedCallback = object : PropertyChangedCallback<List<ObjectDetectionCamera.Object>> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<ObjectDetectionCamera.Object>>, e: PropertyChangeEventArgs<List<ObjectDetectionCamera.Object>>) {
			this@SceneDetectionRenderer.updateScenes()
		}
	}


	// Camera preview overlay renderer
	private val cameraPreviewOverlayRenderer = object : CameraPreviewOverlay.Renderer {
		// Called when rendering overlay items.
		override fun onRender(canvas: Canvas, viewportRect: Rect) = this@SceneDetectionRenderer.onRenderScenes(canvas, viewportRect)

		// Check whether current thread is dependency thread or not
		override fun isDependencyThread() = this@SceneDetectionRenderer.isDependencyThread()
	}
}
