package com.ixlalor.camera.drawable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.WindowManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.R
import com.ixlalor.drawable.ShadowDrawable
import com.ixlalor.drawable.ShadowTextDrawable
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.UniqueDispatcherOperation
import kotlin.math.roundToInt

/**
 * Base class for watermark drawables.
 */
abstract class WatermarkDrawable(context: Context): Drawable() {

    companion object {

        /**
         * Tag for logging.
         */
        private val TAG = WatermarkDrawable::class.java.simpleName

        /**
         * Shared by all instances and filled once from the first context, in init.
         */
        private var DEVICE_SCREEN_WIDTH = Float.NaN

        fun createDrawable(context: Context, maxLensCounts: Int): OnePlusWatermarkDrawable {
            return OnePlusWatermarkDrawable(context, maxLensCounts)
        }
    }

    protected val watermarkDrawables = HashSet<Drawable>()

    protected var baseWatermarkHeight = 0
    protected var subtitle: String? = null
    protected var customNameText: String? = null
    protected val customNamePrefix: String
    private val setupDrawableOperation: UniqueDispatcherOperation

    /**
     * Draw watermark at the bottom of given image.
     *
     * @param image Target image.
     * @return True if watermark is drawn.
     */
    @AccessOnDependencyThread
    fun apply(image: Bitmap?): Boolean {
        if (image != null) {
            // The drawable setup is queued on the dispatcher at construction. It runs here
            // synchronously if it has not run yet, so drawing never uses unbuilt drawables.
            this.setupDrawableOperation.invokeIfScheduled()
            val canvas = Canvas(image)
            // Sizes are defined against a 1080-pixel short edge. A 3000x4000 image gives a ratio
            // of about 2.78.
            val scaleRatio = minOf(image.width, image.height) / 1080.0F
            val watermarkHeight = (this.baseWatermarkHeight * scaleRatio).roundToInt()

            this.setBounds(0, image.height - watermarkHeight, image.width, image.height)
            this.draw(canvas, scaleRatio)
            return true
        }
        return false
    }

    /**
     * Set up watermark drawables.
     */
    @AccessOnDependencyThread
    abstract fun setupDrawables(context: Context)

    /**
     * Format time to date format.
     */
    @AccessOnDependencyThread
    protected abstract fun formatTimeToDateText(time: Long)

    /**
     * Calculate watermark bounds.
     *
     * @param containerWidth  Container width.
     * @param containerHeight Container height.
     * @param output          Rectangle for watermark bounds.
     */
    @AccessOnDependencyThread
    fun calculateWatermarkBounds(containerWidth: Int, containerHeight: Int, output: Rect? = null): Rect {
        val watermarkBounds = output ?: Rect()
        val scaleRatio = minOf(containerWidth, containerHeight) / 1080.0F
        // Rounded down to an even height, so a height of 101 becomes 100. This matches the height
        // used by createWatermarkBitmap.
        val watermarkHeight = (this.baseWatermarkHeight * scaleRatio).roundToInt() / 2 * 2
        watermarkBounds.set(0, containerHeight - watermarkHeight, containerWidth, containerHeight)
        return watermarkBounds
    }

    /**
     * Draw watermark.
     *
     * @param canvas Target Canvas instance.
     * @param ratio  Scaling ratio of watermark base on capture size
     * (minimum value of capture size width and height).
     */
    @AccessOnDependencyThread
    protected abstract fun draw(canvas: Canvas, ratio: Float)


    /**
     * Create text drawable use shadow style.
     *
     * @return New text drawable instance.
     */
    @AccessOnDependencyThread
    protected fun createShadowTextDrawable(): ShadowTextDrawable {
        val shadowTextDrawable = ShadowTextDrawable()
        this.watermarkDrawables.add(shadowTextDrawable)
        return shadowTextDrawable
    }

    /**
     * Create drawable use shadow style.
     *
     * @return New drawable instance.
     */
    @AccessOnDependencyThread
    protected fun createShadowDrawable(context: Context, drawableResId: Int, shadowStyleResId: Int): ShadowDrawable {
        val shadowDrawable = ShadowDrawable(context, drawableResId, shadowStyleResId)
        this.watermarkDrawables.add(shadowDrawable)
        return shadowDrawable
    }

    /**
     * Create watermark bitmap for input container size.
     *
     * @param containerWidth  Container width.
     * @param containerHeight Container height.
     * @return Bitmap or null if watermark bitmap can't be created.
     */
    @AccessOnDependencyThread
    fun createWatermarkBitmap(containerWidth: Int, containerHeight: Int): Bitmap? {
        if (containerWidth > 0 && containerHeight > 0) {
            val scaleRatio = minOf(containerWidth, containerHeight) / 1080.0F
            // Masking off bit 0 makes the value even, and masking off the sign bit keeps it
            // non-negative. A result of 0 for a very small ratio returns null.
            val watermarkHeight = (this.baseWatermarkHeight * scaleRatio).roundToInt() and 0x7FFFFFFE
            if (watermarkHeight <= 0)
                return null
            val watermarkWidth = containerWidth and 0x7FFFFFFE
            if (watermarkWidth <= 0)
                return null
            this.setupDrawableOperation.invokeIfScheduled()
            val bitmap = Bitmap.createBitmap(watermarkWidth, watermarkHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            this.setBounds(0, 0, watermarkWidth, watermarkHeight)
            this.draw(canvas, scaleRatio)
            return bitmap
        }
        return null
    }

    /**
     * Set date time for watermark.
     */
    @ThreadSafe
    var dateTime = 0L
        set(value) {
            field = value
            this.formatTimeToDateText(value)
            this.invalidateSelf()
        }

    /**
     * Check whether date time is enable.
     */
    @ThreadSafe
    var isDateTimeEnable = false

    /**
     * Check whether slogan is enable.
     */
    @ThreadSafe
    var isSloganEnabled = false

    /**
     * Custom name, or subtitle if no custom name is set.
     */
    @ThreadSafe
    var customName: String?
        get() = this.customNameText ?: this.subtitle
        set(value) {
            // Empty strings are stored as null, so the getter falls back to the subtitle.
            if (value != null && value.isNotEmpty())
                this.customNameText = value
            else
                this.customNameText = null
            this.invalidateSelf()
        }

    /**
     * Draw watermark.
     *
     * @param canvas Target Canvas instance.
     */
    @AccessOnDependencyThread
    override fun draw(canvas: Canvas) {
        this.setupDrawableOperation.invokeIfScheduled()
        // On-screen drawing scales by the bounds width against the real screen width, not by the
        // 1080 base used for images.
        val scaleRatio = this.bounds.width() / DEVICE_SCREEN_WIDTH
        Log.d(TAG, "draw() - Scale ratio: ", scaleRatio, ", bounds: ", this.bounds)
        this.draw(canvas, scaleRatio)
    }

    /**
     * Check whether get text bounds is correct.
     * If bounds is empty, tries larger text sizes until bounds can be
     * calculated, then restores the original text size.
     *
     * @param shadowTextDrawable Text drawable.
     * @param textBounds         Text bounds.
     * @param shadowTextSize     Text size.
     */
    @AccessOnDependencyThread
    protected fun ensureGetTextBounds(shadowTextDrawable: ShadowTextDrawable, textBounds: Rect, shadowTextSize: Float) {
        shadowTextDrawable.getTextBounds(textBounds)
        if (textBounds.isEmpty) {
            Log.w(TAG, "ensureGetTextBounds() - Empty bounds. Try calculate bounds recursively.")
            val maxTextSize = shadowTextSize + 1.0F
            var textSize = shadowTextSize + 0.1F
            // Tries sizes in 0.1 steps, up to 1.0 above the requested size. For example, size 12
            // tries 12.1 through 12.9. The requested size is restored afterwards even when none
            // succeeds, so only the bounds may change.
            while (textSize < maxTextSize) {
                shadowTextDrawable.setTextSize(textSize)
                shadowTextDrawable.getTextBounds(textBounds)
                if (!textBounds.isEmpty)
                    break
                textSize += 0.1F
            }
            shadowTextDrawable.setTextSize(shadowTextSize)
        }
    }

    /**
     * Set drawable alpha.
     *
     * @param alpha alpha value.
     */
    @AccessOnDependencyThread
    override fun setAlpha(alpha: Int) {
        // Alpha only reaches the drawables created through the two factory helpers. Nothing is
        // invalidated while the set is empty.
        if (this.watermarkDrawables.isNotEmpty()) {
            for (drawable in this.watermarkDrawables) {
                drawable.alpha = alpha
            }
            this.invalidateSelf()
        }
    }

    /**
     * Get drawable opacity.
     *
     * @return Opacity.
     */
    @AccessOnDependencyThread
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Set drawable color filter.
     *
     * @param colorFilter Color filter.
     */
    @AccessOnDependencyThread
    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (this.watermarkDrawables.isNotEmpty()) {
            for (drawable in this.watermarkDrawables) {
                drawable.colorFilter = colorFilter
            }
            this.invalidateSelf()
        }
    }

    init {
        this.customNamePrefix = context.getString(R.string.watermark_slogan_author_leading)
        if (DEVICE_SCREEN_WIDTH.isNaN()) {
            val device = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val realSize = Point()
            device.getRealSize(realSize)
            DEVICE_SCREEN_WIDTH = realSize.x.toFloat()
        }
        this.setupDrawableOperation = UniqueDispatcherOperation(CameraApp.current() as DispatcherObject) {
            this.setupDrawables(context)
        }
        // Setup is deferred to the dispatcher instead of being run in the constructor. It runs
        // later, at the latest on first draw or apply.
        this.setupDrawableOperation.schedule()
    }
}
