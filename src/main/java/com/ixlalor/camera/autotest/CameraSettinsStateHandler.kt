/*
 * Serves the auto-test service's state reads and writes for camera settings: the self-timer
 * interval as a Long count of seconds, and the preview grid type as a String.
 * onCaptureUILayoutReady fills the cached references and onStopped clears them. Between those
 * calls, a recognised key whose reference is missing returns FAILED, while any key this handler
 * does not know returns NONE. The Boolean, Float and Int overloads pass straight to the
 * StateHandler interface implementation.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable
import com.ixlalor.camera.settings
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.ui.CameraPreviewGrid
import com.ixlalor.camera.ui.gridType
import com.ixlalor.threading.DispatcherPriority
import java.time.Duration

/**
 * State handler for camera settings.
 */
class CameraSettinsStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

	// Private variables.
	private var cameraPreviewGrid: CameraPreviewGrid? = null
	private var cameraSettings: CameraSettings? = null
	/**
	 * Backs both the read and the write of SelfTimerInterval, and is null before the layout is
	 * ready and after the service stops.
	 */
	private var photoCaptureController: PhotoCaptureController? = null
	private var videoCaptureController: VideoCaptureController? = null


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
		// return state
		return super<StateHandler>.getState(key, defaultValue, result)
	}


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
		// return state
		return super<StateHandler>.getState(key, defaultValue, result)
	}


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
		// return state
		return super<StateHandler>.getState(key, defaultValue, result)
	}


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
		// get state
		return when (key) {
			"SelfTimerInterval" -> {
				// A missing controller gives FAILED rather than NONE, which tells the caller the
				// key is known but cannot be served yet.
				val photoCaptureController = this.photoCaptureController ?: return OperationResult.FAILED
				// The property holds a Duration, and only its whole-second part is reported, so
				// 3.5 s is returned as 3.
				result.set(photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS].seconds)
				OperationResult.SUCCEEDED
			}
			else -> OperationResult.NONE
		}
	}


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
		// get state
		when (key) {
			"AvailablePreviewGridTypes" -> {
				// Joins every GridType constant in declaration order with ';'. Writing the
				// separator only when the builder is non-empty avoids a leading or trailing ';',
				// so three constants A, B and C give "A;B;C".
				val stringBuilder = StringBuilder()
				for (type in CameraPreviewGridDrawable.GridType.values()) {
					if (stringBuilder.isNotEmpty())
						stringBuilder.append(';')
					// setState matches grid types by enum name, so these strings can be written
					// back only while the enum's toString returns the name.
					stringBuilder.append(type)
				}
				result.set(stringBuilder.toString())
				return OperationResult.SUCCEEDED
			}
			"PreviewGridType" -> {
				// The grid is found asynchronously through findComponent, so it can still be null
				// for a while after the layout becomes ready.
				val grid = this.cameraPreviewGrid ?: return OperationResult.FAILED
				result.set(grid.gridType.toString())
				return OperationResult.SUCCEEDED
			}
			else -> return OperationResult.NONE
		}
	}


	// Called when user interface of capture activity is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// get settings
		this.cameraSettings = this.autoTestService.cameraActivity?.settings

		// get capture controllers
		this.photoCaptureController = this.autoTestService.cameraActivity?.photoCaptureController
		// If the activity is absent, every cached reference becomes null and the dependent keys
		// return FAILED.
		this.videoCaptureController = this.autoTestService.cameraActivity?.videoCaptureController

		// find CameraPreviewGrid
		this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, CameraPreviewGrid::class.java) { component ->
			this.cameraPreviewGrid = component
		}
	}


	// Called when service stopped.
	@AccessOnDependencyThread
	override fun onStopped() {
		// Dropping the references makes later state calls return FAILED instead of touching
		// components of a stopped session.
		this.cameraSettings = null
		this.photoCaptureController = null
		this.videoCaptureController = null
		this.cameraPreviewGrid = null
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: Boolean): OperationResult {
		// set state
		return super<StateHandler>.setState(key, value)
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: Float): OperationResult {
		// set state
		return super<StateHandler>.setState(key, value)
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: Int): OperationResult {
		// set state
		return super<StateHandler>.setState(key, value)
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: Long): OperationResult {
		// set state
		when (key) {
			"SelfTimerInterval" -> {
				// Duration.ofSeconds accepts any Long, so zero or a negative value is stored
				// without a range check.
				val photoCaptureController = this.photoCaptureController ?: return OperationResult.FAILED
				photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS] = Duration.ofSeconds(value)
				return OperationResult.SUCCEEDED
			}
			else -> return OperationResult.NONE
		}
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: String?): OperationResult {
		// set state
		when (key) {
			// Preview grid type
			"PreviewGridType" -> {
				// Matches the enum name exactly; an unknown name returns FAILED.
				val gridType = CameraPreviewGridDrawable.GridType.values().firstOrNull { it.name == value } ?: return OperationResult.FAILED
				// The name is validated even when no grid is attached yet; in that case nothing
				// changes and the call still returns SUCCEEDED.
				this.cameraPreviewGrid?.let { it.gridType = gridType }
				return OperationResult.SUCCEEDED
			}

			// Invalid
			else -> return OperationResult.NONE
		}
	}
}
