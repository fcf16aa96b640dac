@file:JvmName("CameraInfoKt")
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.isCloseTo
import kotlin.math.hypot

/**
 * Check whether this camera is back camera or not.
 * @return True if this camera is back camera, false otherwise.
 */
val CameraInfo.isBackCamera
	get() = (lensFacing == CameraInfo.LensFacing.BACK)

/**
 * Check whether this camera supports distortion correction or not.
 * @return True if distortion correction is supported, false otherwise.
 */
inline val CameraInfo.isDistortionCorrectionModeSupported
	get() = (distortionCorrectionModes.size > 1)

/**
 * Check whether this camera is front camera or not.
 * @return True if this camera is front camera, false otherwise.
 */
val CameraInfo.isFrontCamera
	get() = (lensFacing == CameraInfo.LensFacing.FRONT)

/**
 * Check whether this camera is multi-lens camera or not.
 * @return True if this camera is multi-lens camera, false otherwise.
 */
val CameraInfo.isMultiLenses
    get() = (lensType == CameraInfo.LensType.MULTIPLE)

/**
 * Check whether this camera is NOT back camera or not.
 * @return True if this camera is NOT back camera, false otherwise.
 */
inline val CameraInfo.isNotBackCamera
	get() = (lensFacing != CameraInfo.LensFacing.BACK)

/**
 * Check whether this camera is NOT front camera or not.
 * @return True if this camera is NOT front camera, false otherwise.
 */
inline val CameraInfo.isNotFrontCamera
	get() = (lensFacing != CameraInfo.LensFacing.FRONT)
	

/**
 * Check whether FOV of this camera is same as another camera or not.
 * @param target Another camera to compare with this camera.
 * @return True if FOV is same, false otherwise.
 */
fun CameraInfo.hasSameFovAs(target: CameraInfo) = (this.calculateFovRatio(target).isCloseTo(1.0f, 0.001f))
	
	
/**
 * Check whether FOV of this camera is larger than another camera or not.
 * @param target Another camera to compare with this camera.
 * @return True if FOV is larger than than [target], false otherwise.
 */
fun CameraInfo.hasLargerFovThan(target: CameraInfo) = (this.calculateFovRatio(target) > 1.001f)


/**
 * Check whether FOV of this camera is smaller than another camera or not.
 * @param target Another camera to compare with this camera.
 * @return True if FOV is smaller than than [target], false otherwise.
 */
fun CameraInfo.hasSmallerFovThan(target: CameraInfo) = (this.calculateFovRatio(target) < 0.999f)


/**
 * Compare the FOV of this camera and another camera.
 * @param target Another camera to compare with this camera.
 * @return Zero if FOV is same, -1 or 1 if FOV is smaller or larger than another camera.
 */
fun CameraInfo.compareFovTo(target: CameraInfo): Int {
	val ratio = this.calculateFovRatio(target)
	// Ratios within 0.001 of 1 count as equal, matching hasSameFovAs, so small focal or sensor
	// differences do not order two cameras.
	return if (ratio.isCloseTo(1.0f, 0.001f))
		0
	else if (ratio > 1.0f)
		1
	else
		-1
}

/**
 * Calculate the ratio of FOV between this camera and another camera.
 * The FOV will be larger if ratio is larger than 1.0, and smaller if ratio is smaller than 1.0.
 * @param comparison Another camera to compare with this camera.
 * @return Ratio of FOV.
 */
fun CameraInfo.calculateFovRatio(comparison: CameraInfo): Float {
	// Ratio is (other focal length / this focal length) × (this sensor diagonal / other diagonal);
	// e.g. focal 4 vs 8 with equal sensors gives 2.0, so this camera sees twice as wide.
	return comparison.focalLength / this.focalLength * (
		hypot(this.sensorPhysicalSize.width, this.sensorPhysicalSize.height)
		/ hypot(comparison.sensorPhysicalSize.width, comparison.sensorPhysicalSize.height))
}
