/*
 * Implements the panorama photo mode. It picks panorama-capable cameras and a photo size, and each
 * primary-button click starts or stops a capture. While running it shows a live strip of the
 * camera's preview picture with direction arrows and a hint toast, and it saves the result with
 * panorama XMP tags. Camera events and photo-capture state changes mostly store state and call
 * scheduleUpdateUI with one or more of three flag bits; onUpdateUI then runs updatePreviewPicture,
 * updateVisibility and updateHintToast in that order. PreviewDrawable renders the strip, and
 * updatePreviewPicture feeds it the camera's bitmap and bounds and sets its gravity from the
 * capture direction. onCheckAvailability fills the panoramaCameras set that onFilterCamera reads,
 * and setupUI must inflate the views before the update methods can touch them.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.obtainStyledDimensionPixel
import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isOdd
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.OOSVersion
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.PhotoSavingHandler
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.OPPhotoSavingTask
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.PanoramaCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.attachingCenterYDiff
import com.ixlalor.camera.next.hardware.captureSuggestion
import com.ixlalor.camera.next.hardware.direction
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.ShutterEffect
import com.ixlalor.camera.ui.ThumbnailIcon
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.actionpanel.SettingsIcon
import com.ixlalor.drawable.AnimatorDrawable
import com.ixlalor.drawable.RotatedDrawable
import com.ixlalor.media.GPanoXMP
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.MutableSizeF
import com.ixlalor.util.SizeUtils
import java.io.FileNotFoundException
import java.util.HashSet
import kotlin.math.roundToInt

/**
 * The private constructor is called from Builder.create and passes ID and the panorama title
 * string to the base class. View, component and camera fields start null or INVALID until
 * onInitialize, setupUI and onAttachToCamera fill them.
 */
class PanoramaCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(ID, activity, R.string.capture_mode_panorama), BuiltInCaptureMode {

    /**
     * Builder for panorama capture mode.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, PanoramaCaptureMode::class.java) {

        // Create component.
        override fun create(cameraActivity: CameraActivity) =
            if (cameraActivity.isServiceMode) null else PanoramaCaptureMode(cameraActivity)
    }


    /**
     * Animation drawable and icon of preview picture.
     */
    class PreviewDrawable : Drawable() {


        /**
         * Gravity of preview picture.
         */
        enum class Gravity {
            /**
             * CENTER puts the picture midway with both arrows. LEFT pins it to the left edge and
             * keeps only the right arrow, and RIGHT pins it to the right edge and keeps only the
             * left arrow; calculateDstPictureBounds and draw both branch on these values.
             */
            CENTER,
            LEFT,
            RIGHT
        }


        // Private fields.
        private var arrowMargin = 0
        /**
         * Holds the animator of the running gravity change, so setGravity can cancel it before
         * starting another.
         */
        private var valueAnimator: ValueAnimator? = null
        /**
         * Width and height each arrow is laid out with in draw; zero until setArrowAppearance is
         * called.
         */
        private val arrowSize = MutableSize()
        private val decelerateInterpolator = DecelerateInterpolator()
        /**
         * Rectangle the bitmap is drawn into, inside the drawable bounds.
         * calculateDstPictureBounds computes it, or the setGravity animator moves it frame by
         * frame; draw also places the frame border and arrows from it.
         */
        private val dstPreviewPictureBounds = RectF()
        private val frameBorderPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } }
        /**
         * Only the width is used by draw; the frame's top and bottom come from
         * dstPreviewPictureBounds.
         */
        private val frameBorderSize = MutableSize()
        private var gravity = Gravity.CENTER
        private val horizontalLinePaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
        /**
         * True while a setGravity animation owns dstPreviewPictureBounds. The picture setters and
         * setBounds then skip recalculation, so they don't overwrite the animated position; the
         * animator listener clears it and recomputes the rectangle once.
         */
        private var isChangingDstPreviewPictureBounds = false
        /**
         * Created on first use from the drawable's current alpha and color filter. setAlpha and
         * setColorFilter write to it as well, which forces creation at that point.
         */
        private val previewPicturePaint by lazy {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.alpha = this.alpha
            paint.colorFilter = colorFilter
            paint
        }
        /**
         * Scratch objects reused by draw and calculateDstPictureBounds, so no rectangle or size is
         * allocated per frame.
         */
        private val tmpRectF = RectF()
        private val tmpSizeF = MutableSizeF()

        // Public fields.
        var leftArrowDrawable: AnimatorDrawable? = null
            set(value) {
                field = value
                invalidateSelf()
            }
        var arrowTranslationY: Float = 0f
            set(value) {
                field = value
                invalidateSelf()
            }
        /**
         * A new bitmap recomputes the target rectangle from the current bounds and requests a
         * redraw, unless a gravity animation is running.
         */
        var previewPicture: Bitmap? = null
            set(value) {
                field = value
                if (!this.isChangingDstPreviewPictureBounds) {
                    this.calculateDstPictureBounds(this.dstPreviewPictureBounds)
                    this.invalidateSelf()
                }
            }
        /**
         * Source rectangle passed to drawBitmap; its aspect ratio also decides the shape of the
         * target rectangle, so setting it recomputes that rectangle outside animations.
         */
        var previewPictureBounds: Rect? = null
            set(value) {
                field = value
                if (!this.isChangingDstPreviewPictureBounds) {
                    this.calculateDstPictureBounds(this.dstPreviewPictureBounds)
                    this.invalidateSelf()
                }
            }
        var rightArrowDrawable: AnimatorDrawable? = null
            set(value) {
                field = value
                invalidateSelf()
            }

        /**
         * Calculate destination preview picture bounds.
         */
        private fun calculateDstPictureBounds(result: RectF) {
            this.calculateDstPictureBounds(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom, result)
        }
        /**
         * Sizes the source rectangle into the given box with SizeUtils.getRatioStretchedSize,
         * centers it vertically and places it horizontally by gravity. Example: a 300x100 result
         * in box (0,0,1000,200) gives top 50, and left 0 for LEFT, 700 for RIGHT or 350 for
         * CENTER. With no source rectangle or an empty computed size, result is left as it was.
         */
        private fun calculateDstPictureBounds(left: Int, top: Int, right: Int, bottom: Int, result: RectF) {
            val previewPictureBounds = this.previewPictureBounds ?: return
            val displayWidth = right - left
            val displayHeight = bottom - top
            SizeUtils.getRatioStretchedSize(previewPictureBounds.width(), previewPictureBounds.height(), displayWidth.toFloat(), displayHeight.toFloat(), false, this.tmpSizeF)
            if (this.tmpSizeF.isEmpty)
                return
            val pictureTop = top + (displayHeight - tmpSizeF.height) / 2f
            val pictureLeft = when(this.gravity) {
                Gravity.LEFT -> left.toFloat()
                Gravity.RIGHT -> right - tmpSizeF.width
                else -> left + (displayWidth - tmpSizeF.width) / 2f
            }
            result.set(pictureLeft, pictureTop, pictureLeft + tmpSizeF.width, pictureTop + tmpSizeF.height)
        }

        // Called to draw Drawable.
        override fun draw(canvas: Canvas) {
            // get preview picture
            val previewPicture = this.previewPicture ?: return

            // draw horizontal line
            val horizontalLineY = this.bounds.centerY().toFloat()
            // Nothing at all is drawn while previewPicture is null. Otherwise the line crosses the
            // full width at the vertical center of the bounds, before the picture, so the picture
            // covers it where they overlap.
            canvas.drawLine(this.bounds.left.toFloat(), horizontalLineY, this.bounds.right.toFloat(), horizontalLineY, this.horizontalLinePaint)

            // draw preview picture
            val pictureBounds = if (!this.dstPreviewPictureBounds.isEmpty) this.dstPreviewPictureBounds else this.tmpRectF.apply {
                // Falls back to the whole drawable bounds while the target rectangle is still
                // empty, for example before previewPictureBounds has been set.
                this.set(this@PreviewDrawable.bounds.left.toFloat(), this@PreviewDrawable.bounds.top.toFloat(), this@PreviewDrawable.bounds.right.toFloat(), this@PreviewDrawable.bounds.bottom.toFloat())
            }
            // A null source rectangle makes drawBitmap use the whole bitmap.
            canvas.drawBitmap(previewPicture, this.previewPictureBounds, pictureBounds, this.previewPicturePaint)

            // draw frame border
            val frameBorderLeft = when(this.gravity) {
                // LEFT gravity aligns the frame's right edge with the picture's right edge, and
                // RIGHT aligns its left edge with the picture's left edge, so the frame sits at
                // the end away from the pinned side. CENTER centers it in the drawable width.
                Gravity.LEFT -> this.dstPreviewPictureBounds.right - this.frameBorderSize.width
                Gravity.RIGHT -> this.dstPreviewPictureBounds.left
                else -> (this.bounds.width() - this.frameBorderSize.width) / 2f
            }
            // Insetting by half the stroke keeps the whole stroke inside the picture rectangle.
            // The left side is also clamped to at least half a stroke from zero, and the right
            // side to the picture's right edge. Example: stroke 4 insets by 2.
            val halfStrokeWidth = this.frameBorderPaint.strokeWidth / 2f
            canvas.drawRect(Math.max(frameBorderLeft, halfStrokeWidth), this.dstPreviewPictureBounds.top + halfStrokeWidth,
                Math.min(frameBorderLeft + this.frameBorderSize.width, this.dstPreviewPictureBounds.right - halfStrokeWidth), this.dstPreviewPictureBounds.bottom - halfStrokeWidth,
                this.frameBorderPaint)

            // draw left arrow
            val drawLeftArrow = when(this.gravity) {
                // Arrows appear only on sides that are not pinned: CENTER draws both, RIGHT draws
                // only the left arrow, LEFT only the right one.
                Gravity.CENTER, Gravity.RIGHT -> true
                else -> false
            }
            if (drawLeftArrow) {
                this.leftArrowDrawable?.let {
                    // The left arrow sits arrowMargin pixels left of the picture, is centered on
                    // it vertically and is shifted by arrowTranslationY. Its bounds are set again
                    // on every draw, so it follows the picture while that moves.
                    val arrowLeft = this.dstPreviewPictureBounds.left - this.arrowMargin - this.arrowSize.width
                    val arrowTop = this.dstPreviewPictureBounds.top + (this.dstPreviewPictureBounds.height() - this.arrowSize.height) / 2f + this.arrowTranslationY
                    it.bounds.set(arrowLeft.toInt(), arrowTop.toInt(), (arrowLeft + this.arrowSize.width).toInt(), (arrowTop + this.arrowSize.height).toInt())
                    it.draw(canvas)
                }
            }

            // draw right arrow
            val drawRightArrow = when(this.gravity) {
                Gravity.CENTER, Gravity.LEFT -> true
                else -> false
            }
            if (drawRightArrow) {
                this.rightArrowDrawable?.let {
                    // Mirror of the left arrow: it starts arrowMargin pixels past the picture's
                    // right edge, with the same vertical placement.
                    val arrowLeft = this.dstPreviewPictureBounds.right + this.arrowMargin
                    val arrowTop = this.dstPreviewPictureBounds.top + (this.dstPreviewPictureBounds.height() - this.arrowSize.height) / 2f + this.arrowTranslationY
                    it.bounds.set(arrowLeft.toInt(), arrowTop.toInt(), (arrowLeft + this.arrowSize.width).toInt(), (arrowTop + this.arrowSize.height).toInt())
                    it.draw(canvas)
                }
            }
        }

        // Get drawable opacity.
        @Deprecated("")
        override fun getOpacity() = PixelFormat.TRANSLUCENT

        /**
         * Reset arrow drawables.
         */
        fun resetArrowDrawables() {
            // Stops each arrow's animator and restores zero offset and full alpha, so an arrow
            // that stays visible rests at its base position. updatePreviewPicture restarts the
            // animators when capture is idle.
            this.leftArrowDrawable?.run {
                stopAnimator()
                x = 0f
                y = 0f
                alpha = 255
            }
            this.rightArrowDrawable?.run {
                stopAnimator()
                x = 0f
                y = 0f
                alpha = 255
            }
        }

        // Set alpha of drawable.
        override fun setAlpha(alpha: Int) {
            // Applies to all three paints; the arrow drawables keep their own alpha.
            this.frameBorderPaint.alpha = alpha
            this.horizontalLinePaint.alpha = alpha
            this.previewPicturePaint.alpha = alpha
            invalidateSelf()
        }

        /**
         * Set arrow appearance.
         */
        fun setArrowAppearance(width: Int, height: Int, margin: Int) {
            this.arrowMargin = margin
            this.arrowSize.set(width, height)
            invalidateSelf()
        }

        // Called to set drawable bounds.
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            // The target rectangle is computed from the new arguments before super.setBounds
            // stores them. During a gravity animation it is left to the animator.
            if (!this.isChangingDstPreviewPictureBounds) {
                this.calculateDstPictureBounds(left, top, right, bottom, this.dstPreviewPictureBounds)
            }
            super.setBounds(left, top, right, bottom)
        }

        // Set color filter of paint.
        override fun setColorFilter(colorFilter: ColorFilter?) {
            this.frameBorderPaint.colorFilter = colorFilter
            this.horizontalLinePaint.colorFilter = colorFilter
            this.previewPicturePaint.colorFilter = colorFilter
            invalidateSelf()
        }

        /**
         * Set frame border appearance.
         */
        fun setFrameBorderAppearance(width: Int, height: Int, color: Int, borderWidth: Int) {
            // borderWidth is rounded up to an even stroke, for example 3 becomes 4 and 4 stays 4,
            // so the half stroke used for insets in draw is a whole pixel.
            this.frameBorderSize.set(width, height)
            this.frameBorderPaint.apply {
                this.color = color
                this.strokeWidth = (if ((borderWidth % 2 == 0)) borderWidth else borderWidth + 1).toFloat()
            }
            invalidateSelf()
        }

        /**
         * Set gravity of preview picture.
         */
        fun setGravity(gravity: Gravity, animation: Boolean = true) {
            // Setting the same gravity again does nothing. Otherwise the target rectangle for the
            // new gravity is computed, and any earlier animation is cancelled first; its cancel
            // listener snaps the rectangle before the new animation or jump takes over.
            if (this.gravity == gravity)
                return
            this.gravity = gravity
            val oldBounds = RectF(this.dstPreviewPictureBounds)
            val newBounds = RectF()
            this.calculateDstPictureBounds(newBounds)
            this.valueAnimator?.cancel()
            if (animation) {
                val animator = ValueAnimator.ofFloat(0f, 1f)
                animator.addUpdateListener {
                    // Each frame recomputes the end rectangle, because the bounds may change
                    // meanwhile. It eases only left and top with the decelerating curve and takes
                    // width and height from the end rectangle. Example: left moving from 350 to 0
                    // with eased progress 0.5 is 175.
                    val animProgress = this.decelerateInterpolator.getInterpolation(it.animatedFraction)
                    this.calculateDstPictureBounds(newBounds)
                    val left = oldBounds.left + (newBounds.left - oldBounds.left) * animProgress
                    val top = oldBounds.top + (newBounds.top - oldBounds.top) * animProgress
                    this.dstPreviewPictureBounds.set(left, top, left + newBounds.width(), top + newBounds.height())
                    this.invalidateSelf()
                }
                animator.addListener(object : Animator.AnimatorListener {
                    // Whether cancelled or finished, the flag is cleared and the rectangle snaps
                    // to the exact target for the current gravity and bounds.
                    override fun onAnimationCancel(animation: Animator) {
                        this@PreviewDrawable.isChangingDstPreviewPictureBounds = false
                        this@PreviewDrawable.calculateDstPictureBounds(this@PreviewDrawable.dstPreviewPictureBounds)
                        this@PreviewDrawable.invalidateSelf()
                    }
                    override fun onAnimationEnd(animation: Animator) {
                        this@PreviewDrawable.isChangingDstPreviewPictureBounds = false
                        this@PreviewDrawable.calculateDstPictureBounds(this@PreviewDrawable.dstPreviewPictureBounds)
                        this@PreviewDrawable.invalidateSelf()
                    }
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
                // Duration comes from the MovingPreviewAnimationDuration feature, with 150 as the
                // default passed to getLong.
                animator.duration = FEATURE_MOVING_PREVIEW_ANIMATION_DURATION.getLong(150)
                animator.start()
                this.isChangingDstPreviewPictureBounds = true
                this.valueAnimator = animator
            }
            else {
                // Without animation the rectangle jumps to the target in one step.
                this.dstPreviewPictureBounds.set(newBounds)
                this.invalidateSelf()
            }
        }

        /**
         * Set appearance of horizontal line.
         */
        fun setHorizontalLineAppearance(color: Int, strokeWidth: Int, pathEffect: PathEffect? = null) {
            // A null pathEffect gives a solid line. updatePreviewPicture passes the dash effect
            // whenever no directional capture is running.
            this.horizontalLinePaint.apply {
                this.color = color
                this.strokeWidth = strokeWidth.toFloat()
                this.pathEffect = pathEffect
            }
            invalidateSelf()
        }
    }


    // Private class.
    private class PanoramaPhotoSavingTask(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: PhotoCaptureController.CaptureHandle?, pictureId: String?, val picture: com.ixlalor.camera.next.media.Image, captureSummary: CaptureSummary?, mediaIndex: Int = 0)
        : OPPhotoSavingTask(onePlusCameraApp, storage, captureHandle, pictureId, picture, captureSummary, mediaIndex) {

        // Called when got Image after encoding.
        @Throws(FileNotFoundException::class)
        override fun onImageEncoded(image: com.ixlalor.media.EncodedImage) {
            // After the base class handles the encoded image, images that are XMP containers get
            // panorama tags: the viewer flag, equirectangular projection, and a full-panorama size
            // scaled from the captured angle with the picture centered in it. Example: width 1000
            // and angle 97 give 3711.3, which rounds to 3711 and is made even as 3712. That gives
            // height 1856, cropped left (3712-1000)/2 = 1356, and with picture height 1000 cropped
            // top 428.
            super.onImageEncoded(image)
            if (image is com.ixlalor.media.XMPContainer) {
                // set XMP properties
                image.setXMPProperty(GPanoXMP.KEY_USE_PANORAMA_VIEWER, "true")
                image.setXMPProperty(GPanoXMP.KEY_PROJECTION_TYPE, "equirectangular")
                val width = picture.width
                val height = picture.height
                // With no captured angle in the summary, only the viewer and projection tags are
                // written.
                val capturedAngle = this@PanoramaPhotoSavingTask.captureSummary?.get(PanoramaCamera.SUMMARY_CAPTURED_ANGLE) ?: return
                val fullPanoWidth = Math.rint((width * 360 / capturedAngle).toDouble()).toInt()
                        .let { if (it.isOdd()) it + 1 else it }
                // Half the width matches the 2:1 shape of a 360 by 180 degree equirectangular
                // image; forcing the width even keeps this halving exact.
                val fullPanoHeight = fullPanoWidth/2
                val croppedAreaLeft = (fullPanoWidth - width)/2
                val croppedAreaTop = (fullPanoHeight - height)/2
                image.setXMPProperty(GPanoXMP.KEY_FULL_PANO_WIDTH_PIXELS, fullPanoWidth.toString())
                image.setXMPProperty(GPanoXMP.KEY_FULL_PANO_HEIGHT_PIXELS, fullPanoHeight.toString())

                image.setXMPProperty(GPanoXMP.KEY_CROPPED_AREA_LEFT_PIXELS, croppedAreaLeft.toString())
                image.setXMPProperty(GPanoXMP.KEY_CROPPED_AREA_TOP_PIXELS, croppedAreaTop.toString())
                image.setXMPProperty(GPanoXMP.KEY_CROPPED_AREA_IMAGE_WIDTH_PIXELS, width)
                image.setXMPProperty(GPanoXMP.KEY_CROPPED_AREA_IMAGE_HEIGHT_PIXELS, height)
            }
        }
    }


    /**
     * Visibility state of hint toast text.
     */
    enum class HintToastState {
        /**
         * Tracks the toast's fade, so updateHintToast can tell whether a fade is in flight and
         * cancel or skip it instead of restarting it.
         */
        CLOSED,
        CLOSING,
        OPENED,
        OPENING
    }


    // Target hint toast information.
    private class TargetHintToastInfo(val targetVisibility: Boolean, val hasAnimation: Boolean = true)


    /**
     * The UI_UPDATE_FLAG values are distinct bits, so they can be combined with or in
     * scheduleUpdateUI and tested one by one in onUpdateUI. Feature values are read where used,
     * with the default given at each call.
     */
    companion object {
        /** ID */
        const val ID: String = "Panorama"
        /** Specify delay to stop capture. */
        val FEATURE_DELAY_TO_STOP_CAPTURE: Feature = Feature.create("PanoramaCaptureMode.DelayToStopCapture")
        private val FEATURE_MOVING_PREVIEW_ANIMATION_DURATION: Feature = Feature.create("PanoramaCaptureMode.MovingPreviewAnimationDuration")
        /**
         * Largest picture width onSelectPhotoResolutions accepts; getInt(4160) supplies the
         * default.
         */
        private val FEATURE_PANORAMA_MAX_PHOTO_SIDE: Feature = Feature.create("PanoramaCaptureMode.MaxPhotoSide")
        private const val UI_UPDATE_FLAG_HINT_TOAST = 0x400L
        private const val UI_UPDATE_FLAG_PREVIEW_PICTURE = 0x200L
        private const val UI_UPDATE_FLAG_VISIBILITY = 0x100L
    }


    // Private fields.
    private var captureButtonDrawable: RecordButtonDrawable? = null
    /**
     * Root of the inflated panorama layout. Non-null means setupUI has already run;
     * updateVisibility shows or hides it as a whole.
     */
    private var container: View? = null
    private var eventTracker: EventTracker? = null
    private var fileManager: FileManager? = null
    /**
     * Frame thickness from the theme, added to the strip width when checking whether it has
     * reached the screen width.
     */
    private var previewFrameThickness = 0
    private var previewPictureContainer: View? = null
    /**
     * Height the strip is shown at, from the panoramaThumbHeight attribute; 0 if the theme lacks
     * it.
     */
    private var previewPictureDisplayedHeight = 0
    private var previewPictureDrawable: PreviewDrawable? = null
    /**
     * Screen width scaled to previewPictureDisplayedHeight; it is the lower bound for
     * displayedWidth in updatePreviewPicture.
     */
    private var previewPictureMinDisplayedWidth = 0
    private var previewPictureView: ImageView? = null
    private var settingsIcon: SettingsIcon? = null
    private var shutterEffect: ShutterEffect? = null
    private var thumbnailIcon: ThumbnailIcon? = null
    private var touch3AControl: Touch3AControl? = null
    private var hintToastText: TextView? = null
    /**
     * Desired toast visibility; updateHintToast changes nothing while it is null.
     */
    private var targetHintToastInfo: TargetHintToastInfo? = null

    // Public fields.
    var captureElapsedTime: Long = 0
    /**
     * Handle of the running capture, set by the capture bar click. Its validity decides whether a
     * click stops or starts a capture and which hint text is shown, and its extras carry the
     * tracking flags.
     */
    var captureHandle: PhotoCaptureController.CaptureHandle? = null


    // Private fields.
    private var disableTouch3AControlHandle = Handle.INVALID
    /**
     * These three handles and settingsIconDisableHandle are taken on STARTING and closed on READY
     * or UNAVAILABLE by captureStateCallback.
     */
    private var disableTouch3AControlLockHandle = Handle.INVALID
    private var hideThumbIconHandle: Handle? = null
    /**
     * Gravity used while no directional capture runs: CENTER on OOSVersion.OOS_11 or later, LEFT
     * before.
     */
    private val defaultPreviewPictureGravity = if (OOSVersion.current >= OOSVersion.OOS_11) PreviewDrawable.Gravity.CENTER else PreviewDrawable.Gravity.LEFT
    private var hintToastVisibilityState = HintToastState.CLOSED
    /**
     * Dashes of 10 on and 10 off, created once and reused for every idle-state line.
     */
    private val horizontalLineDashPathEffect by lazy { DashPathEffect(floatArrayOf(10f, 10f), 0f) }
    /**
     * mutate() gives this arrow its own drawable state, so alpha changes made through
     * AnimatorDrawable don't reach other drawables loaded from the same resource.
     */
    private val leftArrowDrawable: AnimatorDrawable by lazy {
        val drawable = getDrawable(R.drawable.icon_panorama_arrow)!!.mutate()
        val animator = AnimatorInflater.loadAnimator(this.onePlusCamera.context, R.animator.panorama_left_arrow)
        animator.interpolator = DecelerateInterpolator()
        AnimatorDrawable(drawable, animator)
    }
    private var latestCaptureResult: PanoramaCamera.CaptureResult? = null
    /**
     * Filled by onCheckAvailability and read by onFilterCamera.
     */
    private val panoramaCameras = HashSet<PanoramaCamera>()
    /**
     * Panorama interface of the attached camera, set in onAttachToCamera and cleared in
     * onDetachFromCamera. updatePreviewPicture returns early while it is null, and
     * updateVisibility hides the layout.
     */
    private var panoramaCamera: PanoramaCamera? = null
    private var panoramaEnableHandle = Handle.INVALID
    /**
     * Same icon as the left arrow, turned 180 degrees and driven by its own animator resource.
     */
    private val rightArrowDrawable: AnimatorDrawable by lazy {
        val drawable = RotatedDrawable(getDrawable(R.drawable.icon_panorama_arrow)!!.mutate()).apply {
            rotation = 180f
        }
        val animator = AnimatorInflater.loadAnimator(onePlusCamera.context, R.animator.panorama_right_arrow)
        animator.interpolator = DecelerateInterpolator()
        AnimatorDrawable(drawable as Drawable, animator)
    }
    private var settingsIconDisableHandle = Handle.INVALID
    /**
     * Scheduled with a 3000L delay by updateHintToast whenever an error message is shown. Clearing
     * latestCaptureResult and rescheduling the toast update then replaces the error with the next
     * applicable message, or hides the toast.
     */
    private val closeCaptureErrorHintOperation = UniqueDispatcherOperation(this) {
        this.latestCaptureResult = null
        this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST)
    }
    /**
     * Stop capture by user.
     */
    val stopCaptureFromUserOperation = UniqueDispatcherOperation(this) {
        // Marks the extras with IsStoppedByUser before closing, so trackCaptureEvent can report a
        // user stop for a SUCCESS result. A handle that is already invalid is left alone.
        this.captureHandle?.let {
            if (!it.isInvalid) {
                it.extras.putBoolean("IsStoppedByUser", true)
                it.close()
            }
        }
    }
    /**
     * Ignored unless the activity is running. The stored result picks the error hint in
     * updateHintToast and is logged through trackCaptureEvent.
     */
    private val captureCompletedHandler = EventHandler<PanoramaCamera.CaptureCompletedEventArgs> { _, _, e ->
        if (this.isActivityRunning) {
            this.latestCaptureResult = e.captureResult
            this.trackCaptureEvent(e.captureResult)
        }
    }
    private val previewPictureUpdatedHandler = EventHandler<EventArgs> { _, _, _ ->
        this.onPreviewPictureUpdated()
    }
    /**
     * Registered in onEntered so that saving each captured image goes through onSavePicture.
     */
    private val photoSavingHandler = object : PhotoSavingHandler {
        override fun onSavePicture(e: PhotoCaptureController.ImageCaptureEventArgs) = this@PanoramaCaptureMode.onSavePicture(e)
    }
    /**
     * Added in onEntered and removed in onExited, so capture state drives the UI only while the
     * mode is active.
     */
    private val captureStateCallback = PropertyChangedCallback<PhotoCaptureController.CaptureState> { _, _, e ->
        when (e.newValue) {
            // Capture is over or impossible: the button animation stops, every handle taken at
            // STARTING is closed and the stored result kept, the toast is asked to show again and
            // the strip is refreshed.
            PhotoCaptureController.CaptureState.UNAVAILABLE, PhotoCaptureController.CaptureState.READY -> {
                this.captureButtonDrawable?.stop()
                this.hideThumbIconHandle = this.hideThumbIconHandle.close()
                this.disableTouch3AControlHandle = this.disableTouch3AControlHandle.close()
                this.disableTouch3AControlLockHandle = this.disableTouch3AControlLockHandle.close()
                this.settingsIconDisableHandle = this.settingsIconDisableHandle.close()
                this.targetHintToastInfo = TargetHintToastInfo(true)
                this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST or UI_UPDATE_FLAG_PREVIEW_PICTURE)
            }
            // Each handle below is taken only if none is held, so a repeated STARTING doesn't
            // replace a handle that still needs closing.
            PhotoCaptureController.CaptureState.STARTING -> {
                this.captureButtonDrawable?.start()
                if (this.photoCaptureController.isShutterSoundNeeded) {
                    this.photoCaptureController.playDefaultShutterSound("Single")
                }
                // Dropping the last result removes any error hint from the previous attempt, so
                // the new capture's move suggestions take over.
                this.closeCaptureErrorHintOperation.cancel()
                this.latestCaptureResult = null
                this.hideThumbIconHandle = if (this.hideThumbIconHandle.isInvalid()) this.thumbnailIcon?.hide()
                        else this.hideThumbIconHandle
                // disable touch 3A control
                this.disableTouch3AControlHandle =
                if (disableTouch3AControlHandle.isInvalid())
                        touch3AControl?.disable() ?: Handle.INVALID
                    else disableTouch3AControlHandle
                // disable 3A lock
                this.disableTouch3AControlLockHandle =
                if (disableTouch3AControlLockHandle.isInvalid())
                        touch3AControl?.disable3ALock() ?: Handle.INVALID
                    else disableTouch3AControlLockHandle
                this.settingsIconDisableHandle =
                if (settingsIconDisableHandle.isInvalid())
                        settingsIcon?.disable() ?: Handle.INVALID
                    else settingsIconDisableHandle
                this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST)
            }
            // Only the toast is hidden here; the disable handles stay held until READY or
            // UNAVAILABLE.
            PhotoCaptureController.CaptureState.STOPPING -> {
                this.targetHintToastInfo = TargetHintToastInfo(false)
                this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST)
            }
            else -> {}
        }
    }
    /**
     * Any suggestion change only reschedules the toast, which reads the current suggestion from
     * the camera.
     */
    private val captureSuggestionCallback = PropertyChangedCallback<PanoramaCamera.CaptureSuggestion> { _, _, _ ->
        this.onCaptureSuggestionChanged()
    }


    /**
     * Load icon of panorama mode for given usage.
     * Only the capture modes panel has an icon for panorama.
     * @param usage Icon usage.
     * @param flags Flags.
     * @return Icon of the capture modes panel, or null for other usages.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_panorama)
            else -> null
        }
    }


    // Called to check capture availability.
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Rebuilds panoramaCameras from the cameras that expose PanoramaCamera. The mode is
        // available when at least one does, and camera switching is offered only with two or more.
        if (!super.onCheckAvailability(cameraList))
            return false
        this.panoramaCameras.clear()
        for(i in cameraList.indices) {
            cameraList[i].asInterface(PanoramaCamera::class.java)?.let {
                this.panoramaCameras.add(it)
            }
        }
        isCameraSwitcherEnabled = this.panoramaCameras.size > 1
        return !this.panoramaCameras.isEmpty()
    }

    // Filter camera.
    override fun onFilterCamera(camera: Camera, flags: Int) = this.panoramaCameras.contains(camera)

    // Select photo resolutions.
    override fun onSelectPhotoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // Picks the widest picture size, no wider than the MaxPhotoSide feature, whose aspect
        // ratio equals the screen's; 16:9 sizes count only until such a size has been taken.
        // Example: with a 16:9 screen and sizes 4608x2592, 3840x2160 and 4160x3120, the first is
        // too wide and 3840x2160 is chosen.
        val availableSizes = camera.pictureSizes
        var maxSize = Size(0, 0)
        val targetAspectRatio = this.screenSize.aspectRatio
        var hasTargetAspectRatio = false
        for (size in availableSizes) {
            if((size.width > FEATURE_PANORAMA_MAX_PHOTO_SIDE.getInt(4160))){
                continue
            }
            val aspectRatio = AspectRatio.get(size)
            if (aspectRatio == targetAspectRatio) {
                if (size.width > maxSize.width) {
                    maxSize = size
                    hasTargetAspectRatio = true
                }
            } else if (!hasTargetAspectRatio && aspectRatio == AspectRatio.RATIO_16x9) {
                if (size.width > maxSize.width) {
                    maxSize = size
                }
            }
        }
        // maxSize stays 0x0 when nothing qualified. A single resolution is returned only if
        // AspectRatio.get gives a known ratio for it; otherwise the sizes are logged and an empty
        // list is returned.
        if (AspectRatio.get(maxSize) == AspectRatio.UNKNOWN) {
            Log.e(TAG, "onSelectPhotoResolutions() - Select resolutions failed, camera picture resolutions: ${availableSizes.toList()}, screen aspect ratio : $targetAspectRatio")
            return emptyList()
        }
        return listOf(Resolution(maxSize))
    }

    // Select simple feature camera to enable.
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // Face detection is removed from whatever the base class selected for this mode.
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.remove(FaceDetectionCamera::class.java)
    }

    // Check whether capture mode can save current resolution to settings or not.
    override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?) = false

    // Select flash disabled message.
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? = null

    // Default capture mode settings name.
    @ThreadSafe
    override val defaultCameraSettingsName = "panorama"

    // Check whether count down timer is supported or not.
    @ThreadSafe
    override val isCountDownTimerSupported = false

    // Check whether face beauty is supported or not.
    @ThreadSafe
    override val isFaceBeautySupported = false

    // Check whether watermark is supported or not.
    @ThreadSafe
    override val isWatermarkSupported = false

    /**
     * Handle clicks on primary button of capture bar: first click starts panorama capture, next
     * click stops it.
     * @param captureBar Capture bar found.
     */
    @AccessOnDependencyThread
    private fun addCaptureBar(captureBar: CaptureBar) {
        // Clicks before the mode is entered are left unhandled for other handlers. A valid handle
        // means a capture is running, so the click schedules stopCaptureFromUserOperation instead
        // of closing the handle directly.
        captureBar.addHandler(CaptureBar.EVENT_PRIMARY_BUTTON_CLICKED, EventHandler<EventArgs> { _, _, e ->
            if (!this.isEntered)
                return@EventHandler
            e.setHandled()
            if (this.captureHandle.isValid()) {
                Log.v(TAG, "addCaptureBar() - Stop capture by user")
                this.stopCaptureFromUserOperation.schedule()
                return@EventHandler
            }
            this.captureHandle = this.photoCaptureController.capture(PhotoCaptureController.CaptureParams().apply {
                captureTime = System.currentTimeMillis()
            })
            // A null handle is only logged; the next click tries to start again.
            if (this.captureHandle == null)
                Log.w(TAG, "addCaptureBar() - Failed to start capture")
        })
    }

    // Called after initialized.
    override fun onInitialize() {
        // Each component arrives through a callback, so any of these fields can still be null when
        // other methods run, and every user checks for that.
        super.onInitialize()

        // find main capture bar
        this.findComponent<CaptureBar> {
            this.addCaptureBar(it)
       }

        // find shutter effect
        this.findComponent<ShutterEffect> {
            this.shutterEffect = it
            // onEntered may have run while shutterEffect was still null. If the effect turns up
            // after entering, its default animation is disabled here and the handle joins
            // enteringResources.
            if (this.isEntered) {
                this.enteringResources.plusAssign(it.disableDefaultShutterAnimation())
            }
        }

        // find thumbnail icon
        this.findComponent<ThumbnailIcon> {
            this.thumbnailIcon = it
        }

        // find touch 3A control
        this.findComponent<Touch3AControl> {
            this.touch3AControl = it
        }

        // find file manager
        this.application.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java) {
            // Without a file manager onSavePicture returns NONE and nothing is saved.
            this.fileManager = it
        }

        // find settings icon
        this.findComponent<SettingsIcon> {
            this.settingsIcon = it
        }
    }

    override fun onCaptureUILayoutReady() {
        // onEntered also calls setupUI; the container check makes only the first successful call
        // inflate the layout.
        this.setupUI()
        this.application.findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java) {
            this.eventTracker = it
        }
    }

    // Create primary button icon for capture bar.
    override fun onCreateCaptureBarPrimaryButtonIcon(): Drawable {
        // All color slots use the stop color. The drawable is kept so captureStateCallback can
        // start it on STARTING and stop it on READY or UNAVAILABLE.
        val color = this.getColor(R.color.panorama_capture_button_stop)
        return RecordButtonDrawable(this.onePlusCamera, color, color, color, 0).also {
            this.captureButtonDrawable = it
        }
    }

    // Attach to camera.
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Disables HDR for the attachment, enables the camera's panorama interface and subscribes
        // to its preview, completion and suggestion events. It returns true even when the camera
        // exposes no PanoramaCamera.
        super.onAttachToCamera(camera)

        // disable HDR
        this.cameraAttachingResources += camera.asInterface(HdrCamera::class.java)?.disable()

        // get panorama interface of camera
        this.panoramaCamera = camera.asInterface(PanoramaCamera::class.java)?.also {
            // The enable handle is closed again in onDetachFromCamera.
            this.panoramaEnableHandle = it.enable()
            it.addHandler(PanoramaCamera.EVENT_PREVIEW_PICTURE_UPDATED, this.previewPictureUpdatedHandler)
            it.addHandler(PanoramaCamera.EVENT_CAPTURE_COMPLETED, this.captureCompletedHandler)
            it.addCallback(PanoramaCamera.PROP_CAPTURE_SUGGESTION, this.captureSuggestionCallback)
        }

        // update UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)

        return true
    }

    // Detach from camera.
    override fun onDetachFromCamera(camera: Camera) {
        // The same handler and callback instances that were added are removed here, directly from
        // the camera object.
        this.panoramaEnableHandle.close()
        this.panoramaCamera = null
        camera.removeHandler(PanoramaCamera.EVENT_PREVIEW_PICTURE_UPDATED, this.previewPictureUpdatedHandler)
        camera.removeHandler(PanoramaCamera.EVENT_CAPTURE_COMPLETED, this.captureCompletedHandler)
        camera.removeCallback(PanoramaCamera.PROP_CAPTURE_SUGGESTION, this.captureSuggestionCallback)
        super.onDetachFromCamera(camera)
    }

    // Called when activity state changed.
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // On PAUSING any stored error hint is dropped and the layout hidden, because
        // updateVisibility checks isActivityRunning; on RUNNING it is shown again.
        super.onActivityStateChanged(prevState, newState)
        when (newState) {
            BaseActivity.State.PAUSING -> {
                this.closeCaptureErrorHintOperation.cancel()
                this.latestCaptureResult = null
                this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
            }
            BaseActivity.State.RUNNING -> this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
            else -> {}
        }
    }

    // Called when entering this mode.
    override fun onEntered(prevCaptureMode: CaptureMode?, flags: Int) {
        // disable default shutter sound
        this.enteringResources += this.photoCaptureController.disableDefaultShutterSound()
        // disable default shutter animation
        this.enteringResources += this.shutterEffect?.disableDefaultShutterAnimation()
                ?: Handle.INVALID
        // register saving handler
        this.enteringResources += this.photoCaptureController.registerPhotoSavingHandler(this.photoSavingHandler)
        // lock rotation
        this.enteringResources += this.onePlusCamera.lockRotation(Rotation.PORTRAIT)

        // monitor state
        this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, this.captureStateCallback)

        // update UI
        this.setupUI()
        // setupUI runs first so the views exist, then all three flags refresh the strip,
        // visibility and toast for the new mode.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST or UI_UPDATE_FLAG_VISIBILITY or UI_UPDATE_FLAG_PREVIEW_PICTURE)
    }

    // Called when exiting this mode.
    override fun onExited(captureMode: CaptureMode?, flags: Int) {
        // The stored error and the capture state callback are removed. Once the mode no longer
        // counts as entering or entered, the scheduled update makes updatePreviewPicture return
        // early and updateVisibility hide the layout.
        this.closeCaptureErrorHintOperation.cancel()
        this.latestCaptureResult = null
        this.photoCaptureController.removeCallback(PhotoCaptureController.PROP_CAPTURE_STATE, this.captureStateCallback)
        this.scheduleUpdateUI(UI_UPDATE_FLAG_PREVIEW_PICTURE or UI_UPDATE_FLAG_VISIBILITY)
    }

    // Called when camera preview picture updated.
    private fun onPreviewPictureUpdated() {
        // Runs from the camera's preview-updated event; the refresh itself happens later in
        // onUpdateUI.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_PREVIEW_PICTURE)
    }

    // Save picture.
    private fun onSavePicture(e: PhotoCaptureController.ImageCaptureEventArgs): OperationResult {
        // check state
        val fileManager = this.fileManager ?: return OperationResult.NONE
        // NONE is returned when there is no file manager or capture handle, so saving is left to
        // whatever else handles the image.
        val captureHandle = this.captureHandle ?: return OperationResult.NONE

        // check captured angle
        val capturedAngle: Float? = e.summary?.get(PanoramaCamera.SUMMARY_CAPTURED_ANGLE)
        // (capturedAngle ?: 0f) > 0f is false for a missing angle, zero, negatives and NaN, so all
        // of these return NONE.
        if (!((capturedAngle ?: 0f) > 0f))
            return OperationResult.NONE

        // save media
        if (this.photoCaptureController.isSavingMediaToSDCardEnabled) {
            // With SD saving enabled, the SD card storage is tried first. If it is absent or
            // saveMedia returns null, the picture goes to internal storage instead.
            val sdCardStorage = fileManager.findStorage(Storage.Type.SD_CARD)
            if (sdCardStorage != null && fileManager.saveMedia(PanoramaPhotoSavingTask(this.application, sdCardStorage, captureHandle, e.imageId, e.image, e.summary, e.imageIndex)) != null)
                return OperationResult.SUCCEEDED
            fileManager.saveMedia(PanoramaPhotoSavingTask(this.application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.imageIndex))
        }else{
            fileManager.saveMedia(PanoramaPhotoSavingTask(this.application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.imageIndex))
        }

        // Reaching this point reports SUCCEEDED; the result of the internal-storage save is not
        // consulted.
        return OperationResult.SUCCEEDED
    }

    // Sorting index.
    @ThreadSafe
    override val sortingIndex = 70

    // Setup UI.
    private fun setupUI() {
        // check state
        if (!this.isEnteringOrEntered)
            // The views are built only while the mode is entering or entered.
            return

        // check UI state
        if (this.container != null)
            // A non-null container means the layout is already inflated, so setupUI has no further
            // effect.
            return

        // calculate size and margin
        val targetHeight = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.panoramaThumbHeight, 0)
        this.previewPictureDisplayedHeight = targetHeight
        // Screen width scaled to the strip height. Example: height 200 on a 1080x2400 screen gives
        // 200/2400*1080 = 90.
        this.previewPictureMinDisplayedWidth = ((targetHeight.toFloat() / screenSize.height) * screenSize.width).roundToInt()
        this.previewFrameThickness = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.panoramaThumbFrameThickness, 0)

        // setup UI
        val view = this.onePlusCamera.context.findViewById<ViewStub>(R.id.panorama_ui)?.inflate()

        // If the stub cannot be found, the view fields stay null and the update methods skip the
        // views.
        view?.let {
            this.previewPictureContainer = it.findViewById(R.id.panorama_preview_container)
            this.previewPictureView = it.findViewById(R.id.panorama_preview_picture)
            this.hintToastText = it.findViewById(R.id.panorama_toast)
            this.container = it
        }

        // update UI
        this.targetHintToastInfo = TargetHintToastInfo(true)
        // Asks for the toast to show once the layout exists; updateHintToast picks the text.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST)
    }

    // Called when updating UI.
    override fun onUpdateUI(updateFlags: Long) {
        // Preview first, since updatePreviewPicture may call updateVisibility and change
        // containers; the toast comes last and reads the handle and result state.
        if (updateFlags and UI_UPDATE_FLAG_PREVIEW_PICTURE != 0L) {
            this.updatePreviewPicture()
        }
        if (updateFlags and UI_UPDATE_FLAG_VISIBILITY != 0L) {
            this.updateVisibility()
        }
        if (updateFlags and UI_UPDATE_FLAG_HINT_TOAST != 0L) {
            this.updateHintToast()
        }
        super.onUpdateUI(updateFlags)
    }


    // Update hint toast.
    private fun updateHintToast() {
        // get message string
        val messageString = when {
            // Priority: a running capture shows the camera's move suggestion, falling back to the
            // move-right text. Failing that, a stored BACKWARD, MOVE_TOO_FAST or PITCH_TOO_MUCH
            // result shows its error and schedules its own clearing. Then comes a press-button
            // prompt on OOSVersion.OOS_11 or later; otherwise the text is empty and the toast
            // hides.
            this.captureHandle.isValid() -> this.panoramaCamera?.captureSuggestion?.let {
                when (it) {
                    PanoramaCamera.CaptureSuggestion.MOVE_LEFT -> this.getString(R.string.panorama_message_move_left)
                    PanoramaCamera.CaptureSuggestion.MOVE_RIGHT -> this.getString(R.string.panorama_message_move_right)
                    PanoramaCamera.CaptureSuggestion.MOVE_UPPER -> this.getString(R.string.panorama_message_move_up)
                    PanoramaCamera.CaptureSuggestion.MOVE_LEFT_OR_RIGHT -> this.getString(R.string.panorama_message_move_left_or_right)
                    PanoramaCamera.CaptureSuggestion.MOVE_LOWER -> this.getString(R.string.panorama_message_move_down)
                    else -> this.getString(R.string.panorama_message_move_right)
                }
            } ?: this.getString(R.string.panorama_message_move_right)
            this.latestCaptureResult == PanoramaCamera.CaptureResult.BACKWARD -> {
                this.closeCaptureErrorHintOperation.schedule(3000L)
                this.getString(R.string.panorama_message_wrong_direction)
            }
            this.latestCaptureResult == PanoramaCamera.CaptureResult.MOVE_TOO_FAST -> {
                this.closeCaptureErrorHintOperation.schedule(3000L)
                this.getString(R.string.panorama_message_too_fast)
            }
            this.latestCaptureResult == PanoramaCamera.CaptureResult.PITCH_TOO_MUCH -> {
                this.closeCaptureErrorHintOperation.schedule(3000L)
                this.getString(R.string.panorama_message_vertical_displacement)
            }
            OOSVersion.current >= OOSVersion.OOS_11 -> this.getString(R.string.panorama_message_press_button)
            else -> ""
        }

        // update hint toast text view
        this.hintToastText?.let { textView ->
            this.targetHintToastInfo?.run {
                // The toast shows only when the mode is entering or entered, the target asks for
                // it and the text isn't empty; in every other case it is hidden.
                val isEntered = this@PanoramaCaptureMode.isEnteringOrEntered
                if (isEntered && this.targetVisibility && messageString.isNotEmpty()) {
                    // update text
                    if (this.hasAnimation) {
                        textView.text = messageString
                    }else {
                        textView.text = messageString
                    }
                }
                if (!isEntered || !this.targetVisibility || messageString.isEmpty()) {
                    // hide text
                    if (this.hasAnimation) {
                        // An animated hide does nothing if the toast is already closed or closing.
                        // An opening fade is cancelled, then alpha fades to 0 over 150 and the
                        // view becomes GONE when the fade ends.
                        when (this@PanoramaCaptureMode.hintToastVisibilityState) {
                            HintToastState.CLOSED -> return@let
                            HintToastState.CLOSING -> return@let
                            HintToastState.OPENED -> textView.alpha = 1f
                            HintToastState.OPENING -> textView.animate().cancel()
                        }
                        this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.CLOSING
                        textView.animate().alpha(0f).setDuration(150).withEndAction {
                            textView.visibility = View.GONE
                            this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.CLOSED
                        }.start()
                    } else {
                        // An instant hide cancels any fade in flight and sets alpha 0, GONE and
                        // CLOSED at once.
                        when (this@PanoramaCaptureMode.hintToastVisibilityState) {
                            HintToastState.CLOSED -> return@let
                            HintToastState.CLOSING -> textView.animate().cancel()
                            HintToastState.OPENED -> {}
                            HintToastState.OPENING -> textView.animate().cancel()
                        }
                        textView.alpha = 0f
                        textView.visibility = View.GONE
                        this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.CLOSED
                    }
                } else {
                    // show text
                    if (this.hasAnimation) {
                        // From CLOSED the view becomes visible at alpha 0 before fading in. A
                        // closing fade is cancelled and reversed from its current alpha, and an
                        // opening or opened toast is left as it is.
                        when (this@PanoramaCaptureMode.hintToastVisibilityState) {
                            HintToastState.CLOSED -> {
                                textView.visibility = View.VISIBLE
                                textView.alpha = 0f
                            }
                            HintToastState.CLOSING -> textView.animate().cancel()
                            HintToastState.OPENED -> return@let
                            HintToastState.OPENING -> return@let
                        }
                        this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.OPENING
                        textView.animate().alpha(1f).setDuration(150).withEndAction {
                            this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.OPENED
                        }.start()
                    } else {
                        // An instant show cancels any fade and jumps to full alpha; an opened
                        // toast returns early.
                        when (this@PanoramaCaptureMode.hintToastVisibilityState) {
                            HintToastState.CLOSED -> textView.visibility = View.VISIBLE
                            HintToastState.CLOSING -> textView.animate().cancel()
                            HintToastState.OPENED -> return@let
                            HintToastState.OPENING -> textView.animate().cancel()
                        }
                        textView.alpha = 1f
                        this@PanoramaCaptureMode.hintToastVisibilityState = HintToastState.OPENED
                    }
                }
            }
        }
    }

    // Update preview picture.
    private fun updatePreviewPicture() {
        // check state
        if (!this.isEnteringOrEntered) {
            Log.w(TAG, "updatePreviewPicture() - Capture mode is not entering or entered")
            return
        }

        // The strip is refreshed only in READY, STARTING and CAPTURING; in other states the
        // current drawable stays as it is.
        val captureState = this.photoCaptureState ?: return
        when (captureState) {
            PhotoCaptureController.CaptureState.READY, PhotoCaptureController.CaptureState.STARTING, PhotoCaptureController.CaptureState.CAPTURING -> {}
            else -> return
        }

        // get preview picture
        val panoramaCamera = this.panoramaCamera ?: return
        val previewPicture = panoramaCamera.previewPicture
        val previewPictureBounds = panoramaCamera.previewPictureBounds
        // Without bounds there is nothing to lay out, and updateVisibility hides the layout
        // because the camera reports no bounds.
        if (previewPictureBounds == null) {
            Log.w(TAG, "updatePreviewPicture() - No preview picture bounds")
            this.updateVisibility()
            return
        }
        if (PanoramaCamera.FEATURE_PROFILE_PANORAMA_FRAME.isTrue)
            Log.d(TAG, "updatePreviewPicture() - Preview picture bounds : $previewPictureBounds")
        // One PreviewDrawable is reused. A null bitmap drops it, so the view is given null; the
        // same bitmap instance only refreshes the bounds; a new bitmap replaces both; the first
        // bitmap creates the drawable.
        val currentDrawable = if (this.previewPictureDrawable != null) {
            when {
                previewPicture == null -> {
                    this.previewPictureDrawable = null
                    null
                }
                this.previewPictureDrawable?.previewPicture === previewPicture -> {
                    this.previewPictureDrawable?.previewPictureBounds = previewPictureBounds
                    this.previewPictureDrawable
                }
                else -> {
                    this.previewPictureDrawable?.previewPicture = previewPicture
                    this.previewPictureDrawable?.previewPictureBounds = previewPictureBounds
                    this.previewPictureDrawable
                }
            }
        } else if (previewPicture != null) {
            this.previewPictureDrawable = PreviewDrawable().apply {
                this.previewPicture = previewPicture
                this.previewPictureBounds = previewPictureBounds
            }
            this.previewPictureDrawable
        } else this.previewPictureDrawable

        val maxDisplayHeight = previewPictureDisplayedHeight
        // The source bounds are scaled to the display height, with the minimum width plus frame as
        // a floor. Example: height 200 with bounds 300x100 gives 600, well above 90 + 4.
        val displayedWidth = (maxDisplayHeight.toFloat() / previewPictureBounds.height() * previewPictureBounds.width()).roundToInt()
                .let { Math.max(it, previewPictureMinDisplayedWidth + previewFrameThickness) }

        // setup preview picture
        (this.previewPictureView)?.let {
            // calculate frame border width
            val displayHorizontalLength = if (currentDrawable != null) screenSize.width * it.height / screenSize.height else 0

            // displayHorizontalLength, just above, is the screen width scaled to the view height
            // and becomes the frame width; a 1080x2400 screen and a 200-pixel view give 90 in
            // integer math.
            val frameColor = this.getColor(R.color.panorama_thumb_frame)
            val frameThickness = this.obtainStyledDimensionPixels(R.attr.panoramaThumbFrameThickness)
            currentDrawable?.setFrameBorderAppearance(displayHorizontalLength, it.height, frameColor, frameThickness)
            currentDrawable?.leftArrowDrawable = this.leftArrowDrawable
            currentDrawable?.rightArrowDrawable = this.rightArrowDrawable
            val arrowWidth = this.obtainStyledDimensionPixels(R.attr.panoramaArrowWidth)
            val arrowHeight = this.obtainStyledDimensionPixels(R.attr.panoramaArrowHeight)
            val arrowMargin = this.obtainStyledDimensionPixels(R.attr.panoramaArrowMarginLeft)
            currentDrawable?.setArrowAppearance(
                    arrowWidth,
                    arrowHeight,
                    arrowMargin)

            // The drawable is set after its appearance, so the first draw already has the frame
            // and arrow sizes.
            it.setImageDrawable(currentDrawable)
        }

        val horizontalLineStrokeWidth = this.obtainStyledDimensionPixels(R.attr.panoramaHorizontalLineStrokeWidth)
        // While not capturing, the line is dashed, the default gravity is applied without
        // animation and both arrows animate. A capture moving RIGHT pins the picture LEFT with
        // animation and removes the left arrow; LEFT mirrors that. Without a direction the idle
        // layout stays, with the arrows reset.
        currentDrawable?.apply {
            // update drawable appearance
            if (!this@PanoramaCaptureMode.photoCaptureController.isCapturing) {
                // stopped
                this.setHorizontalLineAppearance(this@PanoramaCaptureMode.getColor(R.color.panorama_thumb_frame), horizontalLineStrokeWidth, this@PanoramaCaptureMode.horizontalLineDashPathEffect)
                this.setGravity(this@PanoramaCaptureMode.defaultPreviewPictureGravity, false)
                this.arrowTranslationY = 0f
                this.leftArrowDrawable?.startAnimator()
                this.rightArrowDrawable?.startAnimator()
            } else {
                // capturing
                if (panoramaCamera.direction == PanoramaCamera.Direction.RIGHT) {
                    this.setHorizontalLineAppearance(this@PanoramaCaptureMode.getColor(R.color.panorama_thumb_frame), horizontalLineStrokeWidth, null)
                    this.setGravity(PanoramaCaptureMode.PreviewDrawable.Gravity.LEFT)
                    val attachingCenterYDiff = panoramaCamera.attachingCenterYDiff
                    // attachingCenterYDiff is scaled by half the drawable height, using integer
                    // division, to move the remaining arrow vertically.
                    this.arrowTranslationY = attachingCenterYDiff * (this.bounds.height() / 2)
                    this.resetArrowDrawables()
                    // The arrow removed here is assigned again on the next update, when the
                    // preview view is set up above, before an idle update restarts it.
                    this.leftArrowDrawable = null
                } else if (panoramaCamera.direction == PanoramaCamera.Direction.LEFT) {
                    this.setHorizontalLineAppearance(this@PanoramaCaptureMode.getColor(R.color.panorama_thumb_frame), horizontalLineStrokeWidth, null)
                    this.setGravity(PanoramaCaptureMode.PreviewDrawable.Gravity.RIGHT)
                    val attachingCenterYDiff = panoramaCamera.attachingCenterYDiff
                    this.arrowTranslationY = attachingCenterYDiff * (this.bounds.height() / 2)
                    this.resetArrowDrawables()
                    this.rightArrowDrawable = null
                } else {
                    this.setHorizontalLineAppearance(this@PanoramaCaptureMode.getColor(R.color.panorama_thumb_frame), horizontalLineStrokeWidth, this@PanoramaCaptureMode.horizontalLineDashPathEffect)
                    this.setGravity(this@PanoramaCaptureMode.defaultPreviewPictureGravity, false)
                    this.arrowTranslationY = 0f
                    this.resetArrowDrawables()
                }
            }
        }

        // check visibility
        if (this.container?.visibility != View.VISIBLE) {
            // The layout may have been hidden while no bounds were available; updateVisibility
            // shows it again now that they exist.
            this.updateVisibility()
        }
        if (this.previewPictureContainer?.visibility != View.VISIBLE) {
            // Shown with a 0L duration, so the strip appears at once.
            this.show(this.previewPictureContainer, 0L)
        }

        // stop capture
        if (displayedWidth + this.previewFrameThickness >= screenSize.width) {
            // When strip plus frame reach the screen width, the capture handle is closed. Example:
            // a 1080-wide screen with thickness 4 stops once displayedWidth reaches 1076.
            Log.w(TAG, "updatePreviewPicture() - Stop capture")
            this.captureHandle.close()
        }
    }


    // Update UI visibility.
    private fun updateVisibility() {
        // Visible only when the mode is entering or entered, the activity is running and the
        // camera reports preview bounds.
        if (!this.isEnteringOrEntered || !this.isActivityRunning || this.panoramaCamera?.previewPictureBounds == null)
            this.hide(this.container)
        else
            this.show(this.container)
    }

    // Called when capture suggestion changed.
    private fun onCaptureSuggestionChanged() {
        // Only the toast depends on the suggestion, so only its flag is scheduled.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_HINT_TOAST)
    }

    // Prepare video capture error callback.
    @AccessOnDependencyThread
    override fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? = null

    // Send tracking event of capturing photo.
    private fun trackCaptureEvent(captureResult: PanoramaCamera.CaptureResult?) {
        // Check handle and tracking extras
        val extras = this.captureHandle?.extras ?: return
        // IsTriggered in the handle's extras limits tracking to one event per capture handle.
        if (extras.getBoolean("IsTriggered"))
            return
        // Build tracker options
        val options = Bundle()
        // Only SUCCESS passes through the IsStoppedByUser flag set by
        // stopCaptureFromUserOperation. Each error result maps to its own tracker code, and a null
        // or other result is logged as UNKNOWN_ERROR with the flag false.
        if (captureResult != null) {
            when(captureResult) {
                PanoramaCamera.CaptureResult.SUCCESS -> {
                    options.putInt("Result", EventTracker.CapturePanoramaResult.SUCCESS.value)
                    options.putBoolean("IsStoppedByUser", extras.getBoolean("IsStoppedByUser"))
                }
                PanoramaCamera.CaptureResult.PITCH_TOO_MUCH -> {
                    options.putInt("Result", EventTracker.CapturePanoramaResult.BIG_DISPLACEMENT.value)
                    options.putBoolean("IsStoppedByUser", false)
                }
                PanoramaCamera.CaptureResult.BACKWARD -> {
                    options.putInt("Result", EventTracker.CapturePanoramaResult.WRONG_DIRECTION.value)
                    options.putBoolean("IsStoppedByUser", false)
                }
                PanoramaCamera.CaptureResult.MOVE_TOO_FAST -> {
                    options.putInt("Result", EventTracker.CapturePanoramaResult.MOVE_TOO_FAST.value)
                    options.putBoolean("IsStoppedByUser", false)
                }
                else -> {
                    options.putInt("Result", EventTracker.CapturePanoramaResult.UNKNOWN_ERROR.value)
                    options.putBoolean("IsStoppedByUser", false)
                }
            }
        }
        else {
            options.putInt("Result", EventTracker.CapturePanoramaResult.UNKNOWN_ERROR.value)
            options.putBoolean("IsStoppedByUser", false)
        }
        // Finger is ON when the extras mark IsCaptureByHW and OFF otherwise.
        options.putInt("Finger", (if (extras.getBoolean("IsCaptureByHW")) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
        // Send event
        this.eventTracker?.logEvent("Capture_Panorama", options)
        // The flag is set even when no event tracker was found, so a later completion for the same
        // handle logs nothing.
        extras.putBoolean("IsTriggered", true)
    }
}
