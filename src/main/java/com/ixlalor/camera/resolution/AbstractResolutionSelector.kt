package com.ixlalor.camera.resolution

import android.content.Context
import android.graphics.Point
import android.util.Size
import android.view.WindowManager

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.util.AspectRatio

/**
 * Abstract [ResolutionSelector].
 */
abstract class AbstractResolutionSelector(
        /**
         * Related OnePlusCamera instance.
         */
        protected val onePlusCamera: OnePlusCamera

) : DispatcherBaseObject(), ResolutionSelector {

    // Protected constants.
    /**
     * Log tag for all classes.
     */
    @ThreadSafe
    protected val TAG = this.javaClass.simpleName

    // Protected fields.
    /**
     * Display size of default display, in pixels.
     */
    @ThreadSafe
    protected val displaySize: Size

    /**
     * Display aspect ratio.
     */
    @ThreadSafe
    protected val displayAspectRatio: AspectRatio

    /**
     * Initialize [ResolutionSelector].
     *
     * @param onePlusCamera Related OnePlusCamera instance.
     */
    init {
        // get width and height of display device
        val wm = onePlusCamera.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val rs = Point()
        display.getRealSize(rs)
        val width: Int
        val height: Int
        // The size is normalized to landscape so width is always the longer side, matching camera
        // sizes; for example 1080x2340 becomes 2340x1080.
        if (rs.x <= rs.y) { // portrait display
            width = rs.y
            height = rs.x
        } else { // landscape display
            width = rs.x
            height = rs.y
        }
        this.displaySize = Size(width, height)

        // get aspect ratio of display
        this.displayAspectRatio = AspectRatio.get(this.displaySize)
    }

    /**
     * Invalidate candidate resolutions for media recording.
     */
    @AccessOnDependencyThread
    fun invalidateMediaResolutions() {
        this.raise(ResolutionSelector.EVENT_MEDIA_RESOLUTIONS_INVALIDATED, EventArgs.EMPTY)
    }

    /**
     * Select preview frame rate based on given media resolution.
     */
    @ThreadSafe
    protected open fun selectPreviewFrameRate(mediaResolution: Resolution): Double {
        // choose same capturing rate as media resolution
        return mediaResolution.captureRate
    }

    /**
     * Select preview resolution.
     *
     * @param camera Camera.
     * @param mediaResolution Selected media resolution.
     * @param previewContainerSize Size of container which holding preview in pixels.
     *
     * @return Selected preview resolution.
     */
    @AccessOnDependencyThread
    override fun selectPreviewResolution(camera: Camera, mediaResolution: Resolution, previewContainerSize: Size): Resolution {
        // get display size
        val displaySize: Size
        // The container only narrows the limit per axis; a zero or negative container size falls
        // back to the full display size.
        if (previewContainerSize.width > 0 && previewContainerSize.height > 0) {
            displaySize = Size(
                    Math.min(this.displaySize.width, previewContainerSize.width),
                    Math.min(this.displaySize.height, previewContainerSize.height))
        }
        else {
            displaySize = this.displaySize
        }
        val displayPixelCount = displaySize.width * displaySize.height

        // get media aspect ratio
        val mediaFrameRate = this.selectPreviewFrameRate(mediaResolution)
        val mediaAspectRatio = mediaResolution.aspectRatio
        // Without a known media aspect ratio no preview size can match, so INVALID is returned
        // before querying the camera.
        if (mediaAspectRatio == AspectRatio.UNKNOWN) {
            return Resolution.INVALID
        }

        // select resolution by aspect ratio and frame rate
        var selectedPreviewRes: Resolution? = null
        var selectedSmallerPreviewRes: Resolution? = null
        var selectedPreviewResPixelCountDiff: Int = 0
        for (previewSize in camera.getPreviewSizes(mediaFrameRate)) {
            // check aspect ratio
            val aspectRatio = AspectRatio.get(previewSize)
            if (aspectRatio != mediaAspectRatio) {
                continue
            }

            // check display size
            val pixelCount = previewSize.width * previewSize.height
            // Sizes exceeding the limit on either axis are kept only as a fallback, and of those
            // the one with the fewest pixels wins.
            if (previewSize.width > displaySize.width || previewSize.height > displaySize.height) {
                // keep the smallest of the resolutions larger than display
                if (selectedSmallerPreviewRes == null || selectedSmallerPreviewRes.pixelCount > pixelCount) {
                    selectedSmallerPreviewRes = Resolution(previewSize, mediaFrameRate)
                }
                continue
            }

            // find exact one
            if (pixelCount == displayPixelCount) {
                selectedPreviewRes = Resolution(previewSize, mediaFrameRate)
                break
            }

            // choose the closest one
            val pixelCountDiff = Math.abs(pixelCount - displayPixelCount)
            // A diff of 0 marks that nothing has been chosen yet; an exact match (diff 0) never
            // reaches here because it breaks out above.
            if (selectedPreviewResPixelCountDiff == 0 || pixelCountDiff < selectedPreviewResPixelCountDiff) {
                selectedPreviewRes = Resolution(previewSize, mediaFrameRate)
                selectedPreviewResPixelCountDiff = pixelCountDiff
            }
        }
        // A size fitting inside the limit is always preferred over an oversized one.
        if (selectedPreviewRes !== null) {
            return selectedPreviewRes
        } else if (selectedSmallerPreviewRes !== null) {
            return selectedSmallerPreviewRes
        }

        return Resolution.INVALID
    }
}
