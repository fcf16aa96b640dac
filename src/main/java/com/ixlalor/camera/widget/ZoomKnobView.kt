/*
 * Turns the ratios of a ZoomAdapter into the points and icon anchors of a rotary knob, and writes
 * ratios the user picks back to that adapter. The adapter setter and onAttachedToWindow both lead
 * to onAttachToAdapter, and the isAdapterAttached flag keeps that from running twice. updateUI
 * rebuilds the knob: it fills zoomValues in ascending order in up to three runs (below 1x, 1x up
 * to a default ratio, default up to the maximum). It then gives anchors and drawables to the icon
 * points and adds every other value as a plain point. onDataChanged pushes only user changes to
 * adapter.zoom and vibrates when an anchor is reached.
 */
package com.ixlalor.camera.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.R
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.hasOpticalZoom
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.ui.toZoomString
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.util.Vibrator
import kotlin.math.abs

class ZoomKnobView(context: Context, attrs: AttributeSet? = null) : DataKnobView<Float>(context, attrs) {
    companion object {

        /**
         * Tolerance for float equality, and for deciding whether the top of the zoom range differs
         * from the default ratio.
         */
        private const val PRECISION = 0.00000001f
        private val TAG = ZoomKnobView::class.java.simpleName
        /**
         * Used both as the usual maxAngle and as the step divisor: each run from 1x to default,
         * and from default to max, is cut into 2 * 80 = 160 steps.
         */
        private const val MAX_ANGLE_RANGE = 80f
        private const val MAX_MACRO_ANGLE_RANGE = 60f
        private const val MAX_WIDE_LENS_ANGLE_RANGE = 20f
    }

    /**
     * Adapter which wraps accessing to zoom feature.
     * Threading Access: Dependency Thread
     */
    @AccessOnDependencyThread
    var adapter: ZoomAdapter? = null
        set(value) {
            verifyAccess()
            // Setting the same adapter again does nothing, so the knob is not rebuilt.
            if (value == field)
                return
            field?.let {
                // Only an adapter that was actually attached gets detached, which keeps attach and
                // detach calls paired.
                if (isAdapterAttached) {
                    onDetachFromAdapter(it)
                    isAdapterAttached = false
                }
            }
            field = value
            value?.also {
                // An adapter set before the view is in a window is attached later by
                // onAttachedToWindow.
                if (isAttachedToWindow) {
                    onAttachToAdapter(value)
                    isAdapterAttached = true
                }
            }
        }

    /**
     * Ascending zoom ratios; position i is also the data index given to addData, so indexOf on
     * this list finds anchor positions.
     */
    private val zoomValues = mutableListOf<Float>()

    private var isAdapterAttached = false

    @AccessOnDependencyThread
    private fun onAttachToAdapter(adapter: ZoomAdapter) {
        updateUI()
    }

    @AccessOnDependencyThread
    private fun onDetachFromAdapter(adapter: ZoomAdapter) {

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Completes an attach that the adapter setter put off because the view was not yet in a
        // window.
        adapter?.let {
            if (!isAdapterAttached) {
                onAttachToAdapter(it)
                isAdapterAttached = true
            }
        }
    }

    @AccessOnDependencyThread
    override fun onCheckEquality(value1: Float, value2: Float): Boolean {
        // Two NaN values count as equal; any other pair must lie within PRECISION.
        return (value1.isNaN() && value2.isNaN()) || abs(value1 - value2) < PRECISION
    }

    @AccessOnDependencyThread
    override fun onCalculateDistance(x: Float, y: Float): Float {
        return abs(x - y)
    }

    @AccessOnDependencyThread
    override fun onDataChanged(prevData: Data<Float>?, data: Data<Float>?, fromUser: Boolean) {
        Log.d(TAG, "onDataChanged() - Index : ${data?.index}, value : ${data?.value}, from user : $fromUser, anchor : " +
                "${data?.anchor?.hashCode()}, prev anchor : ${prevData?.anchor?.hashCode() ?: 0}, data prev anchor index : ${data?.prevAnchorIndex}, " +
                "prev data prev anchor index : ${prevData?.prevAnchorIndex}")
        // Data set by code is not written back to the adapter; a null value falls back to the
        // property's default zoom.
        if (fromUser) {
            adapter?.also {
                it.zoom = data?.value ?: ZoomAdapter.PROP_ZOOM.defaultValue
            }

            // A vibration fires when the new data sits on an anchor, or when both points are plain
            // and their prevAnchorIndex differs, meaning an anchor was crossed.
            val anchorChanged = if (data?.anchor != null) true else if (prevData?.anchor == null) prevData?.prevAnchorIndex != data?.prevAnchorIndex else false
            context?.also {
                if (anchorChanged)
                    Vibrator.vibrate(it, Vibrator.VIBRATE_SCENE_ID_ZOOM_CHANGE_DATA_CHANGED
                    )
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateUI() {
        // Old anchors are cleared first, so each call rebuilds the whole knob from the current
        // adapter ranges.
        clearAnchors()
        adapter?.also {
            zoomValues.clear()
            val zoomRange = it.zoomRange
            // The default value is the upper bound of the optical zoom range when optical zoom exists, otherwise 2x
            val defaultValue = if (it.hasOpticalZoom && it.opticalZoomRange.upper > 1.001f)
                it.opticalZoomRange.upper?.let { optical ->
                    if (optical.isCloseTo(1f, PRECISION))
                        2f
                    else
                        optical
                } ?: 2f
            else
                2f
            val zoomMax = zoomRange.upper
            // Falls back to 1x when the lower bound is null.
            var zoomMin = zoomRange.lower ?: 1f
            val leftOpticalRangeSection: Float
            // A range that reaches below 1x adds a wide section. For lower 0.6 with a higher tele
            // range, third = 0.4 / 20 / 4 = 0.005, giving about 80 points before 1x. If the range
            // stops at the default, third = 0.4 / 60 / 2, giving about 120 points.
            if (zoomRange.lower < 1f) {
                val third: Float
                if (abs(zoomRange.upper - defaultValue) >= PRECISION) {
                    maxAngle = 100f
                    leftOpticalRangeSection = 40f
                    third = (1f - zoomRange.lower) / MAX_WIDE_LENS_ANGLE_RANGE / 4f
                } else {
                    maxAngle = MAX_MACRO_ANGLE_RANGE
                    leftOpticalRangeSection = 30f
                    third = (1f - zoomRange.lower) / MAX_MACRO_ANGLE_RANGE / 2
                }

                // The loop stops before reaching 1, so the next run can add exactly 1f and
                // indexOf(1f) finds it.
                while (zoomMin < 1f) {
                    zoomValues.add(zoomMin)
                    zoomMin += third
                }
            } else {
                maxAngle = MAX_ANGLE_RANGE
                leftOpticalRangeSection = 40f
            }

            // For default 2, second = 1 / 80 / 2 = 0.00625, giving about 160 points from 1x up to
            // just below 2.
            val second = (defaultValue - 1.0f) / MAX_ANGLE_RANGE / 2 // Slow down for first half of the ranges
            var zoom = 1f
            while (zoom < defaultValue) {
                zoomValues.add(zoom)
                zoom += second
            }

            var zoomWeight = Float.NaN
            var zoomCurveWeight = Float.NaN
            // Only when the range goes past the default is there a tele run; otherwise the default
            // itself is the last value.
            if (abs(zoomRange.upper - defaultValue) >= PRECISION) {
                val fourth = (zoomMax - defaultValue) / MAX_ANGLE_RANGE / 2 // Slow down for second half of the ranges
                // Starting exactly at defaultValue means indexOf(defaultValue) finds that exact
                // float later.
                var j = defaultValue
                while (j < zoomMax) {
                    zoomValues.add(j)
                    j += fourth
                }
                zoomValues.add(zoomMax)
                // zoomWeight is the ratio gained per point between 1x and the default, e.g. 1 /
                // 160 = 0.00625.
                zoomWeight = (defaultValue - 1) / (zoomValues.indexOf(defaultValue) - zoomValues.indexOf(1f)).toFloat()
                val index = zoomValues.size - 1 - zoomValues.indexOf(defaultValue)
                val count = zoomValues.indexOf(defaultValue) - zoomValues.indexOf(1f)
                // Chosen so that default + zoomWeight*n + 0.5*c*n² starts with the same slope as
                // the 1x run and equals the upper bound at n = index, the last point.
                zoomCurveWeight = (count * 2f * (zoomRange.upper - defaultValue) - index * 2f * (defaultValue - 1)) / (
                        count * index * index)
            } else {
                zoomValues.add(defaultValue)
            }

            for (i in zoomValues.indices) {
                var angle = Float.NaN
                var nextAngle = Float.NaN
                var prevAngle = Float.NaN
                var value = zoomValues[i]
                val tickDrawable: Drawable?
                var nextAnchorIndex = -1
                var prevAnchorIndex = -1

                when {
                    // The wide anchor appears only when the list starts below 1x.
                    i == 0 && value < 1f -> {
                        // wide icon
                        if (abs(zoomRange.upper - defaultValue) >= PRECISION) {
                            nextAngle = MAX_WIDE_LENS_ANGLE_RANGE
                        } else {
                            nextAngle = leftOpticalRangeSection
                        }
                        nextAnchorIndex = zoomValues.indexOf(1f)
                        tickDrawable = context.getDrawable(R.drawable.zoom_switcher_item_wide_icon)
                        angle = 0f
                    }
                    abs(value - 1f) < PRECISION -> {
                        // zoom icon
                        nextAnchorIndex = zoomValues.indexOf(defaultValue)
                        // i == 0 here means there is no wide section, so 1x sits at angle 0.
                        if (i == 0) {
                            angle = 0f
                            nextAngle = 40f
                        } else {
                            if (abs(zoomRange.upper - defaultValue) >= PRECISION) {
                                prevAngle = 0f
                                angle = MAX_WIDE_LENS_ANGLE_RANGE //20f
                                nextAngle = 60f
                            } else {
                                nextAngle = maxAngle
                                angle = leftOpticalRangeSection
                                prevAngle = 0f
                            }
                            prevAnchorIndex = 0
                        }
                        tickDrawable = context.getDrawable(R.drawable.zoom_switcher_item_default_icon)
                    }
                    // Tele anchor at the default ratio; its next neighbour is the last point.
                    abs(value - defaultValue) < PRECISION -> {
                        // tele icon
                        nextAngle = maxAngle
                        nextAnchorIndex = zoomValues.size - 1
                        prevAnchorIndex = zoomValues.indexOf(1f)

                        if (maxAngle > MAX_ANGLE_RANGE) {
                            angle = 60f
                            prevAngle = 20f
                        } else {
                            angle = if (abs(zoomRange.upper - defaultValue) >= PRECISION) 40f else maxAngle
                            prevAngle = 0f
                        }
                        tickDrawable = context.getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                    }
                    // The maximum gets a text label only when it lies past the default; otherwise
                    // the default itself is last and took the tele branch.
                    i == zoomValues.lastIndex -> {
                        if (zoomRange.upper > defaultValue) {
                            // zoom text display
                            angle = maxAngle
                            prevAnchorIndex = zoomValues.indexOf(defaultValue)
                            prevAngle = if (maxAngle > MAX_ANGLE_RANGE) 60f else 40f
                            val zoomX = ShadowTextDrawable().apply {
                                val zoomFactor = zoomRange.upper.toZoomString(defaultValue)

                                text = "$zoomFactor${context.getString(R.string.zoom_x_text)}"

                                setTextAppearance(context, R.style.ZoomText)
                                setFixedHeight(context.resources.getDimensionPixelSize(R.dimen.op_control_icon_size_button))

                            }
                            tickDrawable = zoomX
                        } else {
                            tickDrawable = null
                        }
                    }
                    else -> {
                        tickDrawable = null
                    }
                }

                tickDrawable?.also { tick ->
                    // Create anchor
                    if (!angle.isNaN()) {
                        val rate: Float
                        // Only the final anchor lacks a next angle and is measured against the
                        // previous anchor instead.
                        if (nextAngle.isNaN()) {
                            rate = (angle - prevAngle) / (
                                    i - prevAnchorIndex - 1) * 2
                        } else {
                            // Twice the angle gap to the neighbouring anchor, divided by the plain
                            // points between them: for angles 20 and 60 with 159 points between,
                            // about 0.5.
                            rate = (nextAngle - angle) / (
                                    nextAnchorIndex - i - 1) * 2
                        }
                        val newAnchor = Anchor(
                                drawable = tick,
                                angle = angle,
                                actionRangeFront = rate,
                                actionRangeBack = rate,
                                isMagnetic = true)
                        addData(i, Data(newAnchor, value))
                    }

                } ?: run {
                    // Values beyond the default value follow a quadratic curve up to the maximum zoom
                    if (value > defaultValue && value < zoomRange.upper && !zoomCurveWeight.isNaN() && !zoomWeight.isNaN()) {
                        // Plain points past the default move onto the quadratic. With 160 points
                        // on each side, a default of 2 and a maximum of 10, c is about 0.000547,
                        // so n = 80 gives about 2 + 0.5 + 1.75 = 4.25.
                        value = (zoomWeight * (i - zoomValues.indexOf(defaultValue))+
                                defaultValue + 0.5f * zoomCurveWeight * (i - zoomValues.indexOf(defaultValue)) * (i - zoomValues.indexOf(defaultValue)))
                        // Stored back so the list holds the ratio the point really shows.
                        zoomValues[i] = value

                    }
                    // Plain points carry no anchor; values below the default keep their evenly
                    // stepped ratio.
                    addData(i, Data(null, value))
                }
            }
        }
    }
}
