package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.util.Feature

/**
 * Builder of built-in implementation for [MonoCamera].
 */
class MonoCameraBuilder : AbstractCameraInterfaceBuilder<MonoCamera>(MonoCamera::class.java) {
	// Static fields.
	companion object {
		/**
		 * Feature key to enable mono camera.
		 */
		private val FEATURE_ENABLE_MONO_CAMERA: Feature = Feature.create("MonoCameraBuilder.EnableMonoCamera")
	}


	// Build mono camera.
	override fun build(camera: Camera): MonoCamera? {
		// Logical lens info needs OPCameraCore, and the implementations take a Camera2.
		if (camera !is Camera2
			|| camera !is OPCameraCore
			|| FEATURE_ENABLE_MONO_CAMERA.isFalse)
		{
			return null
		}

		// Only RTB monochrome logical camera (96) is supported.
		return when (camera.logicalLenses) {
			// Only logical lens 96 gets a mono implementation; every other lens returns null.
			96 -> OPRtbMonoCameraImpl(camera)
			else -> null
		}
	}
}
