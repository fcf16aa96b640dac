/*
 * Adds microscope behaviour to a Camera2 device. When enabled it disables zoom, turns the torch on
 * and registers itself as a GL preview filter. Each preview frame is shrunk into two small
 * textures, blurred back and forth between them, and drawn over the sharp preview. The blur's
 * opacity comes from a sharpness-driven state machine with timed fades, and that state is posted
 * back through the dispatcher. All GL objects are created lazily on the first filter call on the
 * worker thread and are released together in onStopPreviewFilter. Preview requests can also carry
 * an edge-filter flag, and each preview capture result updates the read-only sharpness property.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.opengl.GLES20
import android.os.SystemClock
import android.view.animation.DecelerateInterpolator
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.MicroscopeCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler
import com.ixlalor.camera.next.hardware.sharpnessValue
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.EglObject
import com.ixlalor.gl.ModelBase
import com.ixlalor.gl.Program
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.util.Feature
import java.text.DecimalFormat

/**
 * Support is decided entirely by Builder, since onCheckSupportingState always returns true; most
 * preview hooks below only forward to the base implementation.
 */
class OPMicroscopeCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "FullPictureSize"), MicroscopeCamera, GLPreviewFilter, PreviewCaptureHandler, PreviewResultHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call picks the OPSimpleFeatureCamera implementation, because several
        // supertypes declare this callback.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * The blur shader takes five samples along direction: the centre plus two symmetric pairs at
     * 1.3846153846 and 3.2307692308 times direction, measured in pixels because they are divided
     * by size. The weights sum to exactly 1 (0.2270270270 + 2×0.3162162162 + 2×0.0702702703), so
     * each pass keeps overall brightness. uv comes from gl_FragCoord divided by resolution, so
     * resolution must equal the size of the framebuffer being drawn into. Output alpha is then
     * scaled by fOpacity, and also by the mask alpha when bHasOpacityMask is non-zero.
     */
    companion object {

        // Constants
        private val BLUR_SHADER_SCRIPT = "" +
                        "precision highp float;\n" +
                        "uniform sampler2D aaaTexture;\n" +
                        "uniform int bHasOpacityMask;\n" +
                        "uniform sampler2D sOpacityMask;\n" +
                        "uniform float fOpacity;\n" +
                        "varying vec2 vSharedTexCoord;\n" +
                        "varying vec2 vSharedOpacityMaskTexCoord;\n" +
                        "uniform vec2 resolution;\n" +
                        "uniform vec2 direction;\n" +
                        "vec4 blur(sampler2D image, vec2 uv, vec2 size, vec2 direction) {\n" +
                        "  vec4 color = vec4(0.0);\n" +
                        "  vec2 off1 = vec2(1.3846153846) * direction;\n" +
                        "  vec2 off2 = vec2(3.2307692308) * direction;\n" +
                        "  color += texture2D(image, uv) * 0.2270270270;\n" +
                        "  color += texture2D(image, uv + (off1 / size)) * 0.3162162162;\n" +
                        "  color += texture2D(image, uv - (off1 / size)) * 0.3162162162;\n" +
                        "  color += texture2D(image, uv + (off2 / size)) * 0.0702702703;\n" +
                        "  color += texture2D(image, uv - (off2 / size)) * 0.0702702703;\n" +
                        "  return color;\n" +
                        "}\n" +
                        "void main(){" +
                        "  vec2 uv = vec2(gl_FragCoord.xy / resolution.xy);" +
                        "  gl_FragColor = blur(aaaTexture, uv, resolution.xy, direction);" +
                        "  if(bHasOpacityMask != 0)" +
                        "  {" +
                        "    float a = texture2D(sOpacityMask, vSharedOpacityMaskTexCoord).w;" +
                        "    gl_FragColor.w = gl_FragColor.w * a * fOpacity;" +
                        "  }" +
                        "  else" +
                        "  {" +
                        "    gl_FragColor.w = gl_FragColor.w * fOpacity;" +
                        "  }" +
                        "}"
        /**
         * The fade progress ratio is elapsed time divided by this value; for example, 150 ms after
         * the start gives 0.5.
         */
        private val DURATION_BLUR_ANIMATION = 300 // milliseconds
        /**
         * Each loop runs a horizontal and a vertical pass, so 10 passes in total. The result lands
         * in the texture that the final rectangle samples only because this total is even. The
         * value also divides the blur ratio when the buffer sizes are derived.
         */
        private val OPENGL_DRAWING_BLUR_LOOP_COUNT = 5

        // Feature controller
        private val FEATURE_APPLY_EDGE_FILTER = Feature.create("OPMicroscopeCamera.ApplyEdgeFilter")
        /**
         * Read with a default of 200. The filter is requested only when the ratio is above 1, and
         * each blur texture is the input divided by ratio / 5. For example, the default gives 40,
         * so a 1920x1080 input becomes 48x27.
         */
        private val FEATURE_BLUR_RATIO = Feature.create("OPMicroscopeCamera.BlurRatio")
        /**
         * When true, every filtered frame logs sharpness, blur state and alpha.
         */
        private val FEATURE_PROFILING_BLUR_INFO = Feature.create("Profiling.OPMicroscopeCamera.BlurInfo")
        /**
         * Both thresholds default to 0. The fade-in starts below SHOW and continues only while
         * sharpness stays below HIDE, while the fade-out continues only while sharpness stays
         * above SHOW, so each moving state can reverse.
         */
        private val FEATURE_THRESHOLD_SHARPNESS_HIDE_BLUR = Feature.create("OPMicroscopeCamera.ThresholdSharpnessHideBlur")
        private val FEATURE_THRESHOLD_SHARPNESS_SHOW_BLUR = Feature.create("OPMicroscopeCamera.ThresholdSharpnessShowBlur")

        // Capture request keys
        private val KEY_ENABLE_EDGE_FILTER = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "EnableEdgeFilter", Int::class.javaObjectType)

        // Capture result keys
        private val KEY_SHARPNESS_VALUE = newCaptureResultKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_RESULT + "SharpnessValue", Int::class.javaObjectType)
    }


    // Builder class
    class Builder : AbstractCameraInterfaceBuilder<OPMicroscopeCameraImpl>(OPMicroscopeCameraImpl::class.java) {
        // Build interface.
        override fun build(camera: Camera): OPMicroscopeCameraImpl? {
            // Returns null unless the camera is both a Camera2 and an OPCameraCore with
            // logicalLenses equal to 6. A null result means the interface is not built for that
            // camera.
            return if (camera is Camera2 && camera is OPCameraCore && camera.logicalLenses == 6)
                OPMicroscopeCameraImpl(camera)
            else
                null
        }
    }


    /**
     * Callers fill direction and resolution before each draw. onPrepare looks up the uniform
     * locations and uploads both vec2 values on every draw, and skips the upload when program is
     * null.
     */
    private class BlurFragmentShader(texture: Texture, ownsTexture: Boolean) : TextureFragmentShader(BLUR_SHADER_SCRIPT, texture, ownsTexture) {
        val direction: FloatArray by lazy { FloatArray(2) }
        val resolution: FloatArray by lazy { FloatArray(2) }
        override fun onPrepare(drawingContext: DrawingContext, program: Program?, model: ModelBase) {
            super.onPrepare(drawingContext, program, model)
            if (program != null) {
                GLES20.glUniform2fv(GLES20.glGetUniformLocation(program.objectId, "direction"), 1, this.direction, 0)
                GLES20.glUniform2fv(GLES20.glGetUniformLocation(program.objectId, "resolution"), 1, this.resolution, 0)
            }
        }
    }


    // Private fields
    private var blurAnimationStart: Long = 0
    /**
     * Starts at INVISIBLE. It is written only by onFilterPreview on the worker thread, and the
     * dispatcher receives a copy after each frame.
     */
    private var _blurState = MicroscopeCamera.BlurState.INVISIBLE
    /**
     * The rectangle and texture pairs are ping-pong buffers: each pass reads one pair's texture
     * and renders into the other pair's texture. Only local copies are swapped, so the fields keep
     * their first-frame roles across frames.
     */
    private var blurRectangle1: Rectangle? = null
    private var blurRectangle2: Rectangle? = null
    private var blurTexture1: Texture2D? = null
    private var blurTexture2: Texture2D? = null
    private var drawingContext: DrawingContext? = null
    /**
     * Alpha from the previous frame. When a fade reverses mid-way, the new curve's value is
     * clamped to it so opacity never jumps.
     */
    private var finalBlurAlpha: Float = 0.toFloat()
    private var finalBlurRectangle: Rectangle? = null
    private var previewFragmentShader: TextureFragmentShader? = null
    private var previewRectangle: Rectangle? = null
    /**
     * Android's DecelerateInterpolator computes 1 - (1 - t)^(2 × factor), here 1 - (1 - t)^5. For
     * example, t = 0.5 gives 0.96875.
     */
    private val decelerateInterpolator: DecelerateInterpolator by lazy {
        DecelerateInterpolator(2.5f)
    }
    /**
     * These are looked up once on the same camera and may be null, in which case the safe calls
     * that use them do nothing.
     */
    private val flashCamera: FlashCamera? by lazy { this.asInterface(FlashCamera::class.java) }
    private val zoomCamera: ZoomCamera? by lazy { this.asInterface(ZoomCamera::class.java) }


    // Called before building capture requests for specific preview spec.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams,
                                               captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // call super
        return super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }


    // Called before closing capture session to stop preview.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // call super
        return super.onClosingCaptureSession(device, captureSession, params)
    }


    // Called before grabbing surface creation parameters to create preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // call super
        return super.onPrepareStartingPreview(handle, device, params)
    }


    // Called to release preview spec related resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // call super
        super<PreviewResultHandler>.onReleasePreviewResources(params)
    }


    // Called to select capture request template for specific preview spec.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        // call super
        return super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }


    // Called to select surfaces for preview spec.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // call super
        return super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }


    // Called to send preview capture request builder to camera device.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, repeating: Boolean): OperationResult {
        // call super
        return super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, repeating)
    }


    // Called before stopping preview from camera.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        // call super
        super.onStoppingPreview(params)
    }


    // Called before disabling the camera interface.
    @AccessOnDependencyThread
    override fun onDisabling() {
        // turn off torch
        this.flashCamera?.set(FlashCamera.PROP_MODE, FlashCamera.Mode.OFF)

        // call super
        super.onDisabling()
    }


    // Called before enabling the camera interface.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // disable zoom
        this.enablingResources += this.zoomCamera?.disable()

        // enable filter as pre-processing
        if (FEATURE_BLUR_RATIO.getFloat(200f) > 1)
            // The returned handle is collected in enablingResources together with the zoom-disable
            // result. With a ratio of 1 or below, no filter is requested and onFilterPreview does
            // not run.
            this.enablingResources += this.core.requestPreviewFilter(this)

        // turn on torch
        this.flashCamera?.set(FlashCamera.PROP_MODE, FlashCamera.Mode.TORCH)

        // done
        return OperationResult.SUCCEEDED
    }


    // Called to process camera GL preview.
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {

        // prepare rectangle for drawing preview content
        var frameRectangle = this.previewRectangle
        // The preview shader is created with the first input texture and re-pointed to the current
        // input before every final draw.
        var frameFragmentShader = this.previewFragmentShader
        if (frameFragmentShader == null) {
            frameFragmentShader = TextureFragmentShader(input)
            this.previewFragmentShader = frameFragmentShader
        }
        if (frameRectangle == null) {
            frameRectangle = Rectangle(-1f, 1f, 1f, -1f, 0f)
            frameRectangle.setFragmentShader(frameFragmentShader, true)
            this.previewRectangle = frameRectangle
        }

        // create buffers for texture copy
        val blurRatio = FEATURE_BLUR_RATIO.getFloat(200f) / OPENGL_DRAWING_BLUR_LOOP_COUNT

        // Both blur textures take their size from the first input seen, truncated by toInt. They
        // keep that size until onStopPreviewFilter clears them.
        var blurTexture1: Texture2D = this.blurTexture1 ?: Texture2D(input.format, (input.width / blurRatio).toInt(), (input.height / blurRatio).toInt()).also {
            this.blurTexture1 = it
        }

        var blurRectangle1: Rectangle = this.blurRectangle1 ?: Rectangle(-1f, 1f, 1f, -1f, 0f).also {
            // This shader is created with ownsTexture set to true. The final rectangle's shader
            // instead shares blurTexture1 with ownsTexture false.
            val blurShader = BlurFragmentShader(blurTexture1, true)
            blurShader.resolution[0] = blurTexture1.width.toFloat()
            blurShader.resolution[1] = blurTexture1.height.toFloat()
            it.setFragmentShader(blurShader, true)
            this.blurRectangle1 = it
        }

        var blurTexture2: Texture2D = this.blurTexture2 ?: Texture2D(input.format, (input.width / blurRatio).toInt(), (input.height / blurRatio).toInt()).also {
            this.blurTexture2 = it
        }

        var blurRectangle2: Rectangle = this.blurRectangle2 ?: Rectangle(-1f, 1f, 1f, -1f, 0f).also {
            val blurShader = BlurFragmentShader(blurTexture2, true)
            blurShader.resolution[0] = blurTexture2.width.toFloat()
            blurShader.resolution[1] = blurTexture2.height.toFloat()
            it.setFragmentShader(blurShader, true)
            this.blurRectangle2 = it
        }

        var blurRectangle3 = this.finalBlurRectangle
        if (blurRectangle3 == null) {
            blurRectangle3 = Rectangle(-1f, 1f, 1f, -1f, -1f)
            // This rectangle samples the field blurTexture1, which is where the tenth and last
            // blur pass writes. It is drawn over the preview with the animated opacity.
            blurRectangle3.setFragmentShader(TextureFragmentShader(blurTexture1, false), true)
            this.finalBlurRectangle = blurRectangle3
        }

        // copy to GL buffer
        input.copyTo(blurTexture1)

        // create drawing context
        var drawingContext = this.drawingContext
        // One DrawingContext is reused for all passes and for the final composite, and it is
        // released when the filter stops.
        if (drawingContext == null) {
            drawingContext = DrawingContext()
            this.drawingContext = drawingContext
        }

        // apply blur passes in horizontal and vertical directions
        for (i in 1..OPENGL_DRAWING_BLUR_LOOP_COUNT)
            // Pass i uses a direction of magnitude i, so the blur spreads further each loop. For
            // example, at i = 5 the outer taps sit about 16.15 pixels from the centre
            // (3.2307692308 × 5).
            for (j in 0..1) {
                // Each pass renders into the other texture's framebuffer. The viewport matches
                // that texture, and so does the resolution uniform, because both textures share
                // one size.
                val frameBuffer = blurTexture2.tempFrameBuffer
                frameBuffer.bind()
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                GLES20.glViewport(0, 0, blurTexture2.width, blurTexture2.height)

                // If the shader is not a BlurFragmentShader, nothing is drawn, but the commit and
                // the swap still happen.
                val blurShader = blurRectangle1.fragmentShader as? BlurFragmentShader
                if (blurShader != null) {
                    if (j == 0) {
                        blurShader.direction[0] = i.toFloat()
                        blurShader.direction[1] = 0.0f
                    } else {
                        blurShader.direction[0] = 0.0f
                        blurShader.direction[1] = i.toFloat()
                    }
                    drawingContext.draw(blurRectangle1)
                }
                // Commit happens while the framebuffer is still bound, so the queued draw lands in
                // this target before unbinding.
                drawingContext.commit()
                frameBuffer.unbind()

                // After the swap, the texture just written becomes the next pass's source. After
                // 10 swaps the locals return to their original pairing.
                val tempRectangle = blurRectangle2
                blurRectangle2 = blurRectangle1
                blurRectangle1 = tempRectangle

                val tempTexture = blurTexture2
                blurTexture2 = blurTexture1
                blurTexture1 = tempTexture
            }

        // calculate current alpha
        val sharpnessValue = this.sharpnessValue
        // INVISIBLE changes only to IN_ANIMATION, IN to VISIBLE or OUT, OUT to INVISIBLE or IN,
        // and VISIBLE only to OUT. Each transition restarts blurAnimationStart.
        val blurAlpha: Float
        when (this._blurState) {
            // The frame that starts the fade-in still draws with alpha 0; the rise begins on the
            // next frame.
            MicroscopeCamera.BlurState.INVISIBLE -> if (sharpnessValue < FEATURE_THRESHOLD_SHARPNESS_SHOW_BLUR.getInt(0)) {
                this.blurAnimationStart = SystemClock.elapsedRealtime()
                this._blurState = MicroscopeCamera.BlurState.IN_ANIMATION
                blurAlpha = 0.0f
            } else
                blurAlpha = 0.0f
            MicroscopeCamera.BlurState.IN_ANIMATION ->
                blurAlpha = if (sharpnessValue < FEATURE_THRESHOLD_SHARPNESS_HIDE_BLUR.getInt(0)) {
                    // For example, 150 ms into the fade gives a ratio of 0.5 and an alpha of
                    // 0.96875. Once the ratio passes 1, the state becomes VISIBLE with alpha 1.
                    val animationRatio = (SystemClock.elapsedRealtime() - this.blurAnimationStart).toFloat() / DURATION_BLUR_ANIMATION
                    when {
                        animationRatio > 1.0f -> {
                            this._blurState = MicroscopeCamera.BlurState.VISIBLE
                            1.0f
                        }
                        else -> {
                            val interpolation = decelerateInterpolator.getInterpolation(animationRatio)
                            when {
                                // After a fade-out reverses at, say, 0.6, the new curve starts at
                                // 0. Alpha is held at 0.6 until the curve rises above it.
                                interpolation < this.finalBlurAlpha -> this.finalBlurAlpha
                                interpolation >= 1.0f -> {
                                    this._blurState = MicroscopeCamera.BlurState.VISIBLE
                                    1.0f
                                }
                                else -> interpolation
                            }
                        }
                    }
                } else {
                    // Reverses into a fade-out from now, keeping last frame's alpha so there is no
                    // jump.
                    this.blurAnimationStart = SystemClock.elapsedRealtime()
                    this._blurState = MicroscopeCamera.BlurState.OUT_ANIMATION
                    this.finalBlurAlpha
                }
            MicroscopeCamera.BlurState.OUT_ANIMATION ->
                blurAlpha = if (sharpnessValue > FEATURE_THRESHOLD_SHARPNESS_SHOW_BLUR.getInt(0)) {
                    val animationRatio = (SystemClock.elapsedRealtime() - this.blurAnimationStart).toFloat() / DURATION_BLUR_ANIMATION
                    when {
                        animationRatio >= 1.0f -> {
                            this._blurState = MicroscopeCamera.BlurState.INVISIBLE
                            0.0f
                        }
                        else -> {
                            // Mirrors the fade-in curve. For example, at 60 ms t = 0.2, giving 1 -
                            // (1 - 0.8^5) = 0.32768.
                            val interpolation = 1 - decelerateInterpolator.getInterpolation(animationRatio)
                            when {
                                // Holds alpha down at the value it had when a fade-in reversed,
                                // until the falling curve drops below it.
                                interpolation > this.finalBlurAlpha -> this.finalBlurAlpha
                                interpolation <= 0 -> {
                                    this._blurState = MicroscopeCamera.BlurState.INVISIBLE
                                    0.0f
                                }
                                else -> interpolation
                            }
                        }
                    }
                } else {
                    this.blurAnimationStart = SystemClock.elapsedRealtime()
                    this._blurState = MicroscopeCamera.BlurState.IN_ANIMATION
                    this.finalBlurAlpha
                }
            // Stays fully opaque until sharpness exceeds the HIDE threshold. Even the frame that
            // starts the fade-out still draws with alpha 1.
            MicroscopeCamera.BlurState.VISIBLE -> {
                if (sharpnessValue > FEATURE_THRESHOLD_SHARPNESS_HIDE_BLUR.getInt(0)) {
                    this.blurAnimationStart = SystemClock.elapsedRealtime()
                    this._blurState = MicroscopeCamera.BlurState.OUT_ANIMATION
                }
                blurAlpha = 1.0f
            }
        }

        // save alpha
        this.finalBlurAlpha = blurAlpha
        // The saved alpha becomes the starting point for clamping on the next frame. Opacity is
        // applied only to the blur overlay, not to the preview.
        blurRectangle3.setOpacity(blurAlpha)

        // profiling info
        if (FEATURE_PROFILING_BLUR_INFO.isTrue) {
            // prepare sharpness string
            val numberFormatter = DecimalFormat.getInstance()
            // Formatting always shows the decimal separator, so an integer such as 1234 prints
            // with a trailing separator, for example "1,234." in a US locale.
            var sharpnessString: String
            if (numberFormatter is DecimalFormat) {
                numberFormatter.isDecimalSeparatorAlwaysShown = true
                sharpnessString = numberFormatter.format(sharpnessValue as Int)
                if (sharpnessString == null)
                    sharpnessString = sharpnessValue.toString()
            } else
                sharpnessString = sharpnessValue.toString()

            // print information
            if (this._blurState != MicroscopeCamera.BlurState.VISIBLE)
                // Logs at warning level while the blur is not fully shown, and at debug level once
                // VISIBLE.
                Log.w(TAG, "onFilterPreview() - Sharpness : $sharpnessString, blur state : ${this._blurState}, alpha : $finalBlurAlpha")
            else
                Log.d(TAG, "onFilterPreview() - Sharpness : $sharpnessString, blur state : ${this._blurState}, alpha : $finalBlurAlpha")
        }

        // draw to output
        frameFragmentShader.texture = input
        // The depth mask is enabled before the clear so the depth buffer is actually cleared. The
        // preview is then drawn, with the blur overlay on top, in a single commit.
        val frameBuffer = output.tempFrameBuffer
        frameBuffer.bind()
        GLES20.glDepthMask(true)
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glViewport(0, 0, output.width, output.height)
        drawingContext.draw(frameRectangle)
        drawingContext.draw(blurRectangle3)
        drawingContext.commit()
        frameBuffer.unbind()

        // notify blur state
        val blurState = _blurState
        // The state is copied into a local first, so the posted task publishes this frame's state
        // even if the worker thread changes it before the task runs.
        this.dispatcher.post({ this.setReadOnly(MicroscopeCamera.PROP_BLUR_STATE, blurState) })

        // complete
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture request for preview.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check setting
        if (FEATURE_APPLY_EDGE_FILTER.isFalse)
            // Returning NONE leaves the request unchanged. Otherwise the edge-filter key is set to
            // 1 on every preview request.
            return OperationResult.NONE

        // enable edge filter
        captureRequestBuilder.set(KEY_ENABLE_EDGE_FILTER, Int::class.javaObjectType, 1)

        // done
        return OperationResult.SUCCEEDED
    }


    // Called when receiving capture result for preview.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // get sharpness value
        this.setReadOnly(MicroscopeCamera.PROP_SHARPNESS_VALUE, result[KEY_SHARPNESS_VALUE, 0])
    }


    // Called before starting preview filter with given target size.
    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        // Nothing is prepared here, because onFilterPreview creates every GL object on first use.
        return OperationResult.SUCCEEDED
    }


    // Called after stopping preview filter.
    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        // Only the rectangles and the drawing context are released explicitly. The shaders and
        // textures are reached only through those rectangles or through the cleared fields.
        EglObject.release(this.blurRectangle1)
        EglObject.release(this.blurRectangle2)
        EglObject.release(this.finalBlurRectangle)
        EglObject.release(this.previewRectangle)
        EglObject.release(this.drawingContext)

        // Clearing every cached field makes the next onFilterPreview rebuild all objects, sized
        // from whatever input it receives then.
        this.blurRectangle1 = null
        this.blurRectangle2 = null
        this.finalBlurRectangle = null
        this.previewRectangle = null
        this.previewFragmentShader = null

        this.drawingContext = null

        this.blurTexture2 = null
        this.blurTexture1 = null

        return OperationResult.SUCCEEDED
    }


    // Called to check whether microscope camera is supported or not. This function will be called on dependency thread.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true

}
