/*
 * Drives a rotary knob that picks the camera's exposure compensation step. Attaching to a camera
 * looks up its ExposureControlCamera interface, subscribes to its compensation property, and
 * schedules a rebuild of the knob data followed by a read of the camera's current value. updateUI
 * makes one data item for each integer step of the camera's range, but gives anchors only to zero
 * and to multiples of half the upper bound; evaluateAngle places those anchors. Turning the knob
 * reaches the camera through onDataChanged, while camera-side changes come back through the
 * callback unless the knob is rotating.
 */
package com.ixlalor.camera.widget.manual

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.ExposureControlCamera.Companion.PROP_EXPOSURE_COMPENSATION
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.camera.next.hardware.exposureCompensationStep
import com.ixlalor.camera.next.hardware.stepToEv
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.camera.widget.DataKnobView.Data
import com.ixlalor.camera.widget.KnobView.Anchor
import com.ixlalor.camera.widget.KnobView.State

class ExposureCompensationKnobView(context: Context, attrs: AttributeSet? = null) : CameraKnobView<Int>(context, attrs) {

    // Fields
    private var exposureCamera:ExposureControlCamera? = null
    /**
     * Holds every integer step from range.lower to range.upper in order and is rebuilt by
     * updateUI; evaluateAngle takes an index into this list, so index 0 is range.lower.
     */
    private val exposureValues = ArrayList<Int>()
    /**
     * Both operations are bound to the dispatcher that is current when the view is built, and
     * their work runs there.
     */
    private val syncCameraOperation = UniqueDispatcherOperation(Dispatcher.current, {syncCameraValue()})
    private val updateUIOperation = UniqueDispatcherOperation(Dispatcher.current, {updateUI()})
    /**
     * The three callback arguments are unused; the value is reread from the camera instead.
     */
    private val requestedCameraChangedCallback = PropertyChangedCallback<Int>{_, _, _ ->
        if(state != State.ROTATING){
            syncCameraValue()
        }
    }

    companion object {
        private val TAG = ExposureCompensationKnobView::class.java.simpleName
        private const val AUTO_ANGLE = 20f // The anchor point angle degree of auto
        private const val MAX_ANGLE = 90f  // The max anchor angle
        private const val FIX_ACTION_RANGE = 0.001f // fix anchor action area
    }

    /**
     * Maps an index in exposureValues to a knob angle, counting up from 0 below the center and
     * down from maxAngle above it.
     */
    @AccessOnDependencyThread
    private fun evaluateAngle(index:Int) : Float {
        if(index < 0 || index >= exposureValues.size) throw IllegalArgumentException("Invalid index : $index")
        // With no exposure camera, every valid index maps to the center angle.
        val range = exposureCamera?.exposureCompensationRange ?: return maxAngle/2
        // Example with range -6..6 and maxAngle 90: centerIndex is 6 and rotateAngle is 35/6 ≈
        // 5.83; index 3 gives 17.5, index 6 gives 45, index 9 gives 90 − 5.83·3 = 72.5, and index
        // 12 gives 90.
        val centerIndex = (range.upper - range.lower) /2
        val rotateAngle = ((maxAngle - AUTO_ANGLE)/2) / range.upper
        return when{
            index == centerIndex -> maxAngle/2
            index < centerIndex -> index * rotateAngle
            else -> maxAngle - rotateAngle * (exposureValues.lastIndex - index)
        }
    }

    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera) {
        exposureCamera = camera.asInterface(ExposureControlCamera::class.java)
        exposureCamera?.addCallback(PROP_EXPOSURE_COMPENSATION, requestedCameraChangedCallback)
        Log.d(TAG, "onAttachToCamera() - Camera : $exposureCamera" )
        // updateUI is scheduled ahead of the value sync, so the data list is queued to be rebuilt
        // before the camera value is applied to it.
        updateUIOperation.schedule()
        syncCameraOperation.schedule()
    }

    @AccessOnDependencyThread
    override fun onDataChanged(prevData: Data<Int>?, data: Data<Int>?, fromUser: Boolean) {
        super.onDataChanged(prevData, data, fromUser)
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : $fromUser" )
        // Null data sends the property's default value to the camera.
        exposureCamera?.set(PROP_EXPOSURE_COMPENSATION, data?.value ?:PROP_EXPOSURE_COMPENSATION.defaultValue)
    }

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        exposureCamera?.removeCallback(PROP_EXPOSURE_COMPENSATION, requestedCameraChangedCallback)
    }



    @AccessOnDependencyThread
    override fun onCheckEquality(value1: Int, value2: Int) = value1 == value2

    @AccessOnDependencyThread
    private fun syncCameraValue(){
        exposureCamera?.let {
            // Before a camera is attached this does nothing.
            value = it.exposureCompensation
        }
    }

    @AccessOnDependencyThread
    private fun updateUI(){
        clearAnchors()
        // Resets the knob to a 90-degree span with the pointer at its center, 45, before the
        // anchors are rebuilt.
        maxAngle = MAX_ANGLE
        angle = maxAngle/2
        val autoText = context.getString(R.string.manual_capture_control_auto)
        val autoTextUnSelectDrawable = ShadowTextDrawable().apply {
            setText(autoText)
            setTextAppearance(this@ExposureCompensationKnobView.context, R.style.ManualModeKnobText)
        }
        val autoTextSelectDrawable = ShadowTextDrawable().apply {
            setText(autoText)
            setTextAppearance(this@ExposureCompensationKnobView.context, R.style.ManualModeKnobTextBold)
        }

        // The unselected drawable uses regular text and the selected one uses bold text.
        val autoTextStateListDrawable = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_selected), autoTextUnSelectDrawable)
            addState(SELECTED_STATE_SET, autoTextSelectDrawable)
        }

        exposureCamera?.let { cameraOperator ->
            exposureValues.clear()
            // The rotateAngle below is half the spacing that evaluateAngle uses, plus
            // FIX_ACTION_RANGE; for range -6..6 it is 35/6/2 + 0.001 ≈ 2.918, and labelled anchors
            // get it in the two slots where the auto anchor uses 5.001f.
            val range = cameraOperator.exposureCompensationRange
            // rotate angle
            val rotateAngle = ((maxAngle-AUTO_ANGLE)/2) / range.upper / 2 + FIX_ACTION_RANGE
            (range.lower..range.upper).forEach{exposureValues.add(it)}
            val exposureStep = cameraOperator.exposureCompensationStep
            // Integer division: an upper bound of 6 gives 3, so labels fall on -6, -3, 3 and 6,
            // because 0 is caught by the first branch.
            val labelInterval = (range.upper / 2)
            exposureValues.indices.forEach {
                val value = exposureValues[it]
                when{
                    // Zero always gets the auto label at maxAngle/2 instead of an EV number.
                    value == 0 -> {
                        Data<Int>(
                            Anchor(autoTextStateListDrawable, maxAngle/2,
                                null, 0f, false,
                                5.001f,
                                5.001f,
                                true), 0
                        )
                    }
                    value % labelInterval == 0 -> {
                        // Positive EV values get an explicit plus sign; toInt drops any fractional
                        // part.
                        val textValue = cameraOperator.stepToEv(value)
                            .let { evValue -> if (evValue > 0) "+${evValue.toInt()}" else "${evValue.toInt()}" }
                        val textUnSelectDrawable = ShadowTextDrawable().apply {
                            setTextAppearance(this@ExposureCompensationKnobView.context, R.style.ManualModeKnobText)
                            setText(textValue)
                        }
                        val textSelectDrawable = ShadowTextDrawable().apply {
                            setTextAppearance(this@ExposureCompensationKnobView.context, R.style.ManualModeKnobTextBold)
                            setText(textValue)
                        }
                        val stateListDrawable = StateListDrawable().apply {
                            addState(intArrayOf(-android.R.attr.state_selected), textUnSelectDrawable)
                            addState(SELECTED_STATE_SET, textSelectDrawable)
                        }
                        Data(
                            Anchor(stateListDrawable, evaluateAngle(it), null, 0f,
                                false,
                                rotateAngle,
                                rotateAngle,
                                true, false), value)
                    }
                    else -> {

                        // Steps between labels get data with no anchor, so they stay selectable
                        // but show no mark.
                        Data(null, value)
                    }
                }.also {
                    // Every step, labelled or not, is added both as data and as a supported value,
                    // in range order.
                    addData(it)
                    addSupportedValue(value)
                }
            }
        }

        // Without a camera the anchors are still cleared and the angle reset, but no data is
        // added.
        if(exposureCamera == null){
            Log.e(TAG, "updateUI() - Exposure camera is null")
        }
    }
}
