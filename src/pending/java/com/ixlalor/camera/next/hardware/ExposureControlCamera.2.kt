package com.ixlalor.camera.next.hardware

import android.util.Range
import android.util.Rational
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseToLong
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.next.hardware.ExposureControlCamera.ExposureMode
import com.ixlalor.camera.next.hardware.ExposureControlCamera.ExposureState
import java.util.Locale
import kotlin.math.round

@ThreadSafe
inline val ExposureControlCamera.estimatedExposureTime: Long?
    get() = get(ExposureControlCamera.PROP_ESTIMATED_EXPOSURE_TIME)

/**
 * Reads and writes compensation in EV units, converting through exposureCompensationStep both
 * ways.
 */
@AccessOnDependencyThread
inline var ExposureControlCamera.ev: Float
    get() = stepToEv(get(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION))
    set(value) { set(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, evToStep(value)) }
/**
 * Converts an EV value to the integer compensation index that PROP_EXPOSURE_COMPENSATION stores.
 */
@AccessOnDependencyThread
fun ExposureControlCamera.evToStep(ev: Float) : Int {
    verifyAccess()
    // Divides by the step, so with a step of 1/3 an ev of 1.0 gives round(1.0 * 3 / 1) = 3 steps;
    // values between steps round to the nearest one.
    return round((ev * this.exposureCompensationStep.denominator / this.exposureCompensationStep.numerator)).toInt()
}

@AccessOnDependencyThread
inline var ExposureControlCamera.exposureCompensation: Int
    get() = get(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION)
    set(value) { set(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, value) }

@ThreadSafe
inline val ExposureControlCamera.exposureCompensationRange: Range<Int>
    get() = get(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_RANGE)

@ThreadSafe
inline val ExposureControlCamera.exposureCompensationStep: Rational
    get() = get(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_STEP)

@ThreadSafe
inline val ExposureControlCamera.exposureMode: ExposureMode
    get() = get(ExposureControlCamera.PROP_EXPOSURE_MODE)

@ThreadSafe
inline val ExposureControlCamera.exposureState: ExposureState
    get() = get(ExposureControlCamera.PROP_EXPOSURE_STATE)

@ThreadSafe
inline val ExposureControlCamera.exposureTime: Long?
    get() = get(ExposureControlCamera.PROP_EXPOSURE_TIME)

// Short exposures are shown as fractions of a second, longer ones in seconds.
@ThreadSafe
fun Long.exposureTimeNsToString(): String {
    // Below 0.4 s the time is shown as a reciprocal, e.g. 20,000,000 ns gives "1/50"; this must
    // stay positive, since zero would divide to infinity.
    if(this < 400000000L){
        return "1/"+Math.rint( (1000000000L / this.toDouble()) ).toInt()
    }else if(this < 1000000000L){
        // From 0.4 s up to just under 1 s one decimal is shown, e.g. 500,000,000 ns gives "0.5";
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%.1f", this.toDouble() / 1000000000L)
    }else{
        val displaySec = this.toDouble() / 1000000000L
        // Whole seconds within 0.0001 are printed without a fraction, e.g. 2,000,000,000 ns gives
        // "2"; other values keep the full double text.
        if(displaySec.isCloseToLong(0.0001)){
            return String.format(Locale.US, "%d", displaySec.toInt())
        }else{
            return "${displaySec}"
        }
    }
}

@ThreadSafe
inline val ExposureControlCamera.isAutoExposureOn: Boolean
    get() = (this.exposureMode == ExposureMode.AUTO)

@ThreadSafe
inline val ExposureControlCamera.isExposureLockingOrLocked: Boolean
    get() = when (this.exposureState){
            // START_LOCKING and LOCKING count as locked too, so callers treat a lock in progress
            // the same as a held one.
            ExposureState.START_LOCKING,
            ExposureState.LOCKING,
            ExposureState.LOCKED -> true
            else ->  false
    }

inline val ExposureControlCamera.isLongExposureDetected: Boolean
    get() = get(ExposureControlCamera.PROP_IS_LONG_EXPOSURE_DETECTED)

@ThreadSafe
inline val ExposureControlCamera.isManualExposure: Boolean
    get() = (this.exposureMode == ExposureMode.MANUAL)

@ThreadSafe
inline val ExposureControlCamera.isPartialAutoExposureOn: Boolean
    get() = (this.exposureMode == ExposureMode.PARTIAL_AUTO)

@ThreadSafe
inline val ExposureControlCamera.luxIndex: Float
    get() = get(ExposureControlCamera.PROP_LUX_INDEX)

@AccessOnDependencyThread
inline var ExposureControlCamera.requestedExposureTime: Long?
    get() = get(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME)
    set(value) { set(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, value) }

@AccessOnDependencyThread
inline var ExposureControlCamera.requestedSensitivity: Int?
    get() = get(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY)
    set(value) { set(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, value) }

@ThreadSafe
inline val ExposureControlCamera.sensitivity: Int?
    get() = get(ExposureControlCamera.PROP_SENSITIVITY)

@AccessOnDependencyThread
fun ExposureControlCamera.stepToEv(step: Int): Float {
    verifyAccess()
    // Inverse of evToStep: step 3 with a step size of 1/3 gives 3 * 1 / 3 = 1.0 EV.
    return step.toFloat() * this.exposureCompensationStep.numerator / this.exposureCompensationStep.denominator
}
