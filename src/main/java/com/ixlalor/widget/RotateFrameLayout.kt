/*
 * Draws and routes touches to its children in a frame turned by the difference between a requested
 * layout rotation and the hosting activity's requested orientation. When the two differ in
 * landscape-ness, onMeasure and onLayout swap width and height. rotateMeasurement then rebuilds
 * rotMatrix and its inverse invMatrix from the measured size. dispatchDraw and
 * invalidateChildInParent use invMatrix, while dispatchTouchEvent maps each pointer through
 * rotMatrix. The matrices change only on measure, so any rotation change must be followed by a new
 * layout pass.
 */
package com.ixlalor.widget

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.widget.FrameLayout
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation

/**
 * FrameLayout rotated by predefined angle.
 */
class RotateFrameLayout : FrameLayout, RotatableLayout<RotateFrameLayout> {
	companion object {
		// Static Fields.
		private const val ENABLE_LOG = false
		private val TAG = RotateFrameLayout::class.java.simpleName
	}

	// Fields.
	private val invMatrix = Matrix()
	/**
	 * Reused scratch rect, so invalidateChildInParent allocates nothing per call.
	 */
	private val newRectF = RectF()
	/**
	 * Degrees the layout rotation is ahead of the activity rotation, one of 0, 90, 180 or 270; any
	 * other value leaves rotMatrix as identity.
	 */
	private var rotDiff = 0
	private val rotMatrix = Matrix()


	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


	// Get activity rotation, or layout rotation if not hosted by an activity.
	private fun getActivityRotation(): Rotation? = context.let {
		if (it is Activity)
			Rotation.fromScreenOrientation(it.requestedOrientation)
		else
			this.layoutRotation
	}


	// Create rotated motion event.
	private fun createRotatedMotionEvent(event: MotionEvent) : MotionEvent {
		// Prepare.
		var x = event.x
		var y = event.y
		val pointerProperties = Array(event.pointerCount) { MotionEvent.PointerProperties() }
		val pointerCoords = Array(event.pointerCount) { MotionEvent.PointerCoords() }

		// Create properties & coordinations.
		for (i in 0 until event.pointerCount) {
			// Get original properties & coordinations.
			pointerProperties[i] = MotionEvent.PointerProperties()
			event.getPointerProperties(i, pointerProperties[i])
			val c = MotionEvent.PointerCoords()
			event.getPointerCoords(i, c)

			// Rotate coordination.
			val oldXY = floatArrayOf(c.x, c.y)
			val newXY = FloatArray(2)
			this.rotMatrix.mapPoints(newXY, oldXY)
			// After the rotate and translate, a 90° turn maps y = 0 to x = measuredHeight, one
			// past the last pixel, so one is subtracted; 270° does the same for y.
			when (rotDiff) {
				90 -> newXY[0] = newXY[0] - 1
				270 -> newXY[1] = newXY[1] - 1
			}
			newXY[0] = if (newXY[0] < 0) 0f else newXY[0]
			newXY[1] = if (newXY[1] < 0) 0f else newXY[1]
			// Pointer 0 keeps its raw screen position, and its rotated local position is saved for
			// setLocation. Other pointers get their rotated position plus pointer 0's
			// raw-minus-local offset, which setLocation removes again.
			if (i == 0) {
				c.x = event.rawX
				c.y = event.rawY
				x = newXY[0]
				y = newXY[1]
			}
			else {
				c.x = newXY[0] + (event.rawX - x)
				c.y = newXY[1] + (event.rawY - y)
			}

			// Save new coordination.
			pointerCoords[i] = c
		}

		// Create event.
		return MotionEvent.obtain(
			event.downTime,
			event.eventTime,
			event.action,
			event.pointerCount,
			pointerProperties,
			pointerCoords,
			event.metaState,
			event.buttonState,
			event.xPrecision,
			event.yPrecision,
			event.deviceId,
			event.edgeFlags,
			event.source,
			event.flags
		).apply {
			// Shifts every pointer by (x - rawX, y - rawY), so pointer 0 lands at its rotated
			// position and the others at theirs.
			this.setLocation(x, y)
		}
	}


	/**
	 * Rotation of this layout.
	 */
	override var layoutRotation: Rotation? = null
		set(value) {
			// Skips a redundant layout pass when the rotation does not change.
			if (field == value)
				return
			field = value
			// rotDiff and the matrices are recomputed only in onMeasure, so a rotation change
			// needs a new measure.
			requestLayout()
			invalidate()
		}


	override fun dispatchDraw(canvas: Canvas) {
		canvas.save()
		// Children draw in their unrotated frame, and invMatrix turns that output into this view's
		// frame.
		canvas.concat(this.invMatrix)
		super.dispatchDraw(canvas)
		canvas.restore()
	}


	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		// Create new motion event.
		val newEvent = this.createRotatedMotionEvent(event)

		// Debug.
		val count = event.pointerCount
		if (ENABLE_LOG) {
			Log.v(TAG, "dispatchTouchEvent() - Original P0: ", event.x, ", ", event.y, ", raw: ", event.rawX, ", ", event.rawY, if (count > 1) ", P1: ${event.getX(1)}, ${event.getY(1)}" else "")
			Log.v(TAG, "dispatchTouchEvent() - Rotated P0: ", newEvent.x, ", ", newEvent.y, ", raw: ", newEvent.rawX, ", ", newEvent.rawY, if (count > 1) ", P1: ${newEvent.getX(1)}, ${newEvent.getY(1)}" else "")
		}

		// Dispatch event to view children.
		val handled = super.dispatchTouchEvent(newEvent)

		// Recycle event.
		newEvent.recycle()

		// Complete.
		return handled
	}


	override fun invalidateChildInParent(location: IntArray, rect: Rect): ViewParent {
		// Maps the child's dirty rect into this view's frame; roundOut widens fractional edges so
		// the whole area is covered.
		rect.offset(location[0], location[1])
		this.newRectF.set(rect)
		this.invMatrix.mapRect(this.newRectF)
		this.newRectF.roundOut(rect)
		invalidate(rect)
		return super.invalidateChildInParent(location, rect)
	}


	override fun onAnimationEnd() {
		super.onAnimationEnd()
		requestLayout()
		invalidate()
	}


	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		// Get rotation.
		val activityRotation = this.getActivityRotation()

		// Debug.
		if (ENABLE_LOG)
			Log.v(TAG, "onLayout() - Left: ", left, ", top: ", top, ", right: ", right, ", bottom: ", bottom)

		// Call super.
		if (activityRotation != null && layoutRotation != null && activityRotation.isLandscape != layoutRotation!!.isLandscape)
			super.onLayout(changed, top, left, bottom, right)
		else
			super.onLayout(changed, left, top, right, bottom)
	}


	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Get rotation.
		val activityRotation = this.getActivityRotation()

		// Debug.
		if (ENABLE_LOG)
			Log.v(TAG, "onMeasure() - Width spec: ", widthMeasureSpec, ", height spec: ", heightMeasureSpec)

		// Call super.
		if (activityRotation != null && layoutRotation != null && activityRotation.isLandscape != layoutRotation!!.isLandscape)
			// Children are measured in the rotated frame: a 1080×1920 parent space is offered to
			// them as 1920×1080.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec)
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)

		// Rotate measurement.
		this.rotateMeasurement()
	}


	// Rotate measurement.
	private fun rotateMeasurement() {
		// Get rotation.
		val activityRotation = this.getActivityRotation()
		val layoutRotation = this.layoutRotation

		// Check rotation.
		if (activityRotation != null && layoutRotation != null && activityRotation.isLandscape != layoutRotation.isLandscape) {
			// Swaps the measured size back to the parent's frame, so 1920×1080 is reported as
			// 1080×1920.
			this.setMeasuredDimension(measuredHeight, measuredWidth)
		}

		// Update rotation state.
		this.rotDiff = if (activityRotation != null && layoutRotation != null)
			(layoutRotation.deviceOrientation - activityRotation.deviceOrientation + 360) % 360
		else
			0

		// Create matrix.
		this.rotMatrix.reset()
		// Each translation moves the rotated content back into positive coordinates; for 180° the
		// point (w, h) maps to (0, 0).
		when (rotDiff) {
			0 -> this.rotMatrix.apply {
				setRotate(0f)
				postTranslate(0f, 0f)
			}
			90 -> this.rotMatrix.apply {
				setRotate(90f)
				postTranslate(measuredHeight.toFloat(), 0f)
			}
			180 -> this.rotMatrix.apply {
				setRotate(180f)
				postTranslate(measuredWidth.toFloat(), measuredHeight.toFloat())
			}
			270 -> this.rotMatrix.apply {
				setRotate(270f)
				postTranslate(0f, measuredWidth.toFloat())
			}
		}
		this.invMatrix.set(this.rotMatrix)
		// invMatrix ends as the inverse of rotMatrix and is used for drawing and invalidation.
		this.rotMatrix.invert(this.invMatrix)
		if (ENABLE_LOG)
			Log.v(TAG, "rotateMeasurement() - Width: ", measuredWidth, ", height: ", measuredHeight, ", matrix: ", this.rotMatrix.toShortString())
	}


	// Implementations.
	override val view get() = this
}
