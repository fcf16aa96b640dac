package com.ixlalor.camera.next.hardware

import android.util.Size
import android.util.SizeF

/**
 * Information of camera.
 */
interface CameraInfo {

	/**
	 * Enumeration for mode of distortion correction.
	 */
	enum class DistortionCorrectionMode {
		/**
		 * Supported-mode checks treat distortion correction as available only when more than one
		 * mode is listed, so a set holding only OFF means unsupported.
		 */
		OFF,
		FAST,
		HIGH_QUALITY
	}
	
	/**
	 * Enumeration for facing of camera lens.
	 */
	enum class LensFacing {
		/** Back */
		BACK,
		/** Front */
		FRONT;
		
		/**
		 * Get next facing.
		 * @return Next facing.
		 */
		val nextLensFacing: LensFacing
			get() {
				// Any facing other than BACK maps to BACK, so calling nextLensFacing twice returns
				// the original facing.
				when(this) {
					BACK -> return FRONT
					else-> return BACK
				}
			}
	}
	
	
	/**
	 * Enumeration for type of camera lens.
	 */
	enum class LensType {
		/** Default */
		DEFAULT,
		/** Wide */
		WIDE,
		/** Telephoto */
		TELE,
		/** Multiple */
		MULTIPLE
	}
	
	
	/**
	 * Enumeration for role of camera.
	 */
	enum class Role {
		/** Primary camera (the main camera) */
		PRIMARY,
		/** Secondary camera (sub camera) */
		SECONDARY
	}
	
	
	/** Builder class type which can build Camera object from this CameraInfo. */
	val builderClass: Class<out CameraBuilder>
	/** Supported distortion correction modes. */
	val distortionCorrectionModes: Set<DistortionCorrectionMode>
	/** Focal length. */
	val focalLength: Float
	/** Number of hardware cameras. */
	val hardwareCount: Int
	/** ID. */
	val id: String
	/** Optional number of lenses. */
	val lensCount: Int?
	/** Facing of camera lens. */
	val lensFacing: LensFacing
	/** Type of camera lens. */
	val lensType: LensType
	/** Size of sensor in pixels before distortion correction. */
	val preCorrectionSensorSizeInPixels: Size
	/** Raw ID of camera. */
	val rawId: String
	/** Role of camera. */
	val role: Role
	/** Orientation of sensor in degrees. */
	val sensorOrientation: Int
	/** Physical size of sensor. */
	val sensorPhysicalSize: SizeF
	/** Size of sensor in pixels. */
	val sensorSizeInPixels: Size
	/** Only be used in Special Mode. */
	val isSpecialModeOnly: Boolean
}
