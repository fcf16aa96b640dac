/*
 * Wraps a native object-tracking engine behind an EngineState gate: init moves INACTIVE to ACTIVE
 * on success or to UNAVAILABLE on failure, and deinit moves ACTIVE back to INACTIVE. select, reset
 * and track reach their native calls only while ACTIVE, catch any Throwable, log it and return
 * false, so callers see a Boolean and never an exception from them. setObjectType,
 * enableSmoothResult and enableWithBias call native code directly, with no state check. The
 * expected order is init, then select, then track per frame, then deinit.
 */
package com.ixlalor.quicksnapshotlib

import android.graphics.Rect
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation

/**
 * Wrapper of the native object tracking engine.
 */
class ObjectTracker {
    /**
     * Once UNAVAILABLE, no method here changes the state again, so later init calls return false
     * and the gated calls do nothing.
     */
    private var state: EngineState = EngineState.INACTIVE
    private external fun initNative(width: Int, height: Int): Boolean
    private external fun deinitNative(): Boolean
    private external fun selectNative(left: Int, top: Int, right: Int, bottom: Int): Boolean
    private external fun resetNative(): Boolean
    private external fun setObjectTypeNative(type: Int): Boolean
    private external fun enableSmoothResultNative(isEnable: Int): Boolean
    private external fun trackNative(rgbaData: ByteArray, roi: Rect, rotation: Rotation, isDebug: Boolean): Boolean
    private external fun enableWithBiasNative(isEnable: Int): Boolean
    /**
     * Only INACTIVE runs the native setup. The smooth and bias flags are sent after initNative
     * whatever it returned. For example, a first call that succeeds returns true and sets ACTIVE;
     * a second call returns true without calling native code.
     */
    fun init(width: Int, height: Int, isSmoothResult: Boolean = false, isWithBias: Boolean = false): Boolean {
        var result = false
        when (state) {
            EngineState.INACTIVE -> {
                try {
                    val initResult = initNative(width, height)
                    Log.d(TAG, "init() - Init object tracker ${if (initResult) "successfully" else "failed"}")
                    enableSmoothResult(isSmoothResult)
                    enableWithBias(isWithBias)
                    state = if (initResult) {
                        EngineState.ACTIVE
                    } else {
                        EngineState.UNAVAILABLE
                    }
                    result = initResult
                } catch (error: Throwable) {
                    Log.e(TAG, "init() - Fail to init object tracker: ", error)
                    // A Throwable from initNative or either flag call lands here, so init returns
                    // false and the engine becomes UNAVAILABLE.
                    state = EngineState.UNAVAILABLE
                }
            }

            EngineState.ACTIVE -> {
                result = true
            }
            else -> {
                /* UNAVAILABLE, ignore */
            }
        }

        return result
    }

    /**
     * A successful deinit returns the state to INACTIVE, so init can run the native setup again. A
     * false result or a Throwable leaves the engine UNAVAILABLE.
     */
    fun deinit(): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> {
                try {
                    result = deinitNative()
                    Log.d(TAG, "deinit() - Deinit object tracker ${if (result) "successfully" else "failed"}")
                    state = if (result) {
                        EngineState.INACTIVE
                    } else {
                        EngineState.UNAVAILABLE
                    }
                } catch (error: Throwable) {
                    Log.e(TAG, "deinit() - Fail to deinit object tracker: ", error)
                    state = EngineState.UNAVAILABLE
                }
            }

            else -> {
                /* UNAVAILABLE and INACTIVE, ignore */
            }
        }

        return result
    }

    /**
     * Coordinates go to native code in left, top, right, bottom order. Failure or a Throwable
     * returns false and leaves the state unchanged.
     */
    fun select(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> {
                try {
                    result = selectNative(left, top, right, bottom)
                    Log.d(TAG, "select() - Initial ROI = ($left, $top, $right, $bottom), result = $result")
                } catch (error: Throwable) {
                    Log.e(TAG, "select() - Fail to select object: ", error)
                }
            }

            else -> {
                /* UNAVAILABLE and INACTIVE, ignore */
            }
        }

        return result
    }

    /**
     * There is no state check or try here, so a Throwable from the native call reaches the caller.
     */
    fun setObjectType(type: ObjectType): Boolean {
        return setObjectTypeNative(type.value)
    }

    fun reset(): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> {
                try {
                    result = resetNative()
                    Log.d(TAG, "reset() - reset target object ${if (result) "successfully" else "failed"}")
                } catch (error: Throwable) {
                    Log.e(TAG, "reset() - Fail to reset track object: ", error)
                }
            }

            else -> {
                /* UNAVAILABLE and INACTIVE, ignore */
            }
        }

        return result
    }

    /**
     * Returns false when the state is not ACTIVE or the native call throws. The ROI is logged only
     * when isDebug is true.
     */
    fun track(rgbaData: ByteArray, trackingRoi: Rect, rotation: Rotation, isDebug: Boolean): Boolean {
        var result = false
        when (state) {
            EngineState.ACTIVE -> {
                try {
                    result = trackNative(rgbaData, trackingRoi, rotation, isDebug)
                    if (isDebug) {
                        Log.d(TAG, "track() - ROI : (${trackingRoi.left}, ${trackingRoi.top}, ${trackingRoi.right}, ${trackingRoi.bottom})," +
                                " result = $result")
                    }
                } catch (error: Throwable) {
                    Log.e(TAG, "track() - Fail to track object: ", error)
                }
            }

            else -> {
                /* UNAVAILABLE and INACTIVE, ignore */
            }
        }

        return result
    }

    /**
     * The native side takes an Int, so true is sent as 1 and false as 0; enableWithBias maps its
     * flag the same way.
     */
    fun enableSmoothResult(isEnable: Boolean): Boolean {
        return enableSmoothResultNative(if (isEnable) 1 else 0)
    }

    fun enableWithBias(isEnable: Boolean): Boolean {
        return enableWithBiasNative(if (isEnable) 1 else 0)
    }

    /**
     * value is the Int passed to setObjectTypeNative: NORMAL sends 0, WITH_HUMAN sends 1.
     */
    enum class ObjectType(val value: Int) {
        NORMAL(0),
        WITH_HUMAN(1)
    }

    companion object {
        private const val TAG = "ObjectTracker"
    }
}
