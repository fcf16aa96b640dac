/*
 * Serves the face-beauty keys of the auto-test state protocol: the current beauty level as an Int
 * that can be read and written, and the list of selectable levels as a ';'-joined String. Unknown
 * Int and String keys give NONE, and every other type is forwarded to the base class. The level
 * key acts on the FaceBeautyCamera returned by findTargetCamera and gives FAILED when there is
 * none. The list key also needs the activity's PROP_CAMERA value and builds a list only when that
 * camera faces front.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.beautyLevel

/**
 * Handler which used to process some camera service requests.
 *
 * @param autoTestService Associated [AutoTestService]. Should not be null.
 * @constructor Create AutoTestService handler which used to process some camera service requests
 * that related to Face beauty.
 */
internal class FaceBeautyCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, result: Ref<Int>): OperationResult {
        return super.getKeyOperationState(key, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        when(key) {
            "AvailableFaceBeautyValues" -> {
                // If the PROP_CAMERA value is missing, the elvis gives FAILED. If the activity is
                // missing, control falls through to the FAILED at the end of this branch.
                autoTestService.cameraActivity?.run {
                    return get(OnePlusCamera.PROP_CAMERA)?.run {
                        // A camera that does not face front gives NONE rather than FAILED.
                        if (lensFacing == CameraInfo.LensFacing.FRONT) {
                            // The qualified receiver sends the call to this handler rather than to
                            // the receivers of the enclosing run blocks.
                            val camera = this@FaceBeautyCameraStateHandler.findTargetCamera(FaceBeautyCamera::class.java)
                            return if (camera != null) {
                                val builder = StringBuilder()
                                val maxValue = camera.maxBeautyLevel.level
                                // Levels run from 0 to maxBeautyLevel inclusive, so a maximum of 3
                                // gives "0;1;2;3". A negative maximum leaves the string empty, and
                                // that empty string is still stored with SUCCEEDED.
                                if (maxValue >= 0) {
                                    for (i in 0..maxValue) {
                                        if (builder.isNotEmpty()) {
                                            builder.append(';')
                                        }
                                        builder.append(i)
                                    }
                                }
                                result.set(builder.toString())
                                OperationResult.SUCCEEDED
                            } else
                                OperationResult.FAILED
                        } else {
                            return OperationResult.NONE
                        }
                    } ?: OperationResult.FAILED
                }
                // This line is reached only when cameraActivity is null, since every path inside
                // the run block returns.
                return OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        when (key) {
            "FaceBeautyValue" -> {
                // The integer level of beautyLevel is reported. Without a FaceBeautyCamera the
                // result is FAILED, not NONE.
                return findTargetCamera(FaceBeautyCamera::class.java)?.run {
                    result.set(beautyLevel.level)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        when (key) {
            "FaceBeautyValue" -> {
                return findTargetCamera(FaceBeautyCamera::class.java)?.run {
                    // The Int is wrapped as given in a new BeautyLevel and is not compared with
                    // maxBeautyLevel here.
                    beautyLevel = FaceBeautyCamera.BeautyLevel(value)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Long): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        return super.setState(key, value)
    }
}
