package com.ixlalor.camera.next.hardware

import android.util.Range
import android.util.Rational

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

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
    fun startMetering(regions: List<NormalizedROI>, flags: Int): Handle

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
