/*
 * Tracks camera capture and media-saving activity so an auto-test service can query it through
 * string keys. onCaptureUILayoutReady looks up the FileManager asynchronously and takes the photo
 * and video capture controllers from the camera activity. It subscribes handlers that add and
 * remove entries in two in-flight sets and that keep the latest saved media URI. The String and
 * Boolean getState overloads answer "LastSavedMedia", "PhotoCaptureState", "VideoCaptureState" and
 * "IsSavingMedia" from that state, while the other getState and setState overloads defer to the
 * base class. onStopped unsubscribes everything and clears the state, so it undoes what
 * onCaptureUILayoutReady registered.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CaptureHandle
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.MediaSavingTask
import com.ixlalor.camera.io.MediaSavingTaskEventArgs
import com.ixlalor.camera.media.MediaInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherPriority

/**
 * Handler which handles the state of OnePlusCameraApp.
 */
class CameraCaptureStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

	// Private members.
	private var fileManager: FileManager? = null
	/**
	 * String form of the content URI of the FileManager's latest media info; it stays null until
	 * the file manager is found or while there is no such media, and then "LastSavedMedia" reports
	 * FAILED.
	 */
	private var latestMediaUri: String? = null
	/**
	 * Set only in onCaptureUILayoutReady and cleared in onStopped; while null, "PhotoCaptureState"
	 * reports FAILED.
	 */
	private var photoCaptureController: PhotoCaptureController? = null
	/**
	 * Set only in onCaptureUILayoutReady and cleared in onStopped; while null, "VideoCaptureState"
	 * reports FAILED.
	 */
	private var videoCaptureController: VideoCaptureController? = null
	/**
	 * Handles of photo and video captures between their started and completed events; as a set, a
	 * repeated started event adds nothing and one completed event removes the handle.
	 */
	private val captureHandles = HashSet<CaptureHandle>()
	/**
	 * Tasks from their saving-started event until either the saved or the saving-failed event
	 * removes them.
	 */
	private val mediaSavingTasks = HashSet<MediaSavingTask>()


	// Called when property changed of latest media information.
	private val latestMediaInfoChangedCB = PropertyChangedCallback<MediaInfo?> { _, _, e ->
		this.latestMediaUri = e.newValue?.contentUri?.toString()
	}


	// Called when media saving completed.
	private val mediaSavingCompletedHandler: EventHandler<MediaSavingTaskEventArgs> = EventHandler { _, _, e ->
		this.mediaSavingTasks.remove(e.task)
	}


	// Called when media saving started.
	private val mediaSavingStartedHandler: EventHandler<MediaSavingTaskEventArgs> = EventHandler { _, _, e ->
		this.mediaSavingTasks.add(e.task)
	}


	/**
	 * Called when photo capture completed.
	 */
	private val photoCaptureCompletedCB: EventHandler<PhotoCaptureController.CaptureEventArgs> = EventHandler { _, _, e ->
		this.captureHandles.remove(e.captureHandle)
	}


	/**
	 * Called when photo capture started.
	 */
	private val photoCaptureStartedCB: EventHandler<PhotoCaptureController.CaptureEventArgs> = EventHandler { _, _, e ->
		this.captureHandles.add(e.captureHandle)
	}


	/**
	 * Called when video capture completed.
	 */
	private val videoCaptureCompletedCB: EventHandler<VideoCaptureController.CaptureEventArgs> = EventHandler { _, _, e ->
		this.captureHandles.remove(e.captureHandle)
	}


	/**
	 * Called when video capture started.
	 */
	private val videoCaptureStartedCB: EventHandler<VideoCaptureController.CaptureEventArgs> = EventHandler { _, _, e ->
		this.captureHandles.add(e.captureHandle)
	}


	/**
	 * Get operation state of key.
	 */
	@AccessOnDependencyThread
	override fun getKeyOperationState(key: String, result: Ref<Int>) = super.getKeyOperationState(key, result)


	/**
	 * Get state of UI.
	 */
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Float, result: Ref<Float>) = super.getState(key, defaultValue, result)

	/**
	 * Get state of UI.
	 */
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Int, result: Ref<Int>) = super.getState(key, defaultValue, result)

	/**
	 * Get state of UI.
	 */
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Long, result: Ref<Long>) = super.getState(key, defaultValue, result)

	/**
	 * Get state of UI.
	 */
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
		// Each recognised key ends in SUCCEEDED or FAILED; defaultValue is ignored by all of them.
		when (key) {
			"LastSavedMedia" -> {
				val mediaUri = this.latestMediaUri
				if (mediaUri != null) {
					result.set(mediaUri)
					return OperationResult.SUCCEEDED
				}
				// No URI is known yet, so FAILED is returned and result is left as it was.
				return OperationResult.FAILED
			}
			"PhotoCaptureState" -> {
				val photoCaptureController = this.photoCaptureController ?: return OperationResult.FAILED
				// The controller's capture state is passed on as the string form of whatever value
				// the property holds.
				result.set(photoCaptureController.get(PhotoCaptureController.PROP_CAPTURE_STATE).toString())
				return OperationResult.SUCCEEDED
			}
			"VideoCaptureState" -> {
				val videoCaptureController = this.videoCaptureController ?: return OperationResult.FAILED
				result.set(videoCaptureController.get(VideoCaptureController.PROP_CAPTURE_STATE).toString())
				return OperationResult.SUCCEEDED
			}
		}
		// Unrecognised keys return NONE without touching result.
		return OperationResult.NONE
	}

	/**
	 * Get state of UI.
	 */
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
		// Only one key is answered here; defaultValue is ignored.
		when (key) {
			"IsSavingMedia" -> {
				// Covers both phases of a shot: a photo whose capture has completed but whose file
				// is still being written keeps this true through mediaSavingTasks, and it turns
				// false only when both sets are empty.
				result.set(this.captureHandles.isNotEmpty() || this.mediaSavingTasks.isNotEmpty())
				return OperationResult.SUCCEEDED
			}
		}
		// Unrecognised keys return NONE without touching result.
		return OperationResult.NONE
	}


	/**
	 * Set state of UI.
	 */
	@AccessOnDependencyThread
	override fun setState(key: String, value: Float) = super.setState(key, value)

	/**
	 * Set state of UI.
	 */
	@AccessOnDependencyThread
	override fun setState(key: String, value: Int) = super.setState(key, value)

	/**
	 * Set state of UI.
	 */
	@AccessOnDependencyThread
	override fun setState(key: String, value: Long) = super.setState(key, value)

	/**
	 * Set state of UI.
	 */
	@AccessOnDependencyThread
	override fun setState(key: String, value: String?) = super.setState(key, value)

	/**
	 * Set state of boolean.
	 */
	@AccessOnDependencyThread
	override fun setState(key: String, value: Boolean) = super.setState(key, value)


	// Called when capture UI layout ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// get file manager
		this.autoTestService.cameraActivity?.application?.let {
			// The lookup reports through a callback, so fileManager and latestMediaUri can still
			// be null when getState is first called; with no activity or application no lookup
			// happens at all.
			it.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java, object : ComponentSearchCallback<Any> {
				override fun onComponentFound(component: Any) {
					// The callback is typed to Any, so the cast relies on the lookup returning the
					// FileManager class it was asked for.
					val fileManager = component as FileManager
					this@CameraCaptureStateHandler.fileManager = fileManager
					// Seeds the URI from the current value before subscribing, because the
					// property callback only reports later changes.
					this@CameraCaptureStateHandler.latestMediaUri = fileManager.get(FileManager.PROP_LATEST_MEDIA_INFO)?.contentUri?.toString()
					// add property callback
					fileManager.addCallback(FileManager.PROP_LATEST_MEDIA_INFO, this@CameraCaptureStateHandler.latestMediaInfoChangedCB)
					// add event handlers
					fileManager.addHandler(FileManager.EVENT_MEDIA_SAVED, this@CameraCaptureStateHandler.mediaSavingCompletedHandler)
					// Failed saves share the completed handler, so a failed task still leaves
					// mediaSavingTasks and does not keep "IsSavingMedia" true.
					fileManager.addHandler(FileManager.EVENT_MEDIA_SAVING_FAILED, this@CameraCaptureStateHandler.mediaSavingCompletedHandler)
					// Subscribed after the completion handlers, and all three are removed again in
					// onStopped.
					fileManager.addHandler(FileManager.EVENT_MEDIA_SAVING_STARTED, this@CameraCaptureStateHandler.mediaSavingStartedHandler)
				}
			})
		}
		// add capture event handlers
		this.photoCaptureController = this.autoTestService.cameraActivity?.photoCaptureController?.also {
			// If the activity or its photo controller is absent, the field is assigned null and no
			// handlers are attached.
			it.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED, this.photoCaptureCompletedCB)
			it.addHandler(PhotoCaptureController.EVENT_CAPTURE_STARTED, this.photoCaptureStartedCB)
		}
		// Same pattern for video: a missing activity or controller leaves the field null.
		this.videoCaptureController = this.autoTestService.cameraActivity?.videoCaptureController?.also {
			it.addHandler(VideoCaptureController.EVENT_CAPTURE_COMPLETED, this.videoCaptureCompletedCB)
			it.addHandler(VideoCaptureController.EVENT_CAPTURE_STARTED, this.videoCaptureStartedCB)
		}
	}


	// Called when service stopped.
	@AccessOnDependencyThread
	override fun onStopped() {
		// remove callback from file manager
		this.fileManager?.let {
			// Removal works because the same callback instances held in fields are passed back,
			// rather than new lambdas.
			it.removeCallback(FileManager.PROP_LATEST_MEDIA_INFO, this.latestMediaInfoChangedCB)
			it.removeHandler(FileManager.EVENT_MEDIA_SAVED, this.mediaSavingCompletedHandler)
			it.removeHandler(FileManager.EVENT_MEDIA_SAVING_FAILED, this.mediaSavingCompletedHandler)
			it.removeHandler(FileManager.EVENT_MEDIA_SAVING_STARTED, this.mediaSavingStartedHandler)
		}
		// Cleared so that a later onStopped without a new layout-ready call finds nothing to
		// unsubscribe.
		this.fileManager = null
		// remove capture event handlers
		this.photoCaptureController?.let {
			it.removeHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED, this.photoCaptureCompletedCB)
			it.removeHandler(PhotoCaptureController.EVENT_CAPTURE_STARTED, this.photoCaptureStartedCB)
		}
		this.photoCaptureController = null
		this.videoCaptureController?.let {
			it.removeHandler(VideoCaptureController.EVENT_CAPTURE_COMPLETED, this.videoCaptureCompletedCB)
			it.removeHandler(VideoCaptureController.EVENT_CAPTURE_STARTED, this.videoCaptureStartedCB)
		}
		this.videoCaptureController = null
		// Drops captures and saving tasks still in flight, because their completed events will no
		// longer arrive once the handlers are removed.
		this.captureHandles.clear()
		// Also clears the saving tasks, so "IsSavingMedia" reads false until new events arrive
		// after the next onCaptureUILayoutReady.
		this.mediaSavingTasks.clear()
	}
}
