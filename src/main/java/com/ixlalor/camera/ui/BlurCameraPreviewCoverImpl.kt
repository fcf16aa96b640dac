/*
 * Shows a cover over the camera preview while it opens and closes: a sharp copy of the last
 * preview frame with a blurred version of it on top, both drawn by CoverDrawable instances inside
 * the bounds reported by Viewfinder. Opening runs in a fixed order: onPrepareOpening asks
 * Viewfinder for a frame, onCameraPreviewFrameCaptured shows it and posts it to a RenderScript
 * thread, generateBlurredCameraPreviewFrame resizes and blurs it there and posts the result back,
 * and onBlurredCameraPreviewFrameReady finishes the prepare step before onOpen fades the cover in.
 * Closing fades the cover out, but first waits for any running bounds animation to end. Fields
 * marked @AccessOnWorkerThread are only touched in blocks run on the processing thread's
 * dispatcher; everything else runs on the dependency thread.
 */
package com.ixlalor.camera.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicResize
import android.renderscript.Type
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.renderscript.RenderScriptHandlerThread
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.calculateMaxInnerRect
import com.ixlalor.util.interpolate

import kotlin.math.roundToInt

/**
 * Blur camera preview cover.
 */
class BlurCameraPreviewCoverImpl private constructor(cameraActivity: CameraActivity) : BaseCameraPreviewCoverImpl("Blur camera preview cover", cameraActivity) {

	// Camera preview frame drawable.
	private inner class CoverDrawable : Drawable() {

		// Properties.
		var frameBitmap: Bitmap? = null
			/**
			 * Setting a new bitmap, or null, forces a redraw, so clearing the frame also clears
			 * what is on screen.
			 */
			set (v) {
				field = v
				this.invalidateSelf()
			}

		// Private fields.
		private val backgroundPaint = Paint().apply {
			this.color = Color.BLACK
			this.style = Paint.Style.FILL
		}
		/**
		 * Animation state: a start time of 0 means no animation is running, and draw() checks it
		 * on every frame to decide between interpolating and snapping to targetBounds.
		 */
		private var boundsAnimationDuration: Long = 0
		private var boundsAnimationEndAction: Runnable? = null
		private var boundsAnimationStartTime: Long = 0
		private val bitmapPaint = Paint().apply {
			this.isFilterBitmap = true
		}
		/**
		 * Integer copy of bitmapSrcBoundsF, because Canvas.drawBitmap takes an integer source
		 * Rect.
		 */
		private val bitmapSrcBounds = Rect()
		private val bitmapSrcBoundsF = RectF()
		/**
		 * The bounds used for the current frame; they stay empty until the first draw(), and
		 * animateBounds() snaps rather than animates while they are empty.
		 */
		private val currentBounds = RectF()
		/**
		 * Start point of an animation, copied from currentBounds when animateBounds() starts one,
		 * so an animation that is cut short carries on from where it was drawn.
		 */
		private val sourceBounds = RectF()
		private val targetBounds = RectF()

		// Check whether bounds is animating or not.
		var isAnimatingBounds = false
			private set

		// Animate bounds.
		fun animateBounds(target: RectF, duration: Long, endAction: Runnable? = null) {
			// A zero duration, or bounds never drawn, snaps to the target: any pending end action
			// is dropped without running, and the next draw() copies targetBounds into
			// currentBounds.
			if (duration <= 0 || currentBounds.isEmpty) {
				this.boundsAnimationStartTime = 0
				this.boundsAnimationEndAction = null
				this.isAnimatingBounds = false
				this.targetBounds.set(target)
			} else {
				this.boundsAnimationStartTime = SystemClock.elapsedRealtime()
				this.boundsAnimationDuration = duration
				this.boundsAnimationEndAction = endAction
				this.isAnimatingBounds = true
				// Taking currentBounds rather than the previous target as the start avoids a jump
				// when a new target arrives mid-animation.
				this.sourceBounds.set(this.currentBounds)
				this.targetBounds.set(target)
			}
			this.invalidateSelf()
		}

		// Complete bounds animation.
		fun completeBoundsAnimation() {
			// Ends the animation at once and runs its end action exactly once; if no animation is
			// running it does nothing, so an end action that a draw() has already cleared is not
			// run twice.
			if (this.boundsAnimationStartTime > 0) {
				this.boundsAnimationStartTime = 0
				this.boundsAnimationEndAction?.run()
				this.boundsAnimationEndAction = null
				this.isAnimatingBounds = false
				this.invalidateSelf()
			}
		}

		// Draw content.
		override fun draw(canvas: Canvas) {
			// draw background
			canvas.drawRect(this.bounds, this.backgroundPaint)

			// update bounds
			var bitmap = this.frameBitmap
			var isAnimating = false
			// With no animation running, currentBounds follows targetBounds; this is how a snap
			// from animateBounds(…, 0) takes effect.
			if (this.boundsAnimationStartTime <= 0) {
				this.currentBounds.set(this.targetBounds)
			} else {
				val deltaTime = SystemClock.elapsedRealtime() - this.boundsAnimationStartTime
				if (deltaTime < this.boundsAnimationDuration) {
					isAnimating = true
					// Progress is elapsed time over duration passed through
					// DecelerateInterpolator(2), i.e. 1-(1-t)^4; for example 150 ms into a 300 ms
					// animation gives t 0.5 and progress 0.9375, so most of the movement happens
					// early.
					val progress = INTERPOLATOR_PREVIEW_BOUNDS_ANIMATION.getInterpolation(deltaTime.toFloat() / this.boundsAnimationDuration)
					this.sourceBounds.interpolate(this.targetBounds, progress, currentBounds)
				} else {
					this.currentBounds.set(this.targetBounds)
					this.boundsAnimationStartTime = 0L
				}
			}

			// draw frame
			if (bitmap != null) {
				// The full bitmap rectangle and the size of currentBounds go to
				// calculateMaxInnerRect, which writes its result back into the same rect; that
				// result, rounded, is the source region stretched into currentBounds.
				this.bitmapSrcBoundsF.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
				bitmapSrcBoundsF.calculateMaxInnerRect(this.currentBounds.width(), this.currentBounds.height(), false, this.bitmapSrcBoundsF)
				this.bitmapSrcBoundsF.round(this.bitmapSrcBounds)
				canvas.drawBitmap(bitmap, this.bitmapSrcBounds, this.currentBounds, this.bitmapPaint)
			} else {
				Log.w(TAG, "No camera preview frame to draw")
			}

			// set animating flag
			if (isAnimating)
				this.invalidateSelf()
			else {
				this.isAnimatingBounds = false
				this.boundsAnimationEndAction?.run()
				this.boundsAnimationEndAction = null
			}
		}

		/**
		 * Alpha and colour filters are ignored, and the drawable reports itself as translucent, so
		 * fading is done by animating the host view's alpha.
		 */
		override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
		override fun setAlpha(alpha: Int) {
		}
		override fun setColorFilter(cf: ColorFilter?) {
		}
	}

	/**
	 * Create component builder.
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, BlurCameraPreviewCoverImpl::class) {
		/**
		 * The builder uses ON_DEMAND creation priority and builds the component with the given
		 * activity.
		 */
		override fun create(cameraActivity: CameraActivity): Component = BlurCameraPreviewCoverImpl(cameraActivity)
	}


	// Static fields.
	companion object {
		/**
		 * Tuning values read through Feature at the point of use; a zero bounds-animation duration
		 * switches bounds syncing from the Viewfinder callback to onPrepareOpening.
		 */
		private val FEATURE_BLUR_RADIUS = Feature.create("BlurCameraPreviewCover.BlurRadius")
		private val FEATURE_CLOSING_DURATION = Feature.create("BlurCameraPreviewCover.ClosingDuration")
		private val FEATURE_OPENING_DURATION = Feature.create("BlurCameraPreviewCover.OpeningDuration")
		private val FEATURE_PREVIEW_BOUNDS_ANIMATION_DURATION = Feature.create("BlurCameraPreviewCover.PreviewBoundsAnimationDuration")
		private val FEATURE_PROFILE_CAMERA_PREVIEW_FRAME_GENERATING = Feature.create("Profiling.BlurCameraPreviewCover.CameraPreviewCoverGenerating")
		private val INTERPOLATOR_PREVIEW_BOUNDS_ANIMATION = DecelerateInterpolator(2.0f)
		/**
		 * Largest radius passed to the blur script; larger configured radii are reached by
		 * shrinking the frame first and then blurring at this radius.
		 */
		private const val MAX_BLUR_SCRIPT_RADIUS = 5.0f
		/**
		 * Timeout passed to Viewfinder.captureCameraPreview when asking for a preview frame.
		 */
		private const val TIMEOUT_PREVIEW_FRAME_CAPTURE = 1000L
	}


	// Private fields.
	@AccessOnWorkerThread
	private var blurScript: ScriptIntrinsicBlur? = null
	/**
	 * View behind blurredCoverDrawable; its alpha is what onOpen and onClose animate.
	 */
	private var blurredCoverView: View? = null
	@AccessOnWorkerThread
	private var blurredFrameAllocation: Allocation? = null
	/**
	 * Draws the sharp captured frame under the blurred cover.
	 */
	private var cameraFrameDrawable: CoverDrawable? = null
	/**
	 * Handle of the pending preview capture; onPrepareClosing closes it, and an invalid handle
	 * means no capture is pending.
	 */
	private var cameraPreviewFrameCaptureHandle = Handle.INVALID
	private var cameraPreviewFrameView: View? = null
	/**
	 * RenderScript scripts and allocations are created lazily in generateBlurredCameraPreviewFrame
	 * and reused while the frame size stays the same; only the processing thread touches them, and
	 * onDeinitialize destroys them on that thread.
	 */
	@AccessOnWorkerThread
	private var frameAllocation: Allocation? = null
	/**
	 * Last frame Viewfinder actually delivered, used as a fallback when a later capture returns
	 * null.
	 */
	private var latestCameraPreviewFrame: Bitmap? = null
	/**
	 * Thread that owns the RenderScript context; it exists from onInitialize until onDeinitialize.
	 */
	private var processingThread: RenderScriptHandlerThread? = null
	@AccessOnWorkerThread
	private var resizeScript: ScriptIntrinsicResize? = null
	@AccessOnWorkerThread
	private var resizedFrameAllocation: Allocation? = null
	private var blurredCoverDrawable: CoverDrawable? = null
	private var viewfinder: Viewfinder? = null


	// Generate blurred camera preview frame.
	@AccessOnWorkerThread
	private fun generateBlurredCameraPreviewFrame(frame: Bitmap) {
		// The checkpoint is always created, but the duration is logged only when the profiling
		// feature is on.
		val checkPoint = PerformanceCheckPoint("BlurCameraPreviewCover.CameraPreviewFrameGenerating.Start")
		var blurredFrame: Bitmap? = null
		checkPoint.check()
		try {
			// check RenderScript
			val renderScript = this.processingThread?.renderScript
			// Without a RenderScript context nothing is produced, and blurredFrame stays null.
			if (renderScript != null) {
				// update frame allocation
				var allocation = this.frameAllocation
				// The input allocation is rebuilt only when the frame size changes, so frames of
				// the same size reuse it.
				if (allocation == null || allocation.type.let { it.x != frame.width || it.y != frame.height }) {
					allocation?.destroy()
					allocation = Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(frame.width).setY(frame.height).create().let {
						Allocation.createTyped(renderScript, it)
					}
					this.frameAllocation = allocation
				}
				// Copies the pixels of the frame into the RGBA_8888 allocation that both scripts
				// read.
				allocation!!.copyFrom(frame)

				// get blur radius
				var blurRadius = FEATURE_BLUR_RADIUS.getInt().toFloat()
				// Radii up to MAX_BLUR_SCRIPT_RADIUS are blurred directly at full frame size.
				if (blurRadius > MAX_BLUR_SCRIPT_RADIUS) {
					// calculate resize factor
					val resizeFactor = MAX_BLUR_SCRIPT_RADIUS / blurRadius
					// The scale is taken against the screen's shorter side. For example, with
					// radius 20, a 1080 shorter screen side and a 1440x1080 frame, the factor is
					// 0.25*(1080/1080)=0.25, which gives a 360x270 image blurred with radius 5.
					val screenMinSide = this.screenSize!!.minSide.toFloat()
					val imageMinSide = Math.min(frame.width, frame.height).toFloat()
					val scaleFactor = resizeFactor * (screenMinSide / imageMinSide)
					val resizedWidth = (frame.width * scaleFactor).roundToInt()
					val resizedHeight = (frame.height * scaleFactor).roundToInt()

					// resize
					var resizeScript = this.resizeScript
					if (resizeScript == null) {
						resizeScript = ScriptIntrinsicResize.create(renderScript)
						this.resizeScript = resizeScript
					}
					var resizedAllocation = this.resizedFrameAllocation
					// As with the input allocation, the resized allocation is rebuilt only when
					// the target size differs.
					if (resizedAllocation == null || resizedAllocation.type.let { it.x != resizedWidth || it.y != resizedHeight }) {
						resizedAllocation?.destroy()
						resizedAllocation = Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(resizedWidth).setY(resizedHeight).create().let {
							Allocation.createTyped(renderScript, it)
						}
						this.resizedFrameAllocation = resizedAllocation
					}
					// Bicubic resize from the full-size allocation into the smaller one; the blur
					// then reads the smaller allocation.
					resizeScript!!.setInput(allocation)
					resizeScript!!.forEach_bicubic(resizedAllocation!!)

					// blur resized frame with max radius supported by script
					blurRadius = MAX_BLUR_SCRIPT_RADIUS

					// use resized allocation for blur
					allocation = resizedAllocation!!
				}

				// get type of blur input
				val inputType = allocation!!.type

				// blur
				if (blurRadius > 1) {
					// A radius of 1 or less skips blurring, so the output is the input, or the
					// resized image, unchanged.
					var blurScript = this.blurScript
					if (blurScript == null) {
						blurScript = ScriptIntrinsicBlur.create(renderScript, allocation.element)
						this.blurScript = blurScript
					}
					var blurredAllocation = this.blurredFrameAllocation
					// The output allocation must match the input type, so it is rebuilt whenever
					// the blur input size changes, including when resizing switches on or off.
					if (blurredAllocation == null || blurredAllocation.type.let { it.x != inputType.x || it.y != inputType.y }) {
						blurredAllocation?.destroy()
						blurredAllocation = Allocation.createTyped(renderScript, inputType)
						this.blurredFrameAllocation = blurredAllocation
					}
					blurScript!!.setInput(allocation)
					blurScript!!.setRadius(blurRadius)
					blurScript!!.forEach(blurredAllocation)

					// use blurred allocation for output
					allocation = blurredAllocation!!
				}

				// copy output
				val outputBitmap = Bitmap.createBitmap(inputType.x, inputType.y, Bitmap.Config.ARGB_8888)
				// The output bitmap has the size of the last stage's input, so a resized frame
				// comes back smaller than the captured one, and CoverDrawable scales it back into
				// its bounds.
				allocation.copyTo(outputBitmap)

				// complete
				blurredFrame = outputBitmap
			}
		} catch (ex: Throwable) {
			// Any failure is only logged; blurredFrame stays null and is still posted to the
			// dependency thread below, so the opening sequence always gets a reply.
			Log.e(TAG, "generateBlurredCameraPreviewFrame() - Failed to generate", ex)
		}
		// The end checkpoint logs the time elapsed since the start checkpoint.
		if (FEATURE_PROFILE_CAMERA_PREVIEW_FRAME_GENERATING.isTrue) {
			PerformanceCheckPoint("BlurCameraPreviewCover.CameraPreviewFrameGenerating.End").check {
				it.logDuration(TAG, checkPoint)
			}
		}

		// notify generating complete
		this.dispatcher.post(blurredFrame) { this.onBlurredCameraPreviewFrameReady(it) }
	}


	// Called when capture UI layout ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// find cover view container
		val coverViewContainer = this.cameraActivity.findViewById<ViewGroup>(R.id.camera_preview_cover_container)
		// The views and drawables are created only if the activity layout has the container;
		// without it every view and drawable field stays null and the open and close handlers
		// return SUCCEEDED at once.
		if (coverViewContainer != null) {
			// add content to container
			LayoutInflater.from(this.cameraActivity).inflate(R.layout.layout_blur_preview_cover, coverViewContainer)

			// set up camera preview frame view
			this.cameraPreviewFrameView = coverViewContainer.findViewById<View>(R.id.camera_preview_frame)?.also{ view ->
				val drawable = CoverDrawable()
				// If the viewfinder is already known, the drawable snaps to its output bounds so
				// the first frame is placed correctly without an animation.
				this.cameraFrameDrawable = drawable
				view.background = drawable
				this.viewfinder?.cameraPreviewOutputBounds?.let {
					drawable.animateBounds(it, 0)
				}
			}

			// set up cover view
			this.blurredCoverView = coverViewContainer.findViewById<View>(R.id.camera_preview_cover)?.also{ view ->
				val drawable = CoverDrawable()
				this.blurredCoverDrawable = drawable
				view.background = drawable
				this.viewfinder?.cameraPreviewOutputBounds?.let {
					drawable.animateBounds(it, 0)
				}
			}

			// update container state
			coverViewContainer.visibility = View.VISIBLE
			// The container is made visible at full alpha; each child view's own visibility and
			// alpha then decide what is shown.
			coverViewContainer.alpha = 1.0f
			coverViewContainer.invalidate()
		}
	}


	// Called when closing.
	@AccessOnDependencyThread
	override fun onClose(): OperationResult {
		// check cover view
		val coverView = this.blurredCoverView ?: return OperationResult.SUCCEEDED

		// update alpha
		coverView.animate().alpha(0.0f).setDuration(FEATURE_CLOSING_DURATION.getLong()).withEndAction {
			this.blurredCoverDrawable?.frameBitmap = null
			this.blurredCoverDrawable?.let {
				it.frameBitmap = null
				it.completeBoundsAnimation()
			}
			// When the fade-out ends, both drawables are forced out of any bounds animation, which
			// also runs a pending end action, before the view is hidden.
			this.cameraFrameDrawable?.completeBoundsAnimation()
			coverView.visibility = View.GONE
			// Closing is reported complete only after the fade-out, which is why onClose returns
			// IN_PROGRESS.
			this.completeClosing()
		}.start()

		// clear states
		this.cameraFrameDrawable?.frameBitmap = null
		// The sharp frame view is hidden at once; only the blurred cover fades out.
		this.cameraPreviewFrameView?.visibility = View.GONE

		// complete
		return OperationResult.IN_PROGRESS
	}


	// Called when de-initializing.
	@AccessOnDependencyThread
	override fun onDeinitialize() {
		// deallocate resources
		this.processingThread?.let {
			// Worker-thread resources are released in a block posted to the processing thread, so
			// they are never touched from this thread; the shutdown is requested after the block
			// has been posted.
			it.dispatcher.post {
				this.frameAllocation?.destroy()
				this.frameAllocation = null
				this.resizedFrameAllocation?.destroy()
				this.resizedFrameAllocation = null
				this.blurredFrameAllocation?.destroy()
				this.blurredFrameAllocation = null
				this.resizeScript?.destroy()
				this.resizeScript = null
				this.blurScript?.destroy()
				this.blurScript = null
			}
			it.dispatcher.shutdown(DispatcherPriority.DEFAULT)
		}
		// After this, onCameraPreviewFrameCaptured cannot post work, and its failure path finishes
		// opening without a blurred frame.
		this.processingThread = null

		// clear internal stuff
		this.latestCameraPreviewFrame = null

		// call super
		super.onDeinitialize()
	}


	// Called when initializing.
	@AccessOnDependencyThread
	override fun onInitialize() {
		// call super
		super.onInitialize()

		// find Viewfinder component
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, object : ComponentSearchCallback<Viewfinder> {
			// Runs whenever Viewfinder is found, possibly after onCaptureUILayoutReady, so it
			// syncs the drawable bounds again.
			override fun onComponentFound(component: Viewfinder) {
				// save viewfinder
				this@BlurCameraPreviewCoverImpl.viewfinder = component

				// sync bounds
				if (FEATURE_PREVIEW_BOUNDS_ANIMATION_DURATION.isNotZero) {
					// When bounds animation is on, this initial sync is the only snap outside the
					// closing path; when it is off, onPrepareOpening does the syncing instead.
					val bounds = component.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)
					this@BlurCameraPreviewCoverImpl.blurredCoverDrawable?.animateBounds(bounds, 0)
					this@BlurCameraPreviewCoverImpl.cameraFrameDrawable?.animateBounds(bounds, 0)
				}

				// add callbacks
				component.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, object : PropertyChangedCallback<RectF> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<RectF>, event: PropertyChangeEventArgs<RectF>) {
						// check option
						if (FEATURE_PREVIEW_BOUNDS_ANIMATION_DURATION.isZero)
							return

						// check state
						when (this@BlurCameraPreviewCoverImpl[CameraPreviewCover.PROP_STATE]) {
							// While closing or closed nothing is visible to animate, so the
							// drawables snap to keep them in line for the next opening.
							CameraPreviewCover.State.CLOSING,
							CameraPreviewCover.State.CLOSED -> {
								this@BlurCameraPreviewCoverImpl.blurredCoverDrawable?.animateBounds(event.newValue, 0)
								this@BlurCameraPreviewCoverImpl.cameraFrameDrawable?.animateBounds(event.newValue, 0)
								return
							}
							else -> {}
						}

						// animate bounds
						Log.d(TAG, "Animate camera preview bounds")
						val animationDuration = FEATURE_PREVIEW_BOUNDS_ANIMATION_DURATION.getLong()
						this@BlurCameraPreviewCoverImpl.blurredCoverDrawable?.animateBounds(event.newValue, animationDuration) {
							// Only the blurred drawable's animation carries an end action; if
							// onPrepareClosing returned IN_PROGRESS while waiting for it, this
							// finishes the preparing step.
							if (this@BlurCameraPreviewCoverImpl[CameraPreviewCover.PROP_STATE] == CameraPreviewCover.State.PREPARE_CLOSING) {
								Log.w(TAG, "Camera preview bounds animation completed, continue closing cover")
								this@BlurCameraPreviewCoverImpl.completePreparingClosing()
							}
						}
						this@BlurCameraPreviewCoverImpl.cameraFrameDrawable?.animateBounds(event.newValue, animationDuration)
					}
				})
			}
		})

		// start image processing thread
		RenderScriptHandlerThread(CameraApp.current(), "Blur camera preview frame thread").let {
			// The processing thread is started here and used later by onCameraPreviewFrameCaptured
			// and onDeinitialize.
			Log.v(TAG, "onInitialize() - Start frame processing thread")
			it.start()
			this.processingThread = it
		}
	}


	// Called when opening.
	@AccessOnDependencyThread
	override fun onOpen(): OperationResult {
		// start animation
		val view = this.blurredCoverView ?: return OperationResult.SUCCEEDED
		view.visibility = View.VISIBLE
		view.animate().alpha(1.0f)
			.setDuration(this.blurredCoverDrawable?.takeIf { it.frameBitmap != null }?.let {
				// The fade-in takes the configured duration only when a blurred frame exists;
				// otherwise the duration is 0 and opening completes at once.
				FEATURE_OPENING_DURATION.getLong()
			} ?: 0)
			.withEndAction {
				this.completeOpening()
			}
			.start()
		// completeOpening is called from the animation's end action.
		return OperationResult.IN_PROGRESS
	}


	// Called when preparing closing.
	@AccessOnDependencyThread
	override fun onPrepareClosing(): OperationResult {
		// release handle to capture preview frame
		this.cameraPreviewFrameCaptureHandle = this.cameraPreviewFrameCaptureHandle.close()

		// complete if preview bounds animation is done
		if (this.blurredCoverDrawable?.let { !it.isAnimatingBounds || !this.isActivityRunning } != false)
			// This path is taken when there is no blurred drawable, when it has no bounds
			// animation running, or when the activity is not running; in that last case there is
			// no point waiting for frames.
			return OperationResult.SUCCEEDED

		// wait for preview bounds animation
		Log.w(TAG, "onPrepareClosing() - Wait for camera preview bounds animation")
		// completePreparingClosing is then called by the end action that the Viewfinder callback
		// passes to animateBounds.
		return OperationResult.IN_PROGRESS
	}


	// Called when preparing opening.
	@AccessOnDependencyThread
	override fun onPrepareOpening(): OperationResult {
		// check camera
		this.camera ?: return OperationResult.SUCCEEDED

		// sync preview bounds
		if (FEATURE_PREVIEW_BOUNDS_ANIMATION_DURATION.isZero) {
			// With bounds animation off, the latest bounds are applied here without animation
			// before each opening.
			this.viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)?.let { bounds ->
				this.blurredCoverDrawable?.animateBounds(bounds, 0)
				this.cameraFrameDrawable?.animateBounds(bounds, 0)
			}
		}

		// try getting camera preview
		this.cameraPreviewFrameCaptureHandle = this.viewfinder?.captureCameraPreview(TIMEOUT_PREVIEW_FRAME_CAPTURE, this::onCameraPreviewFrameCaptured) ?: Handle.INVALID
		// A valid handle means the frame will arrive through onCameraPreviewFrameCaptured, which
		// completes the preparing step.
		if (this.cameraPreviewFrameCaptureHandle.isValid) {
			return OperationResult.IN_PROGRESS
		}
		// Without a capture, opening continues with no cover frame, and onOpen then uses a
		// zero-length fade.
		Log.e(TAG, "onPrepareOpening() - Failed to capture camera preview frame")

		// complete
		return OperationResult.SUCCEEDED
	}


	// Called when blurred camera preview frame ready on dependency thread.
	@AccessOnDependencyThread
	private fun onBlurredCameraPreviewFrameReady(frame: Bitmap?) {
		// A null frame still completes the preparing step; it only clears the blurred drawable.
		if (frame == null)
			Log.w(TAG, "onBlurredCameraPreviewFrameReady() - No frame generated")

		// update frame
		this.blurredCoverDrawable?.let {
			// A null frame also clears any earlier blurred bitmap, so the cover does not show a
			// stale image.
			it.frameBitmap = frame
		} ?: run {
			Log.e(TAG, "onBlurredCameraPreviewFrameReady() - No cover drawable to draw blurred frame")
		}

		// complete operation
		if (!this.completePreparingOpening(OperationResult.SUCCEEDED)) {
			// clear states
			this.blurredCoverDrawable?.frameBitmap = null
			// If completePreparingOpening returns false, both frames are cleared and both views
			// hidden, so nothing from this attempt stays on screen.
			this.cameraFrameDrawable?.frameBitmap = null
			this.blurredCoverView?.visibility = View.GONE
			this.cameraPreviewFrameView?.visibility = View.GONE
		}
	}


	// Called when camera preview frame captured on dependency thread.
	@AccessOnDependencyThread
	private fun onCameraPreviewFrameCaptured(capturedFrame: Bitmap?) {
		// use captured frame
		var frame = capturedFrame
		// Only frames that were really captured replace the fallback frame.
		if (frame != null) {
			this.latestCameraPreviewFrame = frame
		} else {
			// use latest frame
			frame = this.latestCameraPreviewFrame
			if (frame != null) {
				// resize latest known frame
				Log.w(TAG, "onCameraPreviewFrameCaptured() - No frame captured, use latest known frame")
				val cameraSize = this.viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)
				// The fallback is rescaled only when the output bounds are known and non-empty;
				// otherwise it is used at its stored size.
				if (cameraSize != null && !cameraSize.isEmpty) {
					// The bounds are rounded to whole pixels; for example, output bounds of
					// 1079.6x810.2 give a 1080x810 target, and the frame is redrawn only if its
					// size differs.
					if (cameraSize.width().roundToInt() != frame.width || cameraSize.height().roundToInt() != frame.height) {
						val resizedFrameWidth = cameraSize.width().roundToInt()
						val resizedFrameHeight = cameraSize.height().roundToInt()
						val sourceBoundsI = Rect(0, 0, frame.width, frame.height)
						val sourceBounds = RectF(sourceBoundsI)
						// The full source rect and the target size go to calculateMaxInnerRect,
						// whose rounded result is the region drawn into the new bitmap of the
						// target size.
						sourceBounds.calculateMaxInnerRect(resizedFrameWidth.toFloat(), resizedFrameHeight.toFloat(), false, sourceBounds)
						sourceBounds.round(sourceBoundsI)
						val destBounds = RectF(0f, 0f, resizedFrameWidth.toFloat(), resizedFrameHeight.toFloat())
						Log.w(TAG, "onCameraPreviewFrameCaptured() - "
							+ "Resize latest known camera preview frame to "
							+ "${resizedFrameWidth}x$resizedFrameHeight")
						// The new bitmap keeps the fallback frame's config, and the stored
						// fallback frame itself is left unchanged.
						frame = Bitmap.createBitmap(resizedFrameWidth, resizedFrameHeight, frame.config)!!.also {
							Canvas(it).drawBitmap(frame, sourceBoundsI, destBounds, null)
						}
					}
				} else
					Log.w(TAG, "onCameraPreviewFrameCaptured() - Unknown camera preview size")
			}
		}

		// check frame
		if (frame == null) {
			// With neither a captured nor a stored frame, opening goes on without a cover image.
			Log.w(TAG, "onCameraPreviewFrameCaptured() - No frame captured")
			this.completePreparingOpening(OperationResult.SUCCEEDED)
			return
		}
		val capturedBitmap = frame

		// draw frame
		Log.d(TAG, "onCameraPreviewFrameCaptured() - Size: ${capturedBitmap.width}x${capturedBitmap.height}")
		this.blurredCoverView?.let{
			(this.cameraPreviewFrameView)?.run {
				this@BlurCameraPreviewCoverImpl.cameraFrameDrawable?.let {
					// The drawable gets its own immutable ARGB_8888 copy, while the original
					// bitmap is handed to the processing thread.
					it.frameBitmap = capturedBitmap.copy(Bitmap.Config.ARGB_8888, false)
					this.visibility = View.VISIBLE
				} ?: kotlin.run {
					Log.e(TAG, "onCameraPreviewFrameCaptured() - No cover drawable to draw frame")
				}
			} ?: run {
				Log.e(TAG, "onCameraPreviewFrameCaptured() - blurred cover view is empty")
			}
		} ?: run {
			Log.e(TAG, "onCameraPreviewFrameCaptured() - blurred cover view is empty")
		}

		// start processing
		if (this.processingThread?.dispatcher?.post({ this@BlurCameraPreviewCoverImpl.generateBlurredCameraPreviewFrame(capturedBitmap) }).let { it == null || it == 0L }) {
			Log.e(TAG, "onCameraPreviewFrameCaptured() - Failed to start generating blurred frame")
			this.cameraPreviewFrameView?.visibility = View.GONE
			this.completePreparingOpening(OperationResult.SUCCEEDED)
		}
	}
}
