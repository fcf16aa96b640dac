package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.camera.cameraList
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.util.Feature

/**
 * Builder of built-in implementation for [InfraredCamera].
 */
class InfraredCameraBuilder : CameraInterfaceBuilder<Camera> {
	// Private interfaces.
	private interface CameraType : Camera2, HdrCamera, InfraredCamera {}

	// Static fields.
	companion object {
		/**
		 * Feature key to enable IR camera.
		 */
		private val FEATURE_ENABLE_IR_CAMERA: Feature = Feature.create("InfraredCameraBuilder.EnableInfraredCamera")

		/**
		 * Feature key for models not to enable IR camera.
		 */
		internal val FEATURE_MODELS_TO_DISABLE_IR_CAMERA: Feature = Feature.create("InfraredCameraBuilder.ModelsToDisableInfraredCamera")

		/**
		 * Feature key to use OP UW camera as OP IR Camera.
		 */
		private val FEATURE_SIMULATE_BY_UW_CAMERA: Feature = Feature.create("Simulation.OPInfraredCamera.UseUWCamera")
	}


	// Private fields.
	private var isRtbInfraredCameraSupported: Boolean? = null
	/**
	 * Built once on first use from a semicolon-separated list; a missing feature value leaves the
	 * set empty, so no model is disabled.
	 */
	private val modelsToDisable: HashSet<String> by lazy {
		hashSetOf<String>().also {
			FEATURE_MODELS_TO_DISABLE_IR_CAMERA.getString()?.apply {
				it.addAll(split(";"))
			}
		}
	}


	// Build IR camera.
	@AccessOnDependencyThread
	override fun build(camera: Camera): InfraredCamera? {
		// Both type checks are needed: logicalLenses comes from OPCameraCore, and CameraType also
		// requires Camera2.
		if (camera !is Camera2
			|| camera !is OPCameraCore
			|| FEATURE_ENABLE_IR_CAMERA.isFalse
			|| modelsToDisable.contains(Device.getSystemProperty("ro.product.model")))
		{
			// Returning null means no infrared interface is offered for this camera.
			return null
		}

		// Is RTB IR camera supported (logical lenses 80).
		if (isRtbInfraredCameraSupported == null) {
			// Computed once per builder from the full camera list and cached, so later builds skip
			// the scan.
			isRtbInfraredCameraSupported = camera.onePlusCamera.cameraList.find {
				(it as OPCameraCore).logicalLenses == 80
			} != null
		}

		// Logical lenses: 80 = RTB infrared, 4 = infrared, 3 = ultra wide.
		return isRtbInfraredCameraSupported?.let {
			// With an RTB infrared camera present, only lens 80 gets the RTB implementation and
			// lens 4 is not used.
			if (it && camera.logicalLenses == 80) {
				OPRtbInfraredCameraImpl(camera)
			}
			else if (!it && camera.logicalLenses == 4) {
				// Plain infrared (4) is built only when no RTB infrared camera exists.
				OPInfraredCameraImpl(camera)
			}
			else if (FEATURE_SIMULATE_BY_UW_CAMERA.isTrue && camera.logicalLenses == 3) {
				//Simulate UW camera as Infrared
				OPInfraredCameraImpl(camera)
			}
			else {
				// Any other lens type has no infrared interface.
				null
			}
		}
	}


	// Check creation policy.
	override val creationPolicy get() = CameraInterfaceBuilder.CreationPolicy.ON_DEMAND


	// Get camera class for which built-in interface is built.
	override val cameraClass: Class<out Camera> get() = CameraType::class.java
}
