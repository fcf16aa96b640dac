/*
 * Wraps a native pet face detector in a small state machine: init moves it from INACTIVE to
 * ACTIVE, detect works only while ACTIVE, and deinit returns it to INACTIVE. A false result or a
 * Throwable from initNative or deinitNative sets the state to UNAVAILABLE. From then on, init,
 * detect and deinit only return false, so that instance cannot be used again. Callers first give
 * the frame size to init, then pass NV21 frames with a rotation and a caller-owned list of
 * FaceData to detect. Each native call is wrapped in a catch of Throwable, so errors are logged
 * and turned into a false result.
 */
package com.ixlalor.quicksnapshotlib

import com.ixlalor.base.Log
import com.ixlalor.base.Rotation

/**
 * The detector to detect pet's Face.
 */

class PetDetector {

    /**
     * Box edges of one detected face. A value of -1 in every field means the box was never set.
     */
    class FaceData {
        var left = -1
        var top = -1
        var right = -1
        var bottom = -1

        //use for debug
        var tag = -1
    }

    companion object {
        private const val TAG = "PetDetector"
    }

    /**
     * Only init and deinit change this field. Detect reads it but leaves it as it is, even when
     * detectNative throws.
     */
    private var state = EngineState.INACTIVE

    fun deinit(): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> try {
                // deinit
                result = deinitNative()
                Log.d(TAG, "deinit() - Deinit pet detector " + (if (result) "successfully" else "failed"))
                // A false result is treated like an exception and sets UNAVAILABLE, so any later
                // init call is refused.
                state = if (result) EngineState.INACTIVE else EngineState.UNAVAILABLE
            } catch (e: Throwable) {
                Log.e(TAG, "deinit() - Fail to deinit pet detector: ", e)
                state = EngineState.UNAVAILABLE
            }
            EngineState.INACTIVE -> return result
            else -> return result
        }

        // complete
        return result
    }

    fun detect(nv21Data: ByteArray, rotation: Rotation,
               faceDataset: ArrayList<FaceData>,
               isDebug: Boolean): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> try {
                // start faceDetector
                result = detectNative(nv21Data, rotation, faceDataset, isDebug)
                // isDebug is also passed to detectNative. This block only logs the size of the
                // list and each box in it after the call.
                if (isDebug) {
                    Log.d(TAG, "detect() - Face num = " + faceDataset.size + ", result = " + result)
                    for ((index, curFaceData) in faceDataset.withIndex()) {
                        Log.d(TAG, "detect() - Face[" + index + "] : ROI = (" + curFaceData.left + ", " + curFaceData.top + ", " + curFaceData.right + ", " + curFaceData.bottom + "), Tag = " + curFaceData.tag)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "detect() - Fail to detect pet face: ", e)
            }
            EngineState.INACTIVE -> return result
            else -> return result
        }

        // complete
        return result
    }

    fun init(width: Int, height: Int): Boolean {
        var result = false
        when (state) {
            // A second init call returns true without running initNative again, even when the
            // width and height differ from the first call.
            EngineState.ACTIVE -> return true
            EngineState.INACTIVE -> try {
                // init
                result = initNative(width, height)
                Log.d(TAG, "init() - Init pet detector " + if (result) "successfully" else "failed")
                state = if (result) EngineState.ACTIVE else EngineState.UNAVAILABLE
            } catch (e: Throwable) {
                Log.e(TAG, "init() - Fail to init pet detector: ", e)
                state = EngineState.UNAVAILABLE
            }
            // UNAVAILABLE cannot be left, so result stays false here.
            EngineState.UNAVAILABLE -> return result
        }

        // complete
        return result
    }

    private external fun deinitNative(): Boolean

    private external fun detectNative(nv21Data: ByteArray,
                                      rotation: Rotation,
                                      faceDataset: ArrayList<FaceData>,
                                      isDebug: Boolean): Boolean

    private external fun initNative(width: Int, height: Int): Boolean

}
