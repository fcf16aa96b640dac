/*
 * Animates a level indicator toward the angle last passed to updateRotation and draws it over four
 * fixed scale marks. Each onDraw measures the time since the previous draw, moves currentRotation
 * a damped step toward targetRotation along the shorter way around the circle, and wraps it within
 * 0 to 360. The indicator snaps to the nearest multiple of 90 degrees when it is within
 * MAGNETIC_RANGE of it. While snapped it takes the level colour and vibrates once. The view keeps
 * invalidating itself until it is within 0.1 degree of the target, then zeroes drawTimeStamp so
 * the next animation starts from a default frame interval.
 */
package com.ixlalor.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import com.ixlalor.camera.R
import com.ixlalor.util.Vibrator

import kotlin.math.abs
import kotlin.math.min

/**
 * Level UI view.
 * @param context Context.
 * @param attrs Attribute set.
 */
class LevelView : View {

    // Constants.
    companion object {
        private const val TAG = "LevelView"
        // Physical constants
        private const val DEFAULT_FPS = 60F // 60 frame/sec
        /**
         * Speed cap in degrees per second; one frame at 60 fps moves at most 4 degrees.
         */
        private const val MAX_VELOCITY = 4F * DEFAULT_FPS // 240 degree/sec
        private const val MIN_VELOCITY = 0.5F * DEFAULT_FPS // 30 degree/sec
        /**
         * Velocity is the remaining distance divided by this ratio per frame interval, so each
         * frame covers a quarter of the gap. At t = 1/60 s and d = 40, v = 600 and is capped to
         * 240, so the step is 4 degrees.
         */
        private const val DAMPING_RATIO = 4F
        /**
         * Degrees either side of a multiple of 90 within which the indicator snaps and turns the
         * level colour.
         */
        private const val MAGNETIC_RANGE = 1.5F
        // UI constants
        private const val DEFAULT_INDICATOR_WIDTH_IN_PX = 4F
        private const val DEFAULT_SCALE_WIDTH_IN_PX = 2F
        private const val DEFAULT_SCALE_LENGTH_IN_PX = 46F
    }

    /**
     * Public constructor.
     * @param context Context.
     * @param attrs Attribute set.
     */
    constructor(context: Context?, attrs: AttributeSet? = null) : super(context, attrs) {
        // get colors from resources
        val scaleColor = if (context != null) {
            // Property initializers run before this constructor body, so these assignments replace
            // the default colours declared below.
            indicatorColor = context.getColor(R.color.level_indicator)
            indicatorLevelColor = context.getColor(R.color.level_indicator_level)
            context.getColor(R.color.level_scale)
        } else {
            0xFF888888.toInt()
        }

        // get size from layout xml
        val attrIds = intArrayOf(
                R.attr.levelViewIndicatorWidth,
                R.attr.levelViewScaleLength,
                R.attr.levelViewScaleWidth)
        // Each dimension falls back to its default when the attribute is absent. The second triple
        // is used only when there is no context or theme.
        var (indicatorWidth, scaleLength, scaleWidth) = context?.theme?.obtainStyledAttributes(attrs, attrIds, 0, 0)?.let {
            try {
                Triple(it.getDimension(0,DEFAULT_INDICATOR_WIDTH_IN_PX),
                       it.getDimension(1,DEFAULT_SCALE_LENGTH_IN_PX),
                       it.getDimension(2,DEFAULT_SCALE_WIDTH_IN_PX))
            } finally {
                // Recycling in finally returns the typed array even if reading a dimension throws.
                it.recycle()
            }
        } ?: Triple(4F * 4,
                    DEFAULT_SCALE_LENGTH_IN_PX,
                    4F)
        this.scaleLength = scaleLength

        // The paints are created by their initializers before this body runs, so they can be
        // configured here.
        indicatorPaint.style = Paint.Style.STROKE
        indicatorPaint.strokeWidth = indicatorWidth
        indicatorPaint.color = indicatorColor
        indicatorPaint.isAntiAlias = true

        scalePaint.style = Paint.Style.STROKE
        scalePaint.strokeWidth = scaleWidth
        scalePaint.color = scaleColor
        scalePaint.isAntiAlias = true
    }

    // Private Constants.
    private val indicatorPaint = Paint()
    private val scalePaint = Paint()

    // Private members
    private var indicatorColor = 0xFFFFFFFF.toInt()
    private var indicatorLevelColor = 0xFF00FF00.toInt()
    private var scaleLength = DEFAULT_SCALE_LENGTH_IN_PX
    private var currentRotation = 0.0F
    private var targetRotation = 0.0F
    /**
     * A value of zero marks that the animation was idle, and onDraw then assumes one default frame
     * interval.
     */
    private var drawTimeStamp = SystemClock.elapsedRealtime()
    private var isLevelVibrated = false

    override fun onDraw(canvas: Canvas) {
        // calculate time interval of last two draws
        val t:Float
        // After an idle period the real gap could be seconds long, so one 60 fps frame (about
        // 0.0167 s) is used instead.
        if (drawTimeStamp==0L) {
            drawTimeStamp = SystemClock.elapsedRealtime()
            t = 1F / DEFAULT_FPS
        } else {
            val dt = SystemClock.elapsedRealtime() - drawTimeStamp
            drawTimeStamp = SystemClock.elapsedRealtime()
            t = dt / 1000F
        }

        // calculate new rotation speed and direction
        var d: Float
        var v: Float
        // Moves the short way around the circle. For current 350 and target 10 the raw gap is 340,
        // so d = 20 and currentRotation increases past 360, then wraps to near 0.
        if (abs(targetRotation - currentRotation) <= 180F) {
            d = abs(targetRotation - currentRotation)
            v = min(d/ DAMPING_RATIO /t, MAX_VELOCITY)
            // Below the minimum speed, v = d/t finishes the remaining distance in this frame. At d
            // = 0.2 and t = 1/60, v would be 3, so the whole 0.2 degrees is covered at once.
            if (v< MIN_VELOCITY) {
                v = d/t
            }
            if (currentRotation< targetRotation) {
                currentRotation += (t * v)
            } else {
                currentRotation -= (t * v)
            }
        } else {
            d = 360F - abs(targetRotation - currentRotation)
            v = min(d/ DAMPING_RATIO /t, MAX_VELOCITY)
            if (v< MIN_VELOCITY) {
                v = d/t
            }
            if (currentRotation< targetRotation) {
                currentRotation -= (t * v)
                if (currentRotation<0) {
                    currentRotation += 360F
                }
            } else {
                currentRotation += (t * v)
                if (currentRotation>360F) {
                    currentRotation -= 360F
                }
            }
        }

        // draw static scale marks
        canvas.drawLine(0F, height/2F, scaleLength, height/2F, scalePaint)
        canvas.drawLine(width/2F, 0F, width/2F, scaleLength, scalePaint)
        canvas.drawLine(width.toFloat(), height/2F, width-scaleLength, height/2F, scalePaint)
        canvas.drawLine(width/2F, height.toFloat(), width/2F, height-scaleLength, scalePaint)

        // calculate rotation angle to bring one of four directions to horizontal,
        // snapping to the nearest multiple of 90 degrees when within magnetic range
        var rotation = currentRotation
        var indicatorRotation = currentRotation
        var snapRotation = 0F
        indicatorPaint.color = indicatorColor
        // Subtracts 90 until the angle falls below -MAGNETIC_RANGE, with snapRotation tracking the
        // multiple reached. At 359 the loop goes 269, 179, 89, -1 and snaps to 360. At 45 it stops
        // at -45 with no snap.
        while (rotation>=-MAGNETIC_RANGE) {
            if (rotation<=MAGNETIC_RANGE) {
                indicatorPaint.color = indicatorLevelColor
                if (!isLevelVibrated) {
                    // Fires only on entering the level state, because the flag stays set while the
                    // view remains level.
                    Vibrator.vibrate(context, Vibrator.VIBRATE_SCENE_ID_SWITCHING_CAMERA)
                    isLevelVibrated = true
                }
                indicatorRotation = snapRotation
                break
            }
            rotation -= 90.0F
            snapRotation += 90.0F
        }
        // Leaving the level colour clears the flag, so the next return to level vibrates again.
        if (indicatorPaint.color == indicatorColor) {
            isLevelVibrated = false
        }

        // rotate horizontal indicator (one direction)
        canvas.rotate(-indicatorRotation,
                      width / 2.0F,
                      height / 2.0F)
        // The indicator spans between the inner ends of the left and right scale marks, turned by
        // the snapped or current angle.
        canvas.drawLine(scaleLength, height/2F, width-scaleLength, height/2F, indicatorPaint)
        // restore rotation
        canvas.rotate(indicatorRotation,
                      width / 2.0F,
                      height / 2.0F)

        // keep continuous refresh until target rotation is reached
        val spinAngle = abs(targetRotation - currentRotation).let { if (it>180) 360-it else it }
        // spinAngle is the wrapped gap, so 359.95 against 0 counts as 0.05 and stops the
        // animation.
        if (spinAngle>0.1) {
            invalidate()
        } else {
            drawTimeStamp = 0
            return
        }
    }

    /**
     * Update target rotation of the level indicator. Negative values are ignored.
     * @param degree Target rotation in degrees.
     */
    fun updateRotation(degree: Float) {
        // A negative degree leaves the target and animation unchanged.
        if (degree < 0)
            return
        targetRotation = degree
        invalidate()
    }
}
