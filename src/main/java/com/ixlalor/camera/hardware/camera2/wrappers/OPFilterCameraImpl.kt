/*
 * Adds filter effects to a Camera2 camera as an optional feature. The selected filter is pushed to
 * the camera engine in two ways: through vendor capture-request keys, and as a FilterType string
 * in the capture-decision and picture-processing bundles. When the app video filter feature is on,
 * onBind hooks the four camcorder interfaces, and setupFilters acquires or releases a preview
 * filter handle and a video filter handle as the camcorders and the filter change. Once those
 * handles exist, the worker thread calls onStartFilter/onStartPreviewFilter, then
 * onFilter/onFilterPreview for each frame, and finally the stop methods, driving one MivezaRender
 * instance each for video and for preview. While a non-empty filter is active and the feature is
 * enabled, multi-picture capture stays disabled through a held handle.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.SystemClock
import android.util.Size

import co.miveza.renderer.MivezaRender

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.resources
import com.ixlalor.camera.isAdvancedServiceMode
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEmpty
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isNonEmpty
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.hasVideoStream
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.gl.Texture2D
import com.ixlalor.util.Feature

import java.util.Locale

/**
 * FilterCamera implementation based on Camera2.
 */
@Suppress("EnumEntryName")
internal class OPFilterCameraImpl private constructor(camera: Camera2)
    : OPSimpleFeatureCamera(camera, "Filter"), AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, FilterCamera, GLPreviewFilter, GLVideoFilter<Camera2>, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only delegates to the base class; the camcorder callbacks added in onBind are not
        // removed here.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }



    // Private data class.
    private data class Filter(override val id: String, val index:Int, val typeForPictureProcessingPhoto: String, val typeForPictureProcessingVideo: String,val sdkId : String) : FilterCamera.Filter {

        // Properties.
        override val maxStrength: Int = 1


        // Get string representation.
        override fun toString() = "$id($index)"
    }


    // Builder class
    class Builder : AbstractCameraInterfaceBuilder<OPFilterCameraImpl>(OPFilterCameraImpl::class.java) {
        /**
         * A wrapper is built only for a Camera2 that is also an OPCameraCore and is either not in
         * service mode or in advanced service mode. For example, a camera in plain service mode
         * gets null, so no filter interface is exposed for it.
         */
        override fun build(camera: Camera): OPFilterCameraImpl? = if (camera is Camera2 && camera is OPCameraCore
                && (!camera.onePlusCamera.isServiceMode || camera.onePlusCamera.isAdvancedServiceMode)) {
            OPFilterCameraImpl(camera)
        } else null
    }
    // Companion objects
    companion object {

        // Features
        private val FEATURE_ENABLE_APP_VIDEO_FILTER = Feature.create("OPFilterCameraImpl.EnableAppVideoFilter")
        /**
         * When true, onFilter and onFilterPreview copy input to output unchanged, and the
         * renderers are never touched.
         */
        private val FEATURE_BYPASS_VENDOR_VIDEO_FILTER = Feature.create("OPFilterCameraImpl.BypassVendorVideoFilter")
        /**
         * Turns on the once-per-second FPS log and the slow-frame log in onFilterPreview;
         * FEATURE_PROFILE_VIDEO_FILTER_FPS does the same for onFilter.
         */
        private val FEATURE_PROFILE_PREVIEW_FILTER_FPS = Feature.create("Profiling.OPFilterCameraImpl.PreviewFilterFps")
        private val FEATURE_PROFILE_VIDEO_FILTER_FPS = Feature.create("Profiling.OPFilterCameraImpl.VideoFilterFps")

        // Capture requests
        private val KEY_FILTER_TYPE: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}FilterType")
        /**
         * Glitch seed and bloom are written only in the camcorder path of onPrepareCaptureRequest,
         * for filter indices 25 and 26.
         */
        private val KEY_FILTER_GLITCH_SEED: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}CyberPunkGlitchSeed")
        private val KEY_FILTER_ENABLE_BLOOM: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}CyberPunkEnableBloom")
        /**
         * KEY_IS_FILTER_ENABLED/KEY_FILTER_TYPE are used when no camcorder is enabled;
         * KEY_IS_VIDEO_FILTER_ENABLED/KEY_VIDEO_FILTER_MODE are used when one is.
         */
        private val KEY_IS_FILTER_ENABLED: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}EnableFilter")
        private val KEY_IS_VIDEO_FILTER_ENABLED: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}VideoFilterEnabled")
        private val KEY_VIDEO_FILTER_MODE: CaptureRequest.Key<Int>? =
                newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}VideoFilterMode")

        // Extra
        private val EXTRA_KEY_IS_VIDEO_MODE = Camera.ExtraKey.create<Boolean>("OPFilterCameraImpl.IsVideoMode")
    }


    // Private fields
    @AccessOnWorkerThread
    private var accumulatedPreviewFilterCount = 0
    /**
     * Frames counted since the last video FPS log; reset to 0 in onStartFilter and after every log
     * line.
     */
    @AccessOnWorkerThread
    private var accumulatedVideoFilterCount = 0
    /**
     * The four camcorder references are assigned only in onBind, and only when
     * FEATURE_ENABLE_APP_VIDEO_FILTER is true. Otherwise they stay null, so every camcorder branch
     * below is skipped and the photo keys are always used.
     */
    private var bokehCamcorder: BokehCamcorder? = null
    private var hdrCamcorder: HdrCamcorder? = null
    private var lastPreviewFilterLogTime = 0L
    @AccessOnWorkerThread
    private var lastPreviewFilterProfilingTime = 0L
    private var lastVideoFilterLogTime = 0L
    @AccessOnWorkerThread
    private var lastVideoFilterProfilingTime = 0L
    private var nightCamcorder: NightCamcorder? = null
    private var normalCamcorder: NormalCamcorder? = null
    /**
     * Created on first onStartPreviewFilter and kept afterwards. onStopPreviewFilter releases it
     * but keeps the reference, so the next start calls initRender on the same object.
     */
    @AccessOnWorkerThread
    private var mivezaRenderPreview : MivezaRender? = null
    @AccessOnWorkerThread
    private var mivezaRenderVideo : MivezaRender? = null
    private var resolutionManager: ResolutionManager? = null


    // Private properties
    private val monoCamera by lazy { (this as Camera).asInterface<MonoCamera>() }
    /**
     * Held while the feature is enabled and the filter is non-empty. It is closed in onDisabling,
     * or when set() switches to the empty filter.
     */
    private var multiPictureCaptureDisablingHandle = Handle.INVALID
    /**
     * Acquired in onPrepareCapturing and closed in onReleaseCaptureResources.
     */
    private var postviewAsPictureHandle = Handle.INVALID
    /**
     * Both filter handles are owned by setupFilters: each is acquired only when invalid and closed
     * whenever the computed work state is 0.
     */
    private var previewFilterHandle = Handle.INVALID
    private var videoFilterHandle = Handle.INVALID

    /**
     * Get list of supported filters which can be applied.
     */
    @ThreadSafe
    override val supportedFilters = setOf(FilterCamera.Filter.EMPTY, Filter("BlackWhite", 1,
        "BlackWhite.Photo", "BlackWhite.Video","V05-mono-3.3.CUBE.rgb.bin"),
            Filter("Infrared", 18, "Infrared.Photo", "",""),
            Filter("Pop", 2, "Pop.Photo", "Pop.Video","V01-landscape-2.6.CUBE.rgb.bin"),
            Filter("Soft", 3, "Soft.Photo", "Soft.Photo","PP1-soft-2.6.CUBE.rgb.bin"),
            Filter("Vintage", 5, "Vintage.Video", "Vintage.Video","V02-portrait-2.5.CUBE.rgb.bin"),
            Filter("Yummy", 6, "Yummy.Video", "Yummy.Video","V03-food-2.0.CUBE.rgb.bin"),
            Filter("Night", 7, "Night.Video", "Night.Video","V04-night-1.3.CUBE.rgb.bin"),
            Filter("B612", 9, "B612.Photo", "B612.Photo","B612Pretty.cube.rgb.bin"),
            Filter("Insclare", 10, "Insclare.Photo", "Insclare.Photo","InsClarendon.cube.rgb.bin"),
            Filter("BeautyPlus", 11, "BeautyPlus.Photo", "BeautyPlus.Photo","BeautyplusMellow-5.CUBE.rgb.bin"),
            Filter("FaceApp", 12, "FaceApp.Photo", "FaceApp.Photo","FaceappGrayscale.cube.rgb.bin"),
            Filter("YouCam", 13, "YouCam.Photo", "YouCam.Photo","YoucamAdorable80.cube.rgb.bin"),
            Filter("Insjuno", 14, "Insjuno.Photo", "Insjuno.Photo","InsJuno.cube.rgb.bin"),
            Filter("SnapSeed", 15, "SnapSeed.Photo", "SnapSeed.Photo","SnapseedBright.cube.rgb.bin"),
            Filter("SweetSnap", 16, "SweetSnap.Photo", "SweetSnap.Photo","SweetSnapAlice-3.CUBE.rgb.bin"),
            Filter("Insvalencia", 17, "Insvalencia.Photo", "Insvalencia.Photo","InsValencia-2.cube.rgb.bin"),
            Filter("NorthCalifornia", 25, "NorthCalifornia.Photo", "NorthCalifornia.Video","cyberpunk-kitsch-3.1.CUBE.rgb.bin"),
            Filter("NightCity", 26, "NightCity.Photo", "NightCity.Video","cyberpunk-neoMilitarism-2.4-final.CUBE.rgb.bin"),
            Filter("FUGU", 29, "FUGU.Photo", "FUGU.Photo",""),
            Filter("LENGDIAO", 31, "LENGDIAO.Photo", "LENGDIAO.Photo",""),
            Filter("SENLIN_2020", 30, "SENLIN_2020.Photo", "SENLIN_2020.Photo",""),
            Filter("YUANQI_2020", 32, "YUANQI_2020.Photo", "YUANQI_2020.Photo",""),
            Filter("OPLUS_BLACK_GOLD", 34, "OPLUS_BLACK_GOLD.Photo", "OPLUS_BLACK_GOLD.Photo",""),
            Filter("OPLUS_CYBERPUNK", 33, "OPLUS_CYBERPUNK.Photo", "OPLUS_CYBERPUNK.Photo",""),
            Filter("OPLUS_INFRA", 35, "OPLUS_INFRA.Photo", "OPLUS_INFRA.Photo",""),
            Filter("OPLUS_TEAL_ORANGE", 36, "OPLUS_TEAL_ORANGE.Photo", "OPLUS_TEAL_ORANGE.Photo","")).let {
        // The set is extended by platform. On SM7250 three extra filters (indices 19 to 21) are
        // added to the base set; every other platform keeps the base set unchanged.
        when (HardwarePlatform.current) {
            // Qualcomm SM7250
            HardwarePlatform.SM7250 ->
                it + Filter("Sarek", 19, "SAREK.Photo", "SAREK.Photo","") +
                        Filter("Vaeroy", 20, "VAEROY.Photo", "VAEROY.Photo","") +
                        Filter("Yllaas", 21, "YLLAAS.Photo", "YLLAAS.Photo","")

            // Others
            else -> it
        }
    }


    init {
        // Turns on property logging for FilterCamera.PROP_FILTER when the wrapper is created.
        this.enablePropertyLogs(FilterCamera.PROP_FILTER, 1)
    }

    // Get active camcorder.
    @AccessOnDependencyThread
    private fun getActiveCamCorder() : Camcorder? {
        // Picks the camcorder in the priority order bokeh, HDR, night, normal. The first one that
        // is non-null and enabled wins, and null means none is enabled.
        if (this.bokehCamcorder != null && this.bokehCamcorder!!.isEnabled) {
            return this.bokehCamcorder
        }else if (this.hdrCamcorder != null && this.hdrCamcorder!!.isEnabled) {
            return this.hdrCamcorder
        }else if (this.nightCamcorder != null && this.nightCamcorder!!.isEnabled) {
            return this.nightCamcorder
        }else if (this.normalCamcorder != null && this.normalCamcorder!!.isEnabled) {
            return this.normalCamcorder
        }
        return null
    }


    // Called after binding to the wrapped camera.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // The base binding runs first. If the app video filter feature is off, the method returns
        // before any camcorder is fetched or hooked.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
        if (!FEATURE_ENABLE_APP_VIDEO_FILTER.isTrue)
            return
        // setup normal camcorder
        this.normalCamcorder = wrappedCamera.asInterface<NormalCamcorder>()?.also {
            // Each camcorder's enable/disable callback reruns setupFilters with both flags false,
            // so the filter handles follow the camcorder's state.
            it.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, _ ->
                setupFilters()
            }
        }

        // setup hdr camcorder
        this.hdrCamcorder = wrappedCamera.asInterface<HdrCamcorder>()?.also {
            it.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, _ ->
                setupFilters()
            }
        }
        // setup bokeh camcorder
        this.bokehCamcorder = wrappedCamera.asInterface<BokehCamcorder>()?.also {
            it.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, _ ->
                setupFilters()
            }
        }
        // setup night camcorder
        this.nightCamcorder = wrappedCamera.asInterface<NightCamcorder>()?.also {
            it.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, _ ->
                setupFilters()
            }
        }


        // Looked up once per bind from the camera's component registry.
        this.resolutionManager =  onePlusCamera.findComponent(ResolutionManager::class.java)
    }


    // Called before disabling.
    @AccessOnDependencyThread
    override fun onDisabling() {
        // release multi-picture capture handle
        this.multiPictureCaptureDisablingHandle = this.multiPictureCaptureDisablingHandle.close()

        // [FilterHandler] release filter handle
        this.setupFilters(false, true)

        // Both the multi-picture handle and the filter handles are released before the base class
        // disables the feature.
        super.onDisabling()
    }


    // Called when enabling.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // check state
        if (super.onEnabling() == OperationResult.FAILED)
            // When the base enabling fails, the method returns here and no handles are acquired.
            return OperationResult.FAILED

        // check filter
        if (this.filter.isNonEmpty && this.multiPictureCaptureDisablingHandle.isInvalid) {
            // The isInvalid guard prevents taking a second disabling handle if one is already
            // held.
            this.multiPictureCaptureDisablingHandle = (this.core as Camera2Core).disableMultiPictureCapture()
        }

        // setup other filters
        this.setupFilters(true, false)
        // Always reports success once the base enabling did not fail, even if setupFilters
        // acquired nothing.
        return OperationResult.SUCCEEDED
    }


    // Called on worker thread to do filtering.
    @AccessOnWorkerThread
    override fun onFilter(input: Texture2D, output: Texture2D): OperationResult {
        // profiling
        val profilingTime = if (FEATURE_PROFILE_VIDEO_FILTER_FPS.isTrue) {
            // The first call only stores a baseline time. Each later call counts one frame, and
            // once 1000 ms or more have passed it logs count / duration * 1000 and starts a new
            // window. For example, 45 frames over 1500 ms logs 30.00. The value also becomes
            // profilingTime for the per-frame timing at the end.
            SystemClock.elapsedRealtime().also { time ->
                val prevTime = this.lastVideoFilterProfilingTime
                if (prevTime > 0) {
                    val duration = time - prevTime
                    val filterCount = ++this.accumulatedVideoFilterCount
                    if (duration >= 1000) {
                        this.accumulatedVideoFilterCount = 0
                        this.lastVideoFilterProfilingTime = time
                        Log.p(TAG, String.format(Locale.US, "onFilter() - Video filter FPS: %.02f", (filterCount.toFloat() / duration * 1000)))
                    }
                } else
                    this.lastVideoFilterProfilingTime = time
            }
        } else
            0L

        // hard code for bypass vendor
        if (FEATURE_BYPASS_VENDOR_VIDEO_FILTER.isTrue) {
            // When the bypass feature is on, frames are copied straight through and the Miveza
            // renderer is never used.
            input.copyTo(output)
            return OperationResult.SUCCEEDED
        }

        // Returns NONE until onStartFilter has created the video renderer.
        val mivezaRenderVideo = this.mivezaRenderVideo ?: return OperationResult.NONE
        // set texture
        mivezaRenderVideo.setInputTexture(input.objectId)
        mivezaRenderVideo.setOutputTexture(output.objectId)

        // update filter
        if (this.filter.isEmpty) {
            // The empty filter maps to the renderer's "default" filter name.
            mivezaRenderVideo.fastUpdateFilter("default")
        } else {
            // The cast relies on set() accepting only members of supportedFilters, whose non-empty
            // entries are all Filter instances.
            val fileName = (this.filter as Filter).sdkId
            mivezaRenderVideo.fastUpdateFilter(fileName )
        }

        // check enable Bloom and Glitch when Cyberpunk filter
        if (this.filter.id == "NightCity" || this.filter.id == "NorthCalifornia") {
            // For the two cyberpunk filters, the bloom and glitch flags follow the active
            // camcorder. 1920x1080 at 30 fps gives bloom on and glitch on; 1280x720 at 30 fps
            // gives bloom off and glitch on; any size at exactly 60.0 fps gives both off. Without
            // an active camcorder, the renderer's previous settings are left as they were.
            val activecamcorder  = this.getActiveCamCorder()
            if (activecamcorder != null) {
                val videoSize = activecamcorder.videoSize
                // video size 1920x1080
                val isVideoSize1920x1080 = videoSize != null && videoSize.width == 1920 && videoSize.height == 1080
                val isSuperMoonVideo = activecamcorder.captureRate == 60.0
                var isEnablebloom = isVideoSize1920x1080 && !isSuperMoonVideo
                var isEnableglitch = !isSuperMoonVideo
                mivezaRenderVideo.enableBloomForCyberpunk(isEnablebloom)
                mivezaRenderVideo.enableGlitchForCyberpunk(isEnableglitch)
           }
        } else {
            // default
            mivezaRenderVideo.enableBloomForCyberpunk(false)
            mivezaRenderVideo.enableGlitchForCyberpunk(false)
        }

        // update
        mivezaRenderVideo.updateInputTexture()
        //  draw
        mivezaRenderVideo.drawFrame()
        // check profiling
        if (profilingTime > 0) {
            // profilingTime is 0 when profiling is off, which skips this block. Otherwise any
            // frame that takes 10 ms or more is logged.
            val duration = SystemClock.elapsedRealtime() - profilingTime
            if (duration >= 10)
                Log.p(TAG, "onFilter() - Take long time to process: $duration ms")
        }
        return OperationResult.SUCCEEDED
    }


    // Called on worker thread to do filtering, for preview.
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // profiling
        val profilingTime = if (FEATURE_PROFILE_PREVIEW_FILTER_FPS.isTrue) {
            // Same windowed FPS measurement as onFilter, but it uses the preview counters, which
            // onStartPreviewFilter resets.
            SystemClock.elapsedRealtime().also { time ->
                val prevTime = this.lastPreviewFilterProfilingTime
                if (prevTime > 0) {
                    val duration = time - prevTime
                    val filterCount = ++this.accumulatedPreviewFilterCount
                    if (duration >= 1000) {
                        this.accumulatedPreviewFilterCount = 0
                        this.lastPreviewFilterProfilingTime = time
                        Log.p(TAG, String.format(Locale.US, "onFilterPreview() - Preview filter FPS: %.02f", (filterCount.toFloat() / duration * 1000)))
                    }
                } else
                    this.lastPreviewFilterProfilingTime = time
            }
        } else
            0L

        // hard code for bypass vendor
        if (FEATURE_BYPASS_VENDOR_VIDEO_FILTER.isTrue) {
            input.copyTo(output)
            return OperationResult.SUCCEEDED
        }

        // Returns NONE until onStartPreviewFilter has created the preview renderer.
        val mivezaRenderPreview = this.mivezaRenderPreview ?: return OperationResult.NONE
        // set texture
        mivezaRenderPreview.setInputTexture(input.objectId)
        mivezaRenderPreview.setOutputTexture(output.objectId)

        // update
        if (this.filter.isEmpty) {
            mivezaRenderPreview.fastUpdateFilter("default")
        } else {
            val fileName = (this.filter as Filter).sdkId
            mivezaRenderPreview.fastUpdateFilter(fileName)
        }

        // check enable Bloom and Glitch when Cyberpunk filter
        if (this.filter.id == "NightCity" || this.filter.id == "NorthCalifornia") {
            // Preview uses the same active-camcorder rule as video. With no camcorder enabled, the
            // bloom and glitch flags are left unchanged even for the cyberpunk filters.
            val activecamcorder  = this.getActiveCamCorder()
            if (activecamcorder != null) {
                val videoSize = activecamcorder.videoSize
                // video size 1920x1080
                val isVideoSize1920x1080 = videoSize != null && videoSize.width == 1920 && videoSize.height == 1080
                val isSuperMoonVideo = activecamcorder.captureRate == 60.0
                var isEnablebloom = isVideoSize1920x1080 && !isSuperMoonVideo
                var isEnableglitch = !isSuperMoonVideo
                mivezaRenderPreview.enableBloomForCyberpunk(isEnablebloom)
                mivezaRenderPreview.enableGlitchForCyberpunk(isEnableglitch)
            }
        } else {
            // default
            mivezaRenderPreview.enableBloomForCyberpunk(false)
            mivezaRenderPreview.enableGlitchForCyberpunk(false)
        }

        // update
        mivezaRenderPreview.updateInputTexture()
        //  draw
        mivezaRenderPreview.drawFrame()
        // check profiling
        if (profilingTime > 0) {
            val duration = SystemClock.elapsedRealtime() - profilingTime
            if (duration >= 10)
                Log.p(TAG, "onFilterPreview() - Take long time to process: $duration ms")
        }

        return OperationResult.SUCCEEDED
    }


    // Called to prepare for capture decision.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // Returns NONE while disabled, so the decision bundle gets no FilterType.
        if (this.isDisabled)
            return OperationResult.NONE

        // The video-mode flag is computed from hasVideoStream only the first time and cached in
        // the preview extras. Later decisions, and onPrepareCapturing, reuse that cached value.
        val filter = this.filter
        if (filter.isNonEmpty) {
            // get video mode
            val isVideoMode = previewParams.extras[EXTRA_KEY_IS_VIDEO_MODE] ?: this.hasVideoStream.also { previewParams.extras[EXTRA_KEY_IS_VIDEO_MODE] = it }

            // set filter type
            if (isVideoMode) {
                // The same FilterType key carries either the video or the photo processing type;
                // for example, Pop gives "Pop.Video" in video mode and "Pop.Photo" otherwise.
                decisionParams.putString("FilterType", (filter as Filter).typeForPictureProcessingVideo)
            } else {
                decisionParams.putString("FilterType", (filter as Filter).typeForPictureProcessingPhoto)
            }
        }

        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture decision processing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        // The "Filter" unit is selected whenever the feature is enabled, even if the current
        // filter is empty.
        selectedUnit.add("Filter")
        return OperationResult.SUCCEEDED
    }


    // Called when preparing capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // MONO mode
        if (this.monoCamera?.isEnabled == true)
            // Mono mode returns before any filter key is written.
            return OperationResult.NONE

        // When any camcorder is enabled, the video keys are used; otherwise the photo keys further
        // below are used.
        if (this.normalCamcorder?.isEnabled == true ||
            this.hdrCamcorder?.isEnabled == true ||
            this.bokehCamcorder?.isEnabled == true ||
            this.nightCamcorder?.isEnabled == true) {
            // check state
            if (this.isDisabled || this.filter.isEmpty) {
                // disable prop
                captureRequestBuilder.set(KEY_IS_VIDEO_FILTER_ENABLED, 0)
                // Reading the glitch seed only when bloom is already 0 means both keys get reset
                // unless both already read 0. Bloom null or 1 leads to a reset and SUCCEEDED;
                // bloom 0 with seed 0 falls through to NONE.
                val enableBloom = captureRequestBuilder.get(KEY_FILTER_ENABLE_BLOOM)
                val glitchSeed = if (enableBloom != null && enableBloom == 0) {
                    captureRequestBuilder.get(KEY_FILTER_GLITCH_SEED)
                } else null

                // reset bloom and glitch seed unless both are already 0
                if (glitchSeed == null || glitchSeed != 0) {
                    captureRequestBuilder.set(KEY_FILTER_ENABLE_BLOOM, 0)
                    captureRequestBuilder.set(KEY_FILTER_GLITCH_SEED, 0)
                    return OperationResult.SUCCEEDED
                }
            } else {
                // Non-cyberpunk filters set only this flag and then fall through to NONE.
                captureRequestBuilder.set(KEY_IS_VIDEO_FILTER_ENABLED, 1)
                // check enable Bloom and Glitch when Cyberpunk filter
                val index = (this.filter as Filter).index
                // Indices 25 and 26 are NorthCalifornia and NightCity, the same pair onFilter
                // matches by id.
                if (index == 25 || index == 26) {
                    val activecamcorder  = this.getActiveCamCorder()
                    if (activecamcorder != null) {
                        val videoSize = activecamcorder.videoSize
                        // video size 1920x1080
                        val isVideoSize1920x1080 = videoSize != null && videoSize.width == 1920 && videoSize.height == 1080
                        // supermonn video
                        val isSuperMoonVideo = activecamcorder.captureRate == 60.0
                        var isEnablebloom = isVideoSize1920x1080 && !isSuperMoonVideo

                        var isEnableglitch = !isSuperMoonVideo
                        // set bloom
                        captureRequestBuilder.set(KEY_FILTER_ENABLE_BLOOM, if (isEnablebloom) 1 else 0)
                        // set glitch seed
                        captureRequestBuilder.set(KEY_FILTER_GLITCH_SEED, if(isEnableglitch) (this.mivezaRenderVideo?.getCyberpunkGlitchSeed() ?: 0) else 0)
                        // The glitch seed comes from the video renderer, or 0 when no renderer
                        // exists yet. The size and frame-rate rule is the same as in onFilter.
                        return OperationResult.SUCCEEDED
                    } else {
                        // Without an active camcorder, no bloom or glitch keys are written for the
                        // cyberpunk filters.
                        return OperationResult.NONE
                    }
                }
            }
            return OperationResult.NONE

        } else {
            if (this.isDisabled) {
                // In the photo path, disabled and empty both write 0 to the flag and the type.
                captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
                captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
            } else if (this.filter.isEmpty) {
                captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
                captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
            } else {
                captureRequestBuilder.set<Int>(KEY_IS_FILTER_ENABLED, 1)
                // The filter's index is sent as the type; for example, Pop writes 2 and NightCity
                // writes 26.
                captureRequestBuilder.set<Int>(KEY_FILTER_TYPE, (this.filter as Filter).index)
            }
        }
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capturing.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (this.isDisabled)
            // Disabled or empty filter means no postview handle is requested and no mode is
            // copied.
            return OperationResult.NONE
        if (this.filter.isEmpty)
            return OperationResult.NONE

        // make camera engine to produce post-view image for capture
        this.postviewAsPictureHandle = (this.core as OPCameraCore).requestPostviewAsPicture()
        // Copies the video-mode flag cached at decision time, so onPreparePictureProcessing sees
        // the mode that was in force at preview time.
        params.extras[EXTRA_KEY_IS_VIDEO_MODE] = previewParams.extras[EXTRA_KEY_IS_VIDEO_MODE]
        // Reports success once the postview request is made and the mode flag is copied.
        return OperationResult.SUCCEEDED
    }


    // Called to prepare picture processing.
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // Processing is skipped when disabled or when the filter is empty.
        if (this.isDisabled)
            return OperationResult.NONE

        if (this.filter.isEmpty)
            return OperationResult.NONE

        processingUnit.add("Filter")
        // Falls back to the current hasVideoStream when the capture params carry no cached flag.
        val isVideoMode = captureParams.extras[EXTRA_KEY_IS_VIDEO_MODE] ?: this.hasVideoStream
        if (isVideoMode) {
            processingParams.putString("FilterType", (this.filter as Filter).typeForPictureProcessingVideo)
        } else  {
            processingParams.putString("FilterType", (this.filter as Filter).typeForPictureProcessingPhoto)
        }
        // Reports success after adding the "Filter" unit and the FilterType string.
        return OperationResult.SUCCEEDED
    }


    // Called when preparing request for generating preview.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // MONO mode
        if (this.monoCamera?.isEnabled == true)
            // As with still capture, mono mode leaves the preview request untouched.
            return OperationResult.NONE
        // In the camcorder path the video keys are written but NONE is returned, unlike the photo
        // path, which returns SUCCEEDED.
        if (this.normalCamcorder?.isEnabled == true ||
            this.hdrCamcorder?.isEnabled == true ||
            this.bokehCamcorder?.isEnabled == true ||
            this.nightCamcorder?.isEnabled == true) {
            if (this.isDisabled) {
                captureRequestBuilder.set(KEY_IS_VIDEO_FILTER_ENABLED, 0)
                captureRequestBuilder.set(KEY_VIDEO_FILTER_MODE, 0)
            } else if (this.filter.isEmpty) {
                captureRequestBuilder.set(KEY_IS_VIDEO_FILTER_ENABLED, 0)
                captureRequestBuilder.set(KEY_VIDEO_FILTER_MODE, 0)
            } else {
                captureRequestBuilder.set(KEY_IS_VIDEO_FILTER_ENABLED, 1)
                // The video filter mode carries the same index the photo path sends as the filter
                // type.
                captureRequestBuilder.set(KEY_VIDEO_FILTER_MODE, (this.filter as Filter).index)
            }
            return OperationResult.NONE
        }

        // In the photo preview path, disabled and empty both write 0 to the flag and the type, as
        // in the still-capture path.
        if (this.isDisabled) {
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
        } else if (this.filter.isEmpty) {
            captureRequestBuilder.set(KEY_IS_FILTER_ENABLED, 0)
            captureRequestBuilder.set(KEY_FILTER_TYPE, 0)
        } else {
            captureRequestBuilder.set<Int>(KEY_IS_FILTER_ENABLED, 1)
            captureRequestBuilder.set<Int>(KEY_FILTER_TYPE, (this.filter as Filter).index)
        }

        // Success is reported after the photo preview keys are written, whichever of the three
        // branches ran.
        return OperationResult.SUCCEEDED
    }


    // Called to release resources for capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // The postview handle is closed before the base handler releases its own resources.
        this.postviewAsPictureHandle = this.postviewAsPictureHandle.close()
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }


    // Called on worker thread to start filtering.
    @AccessOnWorkerThread
    override fun onStartFilter(params: Camcorder.RecordingParams): OperationResult {
        // get video size
        val videoSize: Size = if (this.normalCamcorder?.isEnabled == true) {
            // The video size is taken from the first enabled camcorder in the order normal, HDR,
            // bokeh, night. A missing size logs an error and fails; no enabled camcorder gives
            // NONE.
            this.normalCamcorder?.let { it.videoSize }  ?: return Log.e(TAG, "onStartFilter() - No video size").let { OperationResult.FAILED}
        } else if (this.hdrCamcorder?.isEnabled == true) {
            this.hdrCamcorder?.let { it.videoSize } ?: return Log.e(TAG, "onStartFilter() - No video size in HDR camcorder").let { OperationResult.FAILED }
        } else if (this.bokehCamcorder?.isEnabled == true) {
            this.bokehCamcorder?.let { it.videoSize } ?: return Log.e(TAG, "onStartFilter() - No video size in bokeh camcorder").let { OperationResult.FAILED }
        } else if  (this.nightCamcorder?.isEnabled == true) {
            this.nightCamcorder?.let { it.videoSize } ?: return Log.e(TAG, "onStartFilter() - No video size in night camcorder").let { OperationResult.FAILED }
        } else return OperationResult.NONE

        // start filtering
        val mivezaRenderVideo = this.mivezaRenderVideo ?: MivezaRender().also {
            // The renderer is created once and reused, but initRender runs on every start with the
            // current video size.
            this.mivezaRenderVideo = it
        }
        Log.d(TAG, "onStartFilter()")
        // init render
        mivezaRenderVideo.initRender(this.onePlusCamera.resources, videoSize.width, videoSize.height, 0)

        // reset
        this.accumulatedVideoFilterCount = 0
        // Zeroing the baseline makes the next onFilter call start a fresh FPS window.
        this.lastVideoFilterProfilingTime = 0
        return OperationResult.SUCCEEDED
    }


    // Called on worker thread to start filtering, for preview.
    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        // Same create-once pattern as for video, initialised with the preview size passed in.
        val mivezaRenderPreview = this.mivezaRenderPreview ?: MivezaRender().also {
            this.mivezaRenderPreview = it
        }
        Log.d(TAG, "onStartPreviewFilter()")
        // init render
        mivezaRenderPreview.initRender(this.onePlusCamera.resources, width, height, 0)

        // reset
        this.accumulatedPreviewFilterCount = 0
        // Zeroing the baseline makes the next onFilterPreview call start a fresh FPS window.
        this.lastPreviewFilterProfilingTime = 0
        return OperationResult.SUCCEEDED
    }


    // Called on worker thread to stop filtering.
    @AccessOnWorkerThread
    override fun onStopFilter(): OperationResult {
        Log.d(TAG, "onStopFilter()")
        // The renderer is released but the field keeps it, so a later onStartFilter reinitialises
        // this same instance.
        this.mivezaRenderVideo?.release()
        return OperationResult.SUCCEEDED
    }


    // Called on worker thread to stop filtering, for preview.
    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        Log.d(TAG, "onStopPreviewFilter()")
        // Same as onStopFilter: released but kept for reuse by the next onStartPreviewFilter.
        this.mivezaRenderPreview?.release()
        return OperationResult.SUCCEEDED
    }

    // Setup other filters.
    @AccessOnDependencyThread
    private fun setupFilters(isEnabling: Boolean = false, isDisabling: Boolean = false) {
        // With the feature off, no filter handle is ever acquired or released here.
        if (FEATURE_ENABLE_APP_VIDEO_FILTER.isFalse)
            return

        // get work state
        val workState = if (!isDisabling && (!this.isDisabled || isEnabling)) {
            // The work state is 1 only when not disabling, the feature is enabled or being
            // enabled, at least one camcorder is enabled, and the filter is non-empty. isEnabling
            // lets onEnabling get 1 regardless of the isDisabled flag; isDisabling forces 0.
            val isFilterEnabled = (this.normalCamcorder?.isEnabled == true || this.hdrCamcorder?.isEnabled == true || this.bokehCamcorder?.isEnabled == true || this.nightCamcorder?.isEnabled == true)
            if (!isFilterEnabled)
                0
            else
                if (!this.filter.isEmpty)
                    1
                else
                    0
        } else
            0

        // [FilterHandler] handle preview filter
        when (workState) {
            // Work state 0 closes the preview handle; otherwise a new one is requested only if
            // none is held.
            0 -> this.previewFilterHandle = this.previewFilterHandle.close()
            else -> if (this.previewFilterHandle.isInvalid)
                this.previewFilterHandle = this.core.requestPreviewFilter(this)
        }

        // [FilterHandler] handle video filter
        when (workState) {
            0 -> this.videoFilterHandle = this.videoFilterHandle.close()
            else -> if (this.videoFilterHandle.isInvalid) {
                // The video filter registers with the first enabled camcorder in the order normal,
                // HDR, bokeh, night. If none is enabled, the current handle is kept.
                this.videoFilterHandle =
                        if (this.normalCamcorder?.isEnabled == true)
                            this.normalCamcorder?.registerFilter(this) ?: Handle.INVALID
                        else if (this.hdrCamcorder?.isEnabled == true)
                            this.hdrCamcorder?.registerFilter(this) ?: Handle.INVALID
                        else if (this.bokehCamcorder?.isEnabled == true)
                            this.bokehCamcorder?.registerFilter(this) ?: Handle.INVALID
                        else if (this.nightCamcorder?.isEnabled == true)
                            this.nightCamcorder?.registerFilter(this) ?: Handle.INVALID
                        else
                            this.videoFilterHandle
            }
        }
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue) = when (key) {

        // filter
        FilterCamera.PROP_FILTER -> {
            // A change is rejected when the filter is the same, is not in supportedFilters, or the
            // base setter refuses it; the result is false in each case.
            val filter = this.filter
            val newFilter = value as FilterCamera.Filter
            if (filter == newFilter || newFilter !in this.supportedFilters || !super.set(key, value))
                false
            else {
                // send preview request if enabled
                if (this.isEnabled)
                    // Sends a new preview request so the changed filter keys are written through
                    // onPreparePreviewCaptureRequest.
                    this.core.requestSendPreviewRequest(this)

                // handle multi-picture capturing
                if (newFilter.isEmpty) {
                    // resume multi-picture capturing
                    this.multiPictureCaptureDisablingHandle = this.multiPictureCaptureDisablingHandle.close()
                } else {
                    // Multi-picture capture is disabled only while the feature is enabled;
                    // onEnabling takes the handle later otherwise.
                    if (this.isEnabled && this.multiPictureCaptureDisablingHandle.isInvalid)
                        this.multiPictureCaptureDisablingHandle = (this.core as Camera2Core).disableMultiPictureCapture()
                }

                // setup other filters
                this.setupFilters(false, false)
                // Returns true only after the preview request, the multi-picture handle and the
                // filter handles have all been updated.
                true
            }
        }

        // other properties
        else -> super.set(key, value)
    }


    // Check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true
}
