/*
 * Draws animated outline frames over the camera preview around human faces and pet faces that the
 * attached camera reports. Property callbacks from the camera feed face lists into onFaceChanged
 * and onPetFaceChanged. Those methods update per-face TrackingFace records and then schedule an
 * overlay redraw. The overlay calls back into onRenderFaces, where drawFace maps each face to view
 * coordinates, fits and clamps its frame, works out a fade alpha, and moves the face's state
 * forward. TrackingFace objects are kept in a free pool and reused. While any disable handle is
 * open, incoming face lists are ignored.
 */
package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.obtainStyledDimension
import com.ixlalor.camera.orientationDiffFromWindow
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

/**
 * Face renderer implementation.
 */
class FaceRendererImpl private constructor(cameraActivity: CameraActivity): CameraActivityComponent("Face renderer", cameraActivity), FaceRenderer {

	// Constants
	companion object {
		// Feature keys
		private val FEATURE_FACE_FRAME_TIMEOUT = Feature.create("FaceRenderer.FaceFrameTimeout") // Long
		/**
		 * A ratio above 1.0 lengthens human face frames toward the face's top edge; 1.0 or below,
		 * NaN or infinite leaves the frame unchanged.
		 */
		private val FEATURE_FACE_FRAME_EXTENSION_TOP = Feature.create("FaceRenderer.FaceFrameExtension.Top") // Double
		/**
		 * Length of the fade-in, in elapsedRealtime milliseconds, used to compute alpha while a
		 * face is SHOWING.
		 */
		private val FEATURE_FACE_FRAME_SHOWING_DURATION = Feature.create("FaceRenderer.FaceFrameShowingDuration") // Long
		/**
		 * Length of the fade-out used while a face is HIDING; once it has passed, the face becomes
		 * HIDDEN.
		 */
		private val FEATURE_FACE_FRAME_HIDING_DURATION = Feature.create("FaceRenderer.FaceFrameHidingDuration") // Long
		/**
		 * Delay passed to the redraw operation whenever frames are still animating or a new face
		 * list arrives.
		 */
		private val FEATURE_FACE_FRAME_UPDATING_INTERVAL = Feature.create("FaceRenderer.FaceFrameUpdatingInterval") // Long
		/**
		 * Multiplier for the mapped face rect before it is squared; a value that is not positive,
		 * or is NaN or infinite, skips scaling.
		 */
		private val FEATURE_FACE_SIZE_SCALE = Feature.create("FaceRenderer.FaceSizeScale") // Double
		// States of tracking face
		private const val TRACKING_FACE_STATE_SHOWING = 0
		/**
		 * drawFace moves SHOWING to SHOWN and HIDING to HIDDEN, and onFaceChanged moves SHOWING or
		 * SHOWN to HIDING after the timeout. HIDDEN faces stay in the map undrawn until they are
		 * missing from a face list.
		 */
		private const val TRACKING_FACE_STATE_SHOWN = 1
		private const val TRACKING_FACE_STATE_HIDING = 2
		private const val TRACKING_FACE_STATE_HIDDEN = 3
	}


	// Private classes
	private class TrackingFace(var face : FaceDetectionCamera.Face? = null) {
		/**
		 * Start of the current fade, reset to 0 when a fade ends. creationTime is set once, when
		 * the face is first tracked, and drives the timeout.
		 */
		var animationStartTime = 0L
		var creationTime = 0L
		var state = TRACKING_FACE_STATE_SHOWING
	}
	/**
	 * Closing the handle removes it from disableHandles; face updates resume only when no handle
	 * remains.
	 */
	inner class DisableRendererHandle : Handle("Disable renderer handle") {
		override fun onClose(flags: Int) {
			this@FaceRendererImpl.enable(this)
		}
	}


	// Private members
	private var cameraPreviewOverlay : CameraPreviewOverlay? = null
	private var captureBar : CaptureBar? = null
	/**
	 * Registered with the overlay once the overlay is found in onInitialize; each overlay render
	 * draws all tracked frames.
	 */
	private val cameraPreviewOverlayRenderer = object : CameraPreviewOverlay.Renderer {
		// Check whether called on dependency thread or not.
		override fun isDependencyThread() = this@FaceRendererImpl.isDependencyThread

		// Render on the preview overlay.
		override fun onRender(canvas: Canvas, bounds: Rect) {
			this@FaceRendererImpl.onRenderFaces(canvas, bounds)
		}
	}
	/**
	 * While non-empty, both face callbacks drop their updates; disable also clears every frame
	 * already shown.
	 */
	private val disableHandles = ArrayList<DisableRendererHandle>()
	private var faceDetectionCamera : FaceDetectionCamera? = null
	private var faceFrameCornerRadius = 0f
	private val faceFramePaint = Paint()
	/**
	 * Reset TrackingFace objects waiting for reuse; pet faces are created fresh and never enter
	 * this pool.
	 */
	private val freeTrackingFaces = ArrayDeque<TrackingFace>(16)
	/**
	 * Scratch rect and point reused by each drawFace call, so their contents are valid only within
	 * one call.
	 */
	private val tempBounds = Rect()
	private val tempPointOnViewfinder = Point()
	/**
	 * Faces with a real detector id, kept across updates so their fade state and creation time
	 * carry over.
	 */
	private val trackingFaces = ConcurrentHashMap<String, TrackingFace>()
	private val trackingPetFaces = ArrayList<TrackingFace>()
	/**
	 * Faces with id "Invalid" cannot be matched between updates, so every update replaces them
	 * all.
	 */
	private val trackingUnknownFaces = ArrayList<TrackingFace>()
	private val facesChangedCB = object : PropertyChangedCallback<List<FaceDetectionCamera.Face>> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<FaceDetectionCamera.Face>>, args: PropertyChangeEventArgs<List<FaceDetectionCamera.Face>>) {
			if (this@FaceRendererImpl.disableHandles.isEmpty())
				this@FaceRendererImpl.onFaceChanged(args.newValue)
		}
	}
	/**
	 * Redraw requested from many places, either at once or after a delay; it does nothing until
	 * the overlay has been found.
	 */
	private val invalidateCameraPreviewOverlayOperation = UniqueDispatcherOperation(this) {
		this.cameraPreviewOverlay?.invalidate()
	}
	private var objectTrackingCamera : ObjectTrackingCamera? = null
	private val petFacesChangedCB = object : PropertyChangedCallback<List<NormalizedROI>> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<NormalizedROI>>, args: PropertyChangeEventArgs<List<NormalizedROI>>) {
			if (this@FaceRendererImpl.disableHandles.isEmpty())
				this@FaceRendererImpl.onPetFaceChanged(args.newValue)
		}
	}
	private var quickSnapshotCamera : QuickSnapshotCamera? = null
	private var viewfinder : Viewfinder? = null


	// Initialize
	init {
		// Stroke style makes the frames outlines rather than filled boxes.
		this.faceFramePaint.isAntiAlias = true
		this.faceFramePaint.style = Paint.Style.STROKE
	}


	// Clear faces.
	@AccessOnDependencyThread
	private fun clearFaces() {
		// Returns without scheduling a redraw when nothing is shown; pet faces are cleared
		// separately by clearPetFaces.
		if (this.trackingFaces.isEmpty() && this.trackingUnknownFaces.isEmpty())
			return
		// Each face is reset to SHOWING with no face data before pooling, so a reused record
		// starts a fresh fade-in.
		for (trackingFace in this.trackingFaces.values) {
			trackingFace.animationStartTime = 0
			trackingFace.face = null
			trackingFace.state = TRACKING_FACE_STATE_SHOWING
			this.freeTrackingFaces.addLast(trackingFace)
		}
		for (trackingFace in this.trackingUnknownFaces) {
			trackingFace.animationStartTime = 0
			trackingFace.face = null
			trackingFace.state = TRACKING_FACE_STATE_SHOWING
			this.freeTrackingFaces.addLast(trackingFace)
		}
		this.trackingFaces.clear()
		this.trackingUnknownFaces.clear()
		this.invalidateCameraPreviewOverlayOperation.schedule()
	}


	// Clear pet faces.
	@AccessOnDependencyThread
	private fun clearPetFaces() {
		if (this.trackingPetFaces.isEmpty())
			return
		this.trackingPetFaces.clear()
		this.invalidateCameraPreviewOverlayOperation.schedule()
	}


	// Disable face renderer.
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle {
		this.verifyAccess()

		// clear faces
		this.clearFaces()
		this.clearPetFaces()

		// add handle
		val handle = DisableRendererHandle()
		// Each call returns its own handle, and the renderer stays disabled until every one of
		// them is closed.
		this.disableHandles.add(handle)
		return handle
	}


	// Draw face
	@AccessOnDependencyThread
	private fun drawFace(canvas: Canvas, cameraPreviewBounds: Rect, trackingFace: TrackingFace, isHumanFace: Boolean) {

		// A HIDDEN face has finished fading out and has nothing left to draw.
		if (trackingFace.state == TRACKING_FACE_STATE_HIDDEN)
			return

		// check capture bar
		this.captureBar?.let {
			// No frames are drawn while the capture bar's primary button is long-pressed.
			if (it.isPrimaryButtonLongPressed)
				return
		}

		// get viewfinder
		val viewfinder = this.viewfinder ?: return

		// get face data
		val face = trackingFace.face ?: return

		// get rect on preview
		if (!viewfinder.rectFromPreview(face.bounds, this.tempPointOnViewfinder, this.tempBounds))
			return
		val tempBounds = this.tempBounds

		// get scale
		val faceSizeScale = FEATURE_FACE_SIZE_SCALE.getDouble(1.0)
		val faceFrameExtensionTop = FEATURE_FACE_FRAME_EXTENSION_TOP.getDouble(1.0)
		
		// fix rect with scale
		if (!faceSizeScale.isInfinite() && !faceSizeScale.isNaN() && faceSizeScale > 0) {
			// Grows the rect about its center, then squares it. Example: a 100x80 rect at scale
			// 1.2 gives dx=10 and dy=8, which makes it 120x96; dwh=12 is then trimmed from both
			// sides of the width, giving 96x96.
			val w = this.tempBounds.width()
			val h = this.tempBounds.height()
			val scaledW = (w * faceSizeScale).roundToInt()
			val scaledH = (h * faceSizeScale).roundToInt()
			var dx = (scaledW - w) / 2
			var dy = (scaledH - h) / 2
			// Limits the growth so the grown rect does not pass a preview edge; the same dx or dy
			// is applied to both opposite sides.
			if (tempBounds.left - dx < cameraPreviewBounds.left)
				dx = tempBounds.left - cameraPreviewBounds.left
			if (tempBounds.right + dx > cameraPreviewBounds.right)
				dx = cameraPreviewBounds.right - tempBounds.right
			if (tempBounds.top - dy < cameraPreviewBounds.top)
				dy = tempBounds.top - cameraPreviewBounds.top
			if (tempBounds.bottom + dy > cameraPreviewBounds.bottom)
				dy = cameraPreviewBounds.bottom - tempBounds.bottom
			tempBounds.inset(-dx, -dy)
			// Trims half the size difference from each side of the longer dimension, so the frame
			// becomes a square.
			val dwh = (Math.abs(tempBounds.width() - tempBounds.height()) / 2)
			if (tempBounds.width() > tempBounds.height()) {
				tempBounds.left += dwh
				tempBounds.right -= dwh
			} else {
				tempBounds.top += dwh
				tempBounds.bottom -= dwh
			}
		}

		// fix rect with orientation and scale
		if (isHumanFace && !faceFrameExtensionTop.isInfinite() && !faceFrameExtensionTop.isNaN() && faceFrameExtensionTop > 1.0) {
			// Only human faces are extended. Example: height 96 with ratio 1.25 gives delta=24,
			// added on the side that faces up for the current orientation.
			val delta = (tempBounds.height() * (faceFrameExtensionTop - 1.0)).roundToInt()
			// The orientation difference from the window picks which rect edge is the face's top;
			// 0 or any other value extends the top edge.
			when (this.onePlusCamera.orientationDiffFromWindow(this.rotation)) {
			90 -> tempBounds.left -= delta
			180 -> tempBounds.bottom += delta
			270 -> tempBounds.right += delta
			else -> tempBounds.top -= delta
			}
		}

		// fix rect
		if (tempBounds.left < cameraPreviewBounds.left)
			tempBounds.left = cameraPreviewBounds.left
		if (tempBounds.top < cameraPreviewBounds.top)
			tempBounds.top = cameraPreviewBounds.top
		if (tempBounds.right > cameraPreviewBounds.right)
			tempBounds.right = cameraPreviewBounds.right
		if (tempBounds.bottom > cameraPreviewBounds.bottom)
			tempBounds.bottom = cameraPreviewBounds.bottom
		
		// check state and get alpha
		val alpha: Float
		var animating = false
		when (trackingFace.state) {
		TRACKING_FACE_STATE_SHOWING -> { // showing
				val duration = SystemClock.elapsedRealtime() - trackingFace.animationStartTime
				val endDuration = FEATURE_FACE_FRAME_SHOWING_DURATION.getLong()
				if (duration < endDuration) {
					// Linear fade-in. Example: 100 ms into a 200 ms fade gives alpha 0.5, which
					// becomes paint alpha 128.
					alpha = duration.toFloat() / endDuration.toFloat()
					animating = true
				} else {
					alpha = 1.0f
					trackingFace.animationStartTime = 0
					trackingFace.state = TRACKING_FACE_STATE_SHOWN
				}
			}
		TRACKING_FACE_STATE_HIDING -> { // hiding
				val duration = SystemClock.elapsedRealtime() - trackingFace.animationStartTime
				val endDuration = FEATURE_FACE_FRAME_HIDING_DURATION.getLong()
				if (duration < endDuration) {
					alpha = 1.0f - duration.toFloat() / endDuration.toFloat()
					animating = true
				} else {
					// The fade-out has ended, so the face is marked HIDDEN and nothing is drawn.
					trackingFace.animationStartTime = 0
					trackingFace.state = TRACKING_FACE_STATE_HIDDEN
					return
				}
			}
		else -> { // shown
				alpha = 1.0f
			}
		}

		// draw
		val cornerRadius = this@FaceRendererImpl.faceFrameCornerRadius
		// Scales the 0..1 fade alpha to the Paint range 0..255.
		this@FaceRendererImpl.faceFramePaint.alpha = (255 * alpha).roundToInt()
		// The corner radius comes from the theme attribute; zero or less draws a plain rect.
		if (cornerRadius > 0) {
			canvas.drawRoundRect(tempBounds.left.toFloat(), tempBounds.top.toFloat(), tempBounds.right.toFloat(), tempBounds.bottom.toFloat(), cornerRadius, cornerRadius, this@FaceRendererImpl.faceFramePaint)
		} else {
			canvas.drawRect(tempBounds.left.toFloat(), tempBounds.top.toFloat(), tempBounds.right.toFloat(), tempBounds.bottom.toFloat(), this@FaceRendererImpl.faceFramePaint)
		}
		
		// update renderer
		if (animating)
			// Each redraw moves the fade forward, so a redraw is scheduled again until the fade
			// finishes.
			this@FaceRendererImpl.invalidateCameraPreviewOverlayOperation.schedule(FEATURE_FACE_FRAME_UPDATING_INTERVAL.getLong())
	}


	// Enable face renderer.
	@AccessOnDependencyThread
	private fun enable(handle: DisableRendererHandle) {
		this.verifyAccess()
		// Removing the handle does not restore old frames; they return with the next face list.
		this.disableHandles.remove(handle)
	}


	// Called when attached to camera.
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		// call super
		super.onAttachToCamera(camera)

		// get face detection camera
		val faceDetectionCamera = camera.asInterface<FaceDetectionCamera>()
		// Cameras that lack this interface give null, and then no face callback is added.
		faceDetectionCamera?.addCallback(FaceDetectionCamera.PROP_FACES, this.facesChangedCB)
		this.faceDetectionCamera = faceDetectionCamera

		// get quick snapshot camera
		val quickSnapshotCamera = camera.asInterface<QuickSnapshotCamera>()
		quickSnapshotCamera?.addCallback(QuickSnapshotCamera.PROP_FACES, this.petFacesChangedCB)
		this.quickSnapshotCamera = quickSnapshotCamera

		// get object tracking camera
		val objectTrackingCamera = camera.asInterface<ObjectTrackingCamera>()
		// Used only to check isTracking in onFaceChanged; no callback is attached.
		this.objectTrackingCamera = objectTrackingCamera

		// complete
		return true
	}


	// Called when detached from camera.
	@AccessOnDependencyThread
	override fun onDetachFromCamera(camera: Camera) {
		// remove face detection camera callback
		this.faceDetectionCamera?.removeCallback(FaceDetectionCamera.PROP_FACES, this.facesChangedCB)
		// Callbacks are removed before the references are dropped, so detached cameras stop
		// feeding updates.
		this.faceDetectionCamera = null
		this.quickSnapshotCamera?.removeCallback(QuickSnapshotCamera.PROP_FACES, this.petFacesChangedCB)
		this.quickSnapshotCamera = null

		// call super
		super.onDetachFromCamera(camera)
	}


	// Called when face changed.
	@AccessOnDependencyThread
	private fun onFaceChanged(faces: List<FaceDetectionCamera.Face>) {
		// An empty list, or an active object track, falls through to clearFaces at the end.
		if (faces.isNotEmpty()) { 
			// draw face boxes
			val objectTrackingCamera = this.objectTrackingCamera
			if (objectTrackingCamera == null || !objectTrackingCamera.isTracking) {
				// clear unknown faces
				for (trackingFace in this.trackingUnknownFaces) {
					trackingFace.animationStartTime = 0
					trackingFace.face = null
					trackingFace.state = TRACKING_FACE_STATE_SHOWING
					this.freeTrackingFaces.addLast(trackingFace)
				}
				this.trackingUnknownFaces.clear()

				// append new faces and update face boxes
				val currentTicks = SystemClock.elapsedRealtime()
				for (face in faces) {
					// get tracking face
					if (face.id == "Invalid") { // unknown face
						val trackingFace = (this.freeTrackingFaces.pollFirst() ?: TrackingFace())
							.also {
								it.animationStartTime = currentTicks
								it.creationTime = currentTicks
								it.face = face
							}
						this.trackingUnknownFaces.add(trackingFace)
					} else { // known face
						var trackingFace: TrackingFace? = this.trackingFaces[face.id]
						// A newly seen id starts in SHOWING with its fade starting now, and skips
						// the timeout check on this pass.
						if (trackingFace == null) {
							trackingFace = (this.freeTrackingFaces.pollFirst() ?: TrackingFace())
								.also {
									it.animationStartTime = currentTicks
									it.creationTime = currentTicks
									it.face = face
								}
							this.trackingFaces[face.id] = trackingFace
							continue
						}
						// An existing face always takes the latest bounds, even while hiding or
						// hidden.
						trackingFace.face = face
						if (trackingFace.state != TRACKING_FACE_STATE_SHOWN && trackingFace.state != TRACKING_FACE_STATE_SHOWING)
							continue
						// Frames fade out after the timeout even if the face is still detected.
						// Example: timeout 3000, created at 10000 and now 13500 starts HIDING.
						if (currentTicks - trackingFace.creationTime < FEATURE_FACE_FRAME_TIMEOUT.getLong())
							continue
						trackingFace.animationStartTime = SystemClock.elapsedRealtime()
						trackingFace.state = TRACKING_FACE_STATE_HIDING
					}
				}

				// remove old faces
				val iterator = this.trackingFaces.iterator()
				while (iterator.hasNext()) {
					val trackingFace = iterator.next().value
					if (!faces.contains(trackingFace.face)) {
						iterator.remove()
						trackingFace.animationStartTime = 0
						trackingFace.face = null
						trackingFace.state = TRACKING_FACE_STATE_SHOWING
						this.freeTrackingFaces.addLast(trackingFace)
						this.invalidateCameraPreviewOverlayOperation.schedule()
					}
				}

				// update renderer
				var updateTimeoutGapNeeded = false
				for (trackingFace in this@FaceRendererImpl.trackingFaces.values) {
					if (trackingFace.state != TRACKING_FACE_STATE_HIDDEN) {
						updateTimeoutGapNeeded = true
						break
					}
				}
				// Keeps redrawing while any known face is still visible or fading, or any unknown
				// face exists.
				if (updateTimeoutGapNeeded || this@FaceRendererImpl.trackingUnknownFaces.isNotEmpty())
					this@FaceRendererImpl.invalidateCameraPreviewOverlayOperation.schedule(FEATURE_FACE_FRAME_UPDATING_INTERVAL.getLong())
				return
			} 
		} 
		
		// clear faces
		this.clearFaces()
	}


	// Called when initializing.
	@AccessOnDependencyThread
	override fun onInitialize() {
		// call super
		super.onInitialize()

		// find preview overlay
		(this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CameraPreviewOverlay::class.java, object : ComponentSearchCallback<Any> {
			override fun onComponentFound(component: Any) {
				val overlay = component as CameraPreviewOverlay
				this@FaceRendererImpl.cameraPreviewOverlay = overlay
				overlay.registerRenderer(this@FaceRendererImpl.cameraPreviewOverlayRenderer)
			}
		})

		// find viewfinder
		(this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, object : ComponentSearchCallback<Any> {
			override fun onComponentFound(component: Any) {
				val viewfinder = component as Viewfinder
				this@FaceRendererImpl.viewfinder = viewfinder
			}
		})

		// find capture bar
		(this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java, object : ComponentSearchCallback<Any> {
			override fun onComponentFound(component: Any) {
				val captureBar = component as CaptureBar
				this@FaceRendererImpl.captureBar = captureBar
			}
		})

		// listen to state of camera preview
		this.cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object: PropertyChangedCallback<OperationState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>) {
				// Frames are cleared each time the preview starts, so stale faces from an earlier
				// session are not drawn.
				if (args.newValue == OperationState.STARTED) {
					this@FaceRendererImpl.clearFaces()
					this@FaceRendererImpl.clearPetFaces()
				}
			}
		})

		// setup resources
		this.faceFrameCornerRadius = this.obtainStyledDimension(R.attr.faceFrameCornerRadius)
		this.faceFramePaint.color = this.getColor(R.color.face_frame)
		// Stroke width falls back to 3.0 when the theme does not define a thickness.
		this.faceFramePaint.strokeWidth = this.cameraActivity.obtainStyledDimension(R.attr.faceFrameThickness, 3.0f)
	}


	/**
	 * Called when pet faces changed.
	 */
	@AccessOnDependencyThread
	private fun onPetFaceChanged(rois: List<NormalizedROI>) {
		// create pet faces
		this.trackingPetFaces.clear()
		for (roi in rois) {
			val trackingPetFace = TrackingFace()
				.also { 
					// Wraps the ROI in a Face with the id "pet", so drawFace can handle it like
					// any other face.
					it.face = FaceDetectionCamera.Face("pet", roi)
					it.state = TRACKING_FACE_STATE_SHOWN
				}
			this.trackingPetFaces.add(trackingPetFace)
		}

		// update renderer
		this.invalidateCameraPreviewOverlayOperation.schedule(FEATURE_FACE_FRAME_UPDATING_INTERVAL.getLong())
	}


	// Called to render on tracking faces.
	@AccessOnDependencyThread
	private fun onRenderFaces(canvas: Canvas, bounds: Rect) {
		// draw face frame
		for (trackingFace in this.trackingFaces.values)
			// Known and unknown faces are drawn as human faces and get the top extension; pet
			// faces do not.
			this.drawFace(canvas, bounds, trackingFace, true)
		for (trackingFace in this.trackingUnknownFaces)
			this.drawFace(canvas, bounds, trackingFace, true)
		for (trackingFace in this.trackingPetFaces)
			this.drawFace(canvas, bounds, trackingFace, false)
	}


	/**
	 * Component builder for face renderer.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, FaceRendererImpl::class) {
		// Create component.
		override fun create(cameraActivity: CameraActivity) = FaceRendererImpl(cameraActivity)
	}
}
