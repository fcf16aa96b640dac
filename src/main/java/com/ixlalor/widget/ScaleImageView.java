package com.ixlalor.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ixlalor.base.BitFlagsGroup;
import com.ixlalor.base.Log;
import com.ixlalor.base.Ref;
import com.ixlalor.base.Rotation;
import com.ixlalor.base.SimpleRef;
import com.ixlalor.base.UniqueCallbackScheduler;
import com.ixlalor.drawable.ProgressiveBitmapDrawable;
import com.ixlalor.util.SizeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Image view which supports scale and rotate.
 */
@SuppressWarnings("unused")
public class ScaleImageView extends View {
	
	/**
	 * Gesture callback.
	 */
	public static abstract class GestureCallback
	{
		/**
		 * Called when double tap gesture is recognized on image view.
		 * @param view Image view.
		 * @param event Touch event.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onDoubleTap(ScaleImageView view, MotionEvent event) 
		{
			return false;
		}
		
		/**
		 * Called when double tap gesture is recognized and has moved to next pointer.
		 * @param view Image view.
		 * @param event Touch event.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onDoubleTapUp(ScaleImageView view, MotionEvent event) 
		{
			return false;
		}
		
		/**
		 * Called when fling gesture is recognized on image view.
		 * @param view Image view.
		 * @param downEvent First down touch event.
		 * @param moveEvent The velocity event.
		 * @param velocityX X velocity.
		 * @param velocityY Y velocity.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onFling(ScaleImageView view, MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) 
		{
			return false;
		}
		
		/**
		 * Called when gesture is finished.
		 * @param view Image view.
		 */
		public void onGestureEnd(ScaleImageView view)
		{}
		
		/**
		 * Called when gesture is started.
		 * @param view Image view.
		 * @param event First down touch event.
		 */
		public void onGestureStart(ScaleImageView view, MotionEvent event)
		{}
		
		/**
		 * Called when long press gesture is recognized on image view.
		 * @param view Image view.
		 * @param event Touch event.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onLongPress(ScaleImageView view, MotionEvent event) 
		{
			return false;
		}
		
		/**
		 * Called when scale gesture is recognized on image view.
		 * @param view Image view.
		 * @param scaleFactor Factor.
		 * @param focusX Center X.
		 * @param focusY Center Y.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onScale(ScaleImageView view, float scaleFactor, float focusX, float focusY) 
		{
			return false;
		}
		
		/**
		 * Called when scroll gesture is recognized on image view.
		 * @param view Image view.
		 * @param downEvent First down touch event.
		 * @param moveEvent Move touch event.
		 * @param distanceX X distance.
		 * @param distanceY Y distance.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onScroll(ScaleImageView view, MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) 
		{
			return false;
		}
		
		/**
		 * Called when single tap gesture is recognized on image view.
		 * @param view Image view.
		 * @param event Touch event.
		 * @return Whether gesture is handled or not.
		 */
		public boolean onSingleTapUp(ScaleImageView view, MotionEvent event) 
		{
			return false;
		}
	}
	
	
	/**
	 * Bounds type.
	 */
	public enum BoundsType
	{
		CUSTOMIZED_BOUNDS,
		FIT_LONG_SIDE,
		FIT_SHORT_SIDE,
		ORIGINAL_SIZE,
	}
	
	
	/**
	 * State callback.
	 */
	public static abstract class StateCallback
	{
		/**
		 * Called when state of animating bounds changed.
		 * @param view Image view.
		 * @param isAnimating Whether image bounds are animating or not.
		 */
		public void onAnimatingStateChanged(ScaleImageView view, boolean isAnimating) {}
		
		/**
		 * Called when bounds of image changed.
		 * @param view Image view.
		 * @param left Left.
		 * @param top Top.
		 * @param right Right.
		 * @param bottom Bottom.
		 */
		public void onBoundsChanged(ScaleImageView view, int left, int top, int right, int bottom) {}
		
		/**
		 * Called when type of image bounds changed.
		 * @param view Image view.
		 * @param oldType Old type.
		 * @param newType New type.
		 */
		public void onBoundsTypeChanged(ScaleImageView view, BoundsType oldType, BoundsType newType) {}
		
		/**
		 * Called when layout of view changed.
		 * @param view Image view.
		 * @param left Left.
		 * @param top Top.
		 * @param right Right.
		 * @param bottom Bottom.
		 */
		public void onLayoutChanged(ScaleImageView view, int left, int top, int right, int bottom) {}
		
		/**
		 * Called when target bounds of image changed.
		 * @param view Image view.
		 * @param left Left.
		 * @param top Top.
		 * @param right Right.
		 * @param bottom Bottom.
		 */
		public void onTargetBoundsChanged(ScaleImageView view, int left, int top, int right, int bottom) {}
		
		/**
		 * Called when target rotation of image changed.
		 * @param view Image view.
		 * @param oldRotation Old target rotation.
		 * @param newRotation New target rotation.
		 */
		public void onTargetRotationChanged(ScaleImageView view, float oldRotation, float newRotation) {}
	}
	
	
	// Animated padding information
	private class AnimatedPaddingInfo
	{
		// Public fields
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
		public int paddingTop;
		
		// Constructor
		public AnimatedPaddingInfo(int left, int top, int right, int bottom)
		{
			this.paddingBottom = bottom;
			this.paddingLeft = left;
			this.paddingRight = right;
			this.paddingTop = top;
		}
	}
	
	
	// Adjust image bounds information
	private class AdjustImageBoundsInfo
	{
		// Public fields
		public boolean animation;
		
		// Constructor
		public AdjustImageBoundsInfo(boolean animation)
		{
			this.animation = animation;
		}
	}
	
	
	// Scroll state
	private enum ScrollState
	{
		IDLE,
		SCROLLING,
		BOUNCING,
	}
	
	
	// Constants
	/**
	 * Group of flags defined by this class.
	 */
	public static final BitFlagsGroup FLAGS_GROUP = new BitFlagsGroup(ScaleImageView.class);
	/**
	 * Flag to keep current bounds of image for non-fix-bounds.
	 */
	public static final int FLAG_KEEP_CURRENT_BOUNDS = FLAGS_GROUP.nextIntFlag();
	/**
	 * Flag to disable one finger scroll gesture.
	 */
	public static final int FLAG_GESTURE_ONE_FINGER_SCROLL = FLAGS_GROUP.nextIntFlag();
	/**
	 * Flag to disable multiple fingers scale gesture.
	 */
	public static final int FLAG_GESTURE_MULTIPLE_FINGERS_SCALE = FLAGS_GROUP.nextIntFlag();
	/**
	 * Flag to disable multiple fingers scroll gesture.
	 */
	public static final int FLAG_GESTURE_MULTIPLE_FINGERS_SCROLL = FLAGS_GROUP.nextIntFlag();
	/**
	 * Flag to disable double-tap scale gesture.
	 */
	public static final int FLAG_GESTURE_DOUBLE_TAP_SCALE = FLAGS_GROUP.nextIntFlag();
	/**
	 * Flag to disable rotation gesture.
	 */
	public static final int FLAG_GESTURE_ROTATION = FLAGS_GROUP.nextIntFlag();
	/**
	 * Default maximum image scale ratio
	 */
	public static final float DEFAULT_MAX_IMAGE_SCALE_RATIO = 4.0f;
	/**
	 * Default minimum image scale ratio
	 */
	public static final float DEFAULT_MIN_IMAGE_SCALE_RATIO = 0.4f;
	private static final float FIT_TO_SCREEN_RATIO = 1.0f;
	private static final int MSG_SCROLL_IMAGE = 10001;
	private static final float SCALE_FACTOR_MAX = 1.05f;
	private static final float SCALE_FACTOR_MIN = 0.95f;
	private static final int SCALE_RATIO_UPPER_LIMIT = 100;
	private static final float THRESHOLD_TO_SCREEN_DEVIATION = 0.1f;
	private static final float THRESHOLD_TO_RATIO_DEVIATION = 0.0001f;
	private static final float TRIGGER_ROTATION_THRESHOLD = 50.0f;
	/**
	 * Minimum duration in milliseconds of bounds animation.
	 */
	private static final long DURATION_ANIMATION_MIN = 100;
	private static final long DURATION_ROTATION_ANIMATION = 400;
	private static final long DURATION_SET_BOUNDS_ANIMATION = 300;
	private static final long DURATION_SCALE_ANIMATION = 250;
	private static final float ACCELERATION_SCROLL_IMAGE = 16000.0f;
	private static final float IMAGE_BOUNDS_EDGE_LIMITATION_RATIO = 0.1f;
	private static final long INTERVAL_ANIMATE_ROTATION = 15; // Millisecond (ms)
	private static final String TAG = ScaleImageView.class.getSimpleName();
	private static final boolean LOG_ENABLED = false;
	
	
	// Private fields
	private ScaleGestureDetector m_ScaleGestureDetector;
	private Rect m_ImageAdjustedBounds = new Rect();
	private ValueAnimator m_BoundsAnimator;
	private Rect m_ImageBounds = new Rect();
	private BoundsType m_ImageBoundsType = BoundsType.FIT_SHORT_SIDE;
	private Drawable m_ImageDrawable;
	private int m_ImageHeight;
	private int m_ImagePaddingBottom;
	private int m_ImagePaddingLeft;
	private int m_ImagePaddingRight;
	private int m_ImagePaddingTop;
	private int m_ImageWidth;
	private boolean m_IsAnimating;
	private GestureDetector m_GestureDetector;
	private GestureCallback m_GestureCallback;
	private boolean m_IsBoundsChangeEnabled;
	private boolean m_IsDoubleTapTriggered;
	private boolean m_IsGestureCanceled;
	private boolean m_IsScrollTriggered;
	private int m_GestureDisableFlags;
	private List<StateCallback> m_StateCallbacks = new ArrayList<>();
	private Rect m_ImageBoundsFixed;
	private Rect m_ImageFitMinimumBounds = new Rect();
	private Rect m_ImageFitScreenShortSideBounds = new Rect();
	private Rect m_ImageFitScreenLongSideBounds = new Rect();
	private Rect m_ImageMinimumBounds = new Rect();
	private Rect m_ImageOriginalSizeBounds = new Rect();
	private float m_MaxImageScaleRatio = DEFAULT_MAX_IMAGE_SCALE_RATIO;
	private float m_MinImageScaleRatio = DEFAULT_MIN_IMAGE_SCALE_RATIO;
	private AdjustImageBoundsInfo m_PendingAdjustImageBoundsInfo;
	private AnimatedPaddingInfo m_PendingAnimatedPaddingInfo;
	private Rotation m_DisplayRotationHint;
	private int m_ScreenOrientation = -1; // Orientation in degree
	private boolean m_IsFlingTriggered;
	private float m_RotationDegree;
	private float m_RotationDegreeAnimationTarget;
	private float m_RotationDegreeBase;
	private float m_RotationPivotX;
	private float m_RotationPivotY;
	private ValueAnimator m_RotationAnimator;
	private boolean m_IsScaleTriggered;
	private RotationGestureDetector m_RotationGestureDetector;
	private boolean m_IsRotationTriggered;
	private final UniqueCallbackScheduler m_AnimateRotationScheduler = new UniqueCallbackScheduler(new Runnable() {
		
		@Override
		public void run() 
		{
			animateRotation();
		}
	});
	private int m_MaxImageLeft;
	private int m_MaxImageTop;
	private int m_MinImageRight;
	private int m_MinImageBottom;
	private int m_MaxImageScaledWidth;
	private int m_MaxImageScaledHeight;
	private int m_MinImageScaledWidth;
	private int m_MinImageScaledHeight;
	private Rect m_TempBounds = new Rect();
	private float m_TargetRotationDegree;
	private Rect m_TargetImageBounds = new Rect();
	private View.OnTouchListener m_OuterTouchListener;
	private final Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(!ScaleImageView.this.handleMessage(msg))
				super.handleMessage(msg);
		}
	};
	private GestureDetector.OnDoubleTapListener m_DoubleTapListener = new GestureDetector.OnDoubleTapListener() 
	{
		
		private static final long TIMEOUT_DOUBLE_TAP_UP = 300;
		
		
		// Private fields
		private long m_DoubleTapTime;
		
		
		@Override
		public boolean onDoubleTap(MotionEvent event) 
		{
			this.m_DoubleTapTime = SystemClock.elapsedRealtime();
			return (m_GestureCallback != null) ? m_GestureCallback.onDoubleTap(ScaleImageView.this, event) : false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) 
		{
			// Only an ACTION_UP within 300 ms of the double tap counts as a double-tap up. The
			// callback may consume it before the default zoom runs.
			if((SystemClock.elapsedRealtime() - this.m_DoubleTapTime) < TIMEOUT_DOUBLE_TAP_UP)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if((m_GestureCallback == null) || (!m_GestureCallback.onDoubleTapUp(ScaleImageView.this, event)))
						onGestureDoubleTapUp(event);
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) 
		{
			return (m_GestureCallback != null) ? m_GestureCallback.onSingleTapUp(ScaleImageView.this, event) : false;
		}
	};
	private GestureDetector.OnGestureListener m_GestureListener = new GestureDetector.OnGestureListener() 
	{

		@Override
		public boolean onDown(MotionEvent event) 
		{
			return true;
		}

		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) 
		{
			return onGestureFling(downEvent, moveEvent, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent event) 
		{
			if(m_GestureCallback != null)
				m_GestureCallback.onLongPress(ScaleImageView.this, event);
		}

		@Override
		public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) 
		{
			return onGestureScroll(downEvent, moveEvent, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent event) 
		{}

		@Override
		public boolean onSingleTapUp(MotionEvent event) 
		{
			return false;
		}
	};
	private ScaleGestureDetector.OnScaleGestureListener m_ScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() 
	{
		
		// Private fields
		float m_PreviousFocusX;
		float m_PreviousFocusY;
		boolean m_ScaleInCenter;
		

		@Override
		public boolean onScale(ScaleGestureDetector detector) 
		{
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			float pivotX = focusX;
			float pivotY = focusY;
			if(m_ScaleInCenter)
			{
				pivotX = getWidth() / 2;
				pivotY = getHeight() / 2;
			}
			
			// The movement is previous focus minus current focus, matching the subtraction in
			// setImageScaleAndMoveBy so the image follows the fingers.
			float moveX = this.m_PreviousFocusX - focusX;
			float moveY = this.m_PreviousFocusY - focusY;
			this.m_PreviousFocusX = focusX;
			this.m_PreviousFocusY = focusY;
			float scaleFactor = detector.getScaleFactor();
			// Each frame's factor is clamped to 0.95..1.05 so a jumpy detector reading cannot zoom
			// abruptly.
			if(scaleFactor > SCALE_FACTOR_MAX)
				scaleFactor = SCALE_FACTOR_MAX;
			else if(scaleFactor < SCALE_FACTOR_MIN)
				scaleFactor = SCALE_FACTOR_MIN;
			return onGestureScale(scaleFactor, pivotX, pivotY, moveX, moveY);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			this.m_PreviousFocusX = detector.getFocusX();
			this.m_PreviousFocusY = detector.getFocusY();
			
			// From the fit-short-side state, pinch scales about the view centre. Otherwise it
			// scales about the finger focus.
			if(m_ImageBoundsType == BoundsType.FIT_SHORT_SIDE)
			{
				this.m_ScaleInCenter = true;
			}
			else
			{
				this.m_ScaleInCenter = false;
			}
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			// After the pinch the bounds settle, animated, into the clamped position.
			calculateAdjustedImageBounds(m_ImageBounds);
			setImageBounds(m_ImageAdjustedBounds, true);
		}
	};
	private RotationGestureDetector.OnRotationChangeListener m_RotationGestureListener = new RotationGestureDetector.OnRotationChangeListener()
	{

		@Override
		public void onRotation(float angleDiff, float focusX, float focusY) 
		{
			// check trigger
			if(m_IsRotationTriggered || Math.abs(angleDiff) >= TRIGGER_ROTATION_THRESHOLD || (m_RotationDegree != 0.0f && m_RotationDegree != 90.0f && m_RotationDegree != 180.0f && m_RotationDegree != -90.0f))
			{
				onGestureRotation(angleDiff, focusX, focusY);
			}
		}

		@Override
		public void onRotationEnd() 
		{}

		@Override
		public void onRotationStart() 
		{
			m_RotationDegreeBase = m_RotationDegree;
		}
		
	};

	
	// Constructor
	public ScaleImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// setup GestureDetector
		m_GestureDetector = new GestureDetector(context, m_GestureListener);
		m_GestureDetector.setOnDoubleTapListener(m_DoubleTapListener);
		
		// setup ScaleGestureDetector
		m_ScaleGestureDetector = new ScaleGestureDetector(context, m_ScaleGestureListener);
		
		// setup RotationGestureDetector
		m_RotationGestureDetector = new RotationGestureDetector(m_RotationGestureListener);
	}
	
	
	/**
	 * Register state call-back.
	 * @param callback Call-back to register.
	 */
	public void addOnStateChangedCallback(StateCallback callback)
	{
		// Duplicate registrations are ignored.
		if(!this.m_StateCallbacks.contains(callback))
			this.m_StateCallbacks.add(callback);
	}
	
	
	// Move rotation degree step by step toward animation target
	private void animateRotation()
	{
		// get degree of rotation difference
		float degreeDiff = this.m_RotationDegreeAnimationTarget - this.m_RotationDegree;
		// The difference is wrapped into [-180, 180] so the animation takes the shorter way round.
		// For example, from 170 to -170 the diff is -340, which becomes +20.
		if (Math.abs(degreeDiff) > 180)
		{
			if(degreeDiff < 0)
				degreeDiff += 360.0f;
			else
				degreeDiff -= 360.0f;
		}
		
		// update rotation
		if(Math.abs(degreeDiff) <= 1.0f)
		{
			this.m_RotationDegree = this.m_RotationDegreeAnimationTarget;
			this.m_AnimateRotationScheduler.cancel();
		}
		else
		{
			// Each tick closes one third of the remaining gap, an exponential ease. Once the gap
			// is 1 degree or less it snaps to the target and stops rescheduling.
			this.m_RotationDegree += (degreeDiff / 3);
			this.m_AnimateRotationScheduler.schedule(ScaleImageView.this.m_Handler, INTERVAL_ANIMATE_ROTATION);
		}
		
		// check degree limit
		if(Math.abs(this.m_RotationDegree) > 180)
		{
			if(this.m_RotationDegree < 0)
				this.m_RotationDegree += 360.0f;
			else
				this.m_RotationDegree -= 360.0f;
		}
		
		// refresh UI
		invalidate();
	}
	
	
	// Calculate adjust image bounds
	private Rect calculateAdjustedImageBounds(Rect bounds)
	{
		if (bounds == null)
			return null;
		return calculateAdjustedImageBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	/**
	 * Writes into and returns the shared m_ImageAdjustedBounds. Returns null and leaves the field
	 * untouched for zero width or height, so callers that ignore the return value reuse the
	 * previous result.
	 */
	private Rect calculateAdjustedImageBounds(int left, int top, int right, int bottom)
	{
		// check size
		int width = right - left;
		int height = bottom - top;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if(width == 0 || height == 0)
			return null;
		
		// set adjusted bounds
		this.m_ImageAdjustedBounds.set(left, top, right, bottom);
		
		// check size limit
		Rect safeBounds = new Rect(left, top, right, bottom);
		// Only when both sides exceed the maximum is the rect shrunk to the max size. The image
		// point under the view centre is kept under the centre. For example, view centre x 540 and
		// left -460 with width 2000 scale x = 0.5 of the new width.
		if(safeBounds.width() > this.m_MaxImageScaledWidth && safeBounds.height() > this.m_MaxImageScaledHeight)
		{
			float viewCenterX = viewWidth / 2.0f;
			float viewCenterY = viewHeight / 2.0f;
			
			safeBounds.left = 0;
			safeBounds.top = 0;
			safeBounds.right = this.m_MaxImageScaledWidth;
			safeBounds.bottom = this.m_MaxImageScaledHeight;
			float x = safeBounds.width() * ((viewCenterX - left) / width);
			float y = safeBounds.height() * ((viewCenterY - top) / height);
			
			safeBounds.offset((int)Math.round(viewCenterX - x), (int)Math.round(viewCenterY - y));
		}
		
		// check rotation degree
		if(this.m_RotationDegree == 0.0f || this.m_RotationDegree == 180.0f)
		{
			left = safeBounds.left;
			right = safeBounds.right;
			top = safeBounds.top;
			bottom = safeBounds.bottom;
			width = safeBounds.width();
			height = safeBounds.height();
		}
		else
		{
			int cx = (safeBounds.left + safeBounds.right) / 2;
			int cy = (safeBounds.top + safeBounds.bottom) / 2;
			
			width = safeBounds.height();
			height = safeBounds.width();
			left = cx - (width / 2);
			right = left + width;
			top = cy - (height / 2);
			bottom = top + height;
		}
		
		// check minimum bounds (based on the requested bounds)
		if(!this.m_ImageMinimumBounds.isEmpty())
		{
			calculateFitMinimumBounds(this.m_ImageAdjustedBounds);
			this.m_ImageAdjustedBounds.set(this.m_ImageFitMinimumBounds);
		}
		else if(width < viewWidth && height < viewHeight)
			this.m_ImageAdjustedBounds.set(this.m_ImageFitScreenShortSideBounds);
		else
		{
			// X axis
			if(width < viewWidth)
			{
				left = (viewWidth - width) / 2;
				right = left + width;
			}
			else if(left > 0)
			{
				left = 0;
				right = left + width;
			}
			else if(right < viewWidth)
			{
				right = viewWidth;
				left = right - width;
			}
			
			// Y axis
			if(height < viewHeight)
			{
				top = (viewHeight - height) / 2;
				bottom = top + height;
			}
			else if(top > 0)
			{
				top = 0;
				bottom = top + height;
			}
			else if(bottom < viewHeight)
			{
				bottom = viewHeight;
				top = bottom - height;
			}
			
			// rotation
			if(this.m_RotationDegree != 0.0f && this.m_RotationDegree != 180.0f)
			{
				int cx = (left + right) / 2;
				int cy = (top + bottom) / 2;
				width = bottom - top;
				height = right - left;
				left = cx - (width / 2);
				right = left + width;
				top = cy - (height / 2);
				bottom = top + height;
			}
			
			// set result
			this.m_ImageAdjustedBounds.set(left, top, right, bottom);
		}
		
		// complete
		return this.m_ImageAdjustedBounds;
	}
	
	
	// Calculate minimum fit bounds of image
	private void calculateFitMinimumBounds(Rect bounds)
	{
		if (bounds == null)
			return;
		calculateFitMinimumBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	/**
	 * Grows the given bounds so they cover m_ImageMinimumBounds on both axes and writes the result
	 * to m_ImageFitMinimumBounds. Does nothing for zero size or empty minimum bounds.
	 */
	private void calculateFitMinimumBounds(int left, int top, int right, int bottom)
	{
		// check size
		int width = right - left;
		int height = bottom - top;
		if(width == 0 || height == 0 || this.m_ImageMinimumBounds.isEmpty())
			return;
		
		// get original size and center of minimum bounds
		int originalWidth = this.m_ImageMinimumBounds.width();
		int originalHeight = this.m_ImageMinimumBounds.height();
		int centerX = this.m_ImageMinimumBounds.centerX();
		int centerY = this.m_ImageMinimumBounds.centerY();
		
		// get scaled size
		int scaledWidth = originalWidth;
		int scaledHeight = originalHeight;
		int tempHeight;
		// When the rect is narrower than the minimum, height is scaled up by the same factor, and
		// likewise for width in the next step. Aspect is kept while the rect grows to cover the
		// minimum. For example, width 50 on a 100-wide minimum doubles the height.
		float scaleFactor = (float)width / (float)originalWidth;
		if(scaleFactor < 1.0f)
			tempHeight = Math.round((float)height / scaleFactor);
		else
		{
			scaledWidth = width;
			tempHeight = height;
		}
		scaleFactor = (float)tempHeight / (float)originalHeight;
		if(scaleFactor < 1.0f)
			scaledWidth = Math.round((float)scaledWidth / scaleFactor);
		else
			scaledHeight = tempHeight;
		
		// get offset
		int newLeft = left;
		int newRight = 0;
		// A side already inside the minimum bounds is pinned to that edge. Otherwise the rect
		// grows about the minimum centre, keeping the same relative position of the centre.
		if(left >= this.m_ImageMinimumBounds.left)
		{
			newLeft = this.m_ImageMinimumBounds.left;
			newRight = newLeft + scaledWidth;
		}
		else if(right <= this.m_ImageMinimumBounds.right)
		{
			newRight = this.m_ImageMinimumBounds.right;
			newLeft = newRight - scaledWidth;
		}
		else
		{
			newLeft = centerX - Math.round((float)(scaledWidth * (centerX - left)) / (float)width);
			newRight = newLeft + scaledWidth;
		}
		int newTop = top;
		int newBottom = 0;
		if(top >= this.m_ImageMinimumBounds.top)
		{
			newTop = this.m_ImageMinimumBounds.top;
			newBottom = newTop + scaledHeight;
		}
		else if(bottom <= this.m_ImageMinimumBounds.bottom)
		{
			newBottom = this.m_ImageMinimumBounds.bottom;
			newTop = newBottom - scaledHeight;
		}
		else
		{
			newTop = centerY - Math.round((float)(scaledHeight * (centerY - top)) / (float)height);
			newBottom = newTop + scaledHeight;
		}
		
		// calculate result
		this.m_ImageFitMinimumBounds.set(newLeft, newTop, newRight, newBottom);
	}
	
	
	
	
	// Calculate fit to screen image bounds
	private void calculateFitScreenImageBounds(int imageWidth, int imageHeight, int viewWidth, int viewHeight)
	{
		calculateFitScreenImageBounds(imageWidth, imageHeight, viewWidth, viewHeight, viewWidth / 2.0f, viewHeight / 2.0f);
	}
	private void calculateFitScreenImageBounds(int imageWidth, int imageHeight, int viewWidth, int viewHeight, float rotationDegree)
	{
		calculateFitScreenImageBounds(imageWidth, imageHeight, viewWidth, viewHeight, viewWidth / 2.0f, viewHeight / 2.0f, rotationDegree);
	}
	private void calculateFitScreenImageBounds(int imageWidth, int imageHeight, int viewWidth, int viewHeight, float rotationPivotX, float rotationPivotY)
	{
		calculateFitScreenImageBounds(imageWidth, imageHeight, viewWidth, viewHeight, rotationPivotX, rotationPivotY, this.m_RotationDegree);
	}
	/**
	 * Fills both fit rects. Short-side fits the whole image inside the padded view. Long-side
	 * fills the padded view, capped at the max scaled size, and is placed so the pivot point keeps
	 * its relative position. Skipped when any size is not positive.
	 */
	private void calculateFitScreenImageBounds(int imageWidth, int imageHeight, int viewWidth, int viewHeight, float rotationPivotX, float rotationPivotY, float rotationDegree)
	{
		// check status
		if(imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0)
			return;
		
		// get desired view size
		viewWidth -= this.m_ImagePaddingLeft + this.m_ImagePaddingRight;
		viewHeight -= this.m_ImagePaddingTop + this.m_ImagePaddingBottom;
		
		// check rotation degree
		Size fitShortSize;
		SizeF fitLongSize;
		// At 90 or -90 the view's width and height are swapped for fitting, because the image is
		// drawn rotated.
		if (rotationDegree == 0 || rotationDegree == 180)
		{
			fitShortSize = SizeUtils.getRatioStretchedSize(imageWidth, imageHeight, viewWidth, viewHeight, false);
			fitLongSize = SizeUtils.getRatioCenterCroppedSize(imageWidth, imageHeight, viewWidth, viewHeight, false);
		}
		else
		{
			fitShortSize = SizeUtils.getRatioStretchedSize(imageWidth, imageHeight, viewHeight, viewWidth, false);
			fitLongSize = SizeUtils.getRatioCenterCroppedSize(imageWidth, imageHeight, viewHeight, viewWidth, false);
		}
		
		// calculate bounds
		{
			float left = this.m_ImagePaddingLeft + (viewWidth - fitShortSize.getWidth()) / 2.0f;
			float top = this.m_ImagePaddingTop + (viewHeight - fitShortSize.getHeight()) / 2.0f;
			float right = left + fitShortSize.getWidth();
			float bottom = top + fitShortSize.getHeight();
			this.m_ImageFitScreenShortSideBounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
			// The max scaled size depends on the new short-side rect, so it must be refreshed
			// before the long-side rect is capped by it.
			updateMaxMinImageScaledSize();
			bottom = fitLongSize.getHeight();
			if(bottom > this.m_MaxImageScaledHeight)
				bottom = this.m_MaxImageScaledHeight;
			right = fitLongSize.getWidth();
			if(right > this.m_MaxImageScaledWidth)
				right = this.m_MaxImageScaledWidth;
			// With the pivot at the view centre the long-side rect is centred. For example, pivot
			// 540, no padding, width 2160 on a 1080 view gives left -540.
			left = rotationPivotX - (rotationPivotX - this.m_ImagePaddingLeft) * right / viewWidth;
			top = rotationPivotY - (rotationPivotY - this.m_ImagePaddingTop) * bottom / viewHeight;
			right += left;
			bottom += top;
			this.m_ImageFitScreenLongSideBounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
		}
	}
	
	
	// Calculate edge limitation of image
	private void calculateImageEdgeLimitation(int viewWidth, int viewHeight)
	{
		if (viewWidth <= 0 || viewHeight <= 0)
			return;
		int offsetX = Math.round(viewWidth * IMAGE_BOUNDS_EDGE_LIMITATION_RATIO);
		int offsetY = Math.round(viewHeight * IMAGE_BOUNDS_EDGE_LIMITATION_RATIO);
		this.m_MaxImageLeft = offsetX;
		this.m_MaxImageTop = offsetY;
		this.m_MinImageRight = viewWidth - offsetX;
		this.m_MinImageBottom = viewHeight - offsetY;
	}
	
	
	// Calculate original image bounds
	private void calculateOriginalSizeImageBounds(int viewWidth, int viewHeight)
	{
		calculateOriginalSizeImageBounds(viewWidth, viewHeight, viewWidth / 2, viewHeight / 2);
	}
	private void calculateOriginalSizeImageBounds(int viewWidth, int viewHeight, float pivotX, float pivotY)
	{
		// check status
		if(this.m_ImageWidth <= 0 || this.m_ImageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0)
			return;
		
		// calculate bounds
		float scaleFactorX = (float)this.m_ImageWidth / this.m_ImageBounds.width();
		float scaleFactorY = (float)this.m_ImageHeight / this.m_ImageBounds.height();
		float left = pivotX - (pivotX - this.m_ImageBounds.left) * scaleFactorX;
		float top = pivotY - (pivotY - this.m_ImageBounds.top) * scaleFactorY;
		float right = left + this.m_ImageWidth;
		float bottom = top + this.m_ImageHeight;
		this.m_ImageOriginalSizeBounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
		
		// move to visible area
		moveToVisibleArea(viewWidth, viewHeight, this.m_ImageOriginalSizeBounds);
	}
	
	
	// Calculate target rotation degree
	private void calculateTargetRotationDegree()
	{
		// Snaps to the nearest quarter turn. Ranges are half-open, so exactly 45 goes to 0 and
		// exactly -135 goes to 180.
		if (this.m_RotationDegree > -45.0f && this.m_RotationDegree <= 45.0f)
			setTargetRotation(0.0f);
		else if (this.m_RotationDegree > 45.0f && this.m_RotationDegree <= 135.0f)
			setTargetRotation(90.0f);
		else if (this.m_RotationDegree > 135.0f || this.m_RotationDegree <= -135.0f)
			setTargetRotation(180.0f);
		else if (this.m_RotationDegree > -135.0f && this.m_RotationDegree <= -45.0f)
			setTargetRotation(-90.0f);
	}
	
	
	/**
	 * Cancel current gesture.
	 * @param flags Reserved.
	 */
	public void cancelGestures(int flags)
	{
		if (this.m_IsGestureCanceled)
			return;
		this.m_IsGestureCanceled = true;
		calculateAdjustedImageBounds(this.m_ImageBounds);
		setImageBounds(this.m_ImageAdjustedBounds, false);
	}
	
	
	/**
	 * Disable gestures.
	 * @param flags Flags of gestures to disable.
	 */
	public void disableGestures(int flags)
	{
		this.m_GestureDisableFlags = flags;
	}
	
	
	/**
	 * Enable gestures which were disabled by {@link #disableGestures(int)}.
	 */
	public void enableGestures()
	{
		this.m_GestureDisableFlags = 0;
	}
	
	
	/**
	 * Get image fit-to-screen size.
	 * @return Image fit-to-screen size. (With long side)
	 */
	public Rect getFitToScreenLongSideBounds()
	{
		return new Rect(this.m_ImageFitScreenLongSideBounds);
	}
	
	
	/**
	 * Get image fit-to-screen size.
	 * @return Image fit-to-screen size.
	 */
	public Rect getFitToScreenShortSideBounds()
	{
		return new Rect(this.m_ImageFitScreenShortSideBounds);
	}
	
	
	/**
	 * Get bounds of drawable.
	 * @return Bounds.
	 */
	public Rect getImageBounds()
	{
		return new Rect(this.m_ImageBounds);
	}
	
	
	/**
	 * Get type of image bounds.
	 * @return Type of image bounds.
	 */
	public BoundsType getImageBoundsType()
	{
		return this.m_ImageBoundsType;
	}
	
	
	/**
	 * Get bottom of bounds to fit screen.
	 * @return Bottom of bounds to fit screen.
	 */
	public int getImagePaddingBottom()
	{
		return this.m_ImagePaddingBottom;
	}
	
	
	/**
	 * Get left of bounds to fit screen.
	 * @return Left of bounds to fit screen.
	 */
	public int getImagePaddingLeft()
	{
		return this.m_ImagePaddingLeft;
	}
	
	
	/**
	 * Get right of bounds to fit screen.
	 * @return Right of bounds to fit screen.
	 */
	public int getImagePaddingRight()
	{
		return this.m_ImagePaddingRight;
	}
	
	
	/**
	 * Get top of bounds to fit screen.
	 * @return Top of bounds to fit screen.
	 */
	public int getImagePaddingTop()
	{
		return this.m_ImagePaddingTop;
	}
	
	
	/**
	 * Get target image bounds.
	 * @return Target image bounds.
	 */
	public Rect getTargetImageBounds()
	{
		// Returns the live rect, not a copy, so callers must not modify it.
		return this.m_TargetImageBounds;
	}
	
	
	// Handle message
	private boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_SCROLL_IMAGE:
				Object[] args = (Object[])msg.obj;
				// The casts must match the array built in sendMessageScrollImage: six Floats, a
				// Long start time, then the X and Y ScrollState.
				this.scrollImage((Float)args[0], (Float)args[1], (Float)args[2], (Float)args[3], 
						(Float)args[4], (Float)args[5], (Long)args[6], (ScrollState)args[7], (ScrollState)args[8]);
				return true;
		}
		return false;
	}
	
	
	/**
	 * Invalidates whole the area of drawable.
	 * @param image Drawable to invalidate.
	 * @see android.graphics.drawable.Drawable.Callback#invalidateDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void invalidateDrawable(Drawable image) 
	{
		super.invalidateDrawable(image);
		
		// Do not directly invoke invalidate() here.
		setImageDrawable(image, 0);
	}
	
	
	/**
	 * Check whether one finger scroll gesture is enabled.
	 * @return Whether one finger scroll gesture is enabled.
	 */
	private boolean isGestureOneFingerScrollEnabled()
	{
		return ((this.m_GestureDisableFlags & FLAG_GESTURE_ONE_FINGER_SCROLL) == 0);
	}
	
	
	/**
	 * Check whether double tap scale gesture is enabled.
	 * @return Whether double tap scale gesture is enabled.
	 */
	private boolean isGestureDoubleTapScaleEnabled()
	{
		return ((this.m_GestureDisableFlags & FLAG_GESTURE_DOUBLE_TAP_SCALE) == 0);
	}
	
	
	/**
	 * Check whether multiple fingers scale gesture is enabled.
	 * @return Whether multiple fingers scale gesture is enabled.
	 */
	private boolean isGestureMultipleFingersScaleEnabled()
	{
		return ((this.m_GestureDisableFlags & FLAG_GESTURE_MULTIPLE_FINGERS_SCALE) == 0);
	}
	
	
	/**
	 * Check whether multiple fingers scroll gesture is enabled.
	 * @return Whether multiple fingers scroll gesture is enabled.
	 */
	private boolean isGestureMultipleFingersScrollEnabled()
	{
		return ((this.m_GestureDisableFlags & FLAG_GESTURE_MULTIPLE_FINGERS_SCROLL) == 0);
	}
	
	
	/**
	 * Check whether rotation gesture is enabled.
	 * @return Whether rotation gesture is enabled.
	 */
	private boolean isGestureRotationEnabled()
	{
		return ((this.m_GestureDisableFlags & FLAG_GESTURE_ROTATION) == 0);
	}
	
	
	/**
	 * Check whether image bounds are animating or not.
	 * @return Whether image bounds are animating or not.
	 */
	public boolean isImageBoundsAnimating()
	{
		return this.m_IsAnimating;
	}
	
	
	/**
	 * Check whether image bounds are allowed to change or not.
	 * @return Whether image bounds are allowed to change or not.
	 */
	public boolean isImageBoundsChangeEnabled()
	{
		return this.m_IsBoundsChangeEnabled;
	}
	
	
	/**
	 * Check whether image has been stretched or not.
	 * @return Whether width of fit-to-screen bounds reaches {@link #m_MaxImageScaledWidth} or not.
	 */
	public boolean isStretchedImage()
	{
		if(this.m_ImageFitScreenShortSideBounds == null)
			return false;
		return this.m_ImageFitScreenShortSideBounds.width() >= this.m_MaxImageScaledWidth;
	}
	
	
	// Move to  visible area
	private void moveToVisibleArea(int viewWidth, int viewHeight, Rect IN_OUT_bounds)
	{
		int width = IN_OUT_bounds.width();
		int height = IN_OUT_bounds.height();
		
		// horizontal
		if(width < viewWidth)
		{
			IN_OUT_bounds.left = (viewWidth - width) / 2;
			IN_OUT_bounds.right = IN_OUT_bounds.left + width;
		}
		else if(IN_OUT_bounds.left > 0)
			IN_OUT_bounds.offset(-IN_OUT_bounds.left, 0);
		else if(IN_OUT_bounds.right < viewWidth)
			IN_OUT_bounds.offset(viewWidth - IN_OUT_bounds.right, 0);
		
		// vertical
		if(height < viewHeight)
		{
			IN_OUT_bounds.top = (viewHeight - height) / 2;
			IN_OUT_bounds.bottom = IN_OUT_bounds.top + height;
		}
		else if(IN_OUT_bounds.top > 0)
			IN_OUT_bounds.offset(0, -IN_OUT_bounds.top);
		else if(IN_OUT_bounds.bottom < viewHeight)
			IN_OUT_bounds.offset(0, viewHeight - IN_OUT_bounds.bottom);
	}
	
	
	// Notify change of animating state 
	private void notifyAnimating(boolean isAnimating)
	{
		// check state
		if(this.m_IsAnimating == isAnimating)
			return;
		
		// update state
		this.m_IsAnimating = isAnimating;
		
		// apply pending layout info
		if(!isAnimating && this.m_PendingAdjustImageBoundsInfo != null)
		{
			calculateAdjustedImageBounds(this.m_ImageBounds);
			setImageBounds(this.m_ImageAdjustedBounds, this.m_PendingAdjustImageBoundsInfo.animation);
			this.m_PendingAdjustImageBoundsInfo = null;
		}
		
		// call callback
		for(StateCallback callback : this.m_StateCallbacks)
		{
			callback.onAnimatingStateChanged(this, isAnimating);
		}
	}
	
	
	// Move image bounds by offset 
	private void offsetImageBounds(int offsetX, int offsetY)
	{
		int x = this.m_ImageBounds.left + offsetX;
		int y = this.m_ImageBounds.top + offsetY;
		setImageBounds(x, y, x + this.m_ImageBounds.width(), y + this.m_ImageBounds.height(), false);
	}
	
	
	/**
	 * Called to draw content.
	 * @param canvas Canvas.
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		if(this.m_ImageDrawable != null)
		{
			// The drawable is drawn at the bounds, rotated about their centre. A negative angle
			// means positive degrees turn counter-clockwise.
			this.m_ImageDrawable.setBounds(this.m_ImageBounds);
			
			// draw drawable
			canvas.save();
			canvas.rotate(-this.m_RotationDegree, this.m_ImageBounds.centerX(), this.m_ImageBounds.centerY());
			this.m_ImageDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	
	// Called when double tap up would be detected
	private boolean onGestureDoubleTapUp(MotionEvent event)
	{
		// check enable status
		if(!isGestureDoubleTapScaleEnabled())
			return false;
		
		// check status
		if (this.m_IsGestureCanceled)
			return false;
		// Scale, scroll, fling and double-tap are ignored while the image is rotated away from its
		// snapped target. Bounds maths below only handles right angles.
		if (this.m_RotationDegree != this.m_TargetRotationDegree)
			return false;
		
		// get duration
		long duration = DURATION_SCALE_ANIMATION * 6 / 5;
		int width = this.m_ImageWidth;
		int height = this.m_ImageHeight;
		if(this.m_RotationDegree != 0.0f && this.m_RotationDegree != 180.0f)
		{
			width = height;
			height = this.m_ImageWidth;
		}
		if(width > 0 && height > 0)
		{
			// The duration depends on aspect: exactly 4:3 (height over width, as seen after
			// rotation) uses 225 ms, taller uses 150 ms, and otherwise 300 ms.
			float deviation = (float)height * 1.0f / (float)width - 4.0f / 3.0f; // 4:3 - default ratio
			if(Math.abs(deviation) < THRESHOLD_TO_RATIO_DEVIATION)
				duration = DURATION_SCALE_ANIMATION * 9 / 10;
			else if (deviation > 0)
				duration = DURATION_SCALE_ANIMATION * 3 / 5;
		}
		
		// update bounds
		this.m_IsDoubleTapTriggered = true;
		switch (this.m_ImageBoundsType)
		{
			case FIT_SHORT_SIDE:
				// get current ratio
				float fitRatio = 1.0f;
				if(this.m_RotationDegree == 0.0f || this.m_RotationDegree == 180.0f)
					fitRatio = Math.min((float)this.m_ImageFitScreenShortSideBounds.width() / getWidth(), (float)this.m_ImageFitScreenShortSideBounds.height() / getHeight());
				else
					fitRatio = Math.min((float)this.m_ImageFitScreenShortSideBounds.height() / getWidth(), (float)this.m_ImageFitScreenShortSideBounds.width() / getHeight());
				
				// scale image
				if(Math.abs(fitRatio - FIT_TO_SCREEN_RATIO) < THRESHOLD_TO_SCREEN_DEVIATION)
				{
					Log.d(TAG, "onGestureDoubleTap() - normal image");
					setImageScaleAndMoveBy(2.5f, event.getX(), event.getY(), 0.0f, 0.0f, true);
				}
				else
				{
					Log.d(TAG, "onGestureDoubleTap() - equal or higher than 4:3 image with duration: " + duration);
					this.calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight(), event.getX(), event.getY());
					calculateAdjustedImageBounds(this.m_ImageFitScreenLongSideBounds);
					setImageBounds(this.m_ImageAdjustedBounds, true, duration);
				}
				break;
			
			case FIT_LONG_SIDE:
				setImageBounds(this.m_ImageFitScreenShortSideBounds, true, duration);
				break;
			
			case ORIGINAL_SIZE:
				calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight(), event.getX(), event.getY());
				setImageBounds(this.m_ImageFitScreenShortSideBounds, true);
				break;
			
			case CUSTOMIZED_BOUNDS:
				setImageBounds(this.m_ImageFitScreenShortSideBounds, true);
				break;
			
			default:
				break;
		}
		
		// complete
		return true;
	}
	
	
	// Called when fling gesture would be detected
	private boolean onGestureFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY)
	{
		// map velocity according to display rotation
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.m_DisplayRotationHint != null)
		{
			if (this.m_ScreenOrientation < 0)
			{
				Context context = getContext();
				Display display = (context != null ? ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() : null);
				if (display != null)
				{
					switch (display.getRotation())
					{
						case Surface.ROTATION_90:
							// The display rotation is stored as the opposite angle, so 90 becomes
							// 270. The switch below depends on that sign.
							this.m_ScreenOrientation = 270;
							break;
						case Surface.ROTATION_180:
							this.m_ScreenOrientation = 180;
							break;
						case Surface.ROTATION_270:
							this.m_ScreenOrientation = 90;
							break;
						default:
							this.m_ScreenOrientation = 0;
							break;
					}
				}
			}
			// The difference may be negative, so each quarter turn is listed under both of its
			// equivalent values.
			switch (this.m_DisplayRotationHint.getDeviceOrientation() - this.m_ScreenOrientation)
			{
				case -270:
				case 90:
					float y = velocityX;
					velocityX = -velocityY;
					velocityY = y;
					break;
				case -180:
				case 180:
					velocityX = -velocityX;
					velocityY = -velocityY;
					break;
				case -90:
				case 270:
					float x = velocityX;
					velocityX = velocityY;
					velocityY = -x;
					break;
					
			}
		}
		
		// call callback
		if(this.m_GestureCallback != null && this.m_GestureCallback.onFling(this, downEvent, moveEvent, velocityX, velocityY))
		{
			Log.v(TAG, "onGestureFling() - Gesture is handled by call-back");
			return true;
		}
		
		// check pointer count
		if(moveEvent.getPointerCount() == 1 && !isGestureOneFingerScrollEnabled())
			return false;
		if(moveEvent.getPointerCount() > 1 && !isGestureMultipleFingersScrollEnabled())
			return false;
		
		// check status
		if (this.m_IsGestureCanceled)
			return false;
		if (this.m_RotationDegree != this.m_TargetRotationDegree)
			return false;
		
		// check type of bounds
		switch (this.m_ImageBoundsType) 
		{
			// scroll is not need
			case FIT_SHORT_SIDE:
				return false;
				
			// scroll vertically or horizontally
			default:
				// check size
				if(this.m_ImageBounds.width() < this.m_ImageFitScreenShortSideBounds.width() && this.m_ImageBounds.height() < this.m_ImageFitScreenShortSideBounds.height())
					return false;
				// No fling when the image is smaller than the fit rect on both sides or larger
				// than the max size on both sides.
				if(this.m_ImageBounds.width() > this.m_MaxImageScaledWidth && this.m_ImageBounds.height() > this.m_MaxImageScaledHeight)
					return false;
				
				// cancel current animation
				if(this.m_BoundsAnimator != null)
					this.m_BoundsAnimator.cancel();
				
				// get adjusted bounds
				calculateAdjustedImageBounds(this.m_ImageBounds);
				
				// calculate velocity
				if ((this.m_ImageBounds.left != this.m_ImageAdjustedBounds.left && Math.abs(velocityX) < 10000.0f) || this.m_ImageBounds.width() <= getWidth())
					velocityX = 0.0f;
				if ((this.m_ImageBounds.top != this.m_ImageAdjustedBounds.top && Math.abs(velocityY) < 10000.0f) || this.m_ImageBounds.height() <= getHeight())
					velocityY = 0.0f;
				float velocitySum = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
				// Deceleration of 16000 px/s² is split between the axes in proportion to their
				// velocity and opposes the motion.
				float accelerationX =  velocitySum != 0 ? (-Math.signum(velocityX) * ACCELERATION_SCROLL_IMAGE * Math.abs(velocityX / velocitySum)) : 0.0f;
				float accelerationY =  velocitySum != 0 ? (-Math.signum(velocityY) * ACCELERATION_SCROLL_IMAGE * Math.abs(velocityY / velocitySum)) : 0.0f;
				
				// start animation
				sendMessageScrollImage(velocityX, velocityY, velocityX, velocityY, accelerationX, accelerationY, SystemClock.elapsedRealtime(), ScrollState.SCROLLING, ScrollState.SCROLLING, 0);
				this.m_IsFlingTriggered = true;
				break;
		}
		
		// complete
		return true;
	}
	
	
	// Called when rotation gesture would be detected
	private boolean onGestureRotation(float angleDiff, float focusX, float focusY)
	{
		// check status
		if(this.m_IsGestureCanceled)
			return false;
		
		// set rotation pivot point
		if(!this.m_IsRotationTriggered && (this.m_RotationDegree == 0.0f || this.m_RotationDegree == 90.0f || this.m_RotationDegree == 180.0f || this.m_RotationDegree == -90.0f))
		{
			this.m_RotationPivotX = focusX;
			this.m_RotationPivotY = focusY;
		}
		
		// update rotation
		boolean firstRotation = !this.m_IsRotationTriggered;
		this.m_IsRotationTriggered = true;
		this.m_RotationDegreeAnimationTarget = this.m_RotationDegreeBase + angleDiff;
		if (this.m_RotationDegreeAnimationTarget <= -180)
			this.m_RotationDegreeAnimationTarget += 360.0f;
		else if (this.m_RotationDegreeAnimationTarget > 180)
			this.m_RotationDegreeAnimationTarget -= 360.0f;
		
		// start animation
		if(firstRotation)
			this.m_AnimateRotationScheduler.schedule(this.m_Handler, INTERVAL_ANIMATE_ROTATION);
		else if(!this.m_AnimateRotationScheduler.isScheduled())
			this.m_RotationDegree = this.m_RotationDegreeAnimationTarget;
		
		// refresh UI
		invalidate();
		
		// complete
		return true;
	}
	
	
	// Called when scale gesture would be detected
	private boolean onGestureScale(float scaleFactor, float focusX, float focusY, float moveX, float moveY)
	{
		// call callback
		if(this.m_GestureCallback != null && this.m_GestureCallback.onScale(this, scaleFactor, focusX, focusY))
			return true;
		
		// check enable status
		if(!isGestureMultipleFingersScaleEnabled())
			return false;
		
		// check status
		if(this.m_IsGestureCanceled)
			return false;
		if (this.m_RotationDegree != this.m_TargetRotationDegree)
			return false;
		
		// change image bounds
		this.m_IsScaleTriggered = true;
		setImageScaleAndMoveBy(scaleFactor, focusX, focusY, moveX, moveY, false);
		
		// complete
		return true;
	}
	
	
	// Called when scroll gesture would be detected
	private boolean onGestureScroll(MotionEvent downEvent, MotionEvent moveEvent, float x, float y)
	{
		// call callback
		if(this.m_GestureCallback != null && this.m_GestureCallback.onScroll(this, downEvent, moveEvent, x, y))
			return true;
		
		// check pointer count
		if(moveEvent.getPointerCount() == 1 && !isGestureOneFingerScrollEnabled())
			return false;
		if(moveEvent.getPointerCount() > 1 && !isGestureMultipleFingersScrollEnabled())
			return false;
		
		// check status
		if(this.m_IsGestureCanceled)
			return false;
		if (this.m_RotationDegree != this.m_TargetRotationDegree)
			return false;
		
		// record flag
		this.m_IsScrollTriggered = true;
		
		// check bounds
		switch (this.m_ImageBoundsType)
		{
			// check stretch
			case FIT_SHORT_SIDE:
			{
				// In fit-short-side the image scrolls only when minimum bounds are set.
				if(this.m_ImageMinimumBounds.isEmpty())
					return false;
				break;
			}
			
			default:	
				break;
		}
		
		// move image
		int w = this.m_ImageBounds.width();
		int h = this.m_ImageBounds.height();
		int x1 = Math.round(this.m_ImageBounds.left - x);
		int y1 = Math.round(this.m_ImageBounds.top - y);
		// When upright and not wider than the view, horizontal scrolling is locked and the image
		// stays centred horizontally.
		if ((this.m_RotationDegree != 0.0f && this.m_RotationDegree != 180.0f) || w > getWidth())
		{
			setImageBounds(x1, y1, x1 + w, y1 + h, false);
		}
		else
			setImageBounds((getWidth() - w) / 2, y1, (getWidth() + w) / 2, y1 + h, false);
		
		// complete
		return true;
	}
	
	
	// Called when layout of view changed
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		if(changed)
		{
			// set padding
			if(this.m_PendingAnimatedPaddingInfo != null)
				this.setImagePaddings(this.m_PendingAnimatedPaddingInfo.paddingLeft, this.m_PendingAnimatedPaddingInfo.paddingTop, 
						this.m_PendingAnimatedPaddingInfo.paddingRight, this.m_PendingAnimatedPaddingInfo.paddingBottom, true);
			
			// notify callbacks
			for(StateCallback callback : this.m_StateCallbacks)
			{
				callback.onLayoutChanged(this, left, top, right, bottom);
			}
		}
	}
	
	
	// Called when size changed
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// update bounds
		calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, w, h);
		calculateImageEdgeLimitation(w, h);
		switch (this.m_ImageBoundsType)
		{
			// check bounds centered
			case FIT_SHORT_SIDE:
				setImageBounds(this.m_ImageFitScreenShortSideBounds, false);
				break;
			
			// check bounds centered
			case FIT_LONG_SIDE:
				setImageBounds(this.m_ImageFitScreenLongSideBounds, false);
				break;
			
			// check bounds centered
			case ORIGINAL_SIZE:
				calculateOriginalSizeImageBounds(w, h);
				setImageBounds(this.m_ImageOriginalSizeBounds, false);
				break;
			
			// change bounds without re-calculation
			case CUSTOMIZED_BOUNDS:
				// Customized bounds keep their position relative to the centre when the view
				// resizes. Clamping waits while a pinch is in progress.
				int changedX = (w - oldw) / 2;
				int changedY = (h - oldh) / 2;
				if(!this.m_ScaleGestureDetector.isInProgress())
				{
					offsetImageBounds(changedX, changedY);
					calculateAdjustedImageBounds(this.m_ImageBounds);
					setImageBounds(this.m_ImageAdjustedBounds, true);
				}
				else
				{
					offsetImageBounds(changedX, changedY);
				}
				break;
			
			default:
				break;
		}
		
		// set padding
		if(this.m_PendingAnimatedPaddingInfo != null)
			this.setImagePaddings(this.m_PendingAnimatedPaddingInfo.paddingLeft, this.m_PendingAnimatedPaddingInfo.paddingTop, 
					this.m_PendingAnimatedPaddingInfo.paddingRight, this.m_PendingAnimatedPaddingInfo.paddingBottom, true);
	}
	
	
	/**
	 * Method "onTouchEvent"
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 * 
	 * @param event Touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean isGestureEnd = false;
		switch (event.getAction())
		{
			// start gesture
			case MotionEvent.ACTION_DOWN:
				if(this.m_GestureCallback != null)
					this.m_GestureCallback.onGestureStart(this, event);
				this.m_IsFlingTriggered = false;
				this.m_IsScaleTriggered = false;
				this.m_IsScrollTriggered = false;
				this.m_IsGestureCanceled = false;
				if (this.m_RotationAnimator != null)
					this.m_RotationAnimator.cancel();
				this.m_IsRotationTriggered = false;
				// A new touch cancels the running bounds animation unless that animation came from
				// the double tap just before. This lets the second tap's zoom finish.
				if (!this.m_IsDoubleTapTriggered && this.m_BoundsAnimator != null)
					this.m_BoundsAnimator.cancel();
				this.m_IsDoubleTapTriggered = false;
				this.m_Handler.removeMessages(MSG_SCROLL_IMAGE);
				break;
				
			// end gesture
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(this.m_GestureCallback != null)
					this.m_GestureCallback.onGestureEnd(this);
				isGestureEnd = true;
				break;
				
			default:
				break;
		}
		
		// process gesture
		boolean result = false;
		if(isGestureRotationEnabled())
			result |= this.m_RotationGestureDetector.handleTouchEvent(event);
		// Detectors are exclusive by priority: rotation blocks scale and tap or scroll, and scale
		// blocks tap or scroll.
		if(!this.m_IsRotationTriggered)
			result |= this.m_ScaleGestureDetector.onTouchEvent(event);
		if(!this.m_IsScaleTriggered && !this.m_IsRotationTriggered)
			result |= this.m_GestureDetector.onTouchEvent(event);
		
		// update rotation and bounds when gesture ends
		if(isGestureEnd)
		{
			boolean isRotating = false;
			if(isGestureRotationEnabled())
			{
				calculateTargetRotationDegree();
				if (this.m_RotationDegree != this.m_TargetRotationDegree)
				{
					// update bounds
					calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight(), this.m_TargetRotationDegree);
					
					// start animation
					setImageBounds(this.m_ImageFitScreenShortSideBounds, true);
					setImageRotation(this.m_TargetRotationDegree, this.m_ImageFitScreenShortSideBounds.centerX(), this.m_ImageFitScreenShortSideBounds.centerY(), true);
					isRotating = true;
				}
				else
				{
					// cancel scheduler
					this.m_AnimateRotationScheduler.cancel();
				}
			}
			
			// stay on original bounds
			if(!this.m_IsDoubleTapTriggered && !this.m_IsFlingTriggered && !isRotating && this.m_ImageBoundsType != BoundsType.FIT_SHORT_SIDE)
			{
				calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight());
				calculateAdjustedImageBounds(this.m_ImageBounds);
				setImageBounds(this.m_ImageAdjustedBounds, true);
			}
		}
		
		// call outer listener
		if(this.m_OuterTouchListener != null)
			this.m_OuterTouchListener.onTouch(this, event);
		
		// The outer listener sees every event but cannot consume it.
		return (super.onTouchEvent(event) || result);
	}
	
	
	/**
	 * Remove call-back for state changes.
	 * @param callback Call-back to remove.
	 */
	public void removeOnStateChangedCallback(StateCallback callback)
	{
		this.m_StateCallbacks.remove(callback);
	}
	
	
	// Reset drawable
	private void resetDrawable()
	{
		if(this.m_ImageDrawable != null)
		{
			this.m_ImageDrawable.setCallback(null);
			this.m_ImageDrawable.setVisible(false, true);
			if(this.m_ImageDrawable instanceof ProgressiveBitmapDrawable)
				((ProgressiveBitmapDrawable)this.m_ImageDrawable).setHighQualityBitmapEnabled(true);
			this.m_ImageDrawable = null;
		}
	}
	
	
	/**
	 * Reset all rotation degree to 0.
	 */
	public void resetRotationDegrees()
	{
		this.m_RotationDegree = 0;
		this.m_RotationDegreeAnimationTarget = 0;
		this.m_RotationPivotX = 0;
		this.m_RotationPivotY = 0;
		this.m_AnimateRotationScheduler.cancel();
		this.setTargetRotation(0);
		this.calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight());
	}
	
	
	/**
	 * Schedule image drawable.
	 * @param drawable Drawable to schedule.
	 * @param action Action to execute.
	 * @param when Time in milliseconds.
	 * 
	 * @see android.graphics.drawable.Drawable.Callback#scheduleDrawable(android.graphics.drawable.Drawable, java.lang.Runnable, long)
	 */
	@Override
	public void scheduleDrawable(Drawable drawable, Runnable action, long when) 
	{
		// Drawable animation frames go through this view's handler for the current drawable only.
		if(drawable == this.m_ImageDrawable)
			this.m_Handler.postAtTime(action, when);
		else
			super.scheduleDrawable(drawable, action, when);
	}
	
	
	// Scroll image with velocity
	private void scrollImage(float imageVx, float imageVy, float vx, float vy, float ax, float ay, long startTime, ScrollState scrollStateX, ScrollState scrollStateY)
	{
		// check status
		if(scrollStateX == ScrollState.IDLE && scrollStateY == ScrollState.IDLE)
		{
			this.calculateAdjustedImageBounds(this.m_ImageBounds);
			setImageBounds(this.m_ImageAdjustedBounds, true);
			return;
		}
		
		// get base time
		long refreshTime = SystemClock.elapsedRealtime();
		float timeDiff = ((float)(refreshTime - startTime) / 1000); // Second
		
		// get movement parameters
		float conditionVx = Math.signum(imageVx);
		float conditionVy = Math.signum(imageVy);
		
		// scroll X
		double movementX = 0;
		float scrollVx = 0;
		if(scrollStateX != ScrollState.IDLE)
		{
			// The acceleration term is multiplied by zero, so each step moves by velocity times
			// elapsed time only; acceleration acts through scrollVx below, which slows the next
			// step instead.
			movementX = vx * timeDiff + ((ax * 0) * Math.pow(timeDiff, 2));
			// A sub-pixel step is rounded up to one pixel in its own direction so a slow scroll
			// still makes progress. A zero step stays zero because signum(0) is 0.
			if(Math.abs(movementX) < 1.0d)
				movementX = Math.signum(movementX);
			scrollVx = vx + ax * timeDiff;
		}
		
		// scroll Y
		double movementY = 0;
		float scrollVy = 0;
		if(scrollStateY != ScrollState.IDLE)
		{
			movementY = vy * timeDiff + ((ay * 0) * Math.pow(timeDiff, 2));
			if(Math.abs(movementY) < 1.0d)
				movementY = Math.signum(movementY);
			scrollVy = vy + ay * timeDiff;
		}
		
		// move image
		int w = this.m_ImageBounds.right - this.m_ImageBounds.left;
		int h = this.m_ImageBounds.bottom - this.m_ImageBounds.top;
		int boundsX = (int)Math.round(this.m_ImageBounds.left + movementX);
		int boundsY = (int)Math.round(this.m_ImageBounds.top + movementY);
		
		// check whether bouncing was completed
		if(scrollStateX == ScrollState.BOUNCING)
		{
			boolean isChecked = false;
			// Bouncing ends once the image crosses or reaches the adjusted edge, judged by the
			// original fling direction first and then by the current bounce velocity. When both
			// are zero, it ends whenever the position differs from the adjusted edge.
			if(imageVx > 0)
				isChecked = (boundsX < this.m_ImageAdjustedBounds.left);
			else if(imageVx < 0)
				isChecked = (boundsX > this.m_ImageAdjustedBounds.left);
			else if(scrollVx > 0)
				isChecked = (boundsX >= this.m_ImageAdjustedBounds.left);
			else if(scrollVx < 0)
				isChecked = (boundsX <= this.m_ImageAdjustedBounds.left);
			else
				isChecked = (boundsX != this.m_ImageAdjustedBounds.left);
			if(isChecked)
			{
				Log.v(TAG, "scrollImage() - X Bouncing complete");
				boundsX = this.m_ImageAdjustedBounds.left;
				scrollStateX = ScrollState.IDLE;
				scrollVx = 0.0f;
			}
		}
		if(scrollStateY == ScrollState.BOUNCING)
		{
			boolean isChecked = false;
			if(imageVy > 0)
				isChecked = (boundsY <= this.m_ImageAdjustedBounds.top);
			else if(imageVy < 0)
				isChecked = (boundsY >= this.m_ImageAdjustedBounds.top);
			else if(scrollVy > 0)
				isChecked = (boundsY >= this.m_ImageAdjustedBounds.top);
			else if(scrollVy < 0)
				isChecked = (boundsY <= this.m_ImageAdjustedBounds.top);
			else
				isChecked = (boundsY != this.m_ImageAdjustedBounds.top);
			if(isChecked)
			{
				Log.v(TAG, "scrollImage() - Y Bouncing complete");
				boundsY = this.m_ImageAdjustedBounds.top;
				scrollStateY = ScrollState.IDLE;
				scrollVy = 0.0f;
			}
		}
		
		// calculate adjusted bounds
		int right = boundsX + w;
		int bottom = boundsY + h;
		this.calculateAdjustedImageBounds(boundsX, boundsY, right, bottom);
		
		// check whether image is in valid bounds or not
		int thresholdLeft = this.m_ImageAdjustedBounds.left + this.m_MaxImageLeft;
		int thresholdRight = this.m_ImageAdjustedBounds.left - (this.getWidth() - this.m_MinImageRight);
		int thresholdTop = this.m_ImageAdjustedBounds.top + this.m_MaxImageTop;
		int thresholdBottom = this.m_ImageAdjustedBounds.top - (this.getHeight() - this.m_MinImageBottom);
		if(scrollStateX == ScrollState.SCROLLING)
		{
			// Hitting the edge only counts as overshoot while the velocity still points the same
			// way as the fling (conditionVx) and is above 100 px/s. Otherwise the image bounces
			// back or snaps to the adjusted position.
			if(Math.signum(scrollVx) == conditionVx && Math.abs(scrollVx) > 100)
			{
				if(boundsX > thresholdLeft || boundsX < thresholdRight)
				{
					// Bounce velocity is chosen so the remaining gap would close in 0.3 s. For
					// example, a 90 px overshoot gives 300 px/s back toward the adjusted left
					// edge.
					scrollVx = (float)(this.m_ImageAdjustedBounds.left - boundsX) / 0.3f;
					scrollStateX = ScrollState.BOUNCING;
				}
			}
			else if(Math.abs(boundsX - this.m_ImageAdjustedBounds.left) > 1)
			{
				scrollVx = (float)(this.m_ImageAdjustedBounds.left - boundsX) / 0.3f;
				scrollStateX = ScrollState.BOUNCING;
			}
			else
			{
				boundsX = this.m_ImageAdjustedBounds.left;
				right = boundsX + w;
				scrollStateX = ScrollState.IDLE;
				scrollVx = 0.0f;
			}
		}
		if(scrollStateY == ScrollState.SCROLLING)
		{
			// The Y axis uses a 1 px/s speed floor where the X axis uses 100. Changing either one
			// changes how long the image coasts before snapping.
			if(Math.signum(scrollVy) == conditionVy && Math.abs(scrollVy) > 1)
			{
				if(boundsY > thresholdTop || boundsY < thresholdBottom)
				{
					scrollVy = (float)(this.m_ImageAdjustedBounds.top - boundsY) / 0.3f;
					scrollStateY = ScrollState.BOUNCING;
				}
			}
			else if(Math.abs(boundsY - this.m_ImageAdjustedBounds.top) > 1)
			{
				scrollVy = (float)(this.m_ImageAdjustedBounds.top - boundsY) / 0.3f;
				scrollStateY = ScrollState.BOUNCING;
			}
			else
			{
				boundsY = this.m_ImageAdjustedBounds.top;
				bottom = boundsY + h;
				scrollStateY = ScrollState.IDLE;
				scrollVy = 0.0f;
			}
		}
		
		// set new bounds
		setImageBounds(boundsX, boundsY, right, bottom, false);
		updateImageBounds();
		
		// start animation
		this.sendMessageScrollImage(imageVx, imageVy, scrollVx, scrollVy, ax, ay, refreshTime, scrollStateX, scrollStateY, 0);
	}
	
	
	// Send message scroll image
	private void sendMessageScrollImage(float imageVx, float imageVy, float vx, float vy, float ax, float ay, long startTime, ScrollState scrollStateX, ScrollState scrollStateY, long delay)
	{
		// The arguments are boxed into an Object array in the exact order handleMessage unpacks
		// them. Changing the order here or there breaks the casts.
		Message msg = this.m_Handler.obtainMessage(MSG_SCROLL_IMAGE, 0, 0, new Object[]{imageVx, imageVy, vx, vy, ax, ay, startTime, scrollStateX, scrollStateY});
		// Only one scroll message may be queued at a time, so any earlier pending step is dropped
		// before the new one is sent.
		this.m_Handler.removeMessages(MSG_SCROLL_IMAGE);
		
		if(delay <= 0)
			this.m_Handler.sendMessage(msg);
		else
			this.m_Handler.sendMessageDelayed(msg, delay);
	}
	
	
	/**
	 * Set display rotation hint.
	 * @param displayRotationHint The current rotation of the display relative to the "natural" device orientation
	 * or {@code null} if no such hint is available.
	 */
	public void setDisplayRotationHint(Rotation displayRotationHint)
	{
		this.m_DisplayRotationHint = displayRotationHint;
		this.m_ScreenOrientation = -1;
	}
	
	
	/**
	 * Set image bitmap.
	 * @param bitmap Bitmap to set.
	 */
	public void setImageBitmap(Bitmap bitmap)
	{
		if(bitmap != null)
			setImageDrawable(new BitmapDrawable(getResources(), bitmap));
		else
			setImageDrawable(null);
	}
	
	
	/**
	 * Set bounds of drawable by specified bounds type.
	 * @param boundsType Bounds type.
	 */
	public void setImageBounds(BoundsType boundsType)
	{
		Rect bounds;
		switch (boundsType)
		{
			case FIT_SHORT_SIDE:
				bounds = this.m_ImageFitScreenShortSideBounds;
				break;
				
			case FIT_LONG_SIDE:
				bounds = this.m_ImageFitScreenLongSideBounds;
				break;
				
			case ORIGINAL_SIZE:
				calculateOriginalSizeImageBounds(getWidth(), getHeight());
				bounds = this.m_ImageOriginalSizeBounds;
				break;
				
			default:
				Log.w(TAG, "setImageBounds() - Bounds type is not supported to set image bounds: " + boundsType);
				return;
		}
		if(bounds != null)
			this.setImageBounds(bounds, false);
	}
	
	
	/**
	 * Set bounds of drawable.
	 * @param bounds Rect.
	 * @param animation Whether show animation or not.
	 */
	public void setImageBounds(Rect bounds, boolean animation)
	{
		if (bounds == null)
			return;
		setImageBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, animation);
	}
	
	
	/**
	 * Set bounds of drawable.
	 * @param bounds Rect.
	 * @param animation Whether show animation or not.
	 * @param duration Duration in millisecond.
	 */
	public void setImageBounds(Rect bounds, boolean animation, long duration)
	{
		if (bounds == null)
			return;
		setImageBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, animation, duration);
	}
	
	
	/**
	 * Set bounds of drawable.
	 * @param left Left.
	 * @param top Top.
	 * @param right Right.
	 * @param bottom Bottom.
	 * @param animation Whether show animation or not.
	 */
	public void setImageBounds(int left, int top, int right, int bottom, boolean animation)
	{
		setImageBounds(left, top, right, bottom, animation, 0);
	}
	
	
	// Set bounds of drawable
	private void setImageBounds(int left, int top, int right, int bottom, boolean animation, long duration)
	{
		// check whether change is allowed or not
		if(!this.m_IsBoundsChangeEnabled)
		{
			Rect boundsFixed = this.m_ImageBoundsFixed;
			if(boundsFixed == null)
				boundsFixed = this.m_ImageFitScreenShortSideBounds;
			if(!boundsFixed.isEmpty())
			{
				left = boundsFixed.left;
				top = boundsFixed.top;
				right = boundsFixed.right;
				bottom = boundsFixed.bottom;
			}
		}
		
		// check bounds
		if(this.m_ImageBounds.left == left && this.m_ImageBounds.top == top && 
				this.m_ImageBounds.right == right && this.m_ImageBounds.bottom == bottom)
		{
			Log.v(TAG, "setImageBounds() - Same image bounds, ignore");
			return;
		}
		
		// cancel current animation
		if(this.m_BoundsAnimator != null)
			this.m_BoundsAnimator.cancel();
		
		// check animation
		if(animation)
		{
			// The start bounds are copied so each frame interpolates from a fixed origin while
			// m_ImageBounds changes. A duration of 0 or less uses 300 ms.
			this.m_TempBounds.set(this.m_ImageBounds);
			final float leftDistance = left - this.m_ImageBounds.left;
			final float topDistance = top - this.m_ImageBounds.top;
			final float rightDistance = right - this.m_ImageBounds.right;
			final float bottomDistance = bottom - this.m_ImageBounds.bottom;
			
			// create animation
			this.m_BoundsAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration((duration > 0) ? duration : DURATION_SET_BOUNDS_ANIMATION);
			this.m_BoundsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					Object animatedValue = animation.getAnimatedValue();
					if(!(animatedValue instanceof Float))
						return;
					float fractionValue = (Float)animatedValue;
					
					ScaleImageView.this.m_ImageBounds.left = Math.round(ScaleImageView.this.m_TempBounds.left + leftDistance * fractionValue);
					ScaleImageView.this.m_ImageBounds.top = Math.round(ScaleImageView.this.m_TempBounds.top + topDistance * fractionValue);
					ScaleImageView.this.m_ImageBounds.right = Math.round(ScaleImageView.this.m_TempBounds.right + rightDistance * fractionValue);
					ScaleImageView.this.m_ImageBounds.bottom = Math.round(ScaleImageView.this.m_TempBounds.bottom + bottomDistance * fractionValue);
					updateImageBounds();
				}
			});
			this.m_BoundsAnimator.addListener(new Animator.AnimatorListener() 
			{
				
				@Override
				public void onAnimationCancel(Animator animation) 
				{
					notifyAnimating(false);
				}
				
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					notifyAnimating(false);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) 
				{}
				
				@Override
				public void onAnimationStart(Animator animation) 
				{
					notifyAnimating(true);
				}
			});
			
			// start animation
			this.m_BoundsAnimator.start();
		}
		else
		{
			// set bounds directly
			this.m_ImageBounds.set(left, top, right, bottom);
			updateImageBounds();
		}
		
		// update target
		if (this.m_TargetImageBounds.left != left || this.m_TargetImageBounds.top != top || this.m_TargetImageBounds.right != right || this.m_TargetImageBounds.bottom != bottom)
		{
			this.m_TargetImageBounds.set(left, top, right, bottom);
			for (StateCallback callback : this.m_StateCallbacks)
				callback.onTargetBoundsChanged(this, left, top, right, bottom);
		}
	}
	
	
	/**
	 * Enable or disable to change bounds of image.
	 * @param enabled Whether image is allowed to change bounds or not.
	 */
	public void setImageBoundsChangeEnabled(boolean enabled)
	{
		this.setImageBoundsChangeEnabled(enabled, 0);
	}
	
	
	/**
	 * Enable or disable to change bounds of image.
	 * @param enabled Whether image is allowed to change bounds or not.
	 * @param flags Flags.
	 */
	public void setImageBoundsChangeEnabled(boolean enabled, int flags)
	{
		// check state
		if(this.m_IsBoundsChangeEnabled == enabled)
			return;
		
		// update state
		Log.v(TAG, "setImageBoundsChangeEnabled() - Enabled: ", enabled);
		this.m_IsBoundsChangeEnabled = enabled;
		// Current bounds are kept as the fixed bounds only when disabling with
		// FLAG_KEEP_CURRENT_BOUNDS.
		boolean keepCurrent = ((flags & FLAG_KEEP_CURRENT_BOUNDS) != 0);
		if(enabled || !keepCurrent)
			this.m_ImageBoundsFixed = null;
		else
			this.m_ImageBoundsFixed = new Rect(this.m_ImageBounds);
		
		// apply to current bounds
		if(!enabled)
		{
			Rect imageBounds = this.m_ImageBoundsFixed;
			if (imageBounds == null)
				imageBounds = this.m_ImageFitScreenShortSideBounds;
			setImageBounds(imageBounds, false);
		}
	}
	
	
	/**
	 * Set drawable to view.
	 * @param drawable Drawable to set.
	 */
	public void setImageDrawable(Drawable drawable)
	{
		setImageDrawable(drawable, FLAG_KEEP_CURRENT_BOUNDS);
	}
	
	
	/**
	 * Set drawable to view.
	 * @param drawable Drawable to set.
	 * @param flags Flags.
	 */
	public void setImageDrawable(Drawable drawable, int flags)
	{
		// reset current
		if (drawable == null)
		{
			resetDrawable();
			return;
		}
		
		// set new drawable
		if(drawable != this.m_ImageDrawable)
		{
			resetDrawable();
			this.m_ImageDrawable = drawable;
			this.m_ImageDrawable.setCallback(this);
			this.m_ImageDrawable.setVisible(true, true);
			if(this.m_ImageDrawable instanceof ProgressiveBitmapDrawable)
				((ProgressiveBitmapDrawable)this.m_ImageDrawable).setHighQualityBitmapEnabled(true);
		}
		
		// apply size
		setImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		invalidate();
	}
	
	
	/**
	 * Set minimum bounds of image.
	 * @param bounds Minimum bounds.
	 * @param animation Whether show animation or not.
	 */
	public void setImageMinimumBounds(Rect bounds, boolean animation)
	{
		// check status
		if(bounds == null)
			bounds = new Rect();
		if(this.m_ImageMinimumBounds.equals(bounds))
			return;
		this.m_ImageMinimumBounds.set(bounds);
		// Clearing the minimum bounds does not move the image.
		if(bounds.isEmpty())
			return;
		
		// update bounds
		if(!this.m_IsAnimating)
		{
			calculateAdjustedImageBounds(this.m_ImageBounds);
			setImageBounds(this.m_ImageAdjustedBounds, animation);
		}
		else
			this.m_PendingAdjustImageBoundsInfo = new AdjustImageBoundsInfo(animation);
	}
	
	
	/**
	 * Set padding of bounds to fit screen.
	 * @param left Left.
	 * @param top Top.
	 * @param right Right.
	 * @param bottom Bottom.
	 * @param animation Whether show animation or not.
	 * @return True if paddings can be set, otherwise False.
	 */
	public boolean setImagePaddings(int left, int top, int right, int bottom, boolean animation)
	{
		// set fields
		this.m_ImagePaddingLeft = left;
		this.m_ImagePaddingTop = top;
		this.m_ImagePaddingRight = right;
		this.m_ImagePaddingBottom = bottom;
		// Paddings are always stored. Without image and view sizes they are also queued, then
		// applied from layout, size or image changes.
		if(this.m_ImageWidth <= 0 || this.m_ImageHeight <= 0 || this.getWidth() <= 0 || this.getHeight() <= 0)
		{
			this.m_PendingAnimatedPaddingInfo = new AnimatedPaddingInfo(left, top, right, bottom);
			return false;
		}
		this.m_PendingAnimatedPaddingInfo = null;
		
		// update bounds
		this.calculateFitScreenImageBounds(this.m_ImageWidth, this.m_ImageHeight, getWidth(), getHeight());
		if(this.m_ImageBoundsType == BoundsType.FIT_SHORT_SIDE)
			this.setImageBounds(this.m_ImageFitScreenShortSideBounds, animation);
		
		// complete
		return true;
	}
	
	
	// Set rotation
	private void setImageRotation(float rotationDegree, float rotationPivotX, float rotationPivotY, boolean animation)
	{
		// cancel animation
		if(animation && this.m_RotationAnimator != null)
			this.m_RotationAnimator.cancel();
		
		// check animation
		if(animation)
		{
			// save original value
			float originalDegree = this.m_RotationDegree;
			float originalX = this.m_RotationPivotX;
			float originalY = this.m_RotationPivotY;
			
			// normalize angle
			final Ref<Float> degreeDiff = new SimpleRef<Float>(rotationDegree - originalDegree);
			// The rotation delta is normalised into (-180, 180] so the animator turns the short
			// way. For example, target 180 from -170 gives a delta of -10.
			if(degreeDiff.get() <= -180)
				degreeDiff.set(degreeDiff.get() + 360.0f);
			else if(degreeDiff.get() > 180)
				degreeDiff.set(degreeDiff.get() - 360.0f);
			
			// get pivot move distance
			final float diffX = rotationPivotX - originalX;
			final float diffY = rotationPivotY - originalY;
			
			// set target
			this.m_RotationDegreeAnimationTarget = rotationDegree;
			this.m_AnimateRotationScheduler.cancel();
			// create animation
			this.m_RotationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(DURATION_ROTATION_ANIMATION);
			this.m_RotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
			{
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) 
				{
					Object animatedValue = animation.getAnimatedValue();
					if(!(animatedValue instanceof Float))
						return;
					float fractionValue = (Float)animatedValue;
					
					// update degree
					ScaleImageView.this.m_RotationDegree = originalDegree + degreeDiff.get() * fractionValue;
					if(ScaleImageView.this.m_RotationDegree <= -180)
						ScaleImageView.this.m_RotationDegree += 360.0f;
					else if(ScaleImageView.this.m_RotationDegree > 180)
						ScaleImageView.this.m_RotationDegree -= 360.0f;
					
					// update pivot point
					ScaleImageView.this.m_RotationPivotX = originalX + diffX * fractionValue;
					ScaleImageView.this.m_RotationPivotY = originalY + diffY * fractionValue;
					invalidate();
				}
			});
			this.m_RotationAnimator.addListener(new Animator.AnimatorListener() 
			{
				
				@Override
				public void onAnimationCancel(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					// The animated sum may differ slightly from the target after float steps, so
					// the exact target degree is set on end. A cancel leaves the degree wherever
					// it stopped.
					ScaleImageView.this.m_RotationDegree = rotationDegree;
					invalidate();
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationStart(Animator animation) {}
			});
			
			// start animation
			this.m_RotationAnimator.start();
		}
		else
		{
			this.m_RotationDegree = rotationDegree;
			this.m_RotationDegreeAnimationTarget = rotationDegree;
			this.m_RotationPivotX = rotationPivotX;
			this.m_RotationPivotY = rotationPivotY;
			this.m_AnimateRotationScheduler.cancel();
			invalidate();
		}
	}
	
	
	/**
	 * Set maximum and minimum scale ratio.
	 * @param min Min ratio. (default is 0.4)
	 * @param max Max ratio. (default is 4.0)
	 */
	public void setImageScaleRatio(float min, float max)
	{
		// set size limit
		if(min < 0)
			min = DEFAULT_MIN_IMAGE_SCALE_RATIO;
		if(min > 1)
			min = 1;
		if(max == -1)
			max = DEFAULT_MAX_IMAGE_SCALE_RATIO;
		if(max < 1)
			max = 1;
		
		// update value
		this.m_MaxImageScaleRatio = max;
		this.m_MinImageScaleRatio = min;
		this.updateMaxMinImageScaledSize();
		
		// refresh content
		this.setImageBounds(this.m_ImageFitScreenShortSideBounds, false);
	}
	
	
	// Set image size
	private void setImageSize(int width, int height)
	{
		this.setImageSize(width, height, false);
	}
	
	private void setImageSize(int width, int height, boolean animation)
	{
		// check size
		if(width <= 0 || height <= 0)
			return;
		if(this.m_ImageWidth == width && this.m_ImageHeight == height)
			return;
		this.m_ImageWidth = width;
		this.m_ImageHeight = height;
		
		// update layout
		calculateFitScreenImageBounds(width, height, getWidth(), getHeight());
		calculateOriginalSizeImageBounds(getWidth(), getHeight());
		// Bounds are reapplied according to the current type, then forced to cover any minimum
		// bounds.
		setImageBounds(this.m_ImageBoundsType);
		if(!this.m_ImageMinimumBounds.isEmpty())
		{
			calculateFitMinimumBounds(this.m_ImageBounds);
			setImageBounds(this.m_ImageFitMinimumBounds, animation);
		}
		if(this.m_PendingAnimatedPaddingInfo != null)
			this.setImagePaddings(this.m_PendingAnimatedPaddingInfo.paddingLeft, this.m_PendingAnimatedPaddingInfo.paddingTop, 
					this.m_PendingAnimatedPaddingInfo.paddingRight, this.m_PendingAnimatedPaddingInfo.paddingBottom, true);
	}
	
	
	/**
	 * Scale image and move image bounds.
	 * @param factor Scale factor of original width and height.
	 * @param pivotX Offset X in screen of image.
	 * @param pivotY Offset Y in screen.
	 * @param moveX Move to X.
	 * @param moveY Move to Y.
	 * @param animation Whether show animation or not.
	 */
	public void setImageScaleAndMoveBy(float factor, float pivotX, float pivotY, float moveX, float moveY, boolean animation)
	{
		// check state
		if(!this.m_IsBoundsChangeEnabled)
			return;
		
		// calculate scaled size
		int width = Math.round((float)(this.m_ImageBounds.width()) * factor);
		int height = Math.round((float)(this.m_ImageBounds.height()) * factor);
		
		// check upper size limit
		if(this.m_MaxImageScaledWidth > 0 && this.m_MaxImageScaledHeight > 0 && 
				(width >= (this.m_MaxImageScaledWidth * SCALE_RATIO_UPPER_LIMIT) || height >= (this.m_MaxImageScaledHeight * SCALE_RATIO_UPPER_LIMIT)))
		{
			Log.w(TAG, "setImageScaleAndMoveBy() - over limit with (" + width + ", " + height + "), and the max size is (" + this.m_MaxImageScaledWidth + ", " + this.m_MaxImageScaledHeight + ")");
			factor = (float)(this.m_MaxImageScaledWidth * SCALE_RATIO_UPPER_LIMIT) / (float)(this.m_ImageBounds.width());
			width = this.m_MaxImageScaledWidth * SCALE_RATIO_UPPER_LIMIT;
			height = this.m_MaxImageScaledHeight * SCALE_RATIO_UPPER_LIMIT;
		}
		
		// check minimum size limit
		if(this.m_MinImageScaledWidth > 0 && this.m_MinImageScaledHeight > 0 && 
				(width <= (this.m_MinImageScaledWidth) || height <= (this.m_MinImageScaledHeight)))
		{
			factor = (float)(this.m_MinImageScaledWidth) / (float)(this.m_ImageBounds.width());
			width = this.m_MinImageScaledWidth;
			height = this.m_MinImageScaledHeight;
		}
		
		// calculate bounds
		int left = Math.round(pivotX - (pivotX - this.m_ImageBounds.left) * factor - moveX);
		int top = Math.round(pivotY - (pivotY - this.m_ImageBounds.top) * factor - moveY);
		int right = left + width;
		int bottom = top + height;
		// Animated calls are clamped first so the animation ends at a valid position. Live pinch
		// frames are left unclamped until onScaleEnd.
		if (animation)
		{
			calculateAdjustedImageBounds(left, top, right, bottom);
			left = this.m_ImageAdjustedBounds.left;
			top = this.m_ImageAdjustedBounds.top;
			right = this.m_ImageAdjustedBounds.right;
			bottom = this.m_ImageAdjustedBounds.bottom;
		}
		setImageBounds(left, top, right, bottom, animation);
	}
	
	
	/**
	 * Set gesture call-back.
	 * @param callback Gesture callback.
	 */
	public void setOnGestureCallback(GestureCallback callback)
	{
		this.m_GestureCallback = callback;
	}
	
	
	/**
	 * Set outer touch listener.
	 * @param listener Outer touch listener.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener listener)
	{
		this.m_OuterTouchListener = listener;
	}
	
	
	private void setTargetRotation(float targetDegree)
	{
		// check state
		float oldDegree = this.m_TargetRotationDegree;
		if (targetDegree == oldDegree)
			return;
		
		// update state
		this.m_TargetRotationDegree = targetDegree;
		
		// notify
		for (StateCallback callback : this.m_StateCallbacks)
			callback.onTargetRotationChanged(this, oldDegree, this.m_TargetRotationDegree);
	}
	
	
	// Update bounds of image
	private void updateImageBounds()
	{
		// check drawable
		if (this.m_ImageDrawable == null)
			return;
		
		// update state
		this.updateImageBoundsType();
		invalidate();
		
		// call back
		for(StateCallback callback : this.m_StateCallbacks)
		{
			callback.onBoundsChanged(this, this.m_ImageBounds.left, this.m_ImageBounds.top, this.m_ImageBounds.right, this.m_ImageBounds.bottom);
		}
	}
	
	
	// Update type of image bounds
	private void updateImageBoundsType()
	{
		// check type
		BoundsType type = BoundsType.CUSTOMIZED_BOUNDS;
		if(this.m_ImageBounds.equals(this.m_ImageFitScreenShortSideBounds))
			type = BoundsType.FIT_SHORT_SIDE;
		else if(this.m_ImageBounds.equals(this.m_ImageFitScreenLongSideBounds))
			type = BoundsType.FIT_LONG_SIDE;
		else if(this.m_ImageBounds.width() == this.m_ImageWidth && this.m_ImageBounds.height() == this.m_ImageHeight)
			type = BoundsType.ORIGINAL_SIZE;
		else
			type = BoundsType.CUSTOMIZED_BOUNDS;
		
		// check state
		BoundsType oldType = this.m_ImageBoundsType;
		if(oldType == type)
			return;
		
		// update state
		this.m_ImageBoundsType = type;
		for(StateCallback callback : this.m_StateCallbacks)
		{
			callback.onBoundsTypeChanged(this, oldType, type);
		}
	}
	
	
	// Calculate maximum scaled size
	private void updateMaxMinImageScaledSize()
	{
		// calculate size base and the extreme offset
		float maxWidth = this.m_ImageFitScreenShortSideBounds.width() * this.m_MaxImageScaleRatio;
		float maxHeight = this.m_ImageFitScreenShortSideBounds.height() * this.m_MaxImageScaleRatio;
		float scaleFactor;
		
		// first horizontal size is not bigger than view width
		boolean isAdjustedWidth = false;
		if(maxWidth < this.getWidth())
		{
			scaleFactor = (float)(this.getWidth()) / maxWidth;
			maxWidth = this.getWidth();
			maxHeight *= scaleFactor;
			isAdjustedWidth = true;
		}
		
		// secondly vertical size is not bigger than view height
		if(maxHeight < this.getHeight())
		{
			scaleFactor = (float)(this.getHeight()) / maxHeight;
			maxHeight = this.getHeight();
			maxWidth *= scaleFactor;
		}
		else if(!isAdjustedWidth && (maxWidth < this.m_ImageWidth || maxHeight < this.m_ImageHeight))
		{
			// limit maximum image size
			maxWidth = this.m_ImageWidth;
			maxHeight = this.m_ImageHeight;
		}
		
		// the extreme offset is not smaller than fit to screen bounds
		if(this.m_ImageFitScreenShortSideBounds.width() > maxWidth)
		{
			maxWidth = this.m_ImageFitScreenShortSideBounds.width();
			maxHeight = this.m_ImageFitScreenShortSideBounds.height();
		}
		
		// assign to member
		this.m_MaxImageScaledWidth = Math.round(maxWidth);
		this.m_MaxImageScaledHeight = Math.round(maxHeight);
		this.m_MinImageScaledWidth = Math.round((float)(this.m_ImageFitScreenShortSideBounds.width()) * this.m_MinImageScaleRatio);
		this.m_MinImageScaledHeight = Math.round((float)(this.m_ImageFitScreenShortSideBounds.height()) * this.m_MinImageScaleRatio);
	}
	
	
	/**
	 * Zoom image bounds by specified rectangles.
	 * @param fromRect Source rectangle. (ratio values on current image bounds)
	 * @param toRect Target rectangle. (ratio values on current image bounds)
	 * @param animation Whether show animation or not.
	 * @return Whether image bounds can be changed or not.
	 */
	public boolean zoom(RectF fromRect, RectF toRect, boolean animation)
	{
		// check state
		if(fromRect == null || toRect == null)
			return false;
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		if(viewWidth <= 0 || viewHeight <= 0)
			return false;
		
		// get source
		float width = fromRect.width() * this.m_ImageBounds.width();
		float height = fromRect.height() * this.m_ImageBounds.height();
		float left = this.m_ImageBounds.left + Math.round((float)(this.m_ImageBounds.width()) * fromRect.left);
		float top = this.m_ImageBounds.top + Math.round((float)(this.m_ImageBounds.height()) * fromRect.top);
		
		// get target
		float targetWidth = toRect.width() * this.m_ImageBounds.width();
		float targetHeight = toRect.height() * this.m_ImageBounds.height();
		float targetX = this.m_ImageBounds.left + (float)(this.m_ImageBounds.width()) * toRect.left;
		float targetY = this.m_ImageBounds.top + (float)(this.m_ImageBounds.height()) * toRect.top;
		
		// get parameters
		float pivotX = width / 2.0f + left;
		float pivotY = height / 2.0f + top;
		float moveX = targetX + targetWidth / 2.0f - pivotX;
		float moveY = targetY + targetHeight / 2.0f - pivotY;
		
		// zoom
		this.setImageScaleAndMoveBy(targetWidth / width, pivotX, pivotY, -moveX, -moveY, animation);
		return true;
	}
}
