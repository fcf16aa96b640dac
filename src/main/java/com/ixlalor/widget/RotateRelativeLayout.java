/*
 * Draws its children rotated by the difference between m_LayoutRotation and the rotation from the
 * hosting activity's requested orientation. It maps touch points into the children's frame so they
 * receive them unrotated. rotateMeasurement(), run at the end of every measure, computes m_RotDiff
 * and swaps the measured size when one rotation is landscape and the other portrait. It then
 * rebuilds m_RotMatrix and its inverse m_InvMatrix. Drawing and invalidation use the inverse and
 * touch uses the forward matrix, so both depend on a measure after the last rotation change.
 */
package com.ixlalor.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ixlalor.base.Rotation;

/**
 * RelativeLayout rotated by predefined angle (the same rotation as {@link RotateFrameLayout}).
 */
public class RotateRelativeLayout extends RelativeLayout implements RotatableLayout<RotateRelativeLayout>
{
	// Fields.
	private final Matrix m_InvMatrix = new Matrix();
	/**
	 * Null until set; with null the angle difference is 0 and nothing is rotated or swapped.
	 */
	private Rotation m_LayoutRotation;
	/**
	 * Reused by invalidateChildInParent() so that invalidation allocates nothing.
	 */
	private final RectF m_NewRectF = new RectF();
	/**
	 * Angle in degrees from 0 to 359 between the layout rotation and the activity rotation.
	 */
	private int m_RotDiff;
	private final Matrix m_RotMatrix = new Matrix();
	
	
	/**
	 * Initialize new RotateRelativeLayout instance.
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public RotateRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	// Create rotated motion event.
	private MotionEvent createRotatedMotionEvent(MotionEvent event)
	{
		// prepare
		float x = event.getX();
		float y = event.getY();
		int count = event.getPointerCount();
		MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];
		
		// create properties & coordinates
		for (int i = 0; i < count; ++i)
		{
			pointerProperties[i] = new MotionEvent.PointerProperties();
			event.getPointerProperties(i, pointerProperties[i]);
			MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
			event.getPointerCoords(i, c);
			
			// rotate coordinate
			float[] oldXY = { c.x, c.y };
			float[] newXY = new float[2];
			// Maps the touch point from this layout's frame into the children's frame.
			m_RotMatrix.mapPoints(newXY, oldXY);
			switch (m_RotDiff)
			{
				// At 90 degrees a point (x, y) maps to (H - y, x), so y = 0 lands on H, one past
				// the last pixel; the shift brings it back inside. At 270 degrees the point maps
				// to (y, W - x), so the same shift applies to y.
				case 90:
					newXY[0] -= 1;
					break;
				case 270:
					newXY[1] -= 1;
					break;
			}
			// Clamps the coordinates at 0, since the shifts above can turn an edge point into -1.
			newXY[0] = (newXY[0] < 0 ? 0 : newXY[0]);
			newXY[1] = (newXY[1] < 0 ? 0 : newXY[1]);
			// Pointer 0 takes raw screen coordinates, and each other pointer its mapped point plus
			// the same raw-minus-mapped delta. setLocation(x, y) then shifts every pointer by x -
			// rawX, so each one ends at its own mapped point.
			if (i == 0)
			{
				c.x = event.getRawX();
				c.y = event.getRawY();
				x = newXY[0];
				y = newXY[1];
			}
			else
			{
				c.x = newXY[0] + (event.getRawX() - x);
				c.y = newXY[1] + (event.getRawY() - y);
			}
			pointerCoords[i] = c;
		}
		
		// create event
		MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), count, pointerProperties, pointerCoords,
				event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(),
				event.getSource(), event.getFlags());
		newEvent.setLocation(x, y);
		return newEvent;
	}
	
	
	// Draw children rotated.
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		canvas.save();
		// Inverse matrix: children draw in their own frame, and it maps that frame onto this
		// layout.
		canvas.concat(m_InvMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	
	// Dispatch rotated touch event to children.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		MotionEvent newEvent = this.createRotatedMotionEvent(event);
		boolean handled = super.dispatchTouchEvent(newEvent);
		// The copy from MotionEvent.obtain() is returned to the pool once the children are done
		// with it.
		newEvent.recycle();
		return handled;
	}
	
	
	// Get activity rotation, or layout rotation if not hosted by an activity.
	private Rotation getActivityRotation()
	{
		Context context = this.getContext();
		// Uses the activity's requested orientation, not the actual display rotation.
		if (context instanceof Activity)
			return Rotation.fromScreenOrientation(((Activity)context).getRequestedOrientation());
		return m_LayoutRotation;
	}
	
	
	/**
	 * Get rotation of this layout.
	 * @return Rotation, or null if not set.
	 */
	@Override
	public Rotation getLayoutRotation()
	{
		return m_LayoutRotation;
	}
	
	
	// Get view.
	@Override
	public RotateRelativeLayout getView()
	{
		return this;
	}
	
	
	// Invalidate rotated area of child.
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect rect)
	{
		// Offset into this layout's coordinates, mapped through the inverse into drawn space, and
		// rounded outward so partly covered pixels are redrawn too.
		rect.offset(location[0], location[1]);
		m_NewRectF.set(rect);
		m_InvMatrix.mapRect(m_NewRectF);
		m_NewRectF.roundOut(rect);
		this.invalidate(rect);
		return super.invalidateChildInParent(location, rect);
	}
	
	
	// Check whether layout is rotated between landscape and portrait.
	private boolean isOrientationSwapped()
	{
		Rotation activityRotation = this.getActivityRotation();
		// False whenever either rotation is unknown.
		return (activityRotation != null && m_LayoutRotation != null && activityRotation.isLandscape() != m_LayoutRotation.isLandscape());
	}
	
	
	// Called when animation ends.
	@Override
	protected void onAnimationEnd()
	{
		super.onAnimationEnd();
		// Lays out and redraws again after an animation so the rotated layout is brought up to
		// date.
		this.requestLayout();
		this.invalidate();
	}
	
	
	// Layout children.
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Swapping the edges gives the children the rotated frame's width and height.
		if (this.isOrientationSwapped())
			super.onLayout(changed, top, left, bottom, right);
		else
			super.onLayout(changed, left, top, right, bottom);
	}
	
	
	// Measure.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Children are measured with the specs swapped; rotateMeasurement() then swaps the result
		// back for this layout's parent.
		if (this.isOrientationSwapped())
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.rotateMeasurement();
	}
	
	
	// Rotate measurement.
	private void rotateMeasurement()
	{
		// swap size
		Rotation activityRotation = this.getActivityRotation();
		// Both rotations are read once so that m_RotDiff and the matrix come from the same values.
		Rotation layoutRotation = m_LayoutRotation;
		if (this.isOrientationSwapped())
			this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
		
		// update rotation state
		m_RotDiff = ((activityRotation != null && layoutRotation != null)
				? ((layoutRotation.getDeviceOrientation() - activityRotation.getDeviceOrientation() + 360) % 360)
				: 0);
		
		// create matrix
		m_RotMatrix.reset();
		// The difference wraps into 0 to 359; for example, layout 90 and activity 270 give (90 -
		// 270 + 360) % 360 = 180. Each rotation is followed by a translation that moves the
		// rotated area back to the origin.
		switch (m_RotDiff)
		{
			case 90:
				m_RotMatrix.setRotate(90);
				// Rotating by 90 sends (x, y) to (-y, x); adding the measured height gives (H - y,
				// x).
				m_RotMatrix.postTranslate(this.getMeasuredHeight(), 0);
				break;
			case 180:
				m_RotMatrix.setRotate(180);
				m_RotMatrix.postTranslate(this.getMeasuredWidth(), this.getMeasuredHeight());
				break;
			case 270:
				m_RotMatrix.setRotate(270);
				m_RotMatrix.postTranslate(0, this.getMeasuredWidth());
				break;
		}
		// Any other difference, including 0, leaves the identity matrix, so the inverse is the
		// identity as well.
		m_RotMatrix.invert(m_InvMatrix);
	}
	
	
	/**
	 * Set rotation of this layout.
	 * @param rotation Rotation.
	 */
	@Override
	public void setLayoutRotation(Rotation rotation)
	{
		if (m_LayoutRotation == rotation)
			return;
		m_LayoutRotation = rotation;
		// The new measure pass recomputes m_RotDiff and both matrices.
		this.requestLayout();
		this.invalidate();
	}
}
