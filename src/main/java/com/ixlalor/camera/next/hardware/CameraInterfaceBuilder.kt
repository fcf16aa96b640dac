package com.ixlalor.camera.next.hardware

/**
 * Builder to create interface of [Camera] instance.
 */
interface CameraInterfaceBuilder<TCamera: Camera> {

	/**
	 * Create object.
	 * @param camera Core interface of camera to build object.
	 */
	fun build(camera: Camera) : TCamera?
	
	
	/** Camera interface class. */
	val cameraClass: Class<out TCamera>
	/** Policy of creating camera interface instance. */
	val creationPolicy: CreationPolicy
	
	
	/** Policy of creating camera interface instance. */
	enum class CreationPolicy {
		/** Create normally. */
		NORMAL,
		/** Create before opening camera. */
		BEFORE_OPENING_CAMERA,
		/** Create before starting preview. */
		BEFORE_STARTING_PREVIEW,
		/** Create on demand. */
		ON_DEMAND
	}
}
