/*
 * Builds a white-balance knob that lets the user pick a color temperature or an auto position, and
 * keeps it in step with a WhiteBalanceControlCamera. Attaching to a camera looks up that
 * interface, subscribes to its requested-temperature property and schedules updateUI to lay out
 * anchors and data, then syncCameraValue to copy the camera's value into the knob. User changes
 * flow back through onDataChanged, which writes the selected value to the camera. Camera-side
 * changes flow in through the callback unless the knob is being rotated. Detaching removes the
 * subscription.
 */
package com.ixlalor.camera.widget.manual

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.requestedColorTemperature
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.camera.widget.DataKnobView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.camera.widget.DataKnobView.Data
import com.ixlalor.camera.widget.KnobView.Anchor
import com.ixlalor.camera.widget.KnobView.State

class ColorTemperatureKnobView(context: Context, attrs: AttributeSet? = null) : CameraKnobView<Int>(context, attrs) {
    ////////////////////////////////////////////////////////////////////////////
    // Definitions
    ////////////////////////////////////////////////////////////////////////////
    // Constants
    companion object {
        /**
         * Angular width reserved for the auto position; half of it, 20 degrees, separates auto
         * from the first temperature.
         */
        private const val AUTO_ANGLE = 40F
        private const val COLOR_TEMPERATURE_STEP = 10
        /**
         * Added to half the angle step so neighbouring snap ranges overlap slightly: 0.125 + 0.001
         * on each side covers 0.252 degrees against a 0.25 degree spacing, leaving no gap between
         * them.
         */
        private const val FIX_ACTION_RANGE = 0.001F
        private const val MAX_ANGLE = 300F
        private val TAG = ColorTemperatureKnobView::class.java.simpleName
        /**
         * Labelled temperatures in kelvin. The first and last also bound the selectable range, and
         * a value gets a label only if it lies on the 10-kelvin grid counted from the first.
         */
        private val INDICATORS = listOf<Int>(2300, 3500, 4800, 6100, 7500)
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Members
    ////////////////////////////////////////////////////////////////////////////
    private val updateUIOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(Dispatcher.current, { updateUI() })
    /**
     * Both operations are bound to the dispatcher current at construction, so their work is
     * scheduled on it rather than run inline in the attach call.
     */
    private val syncCameraOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(Dispatcher.current, { syncCameraValue() })
    /**
     * Skipping the sync while ROTATING keeps camera echoes of the user's own writes from moving
     * the knob under the finger.
     */
    private val requestedCameraChangedCallback = object: PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, args: PropertyChangeEventArgs<Int>) {
            // update UI bases on camera change except user rotate knob view
            if (state != State.ROTATING)
                syncCameraValue()
        }
    }
    /**
     * Null until attached, or when the camera does not provide the white-balance interface; every
     * use goes through a safe call.
     */
    private var whiteBalanceCamera: WhiteBalanceControlCamera? = null

    ////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////
    @AccessOnDependencyThread
    override fun onCheckEquality(value1: Int, value2: Int): Boolean {
        return value1 == value2
    }

    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera) {
        // If asInterface yields null, no callback is registered and updateUI later adds only the
        // auto entry.
        whiteBalanceCamera = camera.asInterface(WhiteBalanceControlCamera::class.java)
        whiteBalanceCamera?.addCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, requestedCameraChangedCallback)
        Log.d(TAG, "onAttachToCamera() - Camera : ${whiteBalanceCamera}")
        // UI layout is scheduled before the value sync, and both read whiteBalanceCamera, which is
        // set just above.
        updateUIOperation.schedule()
        syncCameraOperation.schedule()
    }

    @AccessOnDependencyThread
    override fun onDataChanged(prevData: DataKnobView.Data<Int>?, data: DataKnobView.Data<Int>?, fromUser: Boolean) {
        super.onDataChanged(prevData, data, fromUser)
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : ${fromUser}")
        // A null data falls back to the property's default value, the same value the auto entry
        // carries, so clearing the selection and choosing auto write the same thing.
        whiteBalanceCamera?.set(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, data?.value ?: WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue)
    }

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        whiteBalanceCamera?.removeCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, requestedCameraChangedCallback)
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////
    @AccessOnDependencyThread
    private fun syncCameraValue() {
        // With no camera the knob keeps its current value.
        whiteBalanceCamera?.also {
            value = it.requestedColorTemperature
        }
    }

    @AccessOnDependencyThread
    private fun updateUI() {
        // Starts from no anchors before rebuilding the whole layout.
        clearAnchors()
        maxAngle = MAX_ANGLE

        // add auto indicator
        val autoAngle = maxAngle / 2
        angle = autoAngle
        // Worked numbers: a max of 300 puts auto at 150, leaves a 130-degree range for
        // temperatures, and gives (7500 - 2300) / 10 + 1 = 521 steps, an angle step of 130 / 520 =
        // 0.25 and a snap range of 0.126.
        val angleRange: Float = (maxAngle - AUTO_ANGLE) / 2
        val indicatorCount = (INDICATORS.last() - INDICATORS.first()) / COLOR_TEMPERATURE_STEP + 1
        val angleStep = angleRange / (indicatorCount - 1)
        val snapRange = angleStep / 2 + FIX_ACTION_RANGE
        val textAutoNormal = ShadowTextDrawable().apply {
            setText(context.getString(R.string.manual_capture_control_auto))
            setTextAppearance(context, R.style.ManualModeKnobText)
            }
        val textAutoSelect = ShadowTextDrawable().apply {
            setText(context.getString(R.string.manual_capture_control_auto))
            setTextAppearance(context, R.style.ManualModeKnobTextBold)
            }
        val selectorAuto = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_selected), textAutoNormal)
            addState(View.SELECTED_STATE_SET, textAutoSelect)
            }
        // Auto sits at 150 degrees with a magnetic range of 10.001 degrees on each side and
        // carries the property default as its value.
        addData(DataKnobView.Data(KnobView.Anchor(selectorAuto, autoAngle, actionRangeFront = 10.001f, actionRangeBack = 10.001f, isMagnetic = true),
            WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue))

        whiteBalanceCamera?.also { whiteBalance ->
            for (i in INDICATORS.first()..INDICATORS.last() step COLOR_TEMPERATURE_STEP) {
                // Index runs from 0 to 520; for 3500 it is (3500 - 2300) / 10 = 120.
                val index = (i - INDICATORS.first()) / COLOR_TEMPERATURE_STEP
                val currentColorTemperatureAngle = index * angleStep
                // Shifts the temperature past auto by 20 degrees, so 2300 lands at 170 and 7500 at
                // 170 + 130 = 300, the max angle.
                val progressIndicatorAngle = AUTO_ANGLE / 2 + autoAngle + currentColorTemperatureAngle
                // The outer edges use the wider 10.001 range instead of half a step, since there
                // is no neighbour beyond them.
                val snapRangeFrom = if (i != INDICATORS.first()) snapRange else 10.001f
                val snapRangeTo = if (i != INDICATORS.last()) snapRange else 10.001f

                // check whether the value has a color temperature indicator
                val selector : Drawable? = if (INDICATORS.contains(i)) {
                    // Only the five listed values get a label, so 516 of the 521 steps add plain
                    // data without an anchor.
                    val textNormal = ShadowTextDrawable().apply {
                        setTextAppearance(context, R.style.ManualModeKnobText)
                        setText(i.toString())
                        }
                    val textSelect = ShadowTextDrawable().apply {
                        setTextAppearance(context, R.style.ManualModeKnobTextBold)
                        setText(i.toString())
                        }

                    StateListDrawable().apply {
                        addState(intArrayOf(-android.R.attr.state_selected), textNormal)
                        addState(View.SELECTED_STATE_SET, textSelect)
                        }
                } else {
                    null
                }

                // data
                if (selector == null) {
                    // Each step is added twice, once with its index and once appended. The
                    // anchored branch below does the same, using the unshifted and the shifted
                    // angle.
                    addData(index, DataKnobView.Data(null, i))
                    addData(DataKnobView.Data(null, i))
                } else {
                    // boundary snap
                    val from = if (i == INDICATORS.first()) 10.001f else snapRangeFrom
                    val to = if (i == INDICATORS.last()) 10.001f else snapRangeTo
                    // Labels are magnetic and not clickable, and scales are drawn after them.
                    addData(index, DataKnobView.Data(KnobView.Anchor(selector, currentColorTemperatureAngle, drawScalesAfter = true, actionRangeFront = from, actionRangeBack = to, isMagnetic = true, isClickable = false), i))
                    addData(DataKnobView.Data(KnobView.Anchor(selector, progressIndicatorAngle, drawScalesAfter = true, actionRangeFront = from, actionRangeBack = to, isMagnetic = true, isClickable = false), i))
                }

                // Registers every 10-kelvin step from 2300 to 7500 as a supported value, labelled
                // or not.
                addSupportedValue(i)
            }
        }
    }
}
