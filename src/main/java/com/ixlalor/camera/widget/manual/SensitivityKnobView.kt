/*
 * Presents a rotary knob that chooses the ISO sensitivity requested from the camera: an auto
 * position at the centre, then 16 fixed values spread toward the maximum angle. When attached to a
 * camera, it gets the exposure-control interface, subscribes to the requested-sensitivity property
 * and schedules the anchor layout and a value sync. A user turn reaches onDataChanged, which
 * writes the chosen value to the camera. A change from the camera side comes back through the
 * callback and is copied into the knob unless the user is rotating it.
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
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.requestedSensitivity
import com.ixlalor.camera.widget.CameraKnobView
import com.ixlalor.camera.widget.DataKnobView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Values are Int? so the auto entry can carry the property's default value, which need not be one
 * of SUPPORTED_VALUES.
 */
class SensitivityKnobView(context: Context, attrs: AttributeSet? = null): CameraKnobView<Int?>(context, attrs) {


    // Constants
    companion object {
        /** Angle range reserved for auto position  */
        private const val AUTO_ANGLE = 30f

        /** Max angle of knob  */
        private const val MAX_ANGLE = 260f

        /** Epsilon value added to adjustment range of each anchor  */
        private const val FIX_ACTION_RANGE = 0.001f

        /** Tag to output log  */
        private val TAG = SensitivityKnobView::class.java.simpleName

        /** All supported value  */
        val SUPPORTED_VALUES = arrayOf(100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250, 1600, 2000, 2500, 3200)

        /** Show text anchor for these value  */
        val INDICATORS = arrayOf(100, 200, 400, 800, 1600, 3200)
    }


    // Private fields
    private var exposureCamera: ExposureControlCamera? = null
    /**
     * The same instance is passed to addCallback on attach and to removeCallback on detach, so it
     * is created once here rather than per attach.
     */
    private val requestedCameraChangedCallback: PropertyChangedCallback<Int>
    /**
     * Both operations are bound to the Dispatcher current when the view is constructed, so their
     * work runs on that dispatcher rather than inside the caller.
     */
    private val syncCameraOperation: UniqueDispatcherOperation
    private val updateUIOperation: UniqueDispatcherOperation


    // Constructor
    init {
        this.updateUIOperation = UniqueDispatcherOperation(Dispatcher.current) { this.updateUI() }
        this.syncCameraOperation = UniqueDispatcherOperation(Dispatcher.current) { this.syncCameraValue() }
        this.requestedCameraChangedCallback = object : PropertyChangedCallback<Int> {
            override fun onPropertyChanged(source: PropertySource,
                                           key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
                // Sync camera value only while user is not rotating the knob
                if (this@SensitivityKnobView.state != State.ROTATING)
                    // Skipping while ROTATING keeps the camera's echoed value from overriding the
                    // position the user is still dragging.
                    this@SensitivityKnobView.syncCameraValue()
            }
        }
    }


    /**
     * Called when attach to camera.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera) {
        // The result is treated as nullable. Every later use goes through ?. so a camera without
        // exposure control leaves the knob with only the auto anchor.
        this.exposureCamera = camera.asInterface(ExposureControlCamera::class.java)
        this.exposureCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, this.requestedCameraChangedCallback)
        Log.d(TAG, "onAttachToCamera() - Exposure camera : ${this.exposureCamera}")
        // The layout is scheduled before the sync, so anchors and supported values are rebuilt for
        // the new camera.
        this.updateUIOperation.schedule()
        this.syncCameraOperation.schedule()
    }


    /**
     * Called to check equality of values.
     */
    @AccessOnDependencyThread
    override fun onCheckEquality(value1: Int?, value2: Int?) = value1 == value2


    /**
     * Called when data changed.
     */
    @AccessOnDependencyThread
    override fun onDataChanged(prevData: Data<Int?>?, data: Data<Int?>?, fromUser: Boolean) {
        // The base class handles the change first, then the new value is pushed to the camera.
        super.onDataChanged(prevData, data, fromUser)
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : $fromUser")
        // When data is null, null is written to the requested-sensitivity property.
        this.exposureCamera?.set(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, data?.value)
    }


    /**
     * Called when detach from camera.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        this.exposureCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, this.requestedCameraChangedCallback)
    }


    /**
     * Synchronize camera value.
     */
    @AccessOnDependencyThread
    private fun syncCameraValue() {
        // Before attach, exposureCamera is null and the knob value is left untouched.
        this.exposureCamera?.let {
            this.value = it.requestedSensitivity
        }
    }


    /**
     * Update UI.
     */
    @AccessOnDependencyThread
    private fun updateUI() {
        // Clearing first stops repeated runs from stacking duplicate anchors.
        this.clearAnchors()

        // Setup angle
        this.maxAngle = MAX_ANGLE;
        // With MAX_ANGLE 260 the centre, and the auto position, is 130.
        val centerAngle = this.maxAngle / 2f
        this.angle = centerAngle;

        // Setup drawable and add
        val drawableNormal = ShadowTextDrawable()
        val normalAppearance = this.context.getString(R.string.manual_capture_control_auto)
        drawableNormal.setText(normalAppearance)
        drawableNormal.setTextAppearance(this.context, R.style.ManualModeKnobText)
        val drawableBold = ShadowTextDrawable()
        val boldAppearance = this.context.getString(R.string.manual_capture_control_auto)
        drawableBold.setText(boldAppearance)
        drawableBold.setTextAppearance(this.context, R.style.ManualModeKnobTextBold)
        val drawableAnchor = StateListDrawable()
        drawableAnchor.addState(intArrayOf(-android.R.attr.state_selected), drawableNormal)
        drawableAnchor.addState(View.SELECTED_STATE_SET, drawableBold)
        // Auto catches angles from 122.499 to 137.501, since 7.501 is applied on each side.
        val centerAnchor = KnobView.Anchor(drawableAnchor, centerAngle, actionRangeFront = 7.501f, actionRangeBack = 7.501f, isMagnetic = true)
        // The auto entry is added even without an exposure camera, so the knob always has at least
        // this position.
        this.addData(Data(centerAnchor, ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue))

        if (this.exposureCamera != null) {

            // Setup adjustment
            val startAdjustment = (this.maxAngle - AUTO_ANGLE) / 2f
            // The half range beyond auto is (260 - 30) / 2 = 115, split over 15 gaps, so adjacent
            // values are about 7.667 apart.
            val adjustment = startAdjustment / (SUPPORTED_VALUES.size - 1)
            // Half a gap plus 0.001 is about 3.834, so neighbouring ranges overlap slightly and
            // leave no dead angle between values.
            val adjustmentAngle = adjustment / 2f + FIX_ACTION_RANGE

            for (i in SUPPORTED_VALUES.indices) {
                val value = SUPPORTED_VALUES[i]
                val angleOffset = i * adjustment
                // Values start 15 past centre: index 0 sits at 145, index 2 at about 160.33, and
                // index 15 at 260, exactly the maximum angle.
                val angle = AUTO_ANGLE / 2f + centerAngle + angleOffset

                // Create drawable
                val showIndicator = INDICATORS.contains(value)

                val drawable: Drawable?
                if (showIndicator) {
                    // Setup drawable
                    val drawableNormal = ShadowTextDrawable()
                    drawableNormal.setTextAppearance(this.context, R.style.ManualModeKnobText)
                    drawableNormal.setText("${value}")
                    val drawableBold = ShadowTextDrawable()
                    drawableBold.setTextAppearance(this.context, R.style.ManualModeKnobTextBold)
                    drawableBold.setText("${value}")
                    val drawableAnchor = StateListDrawable()
                    drawableAnchor.addState(intArrayOf(-android.R.attr.state_selected), drawableNormal)
                    drawableAnchor.addState(View.SELECTED_STATE_SET, drawableBold)
                    drawable = drawableAnchor
                }
                else
                    drawable = null

                // Unlabelled values are still added as data, just without an anchor to draw.
                if (drawable == null) {
                    // Add data without anchor
                    this.addData(i, Data(null, value))
                    this.addData(Data(null, value))
                } else {
                    var minAdjustment = adjustmentAngle
                    var maxAdjustment = adjustmentAngle
                    if (i == 0)
                        // The first value's front range is widened to 7.501, so it reaches down to
                        // 137.499 and meets the end of the auto range at 137.501.
                        minAdjustment = 7.501f
                    if (i == SUPPORTED_VALUES.lastIndex)
                        // The last value's back range is widened the same way, to 7.501 past the
                        // maximum angle.
                        maxAdjustment = 7.501f
                    // This anchor is positioned by the offset from the first value, while
                    // actionAnchor below uses the absolute knob angle.
                    val anchor = KnobView.Anchor(drawable, angleOffset, drawScalesAfter = true, actionRangeFront = minAdjustment, actionRangeBack = maxAdjustment, isMagnetic = true, isClickable = false)

                    // Add data
                    this.addData(i, Data(anchor, value))

                    // Add action of range
                    var actionAnchor = KnobView.Anchor(drawable, angle, drawScalesAfter = true, actionRangeFront = minAdjustment, actionRangeBack = maxAdjustment, isMagnetic = true, isClickable = false);
                    this.addData(Data(actionAnchor, value))
                }
                // Every listed value is registered as supported, whether or not it has a label.
                this.addSupportedValue(value)
            }
        } else { Log.e(TAG, "updateUI() - Exposure camera is null"); }
    }
}
