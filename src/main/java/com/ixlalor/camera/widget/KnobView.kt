package com.ixlalor.camera.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.Range
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.R
import com.ixlalor.threading.Dispatcher

/**
 * Knob view.
 */
open class KnobView : View {

	/**
	 * Anchor class which contains an angle of anchor and drawable for drawing.
	 */
	open class Anchor(
		val drawable: Drawable?,
		val angle: Float,
		val tag: Any? = null,
		val marginInDp: Float = DEFAULT_ANCHOR_MARGIN_IN_DP,
		val drawScalesAfter: Boolean = true,
		val actionRangeFront: Float = Float.NaN,
		val actionRangeBack: Float = Float.NaN,
		val isMagnetic: Boolean = false,
		val isClickable: Boolean = true)

	/**
	 * Interface definition for a callback to be called when knob changes.
	 */
	abstract class OnKnobChangeListener {

		/**
		 * Called when anchor is clicked
		 * @param knobView Source view.
		 * @param anchorInfo Clicked anchor.
		 */
		open fun onAnchorClicked(knobView: KnobView, anchorInfo: AnchorInfo) {}

		/**
		 * Called when angle of KnobView changes.
		 * @param knobView Source view.
         * @param angle Current angle.
		 * @param currentInfo Current anchor information.
		 * @param previousInfo Previous anchor information.
		 * @param nextInfo Next anchor information.
		 */
		open fun onAngleChanged(knobView: KnobView, angle: Float, currentInfo: AnchorInfo?, previousInfo: AnchorInfo?, nextInfo: AnchorInfo?) {}
	}

	/**
	 * Anchor information.
	 * It stores the width, height information for not only drawing but also action range.
	 */
	class AnchorInfo(context: Context, val anchor: Anchor, radius: Float, rotation: Float, center: PointF) {

		/**
		 * Angle of anchor.
		 * This parameter inherits from [Anchor].
         * @see KnobView.Anchor
		 */
		val angle: Float

		/**
		 * Drawable of anchor.
		 * This parameter inherits from [Anchor].
         * @see KnobView.Anchor
		 */
		val drawable: Drawable?

		/**
		 * Tag of anchor.
		 * This parameter inherits from [Anchor].
         * @see KnobView.Anchor
		 */
		val tag: Any?

		/**
		 * Height of the anchor drawable.
		 */
		val height: Float?

		/**
		 * Width of the anchor drawable.
		 */
		val width: Float?

		/**
		 * Position of drawable.
		 */
		var drawablePosition = PointF()

		/**
		 * Rotation of drawable
		 */
		var drawableRotation = 0f

		/**
		 * Margin of anchor in pixel.
         * It's used for calculating draw range.
		 */
		private val marginInPixel: Float

		/**
		 * Draw range of anchor.
		 */
		val drawRange: Range<Float>

		/**
		 * Is it drawing scales after this anchor.
         * @see Anchor.drawScalesAfter
		 */
		val drawScalesAfter: Boolean

		/**
		 * Action range of anchor.
		 */
		var actionRange: Range<Float>

		/**
		 * Is [anchor] magnetic.
		 * @see KnobView.Anchor.isMagnetic
		 */
		val isMagnetic: Boolean

		/**
		 * Is [anchor] clickable.
		 * @see KnobView.Anchor.isClickable
		 */
		val isClickable: Boolean

		/**
		 * Initialize a new AnchorInfo.
		 * @param context Context.
		 * @param anchor Anchor.
		 * @param radius Radius of KnobView.
		 * @param rotation Rotation of KnobView.
		 * @param center Top center point for drawing the anchor drawable.
		 */
		init {
			this.angle = anchor.angle
			this.drawable = anchor.drawable
			this.tag = anchor.tag
			this.height = anchor.drawable?.intrinsicHeight?.toFloat()
			this.isClickable = anchor.isClickable
			this.isMagnetic = anchor.isMagnetic
			this.drawScalesAfter = anchor.drawScalesAfter
			// This converts dp to pixels using densityDpi / 160. For example, 10 dp at 320 dpi
			// gives 20 px.
			this.marginInPixel = anchor.marginInDp * (context.resources.displayMetrics.densityDpi / 160)
			this.width = anchor.drawable?.intrinsicWidth?.toFloat()
			val width = this.width
			val height = this.height
			if (drawable == null || width == null || height == null) {
				this.drawRange = Range(angle, angle)
				// A NaN action range falls back to the drawn extent, which is just the anchor
				// angle when there is nothing to draw.
				val actionRangeFront = if (anchor.actionRangeFront.isNaN()) angle else angle - anchor.actionRangeFront
				val actionRangeBack = if (anchor.actionRangeBack.isNaN()) angle else angle + anchor.actionRangeBack
				this.actionRange = Range(actionRangeFront, actionRangeBack)
			} else {
				// At 0° or 180° the drawable lies along the rim, so its width spans the arc. At
				// 90° or 270° it is turned sideways, so its height spans the arc.
				val drawableLen = if (rotation.toInt() % 180 == 0) width else height
				// The half angle is the angle subtended at the center by half the drawable plus
				// its margin, measured at the given radius. For example, a 40 px drawable, a 20 px
				// margin and a radius of 200 give atan((20 + 20) / 200) ≈ 11.3°, so the draw range
				// is angle ± 11.3°.
				val halfAngle = Math.toDegrees((Math.atan(Math.abs(((drawableLen / 2 + this.marginInPixel) / radius).toDouble()))).toDouble()).toFloat()
				this.drawRange = Range(angle - halfAngle, angle + halfAngle)
				val actionRangeFront = if (anchor.actionRangeFront.isNaN()) angle - halfAngle else angle - anchor.actionRangeFront
				val actionRangeBack = if (anchor.actionRangeBack.isNaN()) angle + halfAngle else angle + anchor.actionRangeBack
				this.actionRange = Range(actionRangeFront, actionRangeBack)

				// The bounds are placed around the top-center point so the drawable hangs inward
				// from the rim in the anchor's rotation. onDraw later counter-rotates the canvas
				// about that same point.
				if (rotation == 0f) {
					drawable.setBounds((center.x - width / 2f).toInt(), center.y.toInt(), (center.x + width / 2f).toInt(), (center.y + height).toInt())
				} else if (rotation == 270f) {
					drawable.setBounds(center.x.toInt(), (center.y - height / 2f).toInt(), (center.x + width).toInt(), (center.y + height / 2f).toInt())
				} else if (rotation == 90f) {
					drawable.setBounds((center.x - width).toInt(), (center.y - height / 2f).toInt(), center.x.toInt(), (center.y + height / 2f).toInt())
				} else {
					drawable.setBounds((center.x - width / 2f).toInt(), (center.y - height).toInt(), (center.x + width / 2f).toInt(), center.y.toInt())
				}
			}
		}

		override fun toString(): String {
			return "AnchorInfo - angle : $angle, " +
			       "draw range : $drawRange, " +
			       "action range : $actionRange, " +
			       "width : $width, " +
			       "height : $height, " +
			       "drawable position : $drawablePosition, " +
			       "drawable rotation : $drawableRotation"
		}
	}

	/**
	 * Listener of size animation.
	 */
	private inner class SizeAnimatorListener : AnimatorListenerAdapter() {

		override fun onAnimationStart(animation: Animator) {
			// Each expand or collapse adds a new listener without removing the old ones. Only the
			// listener stored in sizeAnimatorListener may act, so stale listeners from earlier
			// runs ignore these callbacks.
			if (sizeAnimatorListener !== this) {
				return
			}
			isShowAnchors = this@KnobView.isShowAnchorInSizeAnimation
			invalidate()
		}

		override fun onAnimationEnd(animation: Animator) {
			if (sizeAnimatorListener !== this) {
				return
			}
			isShowAnchors = true
			invalidate()
			// Any other state, such as one set by a touch, is left unchanged.
			state = when (state) {
				State.COLLAPSING -> State.COLLAPSED
				State.EXPANDING -> State.EXPANDED
				else -> return
			}
		}

		override fun onAnimationCancel(animation: Animator) {
			if (sizeAnimatorListener !== this) {
				return
			}
			isShowAnchors = true
			invalidate()
			state = when (state) {
				State.COLLAPSING -> State.COLLAPSED
				State.EXPANDING -> State.EXPANDED
				else -> return
			}
		}
	}

	/**
	 * For extending [View].
	 * @param context Context.
	 * @param attrs Attribute set.
	 */
	constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
		// set properties
		touchDownKnobAngle = currentAngle
		viewConfiguration = ViewConfiguration.get(context)

		// init attribute
		val colorKnob = context.getColor(R.color.knob_view_knob)
		val colorKnobBorder = context.getColor(R.color.knob_view_knob_border)
		val colorScale = context.getColor(R.color.knob_view_scale)

		// pre-defined fields
		knobPaint = Paint().also {
			it.style = Paint.Style.FILL
			it.color = colorKnob
			it.isAntiAlias = true
		}
		knobBorderPaint = Paint().also {
			it.style = Paint.Style.STROKE
			it.strokeWidth = 1.0f
			it.color = colorKnobBorder
			it.isAntiAlias = true
		}
		scalePaint = Paint().also {
			it.style = Paint.Style.STROKE
			it.strokeWidth = 2.0f
			it.color = colorScale
			it.isAntiAlias = true
		}
		rotateAnimator = ValueAnimator.ofFloat().setDuration(DURATION_OF_ROTATE_ANIMATION).also {
			it.interpolator = ANIMATION_INTERPOLATOR
			it.addUpdateListener {
				setCurrentAngleInternal(it.animatedValue as Float)
			}
			it.addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					this@KnobView.updateAnchorDrawableProperties()
				}

				override fun onAnimationCancel(animation: Animator) {
					this@KnobView.updateAnchorDrawableProperties()
				}
			})
		}
		sizeAnimator = ValueAnimator.ofFloat().setDuration(DURATION_OF_SIZE_ANIMATION).also {
			it.interpolator = ANIMATION_INTERPOLATOR
			it.addUpdateListener {
				setCurrentKnobRadius(it.animatedValue as Float)
				invalidate()
			}
			z
        }

		// get properties
		val attrIds = intArrayOf(
			R.attr.knobAnchorTopPadding,
			R.attr.knobAngle,
			R.attr.knobColor,
			R.attr.knobBorderColor,
			R.attr.knobMaxAngle,
			R.attr.knobScaleAngleInterval,
			R.attr.knobScaleColor,
			R.attr.knobScaleLength,
			R.attr.knobScalePadding)
		context.theme?.obtainStyledAttributes(attrs, attrIds, 0, 0)?.let {
			try {
				anchorTopPadding = it.getDimension(0, DEFAULT_SCALE_PADDING_IN_PIXEL)
				currentAngle = it.getFloat(1, DEFAULT_INITIAL_ANGLE)
				knobPaint.color = it.getColor(2, colorKnob)
				knobBorderPaint.color = it.getColor(3, colorKnobBorder)
				maxAngle = it.getFloat(4, DEFAULT_MAX_ANGLE)
				scaleAngleInterval = it.getFloat(5, DEFAULT_SCALE_ANGLE_INTERVAL)
				scalePaint.color = it.getColor(6, colorScale)
				scaleLength = it.getDimension(7, DEFAULT_SCALE_LENGTH_IN_PIXEL)
				scalePadding = it.getDimension(8, DEFAULT_SCALE_PADDING_IN_PIXEL)
			} finally {
				it.recycle()
			}
		}
	}

	companion object {
		/**
		 * Logging tag.
		 */
		private const val TAG = "KnobView"
		/**
		 * Default anchor margin in dp.
		 */
		private const val DEFAULT_ANCHOR_MARGIN_IN_DP = 10f
		/**
		 * Default angle interval between scales in degree.
		 */
		private const val DEFAULT_SCALE_ANGLE_INTERVAL = 1f
		/**
		 * Default length of scales in pixel.
		 */
		private const val DEFAULT_SCALE_LENGTH_IN_PIXEL = 18f
		/**
		 * Default padding of scales in pixel.
		 */
		private const val DEFAULT_SCALE_PADDING_IN_PIXEL = 33f
		/**
		 * Default initial angle of knob in degree.
		 */
		private const val DEFAULT_INITIAL_ANGLE = 0f
		/**
		 * Default maximum angle of knob in degree.
		 */
		private const val DEFAULT_MAX_ANGLE = 180f
		/**
		 * Duration of rotating animation in milliseconds.
		 */
		private const val DURATION_OF_ROTATE_ANIMATION = 400L
		/**
		 * Duration of size animation in milliseconds.
		 */
		private const val DURATION_OF_SIZE_ANIMATION = 300L
		/**
		 * Duration of magnetic rotating animation in milliseconds.
		 */
		private const val DURATION_OF_MAGNETIC_ROTATE_ANIMATION = 100L
		/**
		 * Distance to center in pixel used for checking whether pointer is too
		 * close to center of knob or not.
		 */
		private const val THRESHOLD_DISTANCE_TO_CENTER = 50f
		/**
		 * [DecelerateInterpolator] for animation.
		 */
		private val ANIMATION_INTERPOLATOR = DecelerateInterpolator(2f)
		/**
		 * Drawable state of selected.
		 */
		private val DRAWABLE_STATE_SELECTED = intArrayOf(android.R.attr.state_selected)
		/**
		 * Empty drawable state.
		 */
		private val DRAWABLE_STATE_NONE = intArrayOf()
	}

	/**
	 * Called when angle of knob is changed.
	 * @param angle Angle.
	 * @param currentInfo Current anchor information.
	 * @param previousInfo Previous anchor information.
	 * @param nextInfo Next anchor information.
	 * @see OnKnobChangeListener.onAngleChanged
	 */
	@AccessOnDependencyThread
	protected open fun onAngleChanged(angle: Float, currentInfo: AnchorInfo?, previousInfo: AnchorInfo?, nextInfo: AnchorInfo?) {
		// This is also invoked for animated rotations, once per animation frame that changes the
		// angle.
		this.onKnobChangeListener?.onAngleChanged(this, angle, currentInfo, previousInfo, nextInfo)
	}

	/**
	 * Called when anchor is clicked
	 */
	@AccessOnDependencyThread
	protected open fun onAnchorClicked(anchorInfo: AnchorInfo) {
		this.onKnobChangeListener?.onAnchorClicked( this, anchorInfo)
	}

	/**
	 * Called when angle of scale of KnobView is changing.
	 *
	 * If no valid anchor information found, default implementation will
	 * return original [angle].
	 * Derived class should override this method when particular
	 * implementation is required.
	 * @param angle Angle calculated based on scale's angle.
	 * @return Angle to update.
	 * @see OnKnobChangeListener
	 */
	@AccessOnDependencyThread
	protected open fun onEvaluateMagneticAngle(angle: Float): Float {
		for (anchor in anchorInfoList) {
			if (anchor.isMagnetic && anchor.actionRange.contains(currentAngle)) {
				return anchor.angle
			}
		}

		return angle
	}

	/**
	 * Add an anchor.
	 * @param anchor Anchor to add.
	 * @see Anchor
	 */
	open fun addAnchor(anchor: Anchor) {
		// The callback lets animated drawables redraw this view. Their frames are scheduled on the
		// current Dispatcher's handler, keyed by the drawable.
		anchor.drawable?.callback = drawableCallback
		anchorSet.add(anchor)
		updateAnchorInfo()
	}

	/**
	 * Add anchors.
	 * @param anchors Collection of anchors to add.
	 * @see Anchor
	 */
	open fun addAnchors(anchors: Collection<Anchor>) {
		anchors.forEach {
			it.drawable?.callback = drawableCallback
		}
		anchorSet.addAll(anchors)
		updateAnchorInfo()
	}

	/**
	 * Remove all anchors.
	 */
	open fun clearAnchors() {
		if (anchorSet.isEmpty()) {
			return
		}
		anchorSet.clear()
		updateAnchorInfo()
	}

	/**
	 * List of anchor information sorted by angle.
	 */
	val anchorInfoList = ArrayList<AnchorInfo>()

	// Fields
	private val anchorInfoDrawList = ArrayList<AnchorInfo>()
	private val anchorSet = HashSet<Anchor>()
	var anchorTopPadding = DEFAULT_SCALE_PADDING_IN_PIXEL.toFloat()
	var anchorRotation: Rotation = Rotation.PORTRAIT
		set(value) {
			field = value
			val oldAngle = anchorRotationAngle
			val newAngle  = when (value) {
				Rotation.PORTRAIT -> 0f
				Rotation.LANDSCAPE -> 270f
				Rotation.INVERSE_LANDSCAPE -> 90f
				Rotation.INVERSE_PORTRAIT -> 180f
			}
			anchorRotationAngle = newAngle
			// Anchor geometry depends on the rotation, so it is rebuilt only when the rotation
			// angle actually changes.
			if (newAngle != oldAngle) {
				updateAnchorInfo()
				invalidate()
			}
		}
	private var anchorRotationAngle = 0f
	private val drawableCallback = object: Drawable.Callback {
		override fun unscheduleDrawable(who: Drawable, what: Runnable) {
			Dispatcher.current.handler.removeCallbacks(what, who)
		}
		override fun invalidateDrawable(who: Drawable) = this@KnobView.invalidate()
		override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
			Dispatcher.current.handler.postDelayed(what, who, time)
		}
	}
    private val drawTopCenterPoint = PointF()
	private var isShowAnchors = true
	private var isShowAnchorInSizeAnimation = false
	private val knobCenter = PointF()
	var maxAngle = DEFAULT_MAX_ANGLE
		set(value) {
			// Values outside (0, 360] are logged and ignored, keeping the previous maximum.
			if (value <= 0f || value > 360f) {
				Log.d(TAG, "setMaxAngle() - Angle $value is not available")
			} else {
				field = value
			}
		}
	/**
	 * Expand KnobView.
	 * @param animation Whether it's in animarion.
	 * @param showAnchor Whether to show anchor during animation.
	 */
	fun expand(animation: Boolean = true, showAnchor: Boolean = true) {
		if (this.state ==  State.EXPANDED) {
			return
		}
		this.isExpanded = true
		this.isShowAnchorInSizeAnimation = showAnchor
		this.state = State.EXPANDING
		// This is cleared before cancel() so that the cancel callback of the previous listener is
		// ignored and cannot overwrite the state set just above.
		sizeAnimatorListener = null
		if (this.rotateAnimator.isStarted) {
			this.rotateAnimator.cancel()
		}
		if (this.sizeAnimator.isStarted) {
			this.sizeAnimator.cancel()
		}

		if (animation) {
			this.sizeAnimator.setFloatValues(this.currentKnobRadius, this.knobRadius)
			this.sizeAnimatorListener = SizeAnimatorListener().also {
				this.sizeAnimator.addListener(it)
			}
			this.sizeAnimator.start()
		} else {
			this.setCurrentKnobRadius(this.knobRadius)
			this.invalidate()
			this.state = State.EXPANDED
		}
	}

	/**
	 * Collapse KnobView.
	 * @param animation Whether it's in animarion.
	 * @param showAnchor Whether to show anchor during animation.
	 */
	fun collapse(animation: Boolean = true, showAnchor: Boolean = true) {
		if (this.state ==  State.COLLAPSED) {
			return
		}
		this.isExpanded = false
		this.isShowAnchorInSizeAnimation = showAnchor
		this.state = State.COLLAPSING
		sizeAnimatorListener = null
		if (this.rotateAnimator.isStarted) {
			this.rotateAnimator.cancel()
		}
		if (this.sizeAnimator.isStarted) {
			this.sizeAnimator.cancel()
		}

		if (animation) {
			// The collapsed radius is knobRadius minus the view height. setCurrentKnobRadius maps
			// this value to a progress of 0.
			this.sizeAnimator.setFloatValues(this.currentKnobRadius, this.knobRadius - this.height)
			this.sizeAnimatorListener = SizeAnimatorListener().also {
				this.sizeAnimator.addListener(it)
			}
			this.sizeAnimator.start()
		} else {
			this.setCurrentKnobRadius(this.knobRadius - this.height)
			this.invalidate()
			this.state = State.COLLAPSED
		}
	}
	var angle: Float
		get() = currentAngle
		set(value) {
			// Programmatic angle changes are ignored while a finger is dragging the knob.
			if (this.activePointerId >= 0) {
				Log.w(TAG, "setCurrentAngle() - Knob is in touch, cancel setting angle")
				return
			}
			setCurrentAngleInternal(value)
		}
	private var currentAngle = DEFAULT_INITIAL_ANGLE
	private var currentKnobRadius: Float = 0f
	private var activePointerId = -1
	/**
	 * Whether KnobView is expanded or expanding.
	 * @see expand()
	 * @see collapse()
	 */
	var isExpanded = true
		private set
	@ThreadSafe
	var state: State = State.EXPANDED
		private set(value) {
			val oldValue = field
			field = value
			Log.d(TAG, "State : $oldValue -> $value")
			this.stateChangedListener?.invoke(this, oldValue, value)
		}
	var expendingProgress: Float = 0f
		private set(value) {
			if (value.isNaN()) {
				return
			}
			val newValue = Math.max(0f, Math.min(1f, value)).let {
				when {
					// Values within 0.00001 of either end snap exactly to 0 or 1, so the equality
					// checks below work at the ends.
					Math.abs(it) < 0.00001f -> 0f
					Math.abs(it - 1) < 0.00001f -> 1f
					else -> it
				}
			}
			// The listener is notified only on a real change. At the ends an exact match is
			// required, elsewhere a tiny difference counts as no change.
			if (when {
					field == 0f -> newValue == 0f
					field == 1f -> newValue == 1f
					else -> (Math.abs(field - newValue) < 0.00001f)
				}) {
				return
			}
			field = newValue
			onExpendingProgressChangedListener?.invoke(this, newValue)
        }
	private var isClick = false
	private val knobPaint: Paint
	private val knobBorderPaint: Paint
	private var knobRadius = 0f
	/**
	 * Get/Set color of knob.
	 */
	var knobColor: Int
		get() { return knobPaint.color }
		set(value) {
			knobPaint.color = value
			invalidate()
		}
	/**
	 * Get/Set color of knob's border.
	 */
	var knobBorderColor: Int
		get() { return knobBorderPaint.color }
		set(value) {
			knobBorderPaint.color = value
			invalidate()
		}
	/**
	 * Get/Set angle interval of scale.
	 */
	var scaleAngleInterval = DEFAULT_SCALE_ANGLE_INTERVAL
	/**
	 * Get/Set length of scale, in pixel.
	 */
	var scaleLength = DEFAULT_SCALE_LENGTH_IN_PIXEL
	/**
	 * Get/Set padding of scale, in pixel.
	 */
	var scalePadding = DEFAULT_SCALE_PADDING_IN_PIXEL
	private val scalePaint: Paint
	/**
	 * Listener of the current knob size animation.
	 */
	private var sizeAnimatorListener: SizeAnimatorListener? = null
	private val rotateAnimator: ValueAnimator
	private val sizeAnimator: ValueAnimator
	private val touchDownPoint = PointF()
	// Knob angle when touch down.
	private var touchDownKnobAngle = 0f
	private var touchDownTouchAngle = 0f
	private val viewConfiguration: ViewConfiguration

	/**
	 * Called when size of view changes.
	 * @param w New width.
	 * @param h New height.
	 * @param oldw Old width.
	 * @param oldh Old height.
	 */
	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		knobCenter.x = w / 2f
		// The center is placed so the circle passes through the top middle of the view and both
		// bottom corners. With radius r, the constraint (w/2)² + (h − r)² = r² gives r = (w²/4 +
		// h²) / 2h. For example, w = 400 and h = 100 give (40000 + 10000) / 200 = 250, so the
		// center sits 250 px down and the radius is 250.
		knobCenter.y = ((w.toFloat() * w / 4 + h.toFloat() * h) / 2 / h.toFloat())
		this.knobRadius = this.knobCenter.y

		// update current knob radius
		this.setCurrentKnobRadius(if (this.isExpanded) this.knobRadius else 0f)

		// update draw top center point
		drawTopCenterPoint.x = knobCenter.x
		drawTopCenterPoint.y = anchorTopPadding
		updateAnchorInfo()
	}

	/**
	 * Called when the [current knob radius][currentKnobRadius] changed.
	 */
	private fun setCurrentKnobRadius(value: Float) {
		this.currentKnobRadius = value
		this.expendingProgress = when (this.state) {
			State.EXPANDED, State.ROTATING -> 1f
			State.COLLAPSED -> 0f
			else -> Math.max(0f, Math.min(1f, (value - (this.knobRadius - this.height)) / this.height))
		}
	}

	@AccessOnDependencyThread
	override fun onDraw(canvas: Canvas) {
		// Scaling about the knob center shrinks the whole knob, including its scales and anchors,
		// during size animation.
		val scaleRate = this.currentKnobRadius / this.knobRadius
		canvas.scale(scaleRate, scaleRate, knobCenter.x, knobCenter.y)

		// draw knob
		canvas.drawCircle(this.knobCenter.x, knobCenter.y, this.knobRadius, this.knobPaint)
		canvas.drawCircle(this.knobCenter.x, knobCenter.y, this.knobRadius, this.knobBorderPaint)

		// draw scales
		var angle = 0f
		// Rotating by the negative current angle brings the selected angle to the top. Ticks are
		// then always drawn at the top, and the canvas is rotated by one interval after each.
		canvas.rotate(-this.currentAngle, knobCenter.x, knobCenter.y)
		var drawScale = true
		for (anchor in anchorInfoDrawList) {
			// Ticks stop at the lower bound of each anchor's draw range, leaving a gap where the
			// anchor drawable goes.
			while (drawScale && angle < anchor.drawRange.lower) {
				canvas.drawLine(knobCenter.x, scalePadding, knobCenter.x, scalePadding + scaleLength, scalePaint)
				canvas.rotate(scaleAngleInterval, knobCenter.x, knobCenter.y)
				angle += scaleAngleInterval
			}
			if (anchor.drawable != null) {
				// The canvas only reaches the last tick position, so it is turned the remaining
				// amount to the exact anchor angle.
				canvas.rotate(anchor.angle - angle, knobCenter.x, knobCenter.y)
				// draw anchor here
				if (this.isShowAnchors) {
					if (anchor.angle.isCloseTo(this.currentAngle,  0.001f)
						&& state != State.ROTATING) {
						anchor.drawable.setState(DRAWABLE_STATE_SELECTED)
					} else {
						anchor.drawable.setState(DRAWABLE_STATE_NONE)
					}
                    // This counter-rotates about the top-center point so the anchor icon follows
                    // the device rotation rather than the knob.
                    canvas.rotate(-anchorRotationAngle, drawTopCenterPoint.x, drawTopCenterPoint.y)
					anchor.drawable.draw(canvas)
                    canvas.rotate(anchorRotationAngle, drawTopCenterPoint.x, drawTopCenterPoint.y)
				}
				// The canvas advances to the upper edge of the draw range, so ticks resume after
				// the anchor's gap. Whether they resume at all is decided by drawScalesAfter.
				canvas.rotate(anchor.drawRange.upper - anchor.angle, knobCenter.x, knobCenter.y)
				angle = anchor.drawRange.upper
				drawScale = anchor.drawScalesAfter
			}
		}
		// Any remaining ticks are drawn up to maxAngle.
		while (drawScale && angle < this.maxAngle) {
			canvas.drawLine(knobCenter.x, scalePadding, knobCenter.x, scalePadding + scaleLength, scalePaint)
			canvas.rotate(scaleAngleInterval, knobCenter.x, knobCenter.y)
			angle += scaleAngleInterval
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		// check event
		event ?: return false

		// check state
		when (this.state) {
			// While the knob is not fully expanded, an active drag is ended forcibly and no
			// touches are consumed.
			State.COLLAPSED, State.EXPANDING, State.COLLAPSING -> {
				if (this.activePointerId >= 0) {
					this.onTouchActionUp(event, true)
				}
				return false
			}
			else -> {}
        }

		// handle touch event
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> this.onTouchActionDown(event)
			MotionEvent.ACTION_MOVE -> this.onTouchActionMove(event)
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> this.onTouchActionUp(event, false)
			MotionEvent.ACTION_POINTER_DOWN -> this.onTouchActionDown(event)
			MotionEvent.ACTION_UP -> this.onTouchActionUp(event, false)
		}
		super.onTouchEvent(event)
		return true
	}

	private fun onTouchActionDown(event: MotionEvent) {
		// check touch state
		if (this.activePointerId >= 0) {
			return
		}

		// set pointer ID
		this.activePointerId = event.actionIndex

		// stop rotate animation to set touch down angle
		if (rotateAnimator.isStarted) {
			rotateAnimator.cancel()
		}

		// get position of pointer
		val px = event.getX(this.activePointerId)
		val py = event.getY(this.activePointerId)
		this.touchDownKnobAngle = currentAngle
		this.touchDownTouchAngle = calculateAngle(px, py)
		this.touchDownPoint.x = px
		this.touchDownPoint.y = py
		this.isClick = false
		// The knob angle under the finger is the current knob rotation plus the finger's angle
		// from the top.
		val angle = this.touchDownKnobAngle + this.touchDownTouchAngle
		for (anchor in this.anchorInfoList) {
			if (!anchor.isClickable) {
				continue
			}
			if (anchor.actionRange.contains(angle) || anchor.drawRange.contains(angle)) {
				this.isClick = true
				break
			}
		}

		// set state
		this.state = State.ROTATING
	}

	private fun onTouchActionMove(event: MotionEvent) {
		// check pointer
		if (this.activePointerId < 0 || event.actionIndex != this.activePointerId) {
			return
		}

		// get position of pointer
		val px = event.getX(this.activePointerId)
        val py = event.getY(this.activePointerId)
        // Near the center a small finger movement swings the angle wildly, so the drag is ended
        // instead.
        if (PointF.length(this.knobCenter.x - px, this.knobCenter.y - py) < THRESHOLD_DISTANCE_TO_CENTER) {
            Log.w(TAG, "Too close to center, cancel touch")
            this.onTouchActionUp(event, false)
            return
        }

		// update click
		val touchSlop = viewConfiguration.scaledTouchSlop
		// A press counts as a click only while every move stays within the touch slop.
		this.isClick = this.isClick && Math.abs(this.touchDownPoint.x - px) < touchSlop && Math.abs(this.touchDownPoint.y - py) < touchSlop

		// update angle
		val currentTouchAngle = calculateAngle(px, py)
		// The knob angle moves opposite to the touch angle. Since the canvas is drawn rotated by
		// −currentAngle, this makes the scales follow the finger.
		val baseAngle = this.touchDownKnobAngle + (this.touchDownTouchAngle - currentTouchAngle)
		this.setCurrentAngleInternal(baseAngle)
	}

	private fun onTouchActionUp(event: MotionEvent, forceStop: Boolean) {
		// check pointer
		if (forceStop || this.activePointerId >= 0 && event.actionIndex == this.activePointerId) {} else {
			return
		}

		// update angle
		val px = event.getX(this.activePointerId)
		val py = event.getY(this.activePointerId)
		// The pointer is released before smoothRotateTo, which refuses to run while a pointer is
		// active.
		this.activePointerId = -1
		if (this.isClick) {
			// The click target is resolved from the touch-down angle, not the release point,
			// matching the test made on touch down.
			val angle = this.touchDownKnobAngle + this.touchDownTouchAngle
			var anchor: AnchorInfo? = null
			for (item in this.anchorInfoList) {
				if (!item.isClickable) {
					continue
				}
				if (item.actionRange.contains(angle) || item.drawRange.contains(angle)) {
					anchor = item
					break
				}
			}
			if (anchor != null) {
				this.onAnchorClicked(anchor)
				this.smoothRotateTo(anchor.angle)
			}
		} else {
			val currentTouchAngle = calculateAngle(px, py)
			val newAngle = this.touchDownKnobAngle + (this.touchDownTouchAngle - currentTouchAngle)
			// When released inside a magnetic anchor's action range, the knob snaps to that
			// anchor.
			val magneticAngle = this.onEvaluateMagneticAngle(newAngle)
			this.smoothRotateTo(magneticAngle)
			this.updateAnchorDrawableProperties()
		}

		// update state
		if (this.state == State.ROTATING) {
			this.state = State.EXPANDED
		}
	}

	fun smoothRotateTo(angle: Float): Boolean {
		// check pointer
		if (this.activePointerId >= 0) {
			Log.w(TAG, "setCurrentAngle() - Knob is in touch, cancel setting angle")
			return false
		}

		// do animation
		if (this.rotateAnimator.isStarted) {
			this.rotateAnimator.cancel()
		}
		this.rotateAnimator.duration = DURATION_OF_ROTATE_ANIMATION
		this.rotateAnimator.setFloatValues(this.currentAngle, angle)
		this.rotateAnimator.start()
        return true
    }

	/**
	 * This is an internal method to avoid setting angle in animation.
	 * Note that it makes sure [currentAngle] will be set not greater
	 * than [maxAngle].
	 */
	private fun setCurrentAngleInternal(angle: Float) {
		// update properties
		var angleToSet = angle % 360f
		if (angleToSet < 0) {
			angleToSet += 360f
		}
		val maxAngle = this.maxAngle
        if (angleToSet > maxAngle) {
            // An angle past maxAngle snaps to whichever end the knob is nearer. With maxAngle 180,
            // a current angle of 170 snaps to 180, while a current angle of 5 snaps to 0. Dragging
            // below 0, such as to 350 after wrapping, therefore lands on 0.
            angleToSet = if (this.currentAngle < maxAngle - this.currentAngle) {
                0f
            } else {
                maxAngle
			}
        }
		// An unchanged angle still triggers a redraw but no listener call.
		if (approximatelyEqual(this.currentAngle, angleToSet)) {
			invalidate()
			return
		}
		this.currentAngle = angleToSet
		var currentAnchorInfo: AnchorInfo? = null
		var previousAnchorInfo: AnchorInfo? = null
		var nextAnchorInfo: AnchorInfo? = null
		var isStopped = false
		// anchorInfoList is sorted by angle. The first anchor that matches or lies past the
		// current angle determines current and next, and every anchor before it ends up as
		// previous.
		for (index in 0 until anchorInfoList.size) {
			val anchor = anchorInfoList[index]
			if (approximatelyEqual(this.currentAngle, anchor.angle) || anchor.actionRange.contains(this.currentAngle)) {
				currentAnchorInfo = anchor
				if (index + 1 < anchorInfoList.size) {
					nextAnchorInfo = anchorInfoList[index + 1]
				}
				isStopped = true
				break
			} else if (this.currentAngle < anchor.angle) {
				nextAnchorInfo = anchor
				isStopped = true
				break
			}
			previousAnchorInfo = anchor
		}
		// past all anchors, the last anchor is reported as current one
		if (!isStopped) {
			currentAnchorInfo = previousAnchorInfo
		}

		this.onAngleChanged(this.currentAngle, currentAnchorInfo, previousAnchorInfo, nextAnchorInfo)
		invalidate()
	}

	/**
	 * Calculate angle from position of touch event based on current center
	 * position of KnobView.
	 * @param x X-coordinate of touch event.
	 * @param y Y-coordinate of touch event.
	 * @return Angle.
	 */
	private fun calculateAngle(x: Float, y: Float): Float {
		// atan2(dx, −dy) measures degrees clockwise from straight up, in the range −180..180. For
		// example, a touch directly to the right of the center gives 90.
		return Math.toDegrees(Math.atan2((x - this.knobCenter.x).toDouble(), (-(y - this.knobCenter.y)).toDouble())).toFloat()
	}

	private fun updateAnchorInfo() {
		// store anchors
		this.anchorInfoList.clear()
		this.anchorInfoDrawList.clear()
		for (anchor in this.anchorSet) {
			// get data of anchor
			val originPoint = this.knobRadius - scalePadding - this.scaleLength / 2

			// add anchor info into list
			val anchorInfo = AnchorInfo(this.context, anchor, originPoint, anchorRotationAngle, drawTopCenterPoint)
			this.anchorInfoList.add(anchorInfo)
			this.anchorInfoDrawList.add(anchorInfo)
		}

		// sort lists based on angle and lower bound of draw range
		this.anchorInfoList.sortWith(kotlin.Comparator { lhs, rhs -> lhs.angle.compareTo(rhs.angle) })
		// The draw list is ordered by the start of each draw range, so onDraw can walk around the
		// knob in one increasing pass.
		this.anchorInfoDrawList.sortWith(kotlin.Comparator { lhs, rhs -> lhs.drawRange.lower.compareTo(rhs.drawRange.lower) })

		// Positions depend on the current angle, so they are recomputed whenever the list is
		// rebuilt.
		this.updateAnchorDrawableProperties()
		invalidate()
	}

	fun updateAnchorDrawableProperties() {
		for (anchor in this.anchorInfoList) {
			if (anchor.height == null || anchor.width == null) {
				continue
			}
			// At 0° or 180° the radial extent is the height, at 90° or 270° it is the width. Half
			// of it is taken so the center of the drawable sits just inside the scale padding.
			val drawableAxis = if (anchorRotationAngle.toInt() % 180 == 0) anchor.height else anchor.width
			val originPoint = this.knobRadius - scalePadding - drawableAxis / 2

			// update draw position of drawable
			val rad = Math.toRadians(this.currentAngle - anchor.angle.toDouble()).toFloat()
			anchor.drawablePosition.x = this.knobCenter.x + (originPoint * Math.cos(rad.toDouble())).toFloat()
			anchor.drawablePosition.y = this.knobCenter.y - (originPoint * Math.sin(rad.toDouble())).toFloat()
			anchor.drawableRotation = (this.currentAngle - anchor.angle)
		}
	}

	/**
	 * Listener for changes of expending progress.
	 */
	@AccessOnDependencyThread
	@Suppress("unused")
	var onExpendingProgressChangedListener: ((KnobView, Float) -> Unit)? = null
	var onKnobChangeListener: OnKnobChangeListener? = null
	/**
	 * Listener for changes of state of KnobView.
	 */
	@AccessOnDependencyThread
	var stateChangedListener: ((KnobView, State, State) -> Unit)? = null

	/**
	 * Check whether angle are approximately equal.
	 * @param angle1 Angle 1.
	 * @param angle2 Angle 2.
	 * @return Whether angle are approximately equal or not.
	 */
	private fun approximatelyEqual(angle1: Float, angle2: Float): Boolean {
		return Math.abs(angle1 - angle2) < 0.00001f
    }

    /**
	 * Change state of KnobView.
	 */
	enum class State {
		/**
		 * Collapsed.
		 */
		COLLAPSED,
		/**
		 * On collapsing and will change to [COLLAPSED] if no interruption into changes state.
		 */
		COLLAPSING,
		/**
		 * Expanded.
		 */
		EXPANDED,
		/**
		 * On expanding and will change to [EXPANDED] if no interruption into changes state.
		 */
		EXPANDING,
		/**
		 * Rotating.
		 */
		ROTATING,
	}
}
