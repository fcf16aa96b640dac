/*
 * Records video from camera preview frames: NV21 frames arrive on the dependency thread, are
 * converted to RGBA with RenderScript on a shared worker thread, and are pushed into the
 * recorder's input surface. onPreviewFrameReceived keeps only the newest frame in
 * latestPreviewImage, guarded by SYNC_PREVIEW_IMAGE, and schedules processPreviewFrame on
 * IMAGE_PROCESS_THREAD. That method takes the frame, creates or resizes the cached RenderScript
 * types and allocations, copies the bytes, runs the conversion and sends the result to the
 * surface. The frame callback is registered when preview starts or the camcorder is enabled, and
 * unregistered in onReleasePreviewResources. Allocation teardown is posted to the same worker
 * thread, so it is queued behind frame processing rather than running alongside it.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.byteCount
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

/**
 * Camera 2 preview frame camcorder implementation.
 */
class PreviewFrameCamcorderImpl : AbstractPreviewFrameCamcorder, PreviewFrameCamcorder, PreviewCaptureHandler, PreviewStateReceiver<Camera2>, StreamConfigSelector {

	// Called when unbinding from camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: Camera2) {
		// Delegates to the abstract base; the qualified super selects that supertype's
		// implementation among the several inherited ones.
		super<AbstractPreviewFrameCamcorder>.onUnbind(wrappedCamera)
	}

	/**
	 * Called when binding to camera, through the wrapper base class.
	 */
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: Camera2) {
		// Nothing beyond the base binding is set up here; the frame callback is registered later,
		// in onPreviewStateChanged or set.
		super<AbstractPreviewFrameCamcorder>.onBind(wrappedCamera)
	}

	/**
	 * Prepare the recorder, as [AbstractPreviewFrameCamcorder] does; named here because the
	 * interface also provides a default.
	 */
	@AccessOnDependencyThread
	override fun prepare(flags: Int) = super<AbstractPreviewFrameCamcorder>.prepare(flags)

	/**
	 * Calculate the max possible capture duration, as [AbstractPreviewFrameCamcorder] does; named
	 * here because the interface also provides a default.
	 */
	@AccessOnDependencyThread
	override fun calculateMaxDuration() = super<AbstractPreviewFrameCamcorder>.calculateMaxDuration()



	// Companion objects.
	companion object {


		// Constants.
		private const val MIN_DURATION : Long = 2000


		// Static fields.
		private val FEATURE_PROFILE_PROCESS_PREVIEW_FRAME = Feature.create("Profiling.PreviewFrameCamcorder.ProcessPreviewFrame")
		// Lives in the companion object, so one lock is shared by every instance that guards
		// latestPreviewImage.
		private val SYNC_PREVIEW_IMAGE = Any()
		// One worker thread shared by all instances, created and started on first access.
		private val IMAGE_PROCESS_THREAD by lazy {
			HandlerThread.createAndStart("PreviewFrameCamcorder.ImageProcessThread")
		}
	}


	// Private fields
	private val camera: Camera2


	/**
	 * Holds at most one pending frame; it is written on the dependency thread and taken on the
	 * worker, always under SYNC_PREVIEW_IMAGE. A newer frame replaces and releases an unprocessed
	 * one, so the worker converts only the latest frame instead of a backlog.
	 */
	private var latestPreviewImage : Image? = null
	/**
	 * These RenderScript objects are cached across frames and rebuilt only when the frame size
	 * changes; they are touched by processPreviewFrame and by the tasks that onRelease and
	 * onReleaseRecordingResources post to the worker thread.
	 */
	private var nv21Allocation : Allocation? = null
	private var nv21AllocationElement : Element? = null
	private var nv21AllocationType : Type? = null
	private var scriptYuvToRGB : ScriptIntrinsicYuvToRGB? = null
	private var surfaceAllocation: Allocation? = null
	private var surfaceAllocationElement : Element? = null
	private var surfaceAllocationType: Type? = null
	/**
	 * An invalid handle means no frame callback is registered; the isInvalid checks use it to
	 * avoid registering twice.
	 */
	private var previewFrameCallbackHandle = Handle.INVALID


	/**
	 * Created on first access, normally when the first frame is processed on the worker thread.
	 */
	private val renderScript by lazy {
		RenderScript.create(context)
	}


	/**
	 * Runs processPreviewFrame on the shared worker thread; onPreviewFrameReceived schedules it
	 * once for each accepted frame.
	 */
	private val processPreviewFrameOperation = UniqueDispatcherOperation(IMAGE_PROCESS_THREAD, this@PreviewFrameCamcorderImpl::processPreviewFrame)


	/**
	 * Initialize new PreviewFrameCamcorderImpl instance.
	 *
	 * @param camera Camera 2 instance.
	 */
	constructor(camera: Camera2) : super(camera) {
		this.camera = camera
	}


	/**
	 * Function be called on new preview frame is available.
	 */
	@AccessOnDependencyThread
	private fun onPreviewFrameReceived(camera: Camera, frame: Image) {
		// Frames are forwarded only while RECORDING or STOPPING, so the surface keeps receiving
		// input until the stop completes; in any other state the frame is ignored.
		when (camcorderState) {
			Camcorder.State.RECORDING, Camcorder.State.STOPPING -> {
				synchronized(SYNC_PREVIEW_IMAGE) {
					// The reference kept through shareOwnership is released either here, when a
					// newer frame replaces it, or by processPreviewFrame after conversion.
					latestPreviewImage?.release()
					latestPreviewImage = frame.shareOwnership()
				}
				// Scheduled outside the lock so the worker can take the frame without waiting on
				// this thread.
				processPreviewFrameOperation.schedule()
			}
			else -> return
		}
	}


	/**
	 * Function be called when preview state changes.
	 *
	 * @param prevState Previous state.
	 * @param newState Current state.
	 */
	@AccessOnDependencyThread
	override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
		// A disabled camcorder ignores preview state changes; enabling it later registers the
		// callback through set.
		if (!isEnabled)
			return
		when (newState) {
			OperationState.STARTED ->
				if (previewFrameCallbackHandle.isInvalid) {
					Log.d(TAG, "onPreviewStateChanged() - Register preview frame call-back")
					previewFrameCallbackHandle = registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(ImageFormat.NV21), this@PreviewFrameCamcorderImpl::onPreviewFrameReceived)
				}
			else -> {}
		}
	}


	/**
	 * Called to release camcorder instance.
	 */
	@AccessOnDependencyThread
	override fun onRelease() {

		// Posted so that teardown runs on the worker thread, queued behind frame processing.
		// finish() lets queued RenderScript work complete, then the cached objects are destroyed
		// before the context itself, and the fields are cleared so later use would rebuild them.
		IMAGE_PROCESS_THREAD.dispatcher.post {
			renderScript.finish()
			this@PreviewFrameCamcorderImpl.nv21Allocation?.destroy()
			this@PreviewFrameCamcorderImpl.nv21AllocationElement?.destroy()
			this@PreviewFrameCamcorderImpl.nv21AllocationType?.destroy()
			this@PreviewFrameCamcorderImpl.surfaceAllocation?.destroy()
			this@PreviewFrameCamcorderImpl.surfaceAllocationElement?.destroy()
			this@PreviewFrameCamcorderImpl.surfaceAllocationType?.destroy()
			renderScript.destroy()
			nv21Allocation = null
			nv21AllocationElement = null
			nv21AllocationType = null
			surfaceAllocation = null
			surfaceAllocationElement = null
			surfaceAllocationType = null
		}

		// Base release runs immediately on this thread and does not wait for the posted teardown.
		super.onRelease()
	}


	/**
	 * Called to release resources used by preview.
	 *
	 * @param params Preview parameters.
	 */
	@AccessOnDependencyThread
	override fun onReleasePreviewResources(params: Camera.PreviewParams) {
		// The handle returned by close() replaces the old one, so later STARTED states or enabling
		// can register the callback again.
		if (previewFrameCallbackHandle.isValid) {
			Log.d(TAG, "onReleasePreviewResources() - Unregister preview frame call-back")
			previewFrameCallbackHandle = previewFrameCallbackHandle.close()
		}
		super<AbstractPreviewFrameCamcorder>.onReleasePreviewResources(params)
	}


	/**
	 * Called to release resources used by video recording.
	 *
	 * @param recorderState Video recorder state.
	 * @param params Recording parameters.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	override fun onReleaseRecordingResources(recorderState: AbstractCamcorder.RecorderState, params: Camcorder.RecordingParams): OperationResult {
		// Only the two allocations are dropped; their Types and Elements stay cached. The next
		// processPreviewFrame creates a new output allocation and binds it to whatever
		// recorderSurface is current then. SUCCEEDED is returned before the posted task runs.
		IMAGE_PROCESS_THREAD.dispatcher.post {
			Log.d(TAG, "onReleaseRecordingResources() - Reset allocations")
			surfaceAllocation?.destroy()
			surfaceAllocation = null
			nv21Allocation?.destroy()
			nv21Allocation = null
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Called to select preview frame size.
	 *
	 * @param device Camera device.
	 * @param params Preview parameters.
	 * @param selectedSize Variable for selected preview frame size.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
		if (!isEnabled)
			return OperationResult.NONE
		// Callback frames are requested at the video size, so each frame matches the RGBA surface
		// allocation, which is sized from image.width and image.height: a 1920x1080 video gives
		// 1920x1080 frames and a 1920x1080 allocation.
		val videoSize = videoSize
		if (videoSize != null) {
			Log.d(TAG, "onSelectPreviewFrameCallbackSize() - Selected size : $videoSize")
			selectedSize.set(videoSize)
			return OperationResult.SUCCEEDED
		}
		Log.e(TAG, "onSelectPreviewFrameCallbackSize() - No video size")
		return OperationResult.FAILED
	}


	/**
	 * Process preview frame.
	 */
	@AccessOnWorkerThread
	private fun processPreviewFrame() {

		// Takes and clears the pending frame under the lock; null means an earlier run already
		// consumed it.
		val image = synchronized(SYNC_PREVIEW_IMAGE) {
			latestPreviewImage?.apply {
				latestPreviewImage = null
			}
		}
		if (image == null)
			return

		// Without a recorder surface there is nowhere to send the result, so the frame is released
		// and dropped.
		val previewSurface = recorderSurface
		if (previewSurface == null) {
			Log.w(TAG, "processPreviewFrame() - Media recorder surface is empty")
			image.release()
			return
		}

		// Element U8 treats the NV21 frame as a flat byte array.
		var nv21AllocationElement = this@PreviewFrameCamcorderImpl.nv21AllocationElement
		if (nv21AllocationElement == null) {
			nv21AllocationElement = Element.U8(renderScript)
			this@PreviewFrameCamcorderImpl.nv21AllocationElement = nv21AllocationElement
		}
		// Used as the 1-D type length; a packed 1920x1080 NV21 frame is 1920*1080*3/2 = 3,110,400
		// bytes.
		val nv21Size = image.byteCount
		var nv21AllocationType = this@PreviewFrameCamcorderImpl.nv21AllocationType
		if (nv21AllocationType != null)
		{
			// The new type is built before the old one is destroyed, and it is rebuilt only when
			// the byte count changes.
			if (nv21AllocationType.x != nv21Size) {
				nv21AllocationType = Type.Builder(renderScript, nv21AllocationElement).setX(nv21Size).create()
				this@PreviewFrameCamcorderImpl.nv21AllocationType?.destroy()
				this@PreviewFrameCamcorderImpl.nv21AllocationType = nv21AllocationType
			}
		}
		else {
			nv21AllocationType = Type.Builder(renderScript, nv21AllocationElement).setX(nv21Size).create()
			this@PreviewFrameCamcorderImpl.nv21AllocationType = nv21AllocationType
		}
		var nv21Allocation = this@PreviewFrameCamcorderImpl.nv21Allocation
		if (nv21Allocation != null)
		{
			// The allocation follows the type: it is recreated when its element count differs from
			// the current type. After onReleaseRecordingResources it is null and takes the create
			// branch.
			if (nv21Allocation.type.count != nv21AllocationType!!.count) {
				Log.w(TAG, "processPreviewFrame() - Recreate nv21 allocation : $nv21Size, frame : ${image.width}x${image.height}")
				nv21Allocation = Allocation.createTyped(renderScript, nv21AllocationType, Allocation.USAGE_SCRIPT)
				this@PreviewFrameCamcorderImpl.nv21Allocation?.destroy()
				this@PreviewFrameCamcorderImpl.nv21Allocation = nv21Allocation
			}
		}
		else {
			Log.w(TAG, "processPreviewFrame() - Create nv21 allocation : $nv21Size, frame : ${image.width}x${image.height}")
			nv21Allocation = Allocation.createTyped(renderScript, nv21AllocationType, Allocation.USAGE_SCRIPT)
			this@PreviewFrameCamcorderImpl.nv21Allocation = nv21Allocation
		}

		var surfaceAllocationElement = this@PreviewFrameCamcorderImpl.surfaceAllocationElement
		if (surfaceAllocationElement == null) {
			// RGBA_8888 uses 4 bytes per pixel, so a 1920x1080 output is 8,294,400 bytes.
			surfaceAllocationElement = Element.RGBA_8888(renderScript)
			this@PreviewFrameCamcorderImpl.surfaceAllocationElement = surfaceAllocationElement
		}
		var surfaceAllocationType = this@PreviewFrameCamcorderImpl.surfaceAllocationType
		if (surfaceAllocationType != null)
		{
			// The type is rebuilt when either dimension changes.
			if (surfaceAllocationType.x != image.width || surfaceAllocationType.y != image.height) {
				surfaceAllocationType = Type.Builder(renderScript, surfaceAllocationElement).setX(image.width).setY(image.height).create()
				this@PreviewFrameCamcorderImpl.surfaceAllocationType?.destroy()
				this@PreviewFrameCamcorderImpl.surfaceAllocationType = surfaceAllocationType
			}
		}
		else {
			surfaceAllocationType = Type.Builder(renderScript, surfaceAllocationElement).setX(image.width).setY(image.height).create()
			this@PreviewFrameCamcorderImpl.surfaceAllocationType = surfaceAllocationType
		}
		var surfaceAllocation = this@PreviewFrameCamcorderImpl.surfaceAllocation
		if (surfaceAllocation != null)
		{
			if (surfaceAllocation.type.count != surfaceAllocationType!!.count) {
				Log.w(TAG, "processPreviewFrame() - Recreate surface allocation : ${image.width}x${image.height}")
				// USAGE_IO_OUTPUT lets the allocation be bound to the recorder surface and pushed
				// with ioSend; the surface is bound only when the allocation is created.
				surfaceAllocation = Allocation.createTyped(renderScript, surfaceAllocationType, Allocation.USAGE_IO_OUTPUT or Allocation.USAGE_SCRIPT)
				surfaceAllocation.surface = previewSurface
				this@PreviewFrameCamcorderImpl.surfaceAllocation?.destroy()
				this@PreviewFrameCamcorderImpl.surfaceAllocation = surfaceAllocation
			}
		}
		else {
			Log.w(TAG, "processPreviewFrame() - Create surface allocation : ${image.width}x${image.height}")
			surfaceAllocation = Allocation.createTyped(renderScript, surfaceAllocationType, Allocation.USAGE_IO_OUTPUT or Allocation.USAGE_SCRIPT)
			surfaceAllocation.surface = previewSurface
			this@PreviewFrameCamcorderImpl.surfaceAllocation = surfaceAllocation
		}

		var scriptYuvToRGB = this@PreviewFrameCamcorderImpl.scriptYuvToRGB
		if (scriptYuvToRGB == null) {
			// Created once with the U8 element, matching the flat NV21 input.
			scriptYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, nv21AllocationElement)
			this@PreviewFrameCamcorderImpl.scriptYuvToRGB = scriptYuvToRGB
		}

		try {
			val startTime = System.currentTimeMillis()
			// put copies the frame buffer's remaining bytes into the allocation buffer and fails
			// if they exceed its capacity. Both buffers are rewound so their positions are reset.
			// A failed copy is only logged, and conversion still runs on whatever the allocation
			// holds.
			val nv21Buffer = nv21Allocation!!.byteBuffer
			val frameBuffer = image.planes[0].buffer
			try {
				nv21Buffer.put(frameBuffer)
				nv21Buffer.rewind()
				frameBuffer.rewind()
			}
			catch (ex: Throwable) {
				Log.e(TAG, "processPreviewFrame() - Fail to copy buffer, allocation capacity : ${nv21Buffer.capacity()}, remaining : ${nv21Buffer.remaining()}"
						+ ", frame capacity : ${frameBuffer.capacity()}, remaining : ${frameBuffer.remaining()}, frame size : ${image.width}x${image.height}", ex)
			}
			// Converts the NV21 input into the RGBA allocation, and ioSend hands the result to the
			// recorder surface.
			scriptYuvToRGB!!.setInput(nv21Allocation)
			scriptYuvToRGB!!.forEach(surfaceAllocation)
			surfaceAllocation!!.ioSend()
			val spentTime = System.currentTimeMillis() - startTime
			// The conversion time is logged only when the profiling feature is on.
			if (FEATURE_PROFILE_PROCESS_PREVIEW_FRAME.isTrue)
				Log.d(TAG, "processPreviewFrame() - Allocation : ${surfaceAllocation!!.bytesSize}, spent : $spentTime")
		}
		finally {
			// The frame is released even if conversion throws, which balances the shareOwnership
			// in onPreviewFrameReceived.
			image.release()
		}
	}


	/**
	 * Set value to given property.
	 */
	@Suppress("UNCHECKED_CAST")
	@AccessOnDependencyThread
	override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
		// The base stores the flag first. On enabling, the callback is registered directly through
		// the core if it is not yet registered, so frames flow without waiting for a preview state
		// change.
		if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
			val wasPreviewActive = isPreviewActive
			val isEnabled = value as Boolean
			super.set(key, value)
			if (isEnabled && previewFrameCallbackHandle.isInvalid) {
				Log.d(TAG, "set() - Register preview frame call-back")
				previewFrameCallbackHandle = (core as Camera2Core).registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(ImageFormat.NV21), this@PreviewFrameCamcorderImpl::onPreviewFrameReceived)
			}
			return true
		}
		// All other keys are handled entirely by the base.
		return super.set(key, value)
	}


}
