/*
 * Drives a rotary knob that picks a manual exposure time: either AUTO, or one of 55 fixed values
 * from 1/8000 s to 30 s, held as nanoseconds. On attach, the view looks up the camera's exposure
 * interface and subscribes to its requested-exposure-time property. It then schedules an anchor
 * rebuild (updateUI) and a read of the camera's current value (syncCameraValue) on the dispatcher
 * that was current when the view was built. Turning the knob reaches onDataChanged, which writes
 * the chosen nanoseconds back to the camera. Camera-side changes flow back through the callback,
 * except while the knob is rotating.
 */
package com.ixlalor.camera.widget.manual

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.Rational
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.exposureTimeNsToString
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Knob view used to configure exposure time of manual mode.
 */
class ExposureTimeKnobView constructor(context: Context, attrs: AttributeSet? = null) : CameraKnobView<ExposureTimeKnobView.ExposureTime>(context, attrs) {

    // Constants.
    companion object {

        /**
         * The supported exposure time values from small to large.
         */
        private val SUPPORTED_VALUES = arrayOf(
                ExposureTime.parse("1/8000"),
                ExposureTime.parse("1/6400"),
                ExposureTime.parse("1/5000"),
                ExposureTime.parse("1/4000"),
                ExposureTime.parse("1/3200"),
                ExposureTime.parse("1/2500"),
                ExposureTime.parse("1/2000"),
                ExposureTime.parse("1/1600"),
                ExposureTime.parse("1/1250"),
                ExposureTime.parse("1/1000"),
                ExposureTime.parse("1/800"),
                ExposureTime.parse("1/640"),
                ExposureTime.parse("1/500"),
                ExposureTime.parse("1/400"),
                ExposureTime.parse("1/320"),
                ExposureTime.parse("1/250"),
                ExposureTime.parse("1/200"),
                ExposureTime.parse("1/160"),
                ExposureTime.parse("1/125"),
                ExposureTime.parse("1/100"),
                ExposureTime.parse("1/80"),
                ExposureTime.parse("1/60"),
                ExposureTime.parse("1/50"),
                ExposureTime.parse("1/40"),
                ExposureTime.parse("1/30"),
                ExposureTime.parse("1/25"),
                ExposureTime.parse("1/20"),
                ExposureTime.parse("1/15"),
                ExposureTime.parse("1/13"),
                ExposureTime.parse("1/10"),
                ExposureTime.parse("1/8"),
                ExposureTime.parse("1/6"),
                ExposureTime.parse("1/5"),
                ExposureTime.parse("1/4"),
                ExposureTime.parse("1/3"),
                ExposureTime.parse("0.4"),
                ExposureTime.parse("0.5"),
                ExposureTime.parse("0.6"),
                ExposureTime.parse("0.8"),
                ExposureTime.parse("1"),
                ExposureTime.parse("1.3"),
                ExposureTime.parse("1.6"),
                ExposureTime.parse("2"),
                ExposureTime.parse("2.5"),
                ExposureTime.parse("3"),
                ExposureTime.parse("4"),
                ExposureTime.parse("5"),
                ExposureTime.parse("6"),
                ExposureTime.parse("8"),
                ExposureTime.parse("10"),
                ExposureTime.parse("13"),
                ExposureTime.parse("15"),
                ExposureTime.parse("20"),
                ExposureTime.parse("25"),
                ExposureTime.parse("30")
        )

        /**
         * Represent exposure time indiactors which will be displayed on knob.
         */
        private val INDICATORS = listOf(
                ExposureTime.parse("1/8000"), // 1/8000s
                ExposureTime.parse("1/1000"), // 1/1000s
                ExposureTime.parse("1/125"), // 1/125s
                ExposureTime.parse("1/15"), // 1/15s
                ExposureTime.parse("0.5"), // 0.5s
                ExposureTime.parse("4"), // 4s
                ExposureTime.parse("30") // 30s
        )

        /**
         * Angle of [ExposureTime] value whick will be used in auto exposure mode.
         */
        private const val AUTO_ANGLE = 40f


        /**
         * Max action range of knob view in an indicator.
         */
        private const val FIX_ACTION_RANGE = 0.001f

        /**
         * Tag for logging.
         */
        private val TAG = ExposureTimeKnobView::class.java.simpleName
        /**
         * Total sweep of the knob in degrees. updateUI puts AUTO at half of it (140) and spreads
         * the 55 supported values over the upper 120 degrees, from 160 up to exactly 280.
         */
        private const val MAX_ANGLE = 280f
    }

    // Private members.
    private var exposureCamera: ExposureControlCamera? = null
    /**
     * Both operations run their lambda on the dispatcher captured when the view is constructed, so
     * onAttachToCamera defers the rebuild and the sync to that dispatcher instead of running them
     * inline.
     */
    private val updateUIOperation = UniqueDispatcherOperation(Dispatcher.current) { updateUI() }
    private val syncCameraOperation = UniqueDispatcherOperation(Dispatcher.current) { syncCameraValue() }
    /**
     * Listens for changes to the camera's requested exposure time and mirrors them into the knob
     * through syncCameraValue.
     */
    private val requestedCameraChangedCallback = object : PropertyChangedCallback<Long?> {

        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Long?>, args: PropertyChangeEventArgs<Long?>) {
            // While the user is turning the knob, a camera update that arrives cannot move the
            // knob away from the position being dialled.
            if (state != State.ROTATING) // 只有不在转动的时候才按照camera上的值改变本地值
                syncCameraValue()
        }
    }


    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera) {
        // get camera
        exposureCamera = camera.asInterface(ExposureControlCamera::class.java)
        // Registration happens only when the camera exposes ExposureControlCamera. Otherwise
        // exposureCamera stays null, updateUI builds only the AUTO anchor and logs an error, and
        // syncCameraValue does nothing.
        exposureCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback)

        Log.d(TAG, "onAttachToCamera() - Exposure camera : $exposureCamera")

        // update
        updateUIOperation.schedule()
        syncCameraOperation.schedule()
    }


    @AccessOnDependencyThread
    override fun onCheckEquality(value1: ExposureTime, value2: ExposureTime): Boolean {
        // Equality compares only the nanosecond values (see ExposureTime.equals) and ignores the
        // display text. So a camera value formatted by exposureTimeNsToString still matches the
        // parsed entry with the same nanoseconds, and two value-less AUTO entries are equal.
        return value1 == value2
    }


    /**
     * Runs after the base class has changed the selected data. It forwards data.value.value, which
     * is nanoseconds or null, to the camera's requested-exposure-time property; if data itself is
     * null, the camera also receives null.
     */
    @AccessOnDependencyThread
    override fun onDataChanged(prevData: Data<ExposureTime>?, data: Data<ExposureTime>?, fromUser: Boolean) {
        // call super
        super.onDataChanged(prevData, data, fromUser)

        // log
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : $fromUser")

        // set exposure time camera
        exposureCamera?.set(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, data?.value?.value)
    }


    /**
     * Unregisters the callback added in onAttachToCamera, so later camera changes no longer reach
     * syncCameraValue.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // remove callback from camera
        exposureCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback)
    }


    // Sync exposure time value of camera.
    @AccessOnDependencyThread
    private fun syncCameraValue() {
        // A non-null reading becomes an ExposureTime whose text is derived from the nanoseconds;
        // null maps to the value-less AUTO entry. A camera value outside SUPPORTED_VALUES, such as
        // 7,000,000 ns, still gets a text of its own before being assigned to value.
        exposureCamera?.let {
            val cameraVal = it.requestedExposureTime
            if (cameraVal != null) {
                val exposureTime = cameraVal.toLong()
                value = ExposureTime(exposureTime, exposureTime.exposureTimeNsToString())
            } else
                value = ExposureTime(null, null) // 这个是auto值
        }
    }


    // Update UI.
    @AccessOnDependencyThread
    private fun updateUI() {
        // clear
        clearAnchors()

        // setup anchors
        maxAngle = MAX_ANGLE
        // The knob starts at half the sweep, 140 degrees, which is also where the AUTO anchor
        // sits.
        val startAngle = maxAngle / 2f
        angle = startAngle

        // add auto anchor
        run {
            // AUTO gets a state list of two shadow text drawables: the normal style when not
            // selected and the bold style for SELECTED_STATE_SET.
            val normalTextDrawable = ShadowTextDrawable()
            normalTextDrawable.setText(context.getString(R.string.manual_capture_control_auto))
            normalTextDrawable.setTextAppearance(context, R.style.ManualModeKnobText)
            val boldTextDrawable = ShadowTextDrawable()
            boldTextDrawable.setText(context.getString(R.string.manual_capture_control_auto))
            boldTextDrawable.setTextAppearance(context, R.style.ManualModeKnobTextBold)
            val drawable = StateListDrawable()
            drawable.addState(intArrayOf(-android.R.attr.state_selected), normalTextDrawable)
            drawable.addState(SELECTED_STATE_SET, boldTextDrawable)
            // AUTO catches 10.001 degrees on each side of 140, roughly 130 to 150, which ends just
            // below the first supported value at 160.
            val anchor = Anchor(drawable, startAngle, actionRangeFront = 10f + FIX_ACTION_RANGE,
                    actionRangeBack = 10f + FIX_ACTION_RANGE, isMagnetic = true)
            // The AUTO entry carries the property's default value and no text.
            val data = Data<ExposureTime>(anchor, ExposureTime(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue, null))
            addData(data)
        }

        // add anchors
        val camera = exposureCamera
        if (camera != null) {
            // With 55 values, (280 - 40) / 2 / 54 ≈ 2.222 degrees separates neighbours. Index 0
            // therefore lands at 140 + 20 = 160, and index 54 at 160 + 54 × 2.222 = 280.
            val angleStep = (maxAngle - AUTO_ANGLE) / 2f / (SUPPORTED_VALUES.size - 1)
            // Each value claims half a step, about 1.111 degrees, plus FIX_ACTION_RANGE on each
            // side. Neighbouring ranges therefore overlap by 0.002 degrees instead of just
            // touching.
            val rangeStep = angleStep / 2 + FIX_ACTION_RANGE
            val lastIndex = SUPPORTED_VALUES.lastIndex
            for (i in 0..lastIndex) {
                val exposureTime = SUPPORTED_VALUES[i]
                // angleOffset runs from 0 to 120 and places the anchor added at position i. angle
                // is the same offset shifted past AUTO, running 160 to 280, for the appended
                // anchor.
                val angleOffset = i * angleStep
                val angle = startAngle + AUTO_ANGLE / 2 + angleOffset
                // Only the seven INDICATORS values, matched by nanoseconds through equals, get a
                // text label; the other 48 get no drawable.
                val indicator: Drawable? = if (INDICATORS.contains(exposureTime)) {
                    val normalTextDrawable = ShadowTextDrawable()
                    normalTextDrawable.setTextAppearance(context, R.style.ManualModeKnobText)
                    normalTextDrawable.text = exposureTime.text
                    val boldTextDrawable = ShadowTextDrawable()
                    boldTextDrawable.setTextAppearance(context, R.style.ManualModeKnobTextBold)
                    boldTextDrawable.text = exposureTime.text
                    StateListDrawable().apply {
                        addState(intArrayOf(-android.R.attr.state_selected), normalTextDrawable)
                        addState(SELECTED_STATE_SET, boldTextDrawable)
                    }
                } else
                    null
                // Every value adds two entries carrying the same ExposureTime: one through addData
                // with position i and one through plain addData. For unlabelled values, both
                // entries have no anchor.
                if (indicator == null) {
                    addData(i, Data<ExposureTime>(null, exposureTime))
                    addData(Data<ExposureTime>(null, exposureTime))
                } else {
                    // The first label's front range and the last label's back range widen to
                    // 10.001 degrees, the same as AUTO; every other side uses rangeStep.
                    val scanRange = if (i == 0) 10f + FIX_ACTION_RANGE else rangeStep
                    val rangeEnd = if (i == SUPPORTED_VALUES.lastIndex) 10f + FIX_ACTION_RANGE else rangeStep
                    // The anchor at angleOffset is magnetic, non-clickable and draws its scales
                    // after the drawable. The appended copy is identical except that it sits at
                    // angle.
                    val horizontalAnchor = Anchor(indicator, angleOffset, drawScalesAfter = true,
                            actionRangeFront = scanRange, actionRangeBack = rangeEnd, isMagnetic = true, isClickable = false)
                    addData(i, Data<ExposureTime>(horizontalAnchor, exposureTime))
                    val verticalAnchor = Anchor(indicator, angle, drawScalesAfter = true,
                            actionRangeFront = scanRange, actionRangeBack = rangeEnd, isMagnetic = true, isClickable = false)
                    addData(Data<ExposureTime>(verticalAnchor, exposureTime))
                }
                // parse always yields a non-null value, so all 55 nanosecond values are registered
                // as supported.
                exposureTime.value?.let { addSupportedValue(it) }
            }
        } else
            Log.e(TAG, "updateUI() - Exposure camera is null")
    }


    /**
     * Exposure time type used internal with display text info.
     * @param value exposure time value. Null means AUTO.
     * @param text exposure time display text.
     */
    class ExposureTime(val value: Long?, val text: String?) {
        companion object {
            /**
             * Text with a slash is parsed as a Rational, and numerator × 1e9 / denominator is
             * truncated to a Long: 1/8000 gives 125,000 ns and 1/3 gives 333,333,333 ns. Other
             * text is read as decimal seconds, so 0.5 gives 500,000,000 ns and 30 gives
             * 30,000,000,000 ns. Text that is not a number throws NumberFormatException, and the
             * original text is kept for display.
             */
            fun parse(text: String): ExposureTime {
                return if (text.contains("/")) {
                    val rational = Rational.parseRational(text)
                    ExposureTime((rational.numerator * 1000.0 * 1000.0 * 1000.0 / rational.denominator).toLong(), text)
                } else {
                    ExposureTime((text.toDouble() * 1000.0 * 1000.0 * 1000.0).toLong(), text)
                }
            }
        }

        /**
         * Two instances are equal when their nanosecond values match, including when both are
         * null; the text is ignored. INDICATORS.contains and onCheckEquality rely on this.
         */
        override fun equals(other: Any?): Boolean {
            return other is ExposureTime && this.value == other.value
        }
    }
}
