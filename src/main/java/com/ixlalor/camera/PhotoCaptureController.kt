package com.ixlalor.camera

import android.location.Location
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.MediaType
import java.time.Duration

/**
 * Photo capture controller.
 */
interface PhotoCaptureController : CaptureController
{
	// Capture controlling flags.
	companion object
	{
		/** Unlock auto-exposure after capture is completed. */
		const val FLAG_UNLOCK_AE_WHEN_CAPTURING = 0x00000001
		/** Unlock auto-focus after capture is completed. */
		const val FLAG_UNLOCK_AF_WHEN_CAPTURING = 0x00000002
		/** Unlock auto-white-balance after capture is completed. */
		const val FLAG_UNLOCK_AWB_WHEN_CAPTURING = 0x00000004
		
		
		/** Sound ID of burst shutter. */
		const val SHUTTER_SOUND_BURST = "Burst"
		// Sound ID played when a burst ends, paired with SHUTTER_SOUND_BURST.
		const val SHUTTER_SOUND_BURST_END = "BurstEnd"
		/** Sound ID of single shutter. */
		const val SHUTTER_SOUND_SINGLE = "Single"
		/** Sound ID of start long exposure shutter. */
		const val SHUTTER_SOUND_LONG_EXPOSURE_START = "LongExposureStart"
		/** Sound ID of end long exposure shutter. */
		const val SHUTTER_SOUND_LONG_EXPOSURE_END = "LongExposureEnd"
		
		/** Sound ID of count-down timer normal tick. */
		const val COUNT_DOWN_TIMER_SOUND = "CountDownTimer"
		/** Sound ID of second-last and last tick of count-down timer. */
		const val COUNT_DOWN_TIMER_2SEC_SOUND = "CountDownTimer2sec"
		
		
		/** Capture error. */
		val PROP_CAPTURE_ERROR = PropertyKey<CaptureError>("CaptureError", CaptureError::class.java, PhotoCaptureController::class.java, CaptureError.UNKNOWN)
		/** Capture state. */
		val PROP_CAPTURE_STATE = PropertyKey<CaptureState>("CaptureState", CaptureState::class.java, PhotoCaptureController::class.java, CaptureState.UNAVAILABLE)
		/** Count-down time. */
		val PROP_COUNT_DOWN_SECONDS = PropertyKey<Duration>("CountDownSeconds", Duration::class.java, PhotoCaptureController::class.java, Duration.ZERO)
		/** Default count-down time. */
		val PROP_DEFAULT_COUNT_DOWN_SECONDS = PropertyKey<Duration>("DefaultCountDownSeconds", Duration::class.java, PhotoCaptureController::class.java, 2, Duration.ZERO)
		/** Boolean to indicate whether burst capture is enabled or not. */
		val PROP_IS_BURST_CAPTURE_ENABLED = PropertyKey<Boolean>("IsBurstCaptureEnabled", Boolean::class.javaObjectType, PhotoCaptureController::class.java, true)
		/** Boolean to indicate whether continuous shot-to-shot capture is enabled or not. */
		val PROP_IS_CONTINUOUS_SHOT_TO_SHOT_ENABLED = PropertyKey<Boolean>("IsContinuousShotToShotEnabled", Boolean::class.javaObjectType, PhotoCaptureController::class.java, true)
		/** Boolean to indicate whether count-down timer has been started or not. */
		val PROP_IS_COUNT_DOWN_STARTED = PropertyKey<Boolean>("IsCountDownStarted", Boolean::class.java, PhotoCaptureController::class.java, false)
		/** Shutter state of camera. */
		val PROP_SHUTTER_STATE = PropertyKey<Camera.ShutterState>("ShutterState", Camera.ShutterState::class.java, PhotoCaptureController::class.java, Camera.ShutterState.CLOSED)
		/** Target number of picture to capture. */
		val PROP_TARGET_PICTURE_COUNT = PropertyKey<Int>("TargetPictureCount", Int::class.java, PhotoCaptureController::class.java, 0)
		
		
		/** Raised when capture completed. */
		val EVENT_CAPTURE_COMPLETED = EventKey<CaptureEventArgs>("CaptureCompleted", CaptureEventArgs::class.java, PhotoCaptureController::class.java)
		/** Raised when capture started. */
		val EVENT_CAPTURE_STARTED = EventKey<CaptureEventArgs>("CaptureStarted", CaptureEventArgs::class.java, PhotoCaptureController::class.java)
		/** Raised when picture captured. */
		val EVENT_PICTURE_CAPTURED = EventKey<ImageCaptureEventArgs>("PictureCaptured", ImageCaptureEventArgs::class.java, PhotoCaptureController::class.java)
		/** Raised when postview captured. */
		val EVENT_POSTVIEW_CAPTURED = EventKey<ImageCaptureEventArgs>("PostviewCaptured", ImageCaptureEventArgs::class.java, PhotoCaptureController::class.java)
	}
	
	
	// Capture handle for capture events.
	abstract class CaptureHandle(name: String, camera: Camera, captureTime: Long = 0) : com.ixlalor.camera.CaptureHandle(name, MediaType.PHOTO, camera, captureTime)
	
	
	// Capture event arguments.
	open class CaptureEventArgs(val captureHandle: CaptureHandle) : EventArgs()
	
	
	/**
	 * Report single, burst or long-exposure capture error.
	 */
	enum class CaptureError
	{
		/** Report capture error due to too much memory is used by background service. */
		BACKGROUND_SERVICE_MEMORY_FULL,
		/** Report capture error due to high device temperature. */
		HIGH_DEVICE_TEMPERATURE,
		/** Report capture error due to insufficient internal storage. */
		STORAGE_FULL,
		/** Report unknown capture error. */
		UNKNOWN
	}
	
	// Capture parameters.
	class CaptureParams : Cloneable
	{
		// Capture Time.
		var captureTime: Long = 0;
		// Count down seconds.
		var countDownSeconds: Duration? = null;
		// Current location.
		var location: Location? = null;
		// Target picture count.
		var targetPictureCount: Int = 1;
		
		
		// Clone.
		public override fun clone(): CaptureParams 
		{
			// The shallow copy from Object.clone() already copies the primitive fields, and
			// Duration is immutable, so countDownSeconds can be shared between copies.
			val params = super.clone() as CaptureParams
			// Location is mutable, so the clone gets its own copy. Without it, changing the
			// location on one set of parameters would also change it on the other, possibly while
			// a capture is still using it.
			params.location = this.location?.let{ Location(it) }
			return params;
		}
	}
	
	
	/**
	 * Capture state.
	 */
	enum class CaptureState
	{
		/** Capturing is unavailable now. This state will be shown if camera is not ready for taking picture. */
		UNAVAILABLE,
		/** Controller is preparing for capture. */
		PREPARING,
		/** Capturing state is ready because camera is ready and controller is idle. */
		READY,
		/** Controller is starting capture. */
		STARTING,
		/** Controller is capturing. */
		CAPTURING,
		/** Controller is stopping. */
		STOPPING,
		/** Reviewing (photo taken). */
		REVIEWING,
		/** Error occurred. */
		ERROR
	}
	
	
	// Image capture event arguments.
	open class ImageCaptureEventArgs(captureHandle: CaptureHandle, val imageId: String?, val imageIndex: Int, val image: Image, val summary: CaptureSummary?) : CaptureEventArgs(captureHandle)
	{
		/**
		 * Wraps an image event from the hardware layer for listeners of this controller. The frame
		 * index becomes imageIndex, and the image, image ID and summary are passed through
		 * unchanged.
		 */
		constructor(captureHandle: CaptureHandle, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs ) : this(captureHandle, e.imageId, e.frameIndex, e.image, e.summary)
	}
	
	
	/**
	 * Capture preparation handle.
	 */
	abstract class CapturePreparationHandle(name: String) : Handle(name)
	
	
	/**
	 * Start capture.
	 * @param params Capture parameters.
	 * @return Capture handle.
	 */
	@AccessOnDependencyThread
	fun capture(params: CaptureParams): CaptureHandle?
	
	
	/**
	 * Complete capture.
	 * @param captureHandle Capture handle.
	 * @param result Result.
	 * @param error Capture error.
	 * @return Whether capture is completed or not.
	 */
	@AccessOnDependencyThread
	fun completeCapture(captureHandle: CaptureHandle, result: OperationResult, error : CaptureError? = null) : Boolean
	
	
	/**
	 * Complete capture preparation.
	 * @param preparationHandle Preparation handle.
	 * @param result Result.
	 * @return Whether preparation is completed or not.
	 */
	@AccessOnDependencyThread
	fun completePreparingStartingCapture(preparationHandle: CapturePreparationHandle, result: OperationResult): Boolean
	
	
	/**
	 * Disable burst capture.
	 * @param flags Flags to control burst capture disabling.
	 * @return Burst disabler handle to re-enable burst capture later.
	 */
	@AccessOnDependencyThread
	fun disableBurstCapture(flags: Int = 0): Handle
	
	
	/**
	 * Disable capturing during high device temperature.
	 * @param flags Flags to control capture disabling.
	 * @return Capture disabler handle to re-enable capture later.
	 */
	@AccessOnDependencyThread
	fun disableCapturingWhenHighDeviceTemperature(flags: Int = 0): Handle
	
	
	/**
	 * Disable continuous shot-to-shot capture.
	 * @param flags Flags to control shot-to-shot disabling.
	 * @return Disabler handle to re-enable shot-to-shot capture later.
	 */
	@AccessOnDependencyThread
	fun disableContinuousShotToShot(flags: Int = 0): Handle
	
	
	/**
	 * Notify picture captured.
	 * @param captureHandler CaptureHandler which provides this notification. 
	 * @param captureHandle Capture handle.
	 * @param e Event arguments.
	 * @return Whether event is successfully delivered to capture controller or not.
	 */
	@AccessOnDependencyThread
	fun notifyPictureCaptured(captureHandler: PhotoCaptureHandler, captureHandle: CaptureHandle, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs): Boolean
	
	
	/**
	 * Notify postview captured.
	 * @param captureHandler CaptureHandler which provides this notification. 
	 * @param captureHandle Capture handle.
	 * @param e Event arguments.
	 * @return Whether event is successfully delivered to capture controller or not.
	 */
	@AccessOnDependencyThread
	fun notifyPostviewCaptured(captureHandler: PhotoCaptureHandler, captureHandle: CaptureHandle, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs): Boolean
	
	
	/**
	 * Notify camera shutter state changed.
	 * @param captureHandler CaptureHandler which provides this notification. 
	 * @param captureHandle Capture handle.
	 * @param state Shutter state.
	 * @return Whether event is successfully delivered to capture controller or not.
	 */
	@AccessOnDependencyThread
	fun notifyShutterStateChanged(captureHandler: PhotoCaptureHandler, captureHandle: CaptureHandle, state: Camera.ShutterState): Boolean
	
	
	/**
	 * Register capture handler.
	 * @param captureHandler Capture handler.
	 * @return Handle to unregister capture handler.
	 */
	@AccessOnDependencyThread
	fun registerCaptureHandler(captureHandler: PhotoCaptureHandler): Handle?
	
	
	/**
	 * Register photo saving handler.
	 * @param photoSavingHandler Handler.
	 * @return Handle to unregister handler later.
	 */
	@AccessOnDependencyThread
	fun registerPhotoSavingHandler(photoSavingHandler: PhotoSavingHandler): Handle
	
	
	/**
	 * Request locking AE / AF / AWB when count-down timer is started.
	 * @param flags Flags to control 3A unlocking when capturing. See FLAG_UNLOCK_*.
	 * @return Handle to cancel the request.
	 */
	@AccessOnDependencyThread
	fun requestLock3AWhenCountingDown(flags: Int = 0): Handle;
}
