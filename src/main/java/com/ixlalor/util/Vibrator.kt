/*
 * Routes haptic requests for numbered scenes to one of two device vibrators, chosen by
 * Device.isSupportedOS1(): a linear-motor service driven with a WaveformEffect, or the platform
 * Vibrator driven through a reflective setVibratorEffect call plus a waveform. On the first
 * vibrate call the matching init method fetches the service, reads the system haptic settings and
 * registers observers that keep them current. Each request is checked on the main thread against
 * the device capability, the open disable handles and the haptic setting, then posted to a
 * dedicated vibration thread. Closing a handle returned by disable() removes it from the shared
 * list and lifts the block.
 */
package com.ixlalor.util

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.provider.Settings
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.oplus.os.LinearmotorVibrator
import com.oplus.os.WaveformEffect
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

@Suppress("unused")
class Vibrator {


    companion object {
        private const val TAG = "Vibrator"
        /**
         * Maximum time in milliseconds a posted request may wait on the vibration thread: one
         * posted at elapsed 1000 that starts at 1035 is dropped, since 35 > 30.
         */
        private const val TIMEOUT_VIBRATION = 30L

        /**
         * Scene ids passed to vibrate(). They are vars because the companion init block reassigns
         * them before any caller can read them.
         */
        var VIBRATE_SCENE_ID_VIRTUAL_KEY = 1
        var VIBRATE_SCENE_ID_BURST = 1005
        var VIBRATE_SCENE_ID_LONG_PRESS = 4
        var VIBRATE_SCENE_ID_ADJUST_ANGLE = 1004
        var VIBRATE_SCENE_ID_ADJUST_FILTER = 1007
        var VIBRATE_SCENE_ID_ADJUST_KNOB = 1006
        var VIBRATE_SCENE_ID_ADJUST_TILT_SHIFT_STRENGTH = 1006
        var VIBRATE_SCENE_ID_SWITCH_MODE = 1007
        var VIBRATE_SCENE_ID_SNAP_EFFECT = 1008
        var VIBRATE_SCENE_ID_SWITCHING_CAMERA = 1
        var VIBRATE_SCENE_ID_SHUTTER = 1005
        var VIBRATE_SCENE_ID_QUICK_VIDEO = 1009
        var VIBRATE_SCENE_ID_QUICK_SHARE = 1009
        var VIBRATE_SCENE_ID_ZOOM_CHANGE_DATA_CHANGED = 1
        var VIBRATE_SCENE_ID_ZOOM_CHANGE_ITEM_CLICK = 1

        private const val NAME_SET_VIBRATOR_EFFECT = "setVibratorEffect"
        private const val NAME_VIBRATION_INTENSITY_ON_TAP = "vibrate_on_touch_intensity"

        /**
         * Last read haptic feedback setting; vibrate() acts only when it equals 1. It is written
         * by observer callbacks and read on the main thread.
         */
        @Volatile
        private var vibrationEnable = 0

        /**
         * Last read tap intensity setting, clamped into an index of INTENSITIES when a request
         * runs.
         */
        @Volatile
        private var vibrationIntensityOnTap = 0

        /**
         * Stays null when the lookup fails or when the linear-motor path is taken; the safe-call
         * invoke then yields null and the effect keeps its default.
         */
        private var setVibratorEffectMethod: Method? = null

        private lateinit var vibrator: android.os.Vibrator
        private lateinit var vibratorLinearMotor: LinearmotorVibrator

        /**
         * One entry per open disable handle; vibration is blocked while any entry remains. It is
         * guarded only by verifyAccess, not by a lock.
         */
        private val disableVibratorHandles = mutableListOf<DisableVibratorHandle>()

        /**
         * Shared by both init methods, so only the first one to run does any setup.
         */
        @Volatile
        private var isInit = false

        /**
         * Set to false when the reflective lookup fails; from then on every non-linear-motor
         * request returns false, because isInit is set anyway and the lookup is never retried.
         */
        private var hasVibratorEffect = true

        /**
         * Bit in vibrate()'s flags that bypasses open disable handles but not the capability or
         * setting checks.
         */
        const val FLAG_FORCE_VIBRATE = 1

        /**
         * Created and started on first use, so the thread only exists once a request passes all
         * checks.
         */
        private val vibrationThread by lazy { HandlerThread.createAndStart("Vibration") }

        private val INTENSITIES = longArrayOf(
            -1L,
            -2L,
            -3L
        )

        /**
         * Runs once when the companion is first loaded, so every read of a scene id sees the
         * remapped value.
         */
        init {
            if (Device.isSupportedOS1()) {
                VIBRATE_SCENE_ID_VIRTUAL_KEY = 68

                VIBRATE_SCENE_ID_BURST = 68
                VIBRATE_SCENE_ID_LONG_PRESS = 68
                VIBRATE_SCENE_ID_ADJUST_FILTER = 68
                VIBRATE_SCENE_ID_ADJUST_KNOB = 68

                VIBRATE_SCENE_ID_ADJUST_ANGLE = 1
                VIBRATE_SCENE_ID_SHUTTER = 1
                VIBRATE_SCENE_ID_ADJUST_TILT_SHIFT_STRENGTH =
                    1
                VIBRATE_SCENE_ID_SWITCH_MODE =
                    1

                VIBRATE_SCENE_ID_SWITCHING_CAMERA =
                    1
                VIBRATE_SCENE_ID_ZOOM_CHANGE_ITEM_CLICK =
                    68
                VIBRATE_SCENE_ID_SNAP_EFFECT = 68
                VIBRATE_SCENE_ID_QUICK_SHARE = 68
                VIBRATE_SCENE_ID_QUICK_VIDEO = 68

                VIBRATE_SCENE_ID_ZOOM_CHANGE_DATA_CHANGED =
                    1
            }
        }

        @AccessOnDependencyThread
        fun disable() : Handle {
            // ensure access
            verifyAccess()

            // create disable handle
            val handle = DisableVibratorHandle()
            // Handles stack: with two open handles, closing one still leaves vibration blocked.
            disableVibratorHandles.add(handle)
            Log.d(TAG, "disable() - Disable, remaining counts : ${disableVibratorHandles.size}")

            // complete
            return handle
        }

        /**
         * Called only from DisableVibratorHandle.onClose. Removing a handle that is no longer in
         * the list changes nothing.
         */
        @AccessOnDependencyThread
        private fun enable(handle: DisableVibratorHandle) {
            // ensure access
            verifyAccess()

            // enable vibrator
            disableVibratorHandles.remove(handle)
            Log.d(TAG, "enable() - Enable, remaining counts : ${disableVibratorHandles.size}")
        }

        @Synchronized
        @AccessOnDependencyThread
        private fun init(context: Context) {
            // isInit is also checked by vibrate() before calling this; the second check inside the
            // synchronized method stops two callers from both running the setup.
            if (isInit) {
                return
            }

            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator

            vibrationIntensityOnTap = Settings.System.getInt(context.contentResolver, NAME_VIBRATION_INTENSITY_ON_TAP, 0)
            val uri = Settings.System.getUriFor(NAME_VIBRATION_INTENSITY_ON_TAP)
            // Handler() binds to the calling thread's Looper, so the observer callbacks run on the
            // thread that ran init, which verifyAccess forces to be the main thread.
            context.contentResolver.registerContentObserver(uri, false, object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    vibrationIntensityOnTap = Settings.System.getInt(context.contentResolver, NAME_VIBRATION_INTENSITY_ON_TAP, 0)
                    Log.d(TAG, "onChange() - vibrationIntensityOnTap = $vibrationIntensityOnTap")
                }
            })

            // A missing setting counts as enabled (1) here, but as disabled (0) in
            // initForSupportedOS1.
            vibrationEnable = Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)
            val uri1 = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED)
            context.contentResolver.registerContentObserver(uri1, false, object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    vibrationEnable = Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)
                    Log.d(TAG, "onChange() - vibrationEnable = $vibrationEnable")
                }
            })

            try {
                // Looks up a declared method on the platform Vibrator class that takes the scene
                // id and returns the effect duration used below.
                setVibratorEffectMethod = android.os.Vibrator::class.java.getDeclaredMethod(NAME_SET_VIBRATOR_EFFECT, Int::class.java)
                setVibratorEffectMethod?.isAccessible = true
            } catch (e: NoSuchMethodException) {
                Log.e(TAG, "failed to get method of name '$NAME_SET_VIBRATOR_EFFECT', error = $e")
                hasVibratorEffect = false
            } finally {
                // Runs on success and on failure alike, so a failed lookup is not retried.
                isInit = true
            }
        }

        @Synchronized
        @AccessOnDependencyThread
        private fun initForSupportedOS1(context: Context) {
            if (isInit) {
                return
            }

            // The service name is cast directly, so a device returning something else fails with a
            // ClassCastException.
            vibratorLinearMotor =
                context.getSystemService("linearmotor") as LinearmotorVibrator

            vibrationEnable = Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)
            val uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED)
            context.contentResolver.registerContentObserver(uri, false, object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    vibrationEnable = Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)
                    Log.d(TAG, "onChange() - vibrationEnable = $vibrationEnable")
                }
            })

            isInit = true
        }

        @AccessOnDependencyThread
        private fun verifyAccess() {
            // Despite the annotation, this accepts only the main looper's thread, so disable,
            // enable and vibrate must all be called there.
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                throw RuntimeException("Cross-thread access")
            }
        }

        /**
         * Returns true once a request is posted, even if the vibration thread later drops it for
         * timing out or for a negative effect.
         */
        @AccessOnDependencyThread
        @JvmStatic
        fun vibrate(context: Context, sceneId: Int, flags: Int = 0): Boolean {
            // ensure access
            verifyAccess()

            // Devices with neither capability return before any init, so their settings are never
            // read.
            if (!Device.isXAxisVibrationSupported() && !Device.isSupportedOS1()) {
                return false
            }

            // check disable
            if (disableVibratorHandles.isNotEmpty() && ((flags and FLAG_FORCE_VIBRATE) == 0)) {
                Log.w(TAG, "vibrate() - Vibration is disabled")
                return false
            }

            Log.d(TAG, "vibrate: $sceneId")
            if (Device.isSupportedOS1()) {
                // Lazy setup on the first request; applicationContext keeps the observers from
                // holding on to a shorter-lived context.
                if (!isInit) {
                    initForSupportedOS1(context.applicationContext)
                }

                if (vibrationEnable != 1) {
                    return false
                }

                // Capture the post time so the queued task can measure how long it waited.
                val startTime = SystemClock.elapsedRealtime()
                vibrationThread.dispatcher.post {
                    // drop requests that waited too long on the vibration thread
                    if (SystemClock.elapsedRealtime() - startTime > TIMEOUT_VIBRATION) {
                        return@post
                    }
                    // Plays the scene id directly as a non-looping waveform effect type.
                    vibratorLinearMotor.vibrate(
                        WaveformEffect.Builder()
                            .setEffectType(sceneId)
                            .setEffectLoop(false)
                            .build()
                    )
                }
            } else {
                if (!isInit) {
                    init(context.applicationContext)
                }

                if (!hasVibratorEffect) {
                    return false
                }

                if (vibrationEnable != 1) {
                    return false
                }

                val startTime = SystemClock.elapsedRealtime()
                vibrationThread.dispatcher.post {
                    // Same 30 ms staleness check as the linear-motor branch.
                    if (SystemClock.elapsedRealtime() - startTime > TIMEOUT_VIBRATION) {
                        return@post
                    }

                    // Clamps the stored setting to the bounds of INTENSITIES before indexing.
                    val intensity = INTENSITIES[vibrationIntensityOnTap.coerceIn(0, INTENSITIES.lastIndex)]

                    // Used as the waveform's final segment if the reflective call returns null,
                    // for example when the method is null.
                    var effect = 1L

                    try {
                        // Returns the effect value for this scene; reflection errors are logged
                        // and leave the default of 1.
                        val retObj = setVibratorEffectMethod?.invoke(vibrator, sceneId) as Int?
                        retObj?.let {
                            effect = it.toLong()
                        }
                    } catch (e: IllegalAccessException) {
                        Log.e(TAG, "setVibratorEffect# failed to set vibration effect: error=$e")
                    } catch (e: InvocationTargetException) {
                        Log.e(TAG, "setVibratorEffect# failed to set vibration effect: error=$e")
                    }

                    // A negative effect returned by the reflective call skips the vibration
                    // without telling the caller.
                    if (effect < 0) {
                        return@post
                    }

                    // Waveform segments in order: the intensity picked above, 0, then the effect;
                    // a setting of 5 clamps to index 2 and gives [INTENSITIES[2], 0, effect].
                    val timings = longArrayOf(intensity, 0, effect)
                    // A repeat index of -1 plays the waveform once without looping.
                    val vibEffect = VibrationEffect.createWaveform(timings, -1)
                    vibrator.vibrate(vibEffect)
                }
            }

            return true
        }

        /**
         * Represents a disable vibrator handle.
         */
        private class DisableVibratorHandle : Handle("DisableVibratorHandle") {
            /**
             * Closing the handle re-enables vibration by removing this instance from
             * disableVibratorHandles.
             */
            override fun onClose(flags: Int) {
                enable(this)
            }
        }
    }
}
