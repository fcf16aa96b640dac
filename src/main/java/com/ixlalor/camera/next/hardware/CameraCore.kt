package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BitFlagsGroup
import com.ixlalor.base.Handle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.gl.GLThread
import com.ixlalor.util.Feature

/**
 * Interface for core implementation of Camera API.
 */
interface CameraCore : Camera {
	
	// Companion object.
	companion object {
		/** Flags group */
		val FLAGS_GROUP = BitFlagsGroup(CameraCore::class.java)
		/** Operation failed */
		val FLAG_FAILED = FLAGS_GROUP.nextIntFlag()
		/** Disable calling preview frame callback */
		val FEATURE_DISABLE_CALLING_PREVIEW_FRAME_CALLBACKS = Feature.create("CameraCore.DisableCallingPreviewFrameCallbacks")
		/** Enable calling preview frame callback by default */
		val FEATURE_ENABLE_PREVIEW_FRAME_CB_BY_DEFAULT = Feature.create("CameraCore.EnablePreviewFrameCallbackByDefault")
		/** Profiling of interface creation. */
		val FEATURE_PROFILE_INTERFACE_CREATION = Feature.create("Profiling.CameraCore.InterfaceCreation")
		/** Profiling of wrapper binding. */
		val FEATURE_PROFILE_WRAPPER_BINDING = Feature.create("Profiling.CameraCore.WrapperBinding")
		/** Tracing of GL preview frame output. */
		val FEATURE_TRACE_GL_PREVIEW_OUTPUT = Feature.create("Tracing.CameraCore.GLPreviewOutput")
		/** Tracing of interface conversion. */
		val FEATURE_TRACE_INTERFACE_CONVERSION = Feature.create("Tracing.CameraCore.InterfaceConversion")
		/** Tracing of wrapper binding. */
		val FEATURE_TRACE_WRAPPER_BINDING = Feature.create("Tracing.CameraCore.WrapperBinding")
	}
	
	
	/**
	 * Disable optional multi picture capture mode.
	 * @param flags Flags.
	 * @return Validation handle.
	 * @see multiPictureCaptureFrameCount
	 * @see multiPictureCaptureFrameInterval
	 */
	@AccessOnDependencyThread
	fun disableMultiPictureCapture(flags: Int = 0): Handle
	
	
	/**
	 * Temporarily disable calling [Camera.PreviewFrameCallback] during preview.
	 * @return Handle of camera frame preview callback disablement.
	 */
	@AccessOnDependencyThread
	fun disablePreviewFrameCallback(): Handle


	/**
	 * Invalidate current active sensor size and raise [activeSensorSizeChanged] if value is changed.
	 * @see activeSensorSizeChanged
	 */
	@AccessOnDependencyThread
	fun invalidateActiveSensorSize()
	
	
	/**
	 * Invalidate picture sizes list.
	 * @see pictureSizes
	 * @see pictureSizesChanged
	 */
	@AccessOnDependencyThread
	fun invalidatePictureSizes()
	
	
	/**
	 * Invalidate preview sizes list.
	 * @see previewSizes
	 * @see previewSizesChanged
	 */
	@AccessOnDependencyThread
	fun invalidatePreviewSizes()
	
	
	/**
	 * Check whether specific capture parameters are current parameters or not.
	 * @param params Capture parameters to check.
	 * @return True if current parameters are same as [params], false otherwise.
	 */
	@ThreadSafe
	fun isCurrentCaptureParams(params: Camera.CaptureParams?): Boolean
	
	
	/**
	 * Check whether specific preview parameters are current parameters or not.
	 * @param params Preview parameters to check.
	 * @return True if current parameters are same as [params], false otherwise.
	 */
	@ThreadSafe
	fun isCurrentPreviewParams(params: Camera.PreviewParams?): Boolean
	
	
	/**
	 * Perform capture action.
	 * @param name Action name.
	 * @param flags Flags.
	 * @param action Action to perform.
	 * @return Operation handle.
	 */
	@AccessOnDependencyThread
	fun performCaptureAction(name: String, flags: Int = 0, action: (() -> OperationResult)? = null): Handle
	
	
	/**
	 * Perform camera operation related to capture action and being executed long time.
	 * @param name Action name.
	 * @param flags Flags.
	 * @param action Action to perform.
	 * @return Operation handle.
	 */
	@AccessOnDependencyThread
	fun performCapturePreparationAction(name: String, flags: Int = 0, action: (() -> OperationResult)? = null): Handle
	
	
	/**
	 * Register preview output receiver.
	 * @param receiver Receiver to register.
	 * @return Handle of registration, invoke [Handle.close] to unregister.
	 */
	@AccessOnDependencyThread
	fun registerPreviewOutputReceiver(receiver: PreviewOutputReceiver<*>): Handle
	
	
	/**
	 * Request to get EGL context.
	 * @param flags Flags.
	 * @return Handle.
	 */
	@AccessOnDependencyThread
	fun requestPreviewEglContext(flags: Int = 0): Handle
	
	
	/**
	 * Apply preview filter.
	 * @param previewFilter Target filter.
	 * @return Operation handle.
	 */
	@AccessOnDependencyThread
	fun requestPreviewFilter(previewFilter: PreviewFilter?): Handle
	
	
	/**
	 * Run specific action with GL thread when given EGL surface is available to render preview frame.
	 * @param targetEglSurfaceHandle EGL surface handle to render preview frame.
	 * @param action Action to run on GL thread with given EGL surface.
	 * @return Whether preview GL thread is available or not.
	 */
	@ThreadSafe
	fun runOnGLPreviewThread(targetEglSurfaceHandle: Handle, action: ((GLThread) -> Unit)): Boolean
}
