/*
 * Drives a native blur preview pipeline through JNI: each instance holds one native render handle
 * and a flag for segmentation state, and turns the native integer result codes into Booleans. The
 * expected order is initSegment and initRender, then per frame processSegment with an image and
 * rectangle arrays, then processTexture to build a mask from the segment bytes and blur the input
 * texture into textureOut. destroyRender and destroySegment release the native state. Each init
 * and destroy call returns early when its state is already in place or already gone, so repeated
 * calls do no harm.
 */
package com.ixlalor.blur

import android.util.Log

/**
 * Wrapper of blur preview render.
 */
class OnePlusBlurPreview {

    /**
     * The 224 by 224 segment size is passed both to nativeBokehPreviewInit and to
     * nativeBokehPreviewGetMaskTexture, so the segment buffer is read at this fixed size whatever
     * the preview width and height are.
     */
    companion object {

        /** Width of image */
        const val SEGMENT_WIDTH = 224

        /** Height of image */
        const val SEGMENT_HEIGHT = 224

        /** Result code, success */
        private const val RESULT_SUCCESS = 0

        /** Result code, one parameter is null */
        private const val RESULT_PARAMETER_NULL = -1

        /** Log tag. */
        private const val TAG = "OnePlusBlurPreview"

        /** Invalid handle value. */
        private const val INVALID_HANDLE = 0L
    }

    // Public constructor.
    init {
        // The native library is loaded in every constructor; if loading fails, System.loadLibrary
        // throws and no instance is created.
        System.loadLibrary("OnePlusBlurPreviewJNI")
    }

    /**
     * Set only by a successful initSegment and cleared by destroySegment; renderHandle equal to
     * INVALID_HANDLE (0) means no render exists, and every render call except initRender checks it
     * first.
     */
    private var isSegmentInitialized = false
    /** Preview render handle */
    private var renderHandle: Long = 0

    /**
     * The handle is reset to INVALID_HANDLE even when the native destroy reports failure, so the
     * failure shows only in the return value and later calls treat the render as gone.
     */
    fun destroyRender(): Boolean {
        if (renderHandle == INVALID_HANDLE) {
            Log.w(TAG, "destroyRender() - Handle is invalid")
            return true
        }
        val result = nativeBokehPreviewDestroy(renderHandle)
        Log.d(TAG, "destroyRender() - Result = $result")
        renderHandle = INVALID_HANDLE
        return result == RESULT_SUCCESS
    }

    fun destroySegment(): Boolean {
        if (!isSegmentInitialized) {
            Log.w(TAG, "destroySegment() - Segment is already destroyed")
            return true
        }
        val result = nativeAISegUnInit()
        // The flag is cleared before the result is checked, so a failed uninit is not retried by a
        // second call.
        isSegmentInitialized = false
        Log.d(TAG, "destroySegment() - Result = $result")
        return result == RESULT_SUCCESS
    }

    /**
     * Init handle of preview render.
     */
    fun initRender(width: Int, height: Int): Boolean {
        // An existing handle is kept as is, so new width and height values take effect only after
        // destroyRender.
        if (renderHandle != INVALID_HANDLE) {
            Log.w(TAG, "initRender() - Handle already existed")
            return true
        }
        // The native init reports failure by returning 0, which equals INVALID_HANDLE, so a failed
        // init leaves the object uninitialized and initRender can be called again.
        renderHandle = nativeBokehPreviewInit(width, height, SEGMENT_WIDTH, SEGMENT_HEIGHT)
        Log.d(TAG, "initRender() - Handle = $renderHandle" +
            ", size = $width" + "x" + height +
            ", version = " + nativeBokehPreviewGetVersion(renderHandle))
        return renderHandle != INVALID_HANDLE
    }

    /**
     * Init handle of segment.
     */
    fun initSegment(nativePath: String, modelPath: String, width: Int, height: Int): Boolean {
        // When segmentation is already initialized, the paths and size are ignored and no native
        // call is made.
        if (isSegmentInitialized) {
            return true
        }
        val result = nativeAISegInit(nativePath, modelPath, width, height)
        // Only a RESULT_SUCCESS code sets the flag, so a failed init can be retried with other
        // arguments.
        isSegmentInitialized = result == RESULT_SUCCESS
        Log.d(TAG, "initSegment() - Native path = $nativePath" +
                ", Model path = $modelPath" +
                ", size = $width" + "x" + height +
                ", version = " + nativeAISegGetVersion() +
                ", result = " + result)
        return result == RESULT_SUCCESS
    }

    /**
     * Set debug mode.
     */
    fun setDebug(debug: Boolean) {
        // Without a handle the debug setting is only logged; it is not stored for a later
        // initRender.
        if (renderHandle != INVALID_HANDLE) {
            nativeBokehPreviewSetDebug(renderHandle, debug)
        }
        Log.d(TAG, "setDebug() - isDebug = $debug")
    }

    /**
     * Process segment.
     */
    fun processSegment(image: ByteArray, orientation: Int, ids: IntArray, lefts: IntArray, tops: IntArray, widths: IntArray, heights: IntArray, segment: ByteArray): Boolean {
        if (renderHandle == INVALID_HANDLE) {
            Log.e(TAG, "processSegment() - Handle is invalid")
            return false
        }
        // The rectangles are passed as parallel arrays; for example, lefts[i], tops[i], widths[i]
        // and heights[i] together describe the entry ids[i].
        val result = nativeAISegExecute(image, orientation, ids, lefts, tops, widths, heights, segment)
        if (result != RESULT_SUCCESS) {
            Log.e(TAG, "processSegment() - Fail to proess segment, result = $result")
            return false
        }
        return true
    }

    /**
     * Runs in two native steps, building the mask texture and then blurring; a failure in the
     * first step returns false and skips the second.
     */
    fun processTexture(textureIn: Int, textureOut: IntArray, segment: ByteArray): Boolean {
        if (renderHandle == INVALID_HANDLE) {
            Log.e(TAG, "processTexture() - Handle is invalid")
            return false
        }
        // This one-element array is the out-parameter through which native code returns the mask
        // texture id, read back as textureMask[0].
        val textureMask = IntArray(1)
        // The segment is read at SEGMENT_WIDTH by SEGMENT_HEIGHT, with the true flag passed for
        // isEncrypted.
        var result = nativeBokehPreviewGetMaskTexture(renderHandle, segment, SEGMENT_WIDTH, SEGMENT_HEIGHT, true, textureMask)
        if (result != RESULT_SUCCESS) {
            Log.e(TAG, "processTexture() - Fail to get mask, result = $result")
            return false
        }

        result = nativeBokehPreviewProcess(renderHandle, textureIn, textureMask[0], textureOut)
        if (result != RESULT_SUCCESS) {
            Log.e(TAG, "processTexture() - Fail to process texture, result = $result")
            return false
        }
        return true
    }

    fun setBlurStrength(strength: Float): Boolean {
        if (renderHandle == INVALID_HANDLE) {
            Log.e(TAG, "setBlurStrength() - Handle is invalid")
            return false
        }
        // The parameter type is sent as its enum ordinal, so BLUR_LEVEL arrives at native code as
        // 0.
        val result = nativeBokehPreviewSetParam(renderHandle, ParamType.BLUR_LEVEL.ordinal, strength)
        Log.d(TAG, "setBlurStrength() - Blur strength = $strength, result = $result")
        return result == RESULT_SUCCESS
    }

    /**
     * The ordinals are the integer type codes given to nativeBokehPreviewSetParam, so reordering
     * or inserting constants changes which native parameter is set; for example, EROSION_VALUE is
     * 4.
     */
    enum class ParamType {
        BLUR_LEVEL,
        WIDTH_SCALE,
        HEIGHT_SCALE,
        MIN_AREA_SIZE,
        EROSION_VALUE
    }

    private external fun nativeAISegGetVersion(): String

    private external fun nativeAISegExecute(image: ByteArray,
                                            orientation: Int,
                                            ids: IntArray,
                                            lefts: IntArray,
                                            tops: IntArray,
                                            widths: IntArray,
                                            heights: IntArray,
                                            segment: ByteArray): Int

    private external fun nativeAISegInit(nativePath: String, modelPath: String, width: Int, height: Int): Int

    private external fun nativeAISegUnInit(): Int

    /**
     * Init preview render.
     */
    private external fun nativeBokehPreviewInit(width: Int, height: Int, segWidth: Int, segHeight: Int): Long

    /**
     * Get version string of preview render.
     */
    private external fun nativeBokehPreviewGetVersion(handle: Long): String

    private external fun nativeBokehPreviewDestroy(handle: Long): Int

    /**
     * Set debug mode.
     */
    private external fun nativeBokehPreviewSetDebug(handle: Long, isDebug: Boolean): Int

    /**
     * Bokeh process (Blur and Mask).
     */
    private external fun nativeBokehPreviewProcess(handle: Long, textureIn: Int, textureMask: Int, textureOut: IntArray): Int

    /**
     * Bokeh mask debug mode.
     */
    private external fun nativeBokehPreviewSetDebugMask(handle: Long, isDebugMask: Boolean): Int

    /**
     * Get mask from specified segment data.
     */
    private external fun nativeBokehPreviewGetMaskTexture(handle: Long, segment: ByteArray, segWidth: Int, segHeight: Int, isEncrypted: Boolean, textureMask: IntArray): Int

    /**
     * Get input YUV texture.
     */
    private external fun nativeBokehPreviewGetYUVTexture(handle: Long, yuvBuffer: ByteArray, yuvType: Int, width: Int, height: Int, stride: Int, scanline: Int, textureYuv: IntArray): Int

    /**
     * Set parameter to preview render
     *
     * @param handle      Preview render handle
     * @param type        Param type
     * @param value       Float value
     * @return Result code
     */
    private external fun nativeBokehPreviewSetParam(handle: Long, type: Int, value: Float): Int


}
