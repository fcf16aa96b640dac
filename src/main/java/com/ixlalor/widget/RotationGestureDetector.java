package com.ixlalor.widget;

import android.view.MotionEvent;

/**
 * Detects rotation of two fingers on screen.
 */
public class RotationGestureDetector
{
	/**
	 * Listener of rotation.
	 */
	public interface OnRotationChangeListener
	{
		/**
		 * Called when fingers rotated.
		 * @param angleDiff Rotated angle since last call, in degrees (clockwise is positive).
		 * @param focusX X of center of fingers.
		 * @param focusY Y of center of fingers.
		 */
		void onRotation(float angleDiff, float focusX, float focusY);
		
		/**
		 * Called when rotation ends.
		 */
		void onRotationEnd();
		
		/**
		 * Called when rotation starts (the second finger touches).
		 */
		void onRotationStart();
	}
	
	
	// Fields.
	private boolean m_IsRotating;
	private float m_LastAngle;
	private final OnRotationChangeListener m_Listener;
	
	
	/**
	 * Initialize new RotationGestureDetector instance.
	 * @param listener Listener.
	 */
	public RotationGestureDetector(OnRotationChangeListener listener)
	{
		m_Listener = listener;
	}
	
	
	// Get angle of line between first two pointers in degrees.
	private static float getAngle(MotionEvent event)
	{
		double dx = event.getX(1) - event.getX(0);
		double dy = event.getY(1) - event.getY(0);
		// Screen Y points down, so a growing angle is clockwise. The range is -180 to 180.
		return (float)Math.toDegrees(Math.atan2(dy, dx));
	}
	
	
	/**
	 * Handle touch event.
	 * @param event Touch event.
	 * @return True if event is part of a rotation.
	 */
	public boolean handleTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_POINTER_DOWN:
				// Starts only when the second finger lands; a third finger does not restart it.
				if (event.getPointerCount() == 2)
				{
					m_IsRotating = true;
					m_LastAngle = getAngle(event);
					m_Listener.onRotationStart();
					return true;
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				// getX(1) needs a second pointer.
				if (m_IsRotating && event.getPointerCount() >= 2)
				{
					float angle = getAngle(event);
					float diff = angle - m_LastAngle;
					// Wraps across ±180. For example, 170 to -170 gives -340, which becomes +20.
					if (diff > 180)
						diff -= 360;
					else if (diff < -180)
						diff += 360;
					m_LastAngle = angle;
					m_Listener.onRotation(diff, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					return true;
				}
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			// Any pointer going up ends the rotation, even if two fingers remain. It restarts only
			// when a pointer down leaves exactly two.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_IsRotating)
				{
					m_IsRotating = false;
					m_Listener.onRotationEnd();
					return true;
				}
				break;
		}
		return false;
	}
}
