/*
 * Wraps a multi-lens Camera2 so that each still capture can be taken from one picture stream per
 * lens type (default, wide, tele) instead of a single stream. Builder checks the camera, splits
 * its specific picture-size list into one list per lens type, and maps lens types to physical
 * camera IDs. While preview is set up, one ImageReader is created per lens type and spliced into
 * the output streams where the default picture stream was; at capture, listeners are wired and
 * streams selected. An optional wait holds capture preparation until preview results report a
 * stable active lens. All state lives on the dependency thread, and disabling is only allowed
 * while preview is inactive.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.Surface

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.defaultLogTag
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.MultiPictureShotJpegCamera
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.SatControlCamera
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.CaptureParams
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.CameraInfo.LensType
import com.ixlalor.camera.next.hardware.CameraInfo.LensType.DEFAULT
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.hasWideZoom
import com.ixlalor.camera.next.hardware.hasOpticalZoom
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.util.CameraLensTypeMap
import com.ixlalor.util.Feature

import java.util.TreeMap

/**
 * Wrapped [com.ixlalor.camera.next.hardware.camera2.Camera2] with SAT control capability.
 *
 * @param [camera] Wrapped [Camera2].
 * @param [multiPictureSizes] Picture sizes of each lens type.
 * @param [physicalCameraIdMap] Physical camera ID map of lens type.
 */
class OPSatControlCameraImpl private constructor(camera: Camera2, private val multiPictureSizes: Map<LensType, List<Size>>, private val physicalCameraIdMap: CameraLensTypeMap<String>) : OPCamera2Wrapper(camera), SatControlCamera, PictureSizesSelector<Camera2>, StreamConfigSelector, CaptureHandler, CaptureDecisionHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }

    /**
     * Builder for [OPSatControlCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPSatControlCameraImpl>(OPSatControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.NORMAL) {
        /**
         * Returns null unless the camera is a multi-lens Camera2 that is also an OPCameraCore and
         * its logicalLenses value is one of the three handled cases.
         */
        override fun build(camera: Camera): OPSatControlCameraImpl? {
            // check environment
            if (camera !is Camera2 || !camera.isMultiLenses || camera !is OPCameraCore)
                return null
            // get logical lenses and picture sizes
            val lenses = camera.logicalLenses
            // Dumping the characteristics only happens when that feature flag is true; it does not
            // affect the result.
            if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
                camera.characteristics.dump(camera.rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)
            val multiLensesPictureSizes = camera.specificPictureSizes
            // build picture size map for each lens type
            val sizes = CameraLensTypeMap<List<Size>>()
            // The specific picture sizes come as one flat list made of equal blocks, one block per
            // lens type; e.g. for 240 with six sizes, sizeCounts is 2, so DEFAULT gets [0,2), WIDE
            // [2,4) and TELE [4,6). Every block has the same length, which selectMultiPictureSizes
            // relies on when it indexes all lists with one index.
            when (lenses) {
                32 -> {
                    // check comprised sizes
                    val sizeCounts = multiLensesPictureSizes.size / 2
                    // An empty list or one whose length is not a multiple of the block count (for
                    // example five sizes for two blocks) is rejected and no wrapper is built.
                    if (sizeCounts <= 0 || multiLensesPictureSizes.size % 2 != 0) {
                        Log.e(sizes.defaultLogTag, "build() - Incorrect size list: $multiLensesPictureSizes")
                        return null
                    }
                    // add sizes with different lens types
                    sizes[LensType.DEFAULT] = multiLensesPictureSizes.subList(0, sizeCounts)
                    sizes[LensType.TELE] = multiLensesPictureSizes.subList(sizeCounts, sizeCounts * 2)
                }
                48 -> {
                    // check comprised sizes
                    val sizeCounts = multiLensesPictureSizes.size / 2
                    if (sizeCounts <= 0 || multiLensesPictureSizes.size % 2 != 0) {
                        Log.e(sizes.defaultLogTag, "build() - Incorrect size list: $multiLensesPictureSizes")
                        return null
                    }
                    // add sizes with different lens types
                    sizes[LensType.DEFAULT] = multiLensesPictureSizes.subList(0, sizeCounts)
                    sizes[LensType.WIDE] = multiLensesPictureSizes.subList(sizeCounts, sizeCounts * 2)
                }
                240 -> {
                    // check comprised sizes
                    val sizeCounts = multiLensesPictureSizes.size / 3
                    if (sizeCounts <= 0 || multiLensesPictureSizes.size % 3 != 0) {
                        Log.e(sizes.defaultLogTag, "build() - Incorrect size list: $multiLensesPictureSizes")
                        return null
                    }
                    // add sizes with different lens types
                    sizes[LensType.DEFAULT] = multiLensesPictureSizes.subList(0, sizeCounts)
                    sizes[LensType.WIDE] = multiLensesPictureSizes.subList(sizeCounts, sizeCounts * 2)
                    sizes[LensType.TELE] = multiLensesPictureSizes.subList(sizeCounts * 2, sizeCounts * 3)
                }
                else -> return null
            }
            // get CameraManager
            val cameraManager = camera.onePlusCamera.application.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // get lens type to physical camera ID map
            val physicalCameraIdMap = CameraLensTypeMap<String>()
            // Physical IDs are only looked up for back cameras, so a front camera gets an empty
            // map and streams get no physical ID.
            try {
                if (camera.isBackCamera) {
                    // The default lens is fixed to camera ID "0" without checking the camera list.
                    physicalCameraIdMap[LensType.DEFAULT] = "0"
                    // Each listed camera with cached info is checked; logicalLenses 2 maps to TELE
                    // and 3 to WIDE, and a later match replaces an earlier one for the same lens
                    // type.
                    for (cameraId in cameraManager.cameraIdList) {
                        OPCamera2Info.getCachedInstance(cameraId)?.run {
                            when (this.logicalLenses) {
                                2 -> {
                                    physicalCameraIdMap[LensType.TELE] = cameraId
                                }
                                3 -> {
                                    physicalCameraIdMap[LensType.WIDE] = cameraId
                                }
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                // A failure here is only logged; the wrapper is still built with whatever entries
                // were stored before the exception.
                Log.e(this.defaultLogTag, "build() - Failed to get physical camera ID map", ex)
            }
            // create camera interface
            return OPSatControlCameraImpl(camera, sizes, physicalCameraIdMap)
        }
    }

    // Companion Object.
    companion object {
        // Private constants
        private val EXTRA_ACTIVE_PICTURE_READER: Camera.ExtraKey<ImageReader> = Camera.ExtraKey.create("OPSatControlCameraImpl.ActivePictureReader", ImageReader::class.java)
        /**
         * These keys store per-session state in the extras of preview or capture params, so it is
         * dropped together with those params rather than kept in fields.
         */
        private val EXTRA_LENS_TYPE_WAITING_COUNT = Camera.ExtraKey.create("OPSatControlCameraImpl.LensTypeWaitingCount", Int::class.javaObjectType)
        /**
         * Holds the elapsedRealtime at which a capture began waiting for a stable lens, used for
         * the timeout in onPreviewCaptureCompleted.
         */
        private val EXTRA_CAPTURE_TIME = Camera.ExtraKey.create("OPSatControlCameraImpl.CaptureTime", Long::class.javaObjectType)
        /**
         * Holds the lens type seen in the previous preview result, so stability means two results
         * in a row agree.
         */
        private val EXTRA_REPORTED_LENS_TYPE = Camera.ExtraKey.create("OPSatControlCameraImpl.ReportedLensType", LensType::class.java)
        /**
         * Holds the capture preparation handle opened in onPrepareCapturing; closing it lets the
         * pending capture continue.
         */
        private val EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING = Camera.ExtraKey.create("OPSatControlCameraImpl.CapturePreparationHandleForLensTypeWaiting", Handle::class.java)
        private val FEATURE_SETUP_PHYSICAL_CAMERA_ID_ON_STREAMS = Feature.create("OPSatControlCamera.SetupPhysicalCameraIdOnStreams")
        /**
         * Its integer value is the number of consecutive stable preview results needed before
         * capture; zero or less turns the whole waiting logic off.
         */
        private val FEATURE_LENS_TYPE_WAITING_COUNT = Feature.create("OPSatControlCamera.LensTypeWaitingCount")
        /**
         * Vendor capture result key reporting which lens is currently active, read as a byte.
         */
        private val KEY_ACTIVE_LENS_TYPE = newCaptureResultKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_RESULT}ZoomActiveCamera", Byte::class.javaObjectType)

        //Total time in ms for waiting on conditions for lens type
        private const val TIMEOUT_LEN_TYPE_WAITING_COUNT = 1000L
    }
    /**
     * Returns whether the support if multiple picture stream or not.
     */
    private var isMultiPictureStreamsEnabled: Boolean? = null
        get() {
            // Acts as a cache: null means unknown, and the next read recomputes it from
            // disablingHandles; invalidateMultiPictureStreams resets it to null.
            return if (field != null) field else run {
                field = checkMultiPictureStreamEnabled()
                field
            }
        }
    /**
     * If preview capture vompleted, no more waiting for lens type.
     */
    private var waitForNextPreviewCaptureComplete = false
    /**
     * Get instance of bokeh camera.
     */
    private val bokehCamera by lazy { asInterface(BokehCamera::class.java) }
    /**
     * Set of handles for disabling capture stream selection.
     */
    private val captureStreamSelectionDisablingHandles = HashSet<Handle>()
    /**
     * Set of handles for disabling multi-picture streams.
     */
    private val disablingHandles = HashSet<Handle>()
    /**
     * Get instance of macro camera.
     */
    private val macroCamera by lazy { asInterface(MacroCamera::class.java) }
    /**
     * Get instance of [MultiPictureShotJpegCamera].
     */
    private val multiPictureShotJpegCamera by lazy { asInterface(MultiPictureShotJpegCamera::class.java) }
    /**
     * Get instance of [NightCamera].
     */
    private val nightCamera by lazy { asInterface(NightCamera::class.java) }
    /**
     * Map of picture reader for each lens type.
     */
    private var pictureReaders = TreeMap<LensType, ImageReader>()
    /**
     * Get instance of zoom camera.
     */
    private val zoomCamera by lazy {
        // Reading zoomCamera for the first time registers a zoom listener exactly once; later
        // reads return the same instance without registering again.
        asInterface(ZoomCamera::class.java)?.also { zoomCamera ->
            zoomCamera.addCallback(ZoomCamera.PROP_ZOOM, object : PropertyChangedCallback<Float> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, args: PropertyChangeEventArgs<Float>) {
                    onZoomChanged()
                }
            })
        }
    }

    // Constructor.
    init {
        // log sizes
        for ((lensType, sizes) in multiPictureSizes)
            Log.d(TAG, "$lensType: $sizes")
    }

    /**
     * Check whether multiple picture stream is enable or not.
     */
    @AccessOnDependencyThread
    private fun checkMultiPictureStreamEnabled(): Boolean {
        // Enabled only while no disabling handle is held.
        return disablingHandles.isEmpty()
    }

    /**
     * Disable multiple picture stream.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        // check state
        verifyAccess()
        // check preview
        if (isPreviewActive)
            // Changing the state would alter picture sizes and streams, so it is refused while
            // preview runs and applies to the next preview.
            throw IllegalStateException("Cannot disable SAT control when preview is active")
        // create handle
        val handle = SimpleHandle("DisableSatControl", ::enable)
        // add disabling handle
        this.disablingHandles.add(handle)
        // Disabling nests: only the first handle invalidates the cached state and publishes
        // PROP_IS_ENABLED false; further handles only add to the set.
        if (this.disablingHandles.size == 1) {
            this.invalidateMultiPictureStreams()
            setReadOnly(SatControlCamera.PROP_IS_ENABLED, false)
        }
        // return handle
        return handle
    }
    /**
     * Disable capture stream selection.
     */
    @AccessOnDependencyThread
    override fun disableCaptureStreamSelection(flags: Int): Handle {
        // Each returned handle keeps selection off until closed; onSelectCaptureStreams backs off
        // while any handle is held.
        verifyAccess()
        // create handle
        val handle = object : Handle("DisableCaptureStreamSelection") {
            override fun onClose(flags: Int) {
                // Closing the handle removes it through enableCaptureStreamSelection on this
                // wrapper.
                this@OPSatControlCameraImpl.enableCaptureStreamSelection(this)
            }
        }
        // update state
        this.captureStreamSelectionDisablingHandles.add(handle)
        if (this.captureStreamSelectionDisablingHandles.size == 1)
            Log.w(TAG, "disableCaptureStreamSelection() - Selection disabled")
        // complete
        return handle
    }
    /**
     * Enable multiple picture stream.
     */
    @AccessOnDependencyThread
    private fun enable(handle: Handle) {
        // check state
        verifyAccess()
        // Throws if preview is active, so a disabling handle must be closed while preview is
        // stopped.
        if (isPreviewActive)
            throw IllegalStateException("Cannot enable SAT control when preview is active")
        // remove disabling handle
        if (!this.disablingHandles.remove(handle))
            return
        // Only removal of the last handle re-enables streams; e.g. with two handles, closing the
        // first changes nothing and closing the second sets PROP_IS_ENABLED true.
        if (this.disablingHandles.isEmpty()) {
            this.invalidateMultiPictureStreams()
            setReadOnly(SatControlCamera.PROP_IS_ENABLED, true)
        }
    }
    /**
     * Enable selection of capture stream.
     */
    @AccessOnDependencyThread
    private fun enableCaptureStreamSelection(handle: Handle) {
        // check state
        verifyAccess()
        // update state
        if (this.captureStreamSelectionDisablingHandles.remove(handle)) {
            if (this.captureStreamSelectionDisablingHandles.isEmpty())
                Log.w(TAG, "enableCaptureStreamSelection() - Selection enabled")
        }
    }
    
    /**
     * Invalidate states of multiple picture stream.
     */
    @AccessOnDependencyThread
    private fun invalidateMultiPictureStreams() {
        // Clearing the cache and asking the core to invalidate picture sizes makes
        // onSelectPictureSizes run again with the new state.
        isMultiPictureStreamsEnabled = null
        core.invalidatePictureSizes()
    }

    /**
     * Called when preparing capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (this.isMultiPictureStreamsEnabled != true)
            // Without multi-picture streams the decision processing is left unchanged.
            return OperationResult.NONE
        processingParams.putInt("MultiCameraMode", 2)
        return OperationResult.SUCCEEDED
    }
    
    /**
     * Called when preparing capturing.
     * @param handle Handle associated with the action.
     * @param device [CameraDevice].
     * @param previewParams Parameters of preview.
     * @param params Parameters of capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // check state
        if (this.isMultiPictureStreamsEnabled != true)
            // Skipped unless streams are enabled and readers were created in
            // onPrepareStartingPreview.
            return OperationResult.NONE
        if (this.pictureReaders.isEmpty()) {
            Log.w(TAG, "onPrepareCapturing() - Multi-picture streams should be enabled, but no picture reader created")
            return OperationResult.NONE
        }
        // check multi picture shot camera
        if (this.multiPictureShotJpegCamera?.takeIf { params.isMultiPictureShot && it.isEnabled }?.also {
                Log.w(TAG, "onSelectCaptureStreams() - Use multi picture shot camera to capture")
            } != null)
            return OperationResult.NONE
        // setup picture readers
        for ((lensType, reader) in pictureReaders) {
            // cleanup reader
            reader.dropImages()
            // setup listener
            reader.setListener({ rdr ->
                // activate
                val activeReader = params.extras[EXTRA_ACTIVE_PICTURE_READER]
                // The first reader whose frame the core accepts becomes the active reader for this
                // capture; images later arriving from any other reader are acquired and released
                // so they do not fill that reader's two-image queue.
                if (activeReader != null && activeReader !== rdr) {
                    Log.w(TAG, "Image received from inactive reader")
                    rdr.tryAcquireLatestImage()?.let { img -> img.release() }
                } else if (core.enqueueCapturedPictureFrame(params, rdr)) {
                    if (activeReader == null) {
                        Log.v(TAG, "Active capturing lens type: $lensType")
                        params.extras[EXTRA_ACTIVE_PICTURE_READER] = rdr
                    }
                }
            }, core.imageHandlerThread.dispatcher)
        }
        // wait for stable lens type if needed
        if(FEATURE_LENS_TYPE_WAITING_COUNT.getInt() > 0) {
            // A zoom change since the last preview result, or a remaining stability count, opens a
            // preparation action that holds the capture until onPreviewCaptureCompleted closes it;
            // the start time is stored for the timeout.
            if(waitForNextPreviewCaptureComplete) {
                Log.w(TAG, "onPrepareCapturing() - Wait for next preview capture complete")
                previewParams.extras[EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING] = core.performCapturePreparationAction("WaitForLensTypeStable")
                previewParams.extras[EXTRA_CAPTURE_TIME] = SystemClock.elapsedRealtime()
            } else {
                // A missing count is treated as zero, meaning the lens is already stable and no
                // wait starts.
                val count = previewParams.extras[EXTRA_LENS_TYPE_WAITING_COUNT]?: 0
                if(count > 0) {
                    Log.w(TAG, "onPrepareCapturing() - Waiting for lens type stable, waiting count: $count")
                    previewParams.extras[EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING] = core.performCapturePreparationAction("WaitForLensTypeStable")
                    previewParams.extras[EXTRA_CAPTURE_TIME] = SystemClock.elapsedRealtime()
                }
            }
        }
        // complete
        return OperationResult.SUCCEEDED
    }
    
    /**
     * Called when preparing to start preview streaming.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        // get waiting count for stable lens type
        val count = FEATURE_LENS_TYPE_WAITING_COUNT.getInt()
        // Each preview session starts with the full stability count and DEFAULT as the previously
        // reported lens type.
        if(count > 0) {
            params.extras[EXTRA_LENS_TYPE_WAITING_COUNT] = count
            params.extras[EXTRA_REPORTED_LENS_TYPE] = DEFAULT
            // access zoom camera to register zoom callback
            zoomCamera
        }
        // check state
        if (this.isMultiPictureStreamsEnabled != true)
            return OperationResult.SUCCEEDED
        // get default picture size
        val defaultPictureSize = this[Camera.PROP_REQUESTED_PICTURE_SIZE]
        if (defaultPictureSize == null) {
            Log.w(TAG, "onPrepareStartingPreview() - No default picture size")
            return OperationResult.SUCCEEDED
        }
        // get supported sizes
        val sizes = selectMultiPictureSizes(defaultPictureSize)
        // A single entry means selectMultiPictureSizes fell back to the default size only, so no
        // extra readers are made.
        if (sizes.size <= 1) {
            Log.w(TAG, "onPrepareStartingPreview() - Only default picture size supported")
            return OperationResult.SUCCEEDED
        }
        // get picture format
        val pictureFormat = if (this.isAppPictureProcessingEnabled) ImageFormat.YUV_420_888 else ImageFormat.JPEG
        // create readers
        for ((lensType, size) in sizes) {
            val physicalCameraId = if (FEATURE_SETUP_PHYSICAL_CAMERA_ID_ON_STREAMS.isTrue) physicalCameraIdMap[lensType] else null
            Log.v(TAG, "onPrepareStartingPreview() - Create $size ImageReader for lens $lensType, physical camera ID: $physicalCameraId")
            // Each reader holds at most two images; readers are kept until
            // onReleasePreviewResources.
            this.pictureReaders[lensType] = ImageReader(size.width, size.height, pictureFormat, 2)
        }
        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare streams.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (this.pictureReaders.isEmpty())
            // With no readers the stream list is left unchanged.
            return OperationResult.NONE
        // find default picture stream
        var defaultPictureStreamIndex = -1
        this[Camera.PROP_REQUESTED_PICTURE_SIZE]?.let { defaultPictureSize ->
            for (index in 0 until outputStreams.size) {
                val stream = outputStreams[index]
                // The default picture stream is found by matching the requested size and removed,
                // and its index is kept so the readers' streams take its place.
                if (stream.isPicture && stream.width == defaultPictureSize.width && stream.height == defaultPictureSize.height) {
                    outputStreams.removeAt(index)
                    defaultPictureStreamIndex = index
                    break
                }
            }
            if (defaultPictureStreamIndex < 0) {
                Log.w(TAG, "onPrepareStreams() - Default picture stream not found")
                // Returns NONE here so the existing stream list is kept, but a missing requested
                // size returns FAILED.
                return OperationResult.NONE
            }
        } ?: run {
            Log.w(TAG, "onPrepareStreams() - No default picture size")
            return OperationResult.FAILED
        }
        // insert picture streams from readers
        Log.v(TAG, "onPrepareStreams() - Default picture stream found at position $defaultPictureStreamIndex")
        // Streams are inserted one after another at the removed stream's position in lens-type
        // order; e.g. [preview, picture, raw] with DEFAULT and WIDE readers becomes [preview,
        // DEFAULT, WIDE, raw].
        for ((lensType, reader) in this.pictureReaders) {
            // A physical camera ID is passed only when the feature is on and the lens type has a
            // mapped ID; otherwise null.
            val physicalCameraId = if (FEATURE_SETUP_PHYSICAL_CAMERA_ID_ON_STREAMS.isTrue) physicalCameraIdMap[lensType] else null
            Log.v(TAG, "onPrepareStreams() - Add ${reader.size} stream for lens $lensType, physical camera ID: $physicalCameraId")
            outputStreams.add(defaultPictureStreamIndex, OutputStreamInfo(physicalCameraId,
                    reader.surface, reader.size, reader.format, OutputStreamUsage.PICTURE))
            ++defaultPictureStreamIndex
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preview capture completed.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) {
        // Does nothing unless the stability wait is enabled.
        val waitingCount = FEATURE_LENS_TYPE_WAITING_COUNT.getInt()
        if(waitingCount <= 0)
            return

        // reset waitForNextPreviewCaptureComplete
        waitForNextPreviewCaptureComplete = false

        // get active lens type
        val activeLensType: LensType = when(result.get(KEY_ACTIVE_LENS_TYPE, 0.toByte()).toInt()) {
            1 -> LensType.WIDE
            2 -> LensType.TELE
            else -> LensType.DEFAULT
        }

        // get current zoom factor
        var zoom: Float? = null
        // The zoom factor is taken from the night camera when its mode is ON with discrete
        // factors, otherwise from an enabled bokeh camera with discrete factors, otherwise from
        // the zoom camera.
        nightCamera?.also { zoomCamera ->
            zoom = if (zoomCamera.mode == NightCamera.Mode.ON
                    && !zoomCamera.supportedDiscreteZoomFactors.isEmpty())
                zoomCamera.zoom
            else null
        }
        if (zoom == null) {
            bokehCamera?.also {
                zoom = if (it.isEnabled && !it.supportedDiscreteZoomFactors.isEmpty())
                    it.zoom
                else null
            }
        }
        if (zoom == null)
            zoom = zoomCamera?.zoom

        // Turns the zoom into the lens type expected to be active; e.g. with an optical range
        // upper bound of 2.0, zoom 2.5 requests TELE and zoom 1.5 requests DEFAULT, and an enabled
        // macro camera requests WIDE. Without a zoom or zoom camera the request is DEFAULT.
        val requestLensType: LensType = zoom?.run {
            zoomCamera?.let {
                when {
                    it.hasWideZoom && this < 1f -> LensType.WIDE
                    macroCamera?.isEnabled == true -> LensType.WIDE
                    it.hasOpticalZoom && it.opticalZoomRange.upper > 1f && this >= it.opticalZoomRange.upper -> LensType.TELE
                    else -> LensType.DEFAULT
                }
            }
        } ?: LensType.DEFAULT

        val reportedLensType = params.extras.get(EXTRA_REPORTED_LENS_TYPE, DEFAULT)

        // The lens is stable only when the active lens equals both the previously reported one and
        // the requested one.
        if (activeLensType == reportedLensType && activeLensType == requestLensType) {
            // Each stable result decrements the count; e.g. starting at 3, three stable results in
            // a row give 2, 1, 0, and the third closes the waiting handle.
            val count = (params.extras.get(EXTRA_LENS_TYPE_WAITING_COUNT)?: 0) -1
            if (count == 0) {
                Log.v(TAG, "onPreviewCaptureCompleted() - Lens type stable")
                params.extras[EXTRA_LENS_TYPE_WAITING_COUNT] = count
                params.extras.remove(EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING)?.let {
                    Log.w(TAG, "onPreviewCaptureCompleted() - Complete preparing capturing")
                    it.close()
                }
            } else if(count > 0) {
                Log.v(TAG, "onPreviewCaptureCompleted() - Lens type waiting count: $count")
                params.extras[EXTRA_LENS_TYPE_WAITING_COUNT] = count
            } else {
                params.extras.remove(EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING)?.let {
                    Log.w(TAG, "onPreviewCaptureCompleted() - No need to wait for lens stable, complete preparing capturing")
                    it.close()
                }
            }
        } else {
            Log.w(TAG, "onPreviewCaptureCompleted() - Lens type requested $requestLensType changed from $reportedLensType to $activeLensType")
            // Any mismatch restarts the count from the full value, so stability needs that many
            // consecutive matching results again.
            params.extras[EXTRA_LENS_TYPE_WAITING_COUNT] = waitingCount
            params.extras[EXTRA_CAPTURE_TIME]?.also { captureTime ->
                val waitingTime = SystemClock.elapsedRealtime() - captureTime
                // If a capture has waited more than 1000 ms since it started waiting, the handle
                // is closed anyway so capture is not blocked forever.
                if (waitingTime > TIMEOUT_LEN_TYPE_WAITING_COUNT) {
                    params.extras.remove(EXTRA_CAPTURE_PREPARATION_HANDLE_FOR_LENS_TYPE_WAITING)?.let {
                        Log.w(TAG, "onPreviewCaptureCompleted() - Timeout waiting $waitingTime ms for lens type stable, continue capture")
                        it.close()
                    }
                }
            }
        }

        // Stored after every result so the next comparison is with this frame's active lens.
        params.extras[EXTRA_REPORTED_LENS_TYPE] = activeLensType
    }
    /**
     * Called to release capture resources.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // Only listeners and queued images are cleared; the readers stay for further captures in
        // the same preview session.
        for (reader in this.pictureReaders.values) {
            reader.setListener(null, null)
            reader.dropImages()
        }
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }
    /**
     * Called to release preview resources.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // Readers are released and forgotten here, since their surfaces belong to the streams of
        // the ending preview session.
        for (reader in this.pictureReaders.values)
            reader.release()
        this.pictureReaders.clear()
        waitForNextPreviewCaptureComplete = false
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }
    /**
     * Called to select streams for capturing.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (this.isMultiPictureStreamsEnabled != true)
            return OperationResult.NONE
        // Any held handle from disableCaptureStreamSelection leaves the selection made by others
        // untouched.
        if (this.captureStreamSelectionDisablingHandles.isNotEmpty()) {
            Log.w(TAG, "onSelectCaptureStreams() - Capture stream selection has been disabled")
            return OperationResult.NONE
        }
        // check multi picture shot camera
        if (this.multiPictureShotJpegCamera?.takeIf { params.isMultiPictureShot && it.isEnabled }?.also {
                Log.w(TAG, "onSelectCaptureStreams() - Use multi picture shot camera to capture")
            } != null)
            return OperationResult.NONE
        // select picture streams
        if (this.pictureReaders.isEmpty()) {
            Log.w(TAG, "onSelectCaptureStreams() - No picture readers")
            return OperationResult.NONE
        }
        // On SM8250 and later every reader stream is selected in place of other picture streams,
        // and the listener in onPrepareCapturing keeps the first stream to deliver.
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            val satSurfaces = HashSet<Surface>()
            for (rdr in this.pictureReaders.values)
                satSurfaces.add(rdr.surface)
            selectedStreams.removeIf { it.isPicture }
            for (stream in availableStreams) {
                if (stream.isPicture && satSurfaces.contains(stream.surface))
                    selectedStreams.add(stream)
            }
            // Images still held from a reader are only logged here; selection still succeeds.
            for ((lensType, reader) in this.pictureReaders) {
                if (reader.numberOfUsingImages > 0) {
                    Log.w(TAG, "onSelectCaptureStreams() - Not all images are released for $lensType")
                    reader.logUsingImages(5, true)
                }
            }
            return OperationResult.SUCCEEDED
        } else {
            // get zoom factor
            if (zoomCamera != null) {
                val availableZoomRange = zoomCamera!!.opticalZoomRange
                val zoom = zoomCamera!!.zoom
                // Older platforms pick one reader from the zoom: below 1 uses WIDE, a range upper
                // bound under 1.01 uses DEFAULT, zoom at or above the bound uses TELE, otherwise
                // DEFAULT; e.g. bound 3.0 and zoom 3.0 gives TELE.
                val pictureReader = when {
                    zoom < 1 -> pictureReaders[LensType.WIDE]
                    availableZoomRange.upper < 1.01f -> pictureReaders[LensType.DEFAULT]
                    zoom >= availableZoomRange.upper -> pictureReaders[LensType.TELE]
                    else -> pictureReaders[LensType.DEFAULT]
                }
                // Only the stream whose surface belongs to the chosen reader replaces the selected
                // picture streams; if none matches, NONE is returned and the selection is
                // unchanged.
                for (stream in availableStreams) {
                    if (stream.surface === pictureReader?.surface) {
                        selectedStreams.removeIf { it.isPicture }
                        selectedStreams.add(stream)
                        return OperationResult.SUCCEEDED
                    }
                }
                Log.w(TAG, "onSelectCaptureStreams() - Cannot find proper picture reader for zoom $zoom")
            } else {
                Log.w(TAG, "onSelectCaptureStreams() - No zoom camera")
                return OperationResult.NONE
            }
            return OperationResult.NONE
        }
    }
    /**
     * Called to select picture sizes.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check state
        if (this.isMultiPictureStreamsEnabled != true)
            return OperationResult.NONE
        // The offered sizes are the DEFAULT lens list, so each selectable size has a matching
        // entry at the same index in the other lens lists.
        val sizes = this.multiPictureSizes[DEFAULT]
        if (sizes == null) {
            Log.w(TAG, "onSelectPictureSizes() - No default picture size list")
            return OperationResult.NONE
        }
        selectedSizes.clear()
        selectedSizes.addAll(sizes)
        return OperationResult.SUCCEEDED
    }
    /**
     * Called to select streams for reprocessing capturing.
     */
    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // Reprocess captures use exactly the same stream selection as normal captures.
        return this.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnDependencyThread
    private fun onZoomChanged() {
        // A zoom change during preview makes the next capture wait for one more preview result.
        if (isPreviewActive && FEATURE_LENS_TYPE_WAITING_COUNT.isTrue)
            waitForNextPreviewCaptureComplete = true
    }
    /**
     * Get picture size for each lens type for required default picture size.
     * @param defaultPictureSize Required default picture size.
     * @return Picture Size map.
     */
    @AccessOnDependencyThread
    override fun selectMultiPictureSizes(defaultPictureSize: Size): Map<LensType, Size> {
        // check state
        verifyAccess()
        // check sizes
        val sizes = this.multiPictureSizes[DEFAULT]
        if (sizes == null) {
            Log.w(TAG, "selectMultiPictureSizes() - No default picture size list")
            return mapOf(Pair(DEFAULT, defaultPictureSize))
        }
        // get size index
        val sizeIndex = sizes.indexOf(defaultPictureSize)
        if (sizeIndex < 0) {
            Log.w(TAG, "selectMultiPictureSizes() - Default picture size $defaultPictureSize not found in list")
            return mapOf(Pair(DEFAULT, defaultPictureSize))
        }
        Log.v(TAG, "selectMultiPictureSizes() - Found default picture size $defaultPictureSize at position $sizeIndex")
        // convert to map
        val sizeMap = TreeMap<LensType, Size>()
        for ((lensType, sizes) in this.multiPictureSizes)
            sizeMap[lensType] = sizes[sizeIndex]
        return sizeMap
    }
}
