/*
 * Animates a thumbnail drawable between two rectangles while fading the view's own content in or
 * out. The timing comes from repeated invalidation rather than an animator. startEnterTransition
 * or startExitTransition records the bounds, start time, duration, optional interpolator and end
 * action, then schedules an invalidate. Each draw derives progress from elapsed time, draws the
 * view's content under a layer whose alpha follows progress, draws the thumbnail at interpolated
 * bounds, and requests another frame until time runs out. The start calls do nothing unless the
 * view has a handler, meaning it is attached.
 */
package com.ixlalor.gallery2.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixlalor.base.UniqueCallbackScheduler

class ThumbnailImageTransitionView(context : Context, attributeSet : AttributeSet) : View(context, attributeSet) {

	enum class TransitionState {
		NONE,
		ENTERING,
		ENTERED,
		EXITING,
		EXITED
	}

	private val enteredBounds = RectF()
	private val exitedBounds = RectF()
	/**
	 * Progress 0 places the thumbnail at enteredBounds with the content hidden, and progress 1
	 * places it at exitedBounds with the content fully opaque.
	 */
	private var transitionState = TransitionState.NONE
	private var transitionStartTime : Long = 0
	private var transitionDuration : Long = 0
	private var thumbnailImage : Drawable? = null
	private var interpolator : TimeInterpolator? = null
	private var endAction : Runnable? = null
	private val invalidateScheduler = UniqueCallbackScheduler(Runnable{ invalidate() })
	private val backgroundSaveLayerPaint = Paint()
	private val drawingTargetBounds = Rect()

	val isTransitioning get() = (transitionState == TransitionState.ENTERING || transitionState == TransitionState.EXITING)

	override fun draw(canvas: Canvas?) {
		if (canvas == null) {
			super.draw(canvas)
		} else {
			// NaN stays only in NONE, which yields alpha 0, so the view's content is hidden until
			// a transition starts.
			var progress = Float.NaN
			var justCompleted = false
			when(transitionState) {
				TransitionState.ENTERING -> {
					val transitionTime = SystemClock.elapsedRealtime() - transitionStartTime
					// A duration of 0 skips straight to completion on the first frame, which also
					// avoids dividing by zero.
					if (transitionTime < transitionDuration) {
						progress = transitionTime.toFloat() / transitionDuration
						interpolator?.let { progress = it.getInterpolation(progress) }
					} else {
						progress = 1.0f
						justCompleted = true
						transitionState = TransitionState.ENTERED
					}
				}
				TransitionState.EXITING -> {
					val transitionTime = SystemClock.elapsedRealtime() - transitionStartTime
					if (transitionTime < transitionDuration) {
						progress = transitionTime.toFloat() / transitionDuration
						interpolator?.let { progress = it.getInterpolation(progress) }
						// Exiting runs the interpolated curve backwards from 1 to 0.
						progress = 1.0f - progress
					} else {
						progress = 0.0f
						justCompleted = true
						transitionState = TransitionState.EXITED
					}
				}
				TransitionState.ENTERED -> progress = 1.0f
				TransitionState.EXITED -> progress = 0.0f
				TransitionState.NONE -> {}
			}
			// For example, progress 0.5 gives Math.round(127.5), so the alpha is 128.
			backgroundSaveLayerPaint.alpha = if (progress.isNaN() || progress <= 0)
				0
			else if (progress >= 1)
				255
			else
				Math.round(255 * progress)
			// The saveLayer with this paint composites everything super.draw renders at the
			// computed alpha.
			val saveCount = canvas.saveLayer(null, backgroundSaveLayerPaint)
			super.draw(canvas)
			canvas.restoreToCount(saveCount)
			thumbnailImage?.let {
				val bounds = drawingTargetBounds
				// Linear interpolation: with left going from 0 to 100 at progress 0.25, the result
				// is 25.
				bounds.left = Math.round(enteredBounds.left + (exitedBounds.left - enteredBounds.left) * progress)
				bounds.top = Math.round(enteredBounds.top + (exitedBounds.top - enteredBounds.top) * progress)
				bounds.right = Math.round(enteredBounds.right + (exitedBounds.right - enteredBounds.right) * progress)
				bounds.bottom = Math.round(enteredBounds.bottom + (exitedBounds.bottom - enteredBounds.bottom) * progress)
				it.bounds = bounds
				it.draw(canvas)
			}
			// The thumbnail is kept, so it keeps drawing at its final bounds. endAction is cleared
			// before posting, so it runs once.
			if (justCompleted) {
				transitionStartTime = 0
				transitionDuration = 0
				interpolator = null
				endAction?.let {
					endAction = null
					handler?.post(it)
				}
			} else if (isTransitioning) {
				// Keeps frames coming only while ENTERING or EXITING, since static states need no
				// redraw.
				handler?.let { invalidateScheduler.schedule(it) }
			}
		}
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch so nothing beneath the view reacts while it is shown.
        return true
    }

	fun reset() {
		if (transitionState != TransitionState.NONE) {
			transitionState = TransitionState.NONE
			transitionStartTime = 0
			transitionDuration = 0
			thumbnailImage = null
			interpolator = null
			endAction = null
			// The invalidate redraws with NONE state, hiding the content and dropping the
			// thumbnail.
			handler?.let { invalidateScheduler.reschedule(it) }
		}
	}

	fun startEnterTransition(
		thumb: Drawable,
		sourceBounds: Rect,
		destBounds: Rect,
		duration: Long,
		interpolator: TimeInterpolator? = null,
		endAction: Runnable? = null
	) {
		// Only an already finished enter is ignored, so a running enter restarts and an exit can
		// be reversed.
		if (transitionState == TransitionState.ENTERED) {
			return
		}
		val prevEndAction = this.endAction
		val h = handler
		if (h != null) {
			transitionState = TransitionState.ENTERING
			transitionStartTime = SystemClock.elapsedRealtime()
			this.transitionDuration = duration
			this.thumbnailImage = thumb
			this.interpolator = interpolator
			this.enteredBounds.set(sourceBounds)
			this.exitedBounds.set(destBounds)
			this.endAction = endAction
			invalidateScheduler.reschedule(h)
		}
	}

	fun startExitTransition(
		thumb: Drawable,
		sourceBounds: Rect,
		destBounds: Rect,
		duration: Long,
		interpolator: TimeInterpolator? = null,
		endAction: Runnable? = null
	) {
		if (transitionState == TransitionState.EXITED) {
			return
		}
		val h = handler
		if (h != null) {
			transitionState = TransitionState.EXITING
			transitionStartTime = SystemClock.elapsedRealtime()
			this.transitionDuration = duration
			this.thumbnailImage = thumb
			this.interpolator = interpolator
			// Bounds are swapped relative to enter because progress runs from 1 to 0, so the
			// thumbnail still travels from sourceBounds to destBounds.
			this.enteredBounds.set(destBounds)
			this.exitedBounds.set(sourceBounds)
			this.endAction = endAction
			invalidateScheduler.reschedule(h)
		}
	}
}
