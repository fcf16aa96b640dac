/*
 * Wraps RelativeLayout so that each measure pass, layout pass and layout request can be timed or
 * traced, each behind its own feature switch, and always hands the real work to the base class.
 */
package com.ixlalor.camera.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.defaultLogTag
import com.ixlalor.util.Feature

/**
 * Activity base relative layout.
 */
class ActivityBaseRelativeLayout : RelativeLayout
{
    /**
     * Initialize new ActivityBaseRelativeLayout instance.
     *
     * @param context Context.
     * @param attrs AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)


    @AccessOnDependencyThread
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        // startMs stays 0 when profiling is off, so it doubles as the "not profiling" flag checked
        // after the pass.
        val startMs = if (FEATURE_PROFILE_ACTIVITY_LAYOUT.isTrue) SystemClock.elapsedRealtime() else 0L
        super.onLayout(changed, l, t, r, b)
        // A start of 0 means profiling was off, so nothing is logged.
        if (startMs > 0L)
            Log.p(defaultLogTag, "onLayout() - Take ${SystemClock.elapsedRealtime() - startMs} ms to layout")
    }


    @AccessOnDependencyThread
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        // Same timing pattern as onLayout, but controlled by the separate measuring switch.
        val startMs = if (FEATURE_PROFILE_ACTIVITY_LAYOUT_MEASURING.isTrue) SystemClock.elapsedRealtime() else 0L
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (startMs > 0L)
            Log.p(defaultLogTag, "onMeasure() - Take ${SystemClock.elapsedRealtime() - startMs} ms to measure layout")
    }


    @AccessOnDependencyThread
    override fun requestLayout()
    {
        // Logs a short stack trace so the code that triggered a relayout can be found; the request
        // still goes through either way.
        if (FEATURE_TRACE_ACTIVITY_LAYOUT_REQUEST.isTrue)
        {
            Log.t(defaultLogTag, "requestLayout()")
            Log.printShortStackTrace(defaultLogTag)
        }
        super.requestLayout()
    }


    // The switches are created once for the class and shared by every instance.
    companion object
    {
        /// Feature to enable profiling of layout operation of activity.
        private val FEATURE_PROFILE_ACTIVITY_LAYOUT = Feature.create("Profiling.Activity.Layout")

        /// Feature to enable profiling of measuring operation of activity.
        private val FEATURE_PROFILE_ACTIVITY_LAYOUT_MEASURING = Feature.create("Profiling.Activity.LayoutMeasuring")

        /// Feature to trace requestLayout() call of activity.
        private val FEATURE_TRACE_ACTIVITY_LAYOUT_REQUEST = Feature.create("Tracing.Activity.LayoutRequest")
    }
}
