package com.ixlalor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar laid out vertically, with its minimum at the bottom and maximum at the top.
 */
public class VerticalSeekBar extends SeekBar
{
	/**
	 * Initialize new VerticalSeekBar instance.
	 * @param context Context.
	 */
	public VerticalSeekBar(Context context)
	{
		super(context);
	}
	
	
	/**
	 * Initialize new VerticalSeekBar instance.
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	// Draw rotated by -90 degrees.
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// A point at distance x along the bar lands at height H - x, which puts the minimum at the
		// bottom.
		canvas.rotate(-90);
		canvas.translate(-this.getHeight(), 0);
		super.onDraw(canvas);
	}
	
	
	// Measure with width and height swapped.
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measured as a horizontal bar with swapped specs, then swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
	}
	
	
	// Size changed, with width and height swapped.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The superclass sees the height as the bar's long side, so it places the track and thumb
		// along it.
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	
	// Handle touch by vertical position.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!this.isEnabled())
			return false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			{
				// Left and right padding run along the rotated axis.
				int available = this.getHeight() - this.getPaddingLeft() - this.getPaddingRight();
				if (available <= 0)
					return true;
				// Inverted so that the bottom is 0. For example, height 500, no padding and y =
				// 125 give 0.75, which is progress 75 for a range of 0 to 100.
				float position = (this.getHeight() - event.getY() - this.getPaddingLeft()) / available;
				position = Math.max(0, Math.min(1, position));
				int min = this.getMin();
				this.setProgress(min + Math.round(position * (this.getMax() - min)), true);
				// Recalculates the thumb position for the swapped size. This call doesn't go
				// through setProgress(int).
				this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					this.setPressed(true);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					this.setPressed(false);
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				this.setPressed(false);
				return true;
		}
		return false;
	}
	
	
	// Update thumb position when progress changed.
	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
	}
}
