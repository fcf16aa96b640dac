package com.ixlalor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import java.util.WeakHashMap;

/**
 * Utility methods to show, hide and rotate views with animation.
 */
public final class ViewUtils
{
	/**
	 * Interpolator to slide views smoothly (fast out, slow in).
	 */
	public static final Interpolator SLIDING_SMOOTHLY_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
	
	
	/**
	 * Callback to receive the end of a visibility change.
	 */
	public interface VisibilityCallback
	{
		/**
		 * Called when view has been shown or hidden.
		 * @param view View.
		 * @param isVisible True if view is visible now.
		 */
		void onVisibilityChanged(View view, boolean isVisible);
	}
	
	
	// Running animators of views.
	private static final WeakHashMap<View, Animator> ROTATION_ANIMATORS = new WeakHashMap<>();
	/**
	 * Weak keys let a view that nothing else references leave the map. Each map holds at most one
	 * running animator per view.
	 */
	private static final WeakHashMap<View, Animator> VISIBILITY_ANIMATORS = new WeakHashMap<>();
	
	
	// Constructor.
	private ViewUtils()
	{}
	
	
	/**
	 * Rotate view to given degrees.
	 * @param view View.
	 * @param degrees Target rotation in degrees.
	 * @param duration Duration of animation in milliseconds, 0 to rotate at once.
	 * @param interpolator Interpolator, or null for default one.
	 */
	public static void rotate(View view, float degrees, long duration, Interpolator interpolator)
	{
		if (view == null)
			return;
		// Removing the entry before cancelling matters. The old animator's end listener then finds
		// no entry of its own, so it cannot drop a newer one.
		Animator prevAnimator = ROTATION_ANIMATORS.remove(view);
		if (prevAnimator != null)
			prevAnimator.cancel();
		// A zero or negative duration sets the rotation at once and leaves no animator registered
		// for the view.
		if (duration <= 0)
		{
			view.setRotation(degrees);
			return;
		}
		final Animator animator = ObjectAnimator.ofFloat(view, View.ROTATION, degrees);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Remove the entry only if it still belongs to this animator, because a later call
				// may already have put a new one.
				if (ROTATION_ANIMATORS.get(view) == animator)
					ROTATION_ANIMATORS.remove(view);
			}
		});
		ROTATION_ANIMATORS.put(view, animator);
		animator.start();
	}
	
	
	/**
	 * Show or hide view by fading with default interpolator.
	 * @param view View.
	 * @param isVisible True to show, false to hide (as {@link View#INVISIBLE}).
	 * @param duration Duration of animation in milliseconds, 0 to change at once.
	 */
	public static void setVisibility(View view, boolean isVisible, long duration)
	{
		setVisibility(view, isVisible, duration, null, null);
	}
	
	
	/**
	 * Show or hide view by fading.
	 * @param view View.
	 * @param isVisible True to show, false to hide (as {@link View#INVISIBLE}).
	 * @param duration Duration of animation in milliseconds, 0 to change at once.
	 * @param interpolator Interpolator, or null for default one.
	 */
	public static void setVisibility(View view, boolean isVisible, long duration, Interpolator interpolator)
	{
		setVisibility(view, isVisible, duration, interpolator, null);
	}
	
	
	/**
	 * Show or hide view by fading.
	 * @param view View.
	 * @param isVisible True to show, false to hide (as {@link View#INVISIBLE}).
	 * @param duration Duration of animation in milliseconds, 0 to change at once.
	 * @param interpolator Interpolator, or null for default one.
	 * @param callback Callback called when the change completes, not called if the animation is cancelled.
	 */
	public static void setVisibility(final View view, final boolean isVisible, long duration, Interpolator interpolator, final VisibilityCallback callback)
	{
		if (view == null)
			return;
		// Cancelling the previous fade sets its cancelled flag, so it neither hides the view nor
		// calls its callback.
		Animator prevAnimator = VISIBILITY_ANIMATORS.remove(view);
		if (prevAnimator != null)
			prevAnimator.cancel();
		
		// change at once
		if (duration <= 0)
		{
			// Alpha is set as well, so a later fade starts from a value that matches the
			// visibility.
			view.setAlpha(isVisible ? 1f : 0f);
			view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
			if (callback != null)
				callback.onVisibilityChanged(view, isVisible);
			return;
		}
		
		// animate
		if (isVisible && view.getVisibility() != View.VISIBLE)
		{
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}
		// With a single value, the animator starts from the view's current alpha.
		final Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, isVisible ? 1f : 0f);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter()
		{
			// onAnimationEnd also runs after a cancel, so this flag tells the two cases apart.
			private boolean m_IsCancelled;
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				m_IsCancelled = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (VISIBILITY_ANIMATORS.get(view) == animator)
					VISIBILITY_ANIMATORS.remove(view);
				if (m_IsCancelled)
					return;
				// The view is made INVISIBLE only after it has reached alpha 0, so it keeps its
				// layout space.
				if (!isVisible)
					view.setVisibility(View.INVISIBLE);
				if (callback != null)
					callback.onVisibilityChanged(view, isVisible);
			}
		});
		VISIBILITY_ANIMATORS.put(view, animator);
		animator.start();
	}
}
