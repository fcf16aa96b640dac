/*
 * Answers auto-test queries about the active camera: whether it is ready, which lens facings the
 * camera list offers, the current facing and the preview state. It also lets a test change the
 * lens facing. The camera activity is looked up from the service on every call, and only the
 * CameraSwitcher is cached; it is found asynchronously once the capture UI layout is ready and
 * dropped when the service stops. Keys that are not handled return NONE, and the other typed
 * overloads defer to the StateHandler interface.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.CameraInfo.LensFacing
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.ui.CameraSwitcher
import com.ixlalor.threading.DispatcherPriority

/**
 * State handler for camera.
 */
class CameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

	// Private variables.
	private var cameraSwitcher: CameraSwitcher? = null


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
		// get state
		when (key) {
			"IsReady" -> {
				// With no activity the read fails; otherwise the ready-to-capture property is
				// copied as is.
				val cameraActivity = this.autoTestService.cameraActivity ?: return OperationResult.FAILED
				result.set(cameraActivity[OnePlusCamera.PROP_IS_READY_TO_CAPTURE])
				return OperationResult.SUCCEEDED
			}
			else -> return OperationResult.NONE
		}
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
		// return state
		return super<StateHandler>.getState(key, defaultValue, result)
	}


	// Get state.
	@AccessOnDependencyThread
	override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
		// get state
		when (key) {
			"AvailableCameraLensFacings" -> {
				val cameraActivity = this.autoTestService.cameraActivity ?: return OperationResult.FAILED
				// A null camera list fails, while an empty list yields an empty string and
				// SUCCEEDED.
				val cameraList = cameraActivity[OnePlusCamera.PROP_CAMERA_LIST] ?: return OperationResult.FAILED
				// The HashSet removes duplicate facings, so cameras facing back, back and front
				// produce two entries joined by ';'. The order follows set iteration, not the
				// camera list.
				val lensFacingSet = HashSet<LensFacing>()
				for (camera in cameraList) {
					lensFacingSet.add(camera.lensFacing)
				}
				val stringBuilder = StringBuilder()
				for (lensFacing in lensFacingSet) {
					if (stringBuilder.isNotEmpty())
						stringBuilder.append(';')
					stringBuilder.append(lensFacing.toString())
				}
				result.set(stringBuilder.toString())
				return OperationResult.SUCCEEDED
			}
			"CameraLensFacing" -> {
				val cameraActivity = this.autoTestService.cameraActivity ?: return OperationResult.FAILED
				// No current camera means no facing to report, so the call fails.
				val camera = cameraActivity[OnePlusCamera.PROP_CAMERA] ?: return OperationResult.FAILED
				result.set(camera.lensFacing.toString())
				return OperationResult.SUCCEEDED
			}

			"CameraPreviewState" -> {
				val cameraActivity = this.autoTestService.cameraActivity ?: return OperationResult.FAILED
				// The elvis sits inside the argument, so a null preview state returns FAILED
				// before set runs and the result Ref is left untouched.
				result.set(cameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE]?.toString() ?: return OperationResult.FAILED)
				return OperationResult.SUCCEEDED
			}



			else -> return OperationResult.NONE
		}
	}


	// Called when user interface of capture activity is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// find CameraSwitcher
		this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, CameraSwitcher::class.java) { component ->
			this.cameraSwitcher = component
		}
	}


	// Called when service stopped.
	@AccessOnDependencyThread
	override fun onStopped() {
		// Clearing the switcher makes CameraLensFacing writes return FAILED until the next
		// layout-ready call finds it again.
		this.cameraSwitcher = null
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
		return super<StateHandler>.setState(key, value)
	}


	// Set state.
	@AccessOnDependencyThread
	override fun setState(key: String, value: String?): OperationResult {
		// set state
		when (key) {
			// Camera lens facing
			"CameraLensFacing" -> {
				// get lens facing
				val lensFacing = if ((value ?: return OperationResult.FAILED).equals(LensFacing.BACK.toString(), true))
					// A null value already returned FAILED. A case-insensitive match on BACK's
					// string selects BACK, and any other text selects FRONT, so "back" gives BACK
					// and "side" gives FRONT.
					LensFacing.BACK
				else
					LensFacing.FRONT

				// set lens facing
				val operationResult = this.autoTestService.cameraActivity?.let {
					// A missing activity, current camera or switcher collapses the whole chain to
					// false, which is reported as FAILED.
					it[OnePlusCamera.PROP_CAMERA]?.let { currentCamera ->
						this.cameraSwitcher?.let { cameraSwitcher ->
							if (currentCamera.lensFacing != lensFacing) {
								// One switch step is taken and its Boolean result becomes the
								// outcome, so the facing reached is not checked afterwards.
								cameraSwitcher.switchToNextCamera()
							} else { // Already is the same lens facing.
								// The requested facing is already active, so this counts as
								// success without switching.
								true
							}
						}
					} ?: false
				} ?: false

				// return result
				return if (operationResult) OperationResult.SUCCEEDED else OperationResult.FAILED
			}
			else -> return OperationResult.NONE
		}
	}
}
