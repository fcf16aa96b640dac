/*
 * Drives a rotary focus knob that maps dial angles to the camera's requested focus distance, with
 * an auto position at the centre. After a camera is attached, updateUI lays out anchors and data
 * entries from the camera's focus distance range, and syncCameraValue copies the camera's current
 * request onto the knob. When the selection changes, onDataChanged writes the selected value to
 * the camera. A property callback brings camera-side changes back onto the knob, except while the
 * user is rotating it.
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
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.requestedFocusDistance
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.camera.widget.DataKnobView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.camera.widget.DataKnobView.Data
import com.ixlalor.camera.widget.KnobView.Anchor
import com.ixlalor.camera.widget.KnobView.State

/**
 * Knob values are focus distances; the auto entry carries the property's default value instead of
 * a real distance.
 */
class FocusKnobView constructor(context: Context, attrs: AttributeSet? = null) : CameraKnobView<Float>(context, attrs) {

    companion object {

        // Static fields
        private const val FIX_ACTION_RANGE = 0.001F
        private val TAG = FocusKnobView::class.java.simpleName
        /**
         * Spacing between listed distances, counted down from the range's upper bound.
         */
        private const val FOCUS_STEPS = 0.2F
        /**
         * Degrees kept around the centre for auto; distance anchors start half of this, 10
         * degrees, past the centre.
         */
        private const val FOCUS_AUTO_ANGLE = 20F
        /**
         * With a 100-degree sweep the auto anchor sits at 50 degrees.
         */
        private const val FOCUS_MAX_ANGLE = 100F
    }

    /**
     * Null until a camera offering FocusControlCamera is attached; every use goes through a null
     * check.
     */
    private var focusCamera: FocusControlCamera? = null
    private var preferredAngle: Float = 0F
    /**
     * Filled in descending order, so index 0 holds the largest distance.
     */
    private val focusValues = ArrayList<Float>()
    private val updateUIOperation = UniqueDispatcherOperation(Dispatcher.current) {
        updateUI()
    }
    private val syncCameraOperation = UniqueDispatcherOperation(Dispatcher.current) {
        syncCameraValue()
    }
    private val requestedCameraChangedCallback = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, args: PropertyChangeEventArgs<Float>) {
            // Skipped while rotating so the camera's copy of the request does not pull the knob
            // away mid-gesture.
            if (state != KnobView.State.ROTATING)
                syncCameraValue()
        }
    }

    @AccessOnDependencyThread
    override fun onCheckEquality(value1: Float, value2: Float): Boolean {
        // NaN matches NaN, which plain comparison never does; other values match within 1e-5, so
        // 0.6000001 equals 0.6.
        return if (value1.isNaN() && value2.isNaN()) true else Math.abs(value1 - value2) < 0.00001
    }

    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera) {
        focusCamera = camera.asInterface(FocusControlCamera::class.java)
        // Lets later changes to the requested distance reach the knob; onDetachFromCamera removes
        // this same callback instance.
        focusCamera?.addCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback)
        Log.d(TAG, "onAttachToCamera() - Focus camera : $focusCamera")
        // Both steps are deferred; each one reads focusCamera, which is set above.
        updateUIOperation.schedule()
        syncCameraOperation.schedule()
    }


    @AccessOnDependencyThread
    override fun onDataChanged(prevData: Data<Float>?, data: Data<Float>?, fromUser: Boolean) {
        super.onDataChanged(prevData, data, fromUser)
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : $fromUser")
        // A null data or value falls back to the property default, the same value the auto entry
        // holds.
        focusCamera?.set(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, data?.value as Float? ?: FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue)
    }


    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        focusCamera?.removeCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback)
    }

    @AccessOnDependencyThread
    private fun syncCameraValue() {
        this.focusCamera?.let {
            value = it.requestedFocusDistance
        }
    }

    @AccessOnDependencyThread
    private fun updateUI() {
        // Clearing first keeps repeated layouts from stacking anchors; angle and preferredAngle
        // reset to the centre, 50 degrees.
        clearAnchors()
        maxAngle = FOCUS_MAX_ANGLE
        var centralAngle = maxAngle / 2
        angle = centralAngle
        preferredAngle = angle
        var autoDrawable = ShadowTextDrawable()
        autoDrawable.setText(context.getString(R.string.manual_capture_control_auto))
        autoDrawable.setTextAppearance(context, R.style.ManualModeKnobText)
        var autoSelectedDrawable = ShadowTextDrawable()
        autoSelectedDrawable.setText(context.getString(R.string.manual_capture_control_auto))
        autoSelectedDrawable.setTextAppearance(context, R.style.ManualModeKnobTextBold)
        var stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_selected), autoDrawable)
        stateListDrawable.addState(View.SELECTED_STATE_SET, autoSelectedDrawable)
        // The auto anchor is magnetic with 5.001 degrees each side, covering about 44.999 to
        // 55.001 degrees.
        addData(Data<Float>(Anchor(stateListDrawable, centralAngle, drawScalesAfter = false, actionRangeFront = 5.001F, actionRangeBack = 5.001F, isMagnetic = true), FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue))

        focusCamera?.let {
            focusValues.clear()
            val range = it.focusDistanceRange
            // The loop stops as soon as the running value drops below range.lower.
            var index = range.upper
            while (index >= range.lower) {
                focusValues.add(index)
                index -= FOCUS_STEPS
            }
            // Angle left for the distance list on one side of the central auto anchor, split
            // across the gaps between values. With a range of 0 to 1 there are 6 values and 5
            // gaps, so (100 - 20) / 2 / 5 = 8 degrees per step. A single value is treated as one
            // gap, so the divisor is never zero.
            var stepAngle = (maxAngle - FOCUS_AUTO_ANGLE) / 2 / (focusValues.size - 1).coerceAtLeast(1)
            // With an 8-degree step this is 4.001, so two neighbouring ranges add up to 8.002 and
            // overlap rather than leave a gap.
            val interAngle = (stepAngle / 2) + FIX_ACTION_RANGE // half a step, slightly widened

            focusValues.indices.forEach { internal ->
                val value = focusValues[internal]
                // Each value gets two angles: internal times the step on the low side, and past
                // the auto region on the high side. With an 8-degree step, index 2 sits at 16 and
                // at 50 + 10 + 16 = 76 degrees.
                val anchorAngle = internal * stepAngle
                val finalAngle = centralAngle + FOCUS_AUTO_ANGLE / 2 + internal * stepAngle
                var drawable: Drawable? = null
                var clockWise = true
                // Only the first and last values get icons, near and far, and their
                // drawScalesAfter flags are opposite.
                if (internal == 0) {
                    drawable = context.getDrawable(R.drawable.icon_manual_focus_near)
                    clockWise = true
                } else if (internal == focusValues.lastIndex) {
                    drawable = context.getDrawable(R.drawable.icon_manual_focus_far)
                    clockWise = false
                }

                if (drawable == null) {
                    // Middle values still get data entries on both sides, but with no visible
                    // anchor.
                    addData(internal, Data<Float>(null, value))
                    addData(Data<Float>(null, value))
                } else {
                    // The outermost entries use 5.001 on their end side instead of half a step.
                    val anchor = Anchor(drawable, anchorAngle,
                            actionRangeFront = if (internal != 0) interAngle else 5.001F,
                            actionRangeBack = if (internal != focusValues.lastIndex) interAngle else 5.001F,
                            drawScalesAfter = clockWise, isMagnetic = true)
                    addData(internal, Data<Float>(anchor, value))
                    addData(Data<Float>(Anchor(drawable, finalAngle,
                            actionRangeFront = if (internal != 0) interAngle else 5.001F,
                            actionRangeBack = if (internal != focusValues.lastIndex) interAngle else 5.001F,
                            drawScalesAfter = clockWise, isMagnetic = true), value))
                }
                // Each value is registered as supported once, though it has two data entries.
                addSupportedValue(value)
            }
        } ?: run {
            // Without a focus camera only the auto entry exists.
            Log.e(TAG, "updateUI() - Focus camera is null")
        }
    }
}
