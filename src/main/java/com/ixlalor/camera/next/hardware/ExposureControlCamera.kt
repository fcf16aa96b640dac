package com.ixlalor.camera.next.hardware

import android.util.Range
import android.util.Rational
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseToLong
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.next.hardware.ExposureControlCamera.ExposureMode
import com.ixlalor.camera.next.hardware.ExposureControlCamera.ExposureState
import java.util.Locale
import kotlin.math.round

/**
 * Camera supporting exposure control.
 */
interface ExposureControlCamera : Camera {

    /**
     * Exposure mode.
     */
    enum class ExposureMode {
        /**
         * PARTIAL_AUTO sits between the two other modes; the shown code does not say which
         * exposure values it leaves automatic.
         */
        AUTO,
        MANUAL,
        PARTIAL_AUTO,
    }

    /**
     * Exposure state.
     */
    enum class ExposureState {
        /**
         * States come in pairs of a start step and its ongoing step, so START_SEARCHING precedes
         * SEARCHING and START_LOCKING precedes LOCKING. The default state is INACTIVE.
         */
        CONVERGED,
        INACTIVE,
        LOCKING,
        LOCKED,
        SEARCHING,
        START_LOCKING,
        START_SEARCHING
    }

    /**
     * Get supported range of sensitivity boost value.
     */
    @ThreadSafe
    val sensitivityBoostRange: Range<Int>

    /**
     * Get supported range of sensitivity value.
     */
    @ThreadSafe
    val sensitivityRange: Range<Int>

    /**
     * Lock exposure metering of camera.
     * @param flags Flags for locking operation.
     * @return Handle to locking operation.
     */
    @AccessOnDependencyThread
    fun lockMetering(regions: List<NormalizedROI> = emptyList(), flags: Int = 0): Handle

    /**
     * Get maximum exposure region count.
     * @return Maximum exposure region count.
     */
    @ThreadSafe
    val maxExposureRegionCount: Int

    /**
     * Register an estimator for applying estimated exposure time.
     * @param estimator ExposureTimeEstimator.
     * @return The handle for the registration.
     */
    @AccessOnDependencyThread
    fun registerExposureTimeEstimator(estimator: ExposureTimeEstimator): Handle

    /**
     * Start metering.
     * @param regions Regions for metering.
     * @param flags Flags for metering.
     * @return Metering handle.
     */
    @AccessOnDependencyThread
    fun startMetering(regions: List<NormalizedROI>, flags: Int): Handle?

    /**
     * Get supported range of exposure time.
     */
    @ThreadSafe
    val exposureTimeRange: Range<Long>

    /**
     * The FLAG_ values are bit flags, so callers combine them with "or" and pass the sum as flags,
     * for example 0x01 or 0x02 gives 0x03.
     */
    companion object {

        /**
         * Ignore given exposure regions.
         */
        val FLAG_IGNORE_EXPOSURE_REGIONS = 0x01

        /**
         * Disable flash camera.
         */
        val FLAG_DISABLE_FLASH_CAMERA = 0x02

        /**
         * Property for current exposure compensation value.
         */
        val PROP_EXPOSURE_COMPENSATION: PropertyKey<Int> = PropertyKey("ExposureCompensation", Int::class.javaObjectType, ExposureControlCamera::class.java, 2, 0)

        /**
         * Property for [android.util.Range] of exposure compensation value.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_EXPOSURE_COMPENSATION_RANGE: PropertyKey<Range<Int>> = PropertyKey("ExposureCompensationRange", Range::class.java as Class<Range<Int>>, ExposureControlCamera::class.java, Range(0, 0))

        /**
         * Property for [Rational] of exposure compensation step.
         */
        val PROP_EXPOSURE_COMPENSATION_STEP: PropertyKey<Rational> = PropertyKey("ExposureCompensationStep", Rational::class.java, ExposureControlCamera::class.java, Rational.ZERO)

        /**
         * Property for [ExposureMode].
         */
        val PROP_EXPOSURE_MODE: PropertyKey<ExposureMode> = PropertyKey("ExposureMode", ExposureMode::class.java, ExposureControlCamera::class.java, ExposureMode.AUTO)

        /**
         * Property for [NormalizedROI] list of exposure regions.
         */
        @Suppress("UNCHECKED_CAST")
        val PROP_EXPOSURE_REGIONS: PropertyKey<List<NormalizedROI>> = PropertyKey("ExposureRegions", List::class.java as Class<List<NormalizedROI>>, ExposureControlCamera::class.java, emptyList<NormalizedROI>())

        /**
         * Property for [ExposureState].
         */
        val PROP_EXPOSURE_STATE: PropertyKey<ExposureState> = PropertyKey("ExposureState", ExposureState::class.java, ExposureControlCamera::class.java, ExposureState.INACTIVE)

        /**
         * Property for current exposure time.
         */
        val PROP_EXPOSURE_TIME: PropertyKey<Long> = PropertyKey<Long>("ExposureTime", Long::class.javaObjectType, ExposureControlCamera::class.java, 1, null)

        /**
         * Property for whether long exposure has been detected or not.
         */
        val PROP_IS_LONG_EXPOSURE_DETECTED: PropertyKey<Boolean> = PropertyKey("IsLongExposureDetected", Boolean::class.javaObjectType, ExposureControlCamera::class.java, false)

        /**
         * Property for current lux index.
         */
        val PROP_LUX_INDEX: PropertyKey<Float> = PropertyKey("LuxIndex", Float::class.javaObjectType, ExposureControlCamera::class.java, Float.NaN)

        /**
         * Property for exposure time requested by application.
         */
        val PROP_REQUESTED_EXPOSURE_TIME: PropertyKey<Long> = PropertyKey<Long>("RequestedExposureTime", Long::class.javaObjectType, ExposureControlCamera::class.java, 0, null)

        /**
         * Property for sensitivity requested by application.
         */
        val PROP_REQUESTED_SENSITIVITY: PropertyKey<Int> = PropertyKey<Int>("RequestedSensitivity", Int::class.javaObjectType, ExposureControlCamera::class.java, 0, null)

        /**
         * Property for current sensitivity (ISO).
         */
        val PROP_SENSITIVITY: PropertyKey<Int> = PropertyKey<Int>("Sensitivity", Int::class.javaObjectType, ExposureControlCamera::class.java, 1, null)

        /**
         * Property for estimated exposure time from frames.
         */
        val PROP_ESTIMATED_EXPOSURE_TIME: PropertyKey<Long> = PropertyKey<Long>("EstimatedExposureTime", Long::class.javaObjectType, ExposureControlCamera::class.java, 1, null)
    }
}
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
