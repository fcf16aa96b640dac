/*
 * Tracks, per media type (photo and video), the published resolution list, the current media and
 * preview resolutions, a pending target resolution and a switch state, all kept as read-only
 * properties of a camera activity component. Resolution selectors are stacked per media type, and
 * the last one added is the active one. Adding or removing a selector, a camera change, or an
 * invalidation event from an active selector only sets flags in a pending mask and asks the
 * activity to suspend camera preview. The suspend action runs onReadyToUpdateResolutions, which
 * rebuilds the flagged lists, moves each pending switch from PREPARING through SWITCHING to NONE
 * via continueSwitchToMediaResolution, and reposts itself until nothing is pending before it
 * closes the suspend handle. switchToMediaResolution only records the target and state, so the
 * change itself waits for that callback.
 */
package com.ixlalor.camera.resolution

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.contains
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.or
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.resolution.ResolutionManager.ResolutionSwitchState
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

/**
 * Implementation of [ResolutionManager].
 */
class ResolutionManagerImpl private constructor (cameraActivity: CameraActivity) : CameraActivityComponent("Resolution manager", cameraActivity), ResolutionManager {


    // Private class.
    private inner class ResolutionSelectorHandle(val mediaType: MediaType, val selector: ResolutionSelector) : Handle("ResolutionSelector") {
        /**
         * Closing the handle takes its selector out of the stack for its media type; if it was the
         * active one, the list for that type is rebuilt with the selector below it.
         */
        override fun onClose(flags: Int) = removeResolutionSelector(this)
    }


    // Builder.
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ResolutionManagerImpl::class) {
        /**
         * Created on demand, so the component exists only once something asks for it.
         */
        override fun create(cameraActivity: CameraActivity) = ResolutionManagerImpl(cameraActivity)
    }


    // Companion objects.
    companion object {
        /**
         * Combined flags of PHOTO and VIDEO, used wherever both lists must be rebuilt at once.
         */
        private val FLAG_SELECT_ALL_RESOLUTIONS = MediaType.PHOTO or MediaType.VIDEO
        /**
         * Optional size string in a form Size.parseSize accepts, such as 1920x1080, used as the
         * preview container size for multi-lens cameras instead of the computed one.
         */
        private val FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE = Feature.create("ResolutionManager.MultiCameraPreviewContainerSize")
        /**
         * Same override as above, but for cameras that are not multi-lens.
         */
        private val FEATURE_SINGLE_CAMERA_PREVIEW_CONTAINER_SIZE = Feature.create("ResolutionManager.SingleCameraPreviewContainerSize")
    }


    // Private fields.
    private var cameraPreviewSuspendingHandle: Handle? = null
    /**
     * Bit mask of media type flags whose lists still need rebuilding; invalidateResolutionLists
     * ORs flags in and onReadyToUpdateResolutions reads and clears it.
     */
    private var pendingResolutionListUpdateMediaTypes = 0
    /**
     * Camera on which each media type's resolution was last applied; a request for the same
     * resolution is skipped only while this still matches the current camera.
     */
    private var latestResolutionCameras = HashMap<MediaType, Camera>()
    /**
     * Holds only states other than NONE, so a missing key means NONE and a non-empty map means a
     * switch is still pending.
     */
    private val mediaResolutionSwitchStates = HashMap<MediaType, ResolutionSwitchState>()
    /**
     * Selector stack per media type; the last entry is active and earlier ones become active again
     * as later ones are closed.
     */
    private val resolutionSelectorHandles = HashMap<MediaType, ArrayList<ResolutionSelectorHandle>>()


    // Initializer.
    init {
        // Turns on logging for all ten resolution-related properties of both media types.
        this.enablePropertyLogs(ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_PHOTO_RESOLUTION, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_PHOTO_RESOLUTION_SWITCH_STATE, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_PHOTO_RESOLUTION_TO_SWITCH, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_PHOTO_RESOLUTIONS, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_VIDEO_RESOLUTION, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_VIDEO_RESOLUTION_SWITCH_STATE, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH, 1)
        this.enablePropertyLogs(ResolutionManager.PROP_VIDEO_RESOLUTIONS, 1)
    }


    // Get Size for presetting the camera preview container when selecting preview resolution of media.
    private fun getPreviewContainerSize(): Size {
        // preset the size to full screen size
        var screenSize = this.screenSize

        // Caps the short side at 1080 and scales the long side to match, always returning
        // landscape order. For example, a 1440x3120 screen gives scale 0.75 and Size(2340, 1080),
        // while 1080x2400 gives Size(2400, 1080).
        if(screenSize.minSide > 1080) {
            val scale: Float = 1080f / screenSize.minSide
            val x = Math.rint((Math.max(screenSize.width, screenSize.height) * scale).toDouble()).toFloat()

            return Size(x.toInt(), 1080)
        }

        return Size(screenSize.maxSide, screenSize.minSide)
    }


    // Get active resolution selector for given media type.
    @AccessOnDependencyThread
    private fun activeResolutionSelector(mediaType: MediaType) : ResolutionSelector?
            = this.resolutionSelectorHandles[mediaType]?.let {
        // An empty stack is treated the same as a media type that never had a selector.
        if (it.isNotEmpty())
            it.last().selector
        else
            null
    }


    // Continue switching media resolution.
    @AccessOnDependencyThread
    private fun continueSwitchToMediaResolution(mediaType: MediaType, mediaResolution: Resolution) : Boolean {
        // check camera
        val camera = this.camera
        // Every failure below returns false and leaves the properties untouched; the caller in
        // onReadyToUpdateResolutions only logs it.
        if (camera == null) {
            Log.e(TAG, "continueSwitchToMediaResolution() - No camera")
            return false
        }

        // check state
        if (this.mediaResolutionSwitchStates[mediaType] != ResolutionSwitchState.SWITCHING) {
            Log.e(TAG, "continueSwitchToMediaResolution() - Not switching resolution of $mediaType")
            return false
        }

        // get active selector
        val selector = this.activeResolutionSelector(mediaType) ?: return false

        // get properties
        val propertyCallingThis = this as ResolutionManager
        // The four property keys are picked by media type, so one body serves both photo and
        // video.
        val mediaResolutionList = this[selectMediaResolutionListPropertyKey(propertyCallingThis, mediaType)]
        val currentMediaResolutionKey = selectMediaResolutionPropertyKey(propertyCallingThis, mediaType)
        val targetMediaResolutionKey = selectMediaResolutionToSwitchPropertyKey(propertyCallingThis, mediaType)
        val currentPreviewResolutionKey = selectCameraPreviewResolutionPropertyKey(propertyCallingThis, mediaType)

        // no resolution change
        if (mediaResolution == this[currentMediaResolutionKey]) {
            // Skips only when both the resolution and the camera match; after a camera change the
            // same resolution is applied again so the preview size is picked for the new camera.
            if(camera == this.latestResolutionCameras[mediaType])
                return true;
        }

        // select media resolution
        if(!mediaResolutionList.contains(mediaResolution))
            // The requested resolution must be in the published list; the selector may still
            // return a different entry, which is the one applied.
            return false
        val currentResolution = selector.selectMediaResolution(camera, mediaResolutionList, mediaResolution)
        if (currentResolution == null || !currentResolution.isValid) {
            Log.e(TAG, "continueSwitchToMediaResolution() - Failed to select media resolution")
            return false
        }

        // select preview resolution
        val presetSize = getPreviewContainerSize()
        // The feature string, when set, overrides the computed container size; otherwise the size
        // from getPreviewContainerSize is used.
        val defaultPreviewSize = if(camera.core.isMultiLenses)
            FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE.getString()?.let {
                Size.parseSize(it) ?: getPreviewContainerSize()
            } ?: getPreviewContainerSize()
        else
            FEATURE_SINGLE_CAMERA_PREVIEW_CONTAINER_SIZE.getString()?.let {
                Size.parseSize(it) ?: getPreviewContainerSize()
            } ?: getPreviewContainerSize()

        // The preview size is picked from the chosen media resolution and the container size, so
        // it must come after the media selection.
        val selectedPreviewResolution = selector.selectPreviewResolution(camera, currentResolution, defaultPreviewSize)
        if (!selectedPreviewResolution.isValid) {
            Log.e(TAG, "continueSwitchToMediaResolution() - Failed to select preview resolution")
            return false
        }
        Log.v(TAG, "continueSwitchToMediaResolution() - Media type : $mediaType, select $currentResolution with preview $selectedPreviewResolution")

        // save selected resolution
        selector.saveCurrentMediaResolution(camera, currentResolution)

        // update properties
        val result = this.setReadOnly(currentMediaResolutionKey, currentResolution)
        // The current resolution is written first and its result is returned; the target is
        // cleared because it has been reached, and the preview size is stored alongside it.
        this.setReadOnly(targetMediaResolutionKey, Resolution.INVALID)
        this.setReadOnly(currentPreviewResolutionKey, selectedPreviewResolution)
        // Recorded last, so that a failed attempt never makes a later same-resolution request look
        // already applied.
        this.latestResolutionCameras[mediaType] = camera;
        return result
    }


    // Get media resolution switch state by given media type.
    @AccessOnDependencyThread
    private fun getMediaResolutionSwitchState(mediaType: MediaType) = this.mediaResolutionSwitchStates[mediaType] ?: ResolutionSwitchState.NONE


    // Called when camera changed.
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        super.onCameraChanged(prevCamera, newCamera)

        // A different camera can offer different sizes, so both lists are rebuilt.
        this.invalidateResolutionLists(FLAG_SELECT_ALL_RESOLUTIONS)
    }


    // Called when camera list ready.
    override fun onCameraListReady() {
        super.onCameraListReady()

        // Both lists are rebuilt once cameras are known, because lists built earlier may have had
        // no camera to query.
        this.invalidateResolutionLists(FLAG_SELECT_ALL_RESOLUTIONS)
    }


    // invalidate resolution lists
    @AccessOnDependencyThread
    private fun invalidateResolutionLists(mediaTypes: Int) {
        // check state
        if (mediaTypes == 0)
            // A zero mask would request a preview suspension with nothing to rebuild.
            return
        // Flags build up in the mask, so several calls before the callback runs are handled in one
        // pass.
        this.pendingResolutionListUpdateMediaTypes = this.pendingResolutionListUpdateMediaTypes or mediaTypes
        // Only one suspension is held at a time; its action calls onReadyToUpdateResolutions,
        // which closes the handle once nothing is pending.
        if (this.cameraPreviewSuspendingHandle.isInvalid) {
            Log.w(TAG, "invalidateResolutionLists() - Suspend camera preview")
            this.cameraPreviewSuspendingHandle = this.cameraActivity.suspendCameraPreview(this.cameraPreviewSuspendingAction)
        }
    }


    // Callback to get ready to update resolutions.
    private val cameraPreviewSuspendingAction: (() -> OperationResult) = {
        this.onReadyToUpdateResolutions()
        OperationResult.SUCCEEDED
    }


    // Handler for events from ResolutionSelector.
    private val resolutionsInvalidatedHandler = EventHandler<EventArgs> { source, _, _->
        this.onResolutionsInvalidated(source as ResolutionSelector)
    }


    // Initialize.
    override fun onInitialize() {
        // The base class is initialized before any selector is added, since setResolutionSelector
        // returns INVALID unless the component is running or initializing.
        super.onInitialize()

        // set default resolution selectors
        this.setResolutionSelector(MediaType.PHOTO, object : AbstractResolutionSelector(this.cameraActivity as OnePlusCamera) {
            // Default photo selector: its list has at most one entry, so picking index 0 returns
            // that entry, or INVALID when the camera reports no picture sizes.
            override fun selectMediaResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?)
                = if (resolutions.isEmpty()) Resolution.INVALID else resolutions[0]

            override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
                var resolution: Resolution? = null
                val results = ArrayList<Resolution>()
                for (it in camera.pictureSizes) {
                    // Keeps the size with the most pixels, and the earlier one on a tie. For
                    // example, 4000x3000 (12,000,000) loses to 4608x3456 (15,925,248).
                    if (resolution == null || resolution.pixelCount < it.width * it.height)
                        resolution = Resolution(it)
                }
                resolution?.let { results.add(it) }
                return results
            }

            // The defaults store nothing: load always returns null and save reports success
            // without keeping the value.
            override fun loadCurrentMediaResolution(camera: Camera): Resolution? = null

            override fun saveCurrentMediaResolution(camera: Camera, mediaResolution: Resolution) : Boolean = true
        })
        // Default video selector: offers only 1920x1080 taken from the preview sizes, so the list
        // is empty when the camera lacks that size.
        this.setResolutionSelector(MediaType.VIDEO, object : AbstractResolutionSelector(this.cameraActivity as OnePlusCamera) {
            override fun selectMediaResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?)
                = if (resolutions.isEmpty()) Resolution.INVALID else resolutions[0]

            override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
                var resolution: Resolution? = null
                val results = ArrayList<Resolution>()
                for (it in camera.getPreviewSizes()) {
                    if (it.width == 1920 && it.height == 1080) {
                        resolution = Resolution(it)
                        break
                    }
                }
                resolution?.let { results.add(it) }
                return results
            }

            override fun loadCurrentMediaResolution(camera: Camera): Resolution? = null

            override fun saveCurrentMediaResolution(camera: Camera, mediaResolution: Resolution): Boolean = true
        })
    }


    // Called when camera preview suspended and ready to update resolutions.
    @AccessOnDependencyThread
    private fun onReadyToUpdateResolutions() {
        // update pending resolution list
        val mediaTypes = this.pendingResolutionListUpdateMediaTypes
        // The mask is cleared before the lists are rebuilt, so an invalidation raised during the
        // rebuild sets it again and is caught by the check at the end.
        if (mediaTypes != 0) {
            Log.v(TAG, "onReadyToUpdateResolutions() - Update resolution lists")
            this.pendingResolutionListUpdateMediaTypes = 0
            // Lists are rebuilt in MediaType declaration order, only for types whose flag is set.
            for (mediaType in MediaType.values()) {
                if (mediaTypes.contains(mediaType))
                    this.updateResolutionList(mediaType)
            }
        }

        // switch media resolutions
        if (this.mediaResolutionSwitchStates.isNotEmpty()) {
            Log.v(TAG, "onReadyToUpdateResolutions() - Switch resolutions")
            // The keys are copied first because the loop removes entries and changes states while
            // it iterates.
            for (mediaType in this.mediaResolutionSwitchStates.keys.toTypedArray()) {
                val state = this.getMediaResolutionSwitchState(mediaType)
                when (state) {
                    // The entry has been removed since the keys were copied, so its pending target
                    // is dropped instead of applied.
                    ResolutionSwitchState.NONE -> {
                        Log.w(TAG, "onReadyToUpdateResolutions() - Not switching resolution of $mediaType")
                        this.mediaResolutionSwitchStates.remove(mediaType)
                        this.setReadOnly(selectMediaResolutionToSwitchPropertyKey(this as ResolutionManager, mediaType), Resolution.INVALID)
                    }
                    else -> {
                        // Property listeners run inside this call and may change the state; if it
                        // did not end up SWITCHING, the entry is left for the repost at the end.
                        if (!this.setMediaResolutionSwitchState(mediaType, ResolutionSwitchState.SWITCHING)) {
                            Log.w(TAG, "onReadyToUpdateResolutions() - Interrupted when switching resolution of $mediaType")
                            continue
                        }
                        // The finally block makes sure SWITCHING never outlives this pass; if a
                        // new request moved the state back to PREPARING during the switch, that
                        // state is kept and the entry runs again in the repost.
                        try {
                            val target = this[selectMediaResolutionToSwitchPropertyKey(this as ResolutionManager, mediaType)]
                            if (target.isInvalid)
                                Log.w(TAG, "onReadyToUpdateResolutions() - No target resolution of $mediaType")
                            else if (!this.continueSwitchToMediaResolution(mediaType, target))
                                Log.e(TAG, "onReadyToUpdateResolutions() - Failed to switch resolution of $mediaType")
                        } finally {
                            if (this.getMediaResolutionSwitchState(mediaType) == ResolutionSwitchState.SWITCHING)
                                this.setMediaResolutionSwitchState(mediaType, ResolutionSwitchState.NONE)
                            else
                                Log.w(TAG, "onReadyToUpdateResolutions() - Unexpected state of switching resolution of $mediaType: " + this.mediaResolutionSwitchStates[mediaType])
                        }
                    }
                }
            }
        }

        // ready to resume camera preview
        if (this.pendingResolutionListUpdateMediaTypes != 0) {
            // When anything is still pending, the method reposts itself at SEND priority instead
            // of closing the handle, so preview stays suspended until all lists and switches have
            // settled; only a clean pass closes the suspend handle.
            Log.w(TAG, "onReadyToUpdateResolutions() - Pending media resolution list update detected")
            this.dispatcher.post(DispatcherPriority.SEND, { this.onReadyToUpdateResolutions() })
        } else if (this.mediaResolutionSwitchStates.isNotEmpty()) {
            Log.w(TAG, "onReadyToUpdateResolutions() - Pending resolution switching detected")
            this.dispatcher.post(DispatcherPriority.SEND, { this.onReadyToUpdateResolutions() })
        } else
            this.cameraPreviewSuspendingHandle = Handle.close(this.cameraPreviewSuspendingHandle)
    }


    // Called when resolutions from ResolutionSelector invalidated.
    @AccessOnDependencyThread
    private fun onResolutionsInvalidated(selector: ResolutionSelector) {
        // Without a camera the selector cannot be queried, so the event is ignored.
        this.camera?.let { camera ->
            var mediaTypes = 0

            // photo resolution
            if (selector === this.activeResolutionSelector(MediaType.PHOTO)) {
                val mediaResolutions = selector.selectMediaResolutions(camera, null)
                // The fresh list is compared with the published one; if they are equal, the
                // resolution the selector would choose with no current value is compared with the
                // published current resolution.
                var invalidated = (mediaResolutions != this[ResolutionManager.PROP_PHOTO_RESOLUTIONS])
                if (invalidated)
                    Log.w(TAG, "onResolutionsInvalidated() - Resolution list of PHOTO is invalidated")
                if (!invalidated) {
                    if (selector.selectMediaResolution(camera, mediaResolutions, null) != this[ResolutionManager.PROP_PHOTO_RESOLUTION]) {
                        Log.w(TAG, "onResolutionsInvalidated() - Resolution of PHOTO is invalidated")
                        invalidated = true
                    }
                }
                if (invalidated)
                    // Plain assignment works here because this is the first flag set into the
                    // mask.
                    mediaTypes = MediaType.PHOTO.flag
            }

            // video resolution
            if (selector === this.activeResolutionSelector(MediaType.VIDEO)) {
                // Same check as for PHOTO, with the VIDEO properties, ORed into the mask.
                val mediaResolutions = selector.selectMediaResolutions(camera, null)
                var invalidated = (mediaResolutions != this[ResolutionManager.PROP_VIDEO_RESOLUTIONS])
                if (invalidated)
                    Log.w(TAG, "onResolutionsInvalidated() - Resolution list of VIDEO is invalidated")
                if (!invalidated) {
                    if (selector.selectMediaResolution(camera, mediaResolutions, null) != this[ResolutionManager.PROP_VIDEO_RESOLUTION]) {
                        Log.w(TAG, "onResolutionsInvalidated() - Resolution of VIDEO is invalidated")
                        invalidated = true
                    }
                }
                if (invalidated)
                    mediaTypes = mediaTypes or MediaType.VIDEO.flag
            }

            // invalidate resolution list
            if (mediaTypes != 0)
                // Both types found stale are rebuilt together in one suspend pass.
                this.invalidateResolutionLists(mediaTypes)
            else
                Log.v(TAG, "onResolutionsInvalidated() - No change")
        }
    }


    // Called when preparing Activity.State change callback for property source.
    @AccessOnDependencyThread
    override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null


    // called when preparing rotation change callback
    @AccessOnDependencyThread
    override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


    // Remove resolution selector.
    private fun removeResolutionSelector(handle: ResolutionSelectorHandle) {
        this.verifyAccess()
        // A type with no stack, or an empty one, has nothing to remove.
        val handles = this.resolutionSelectorHandles[handle.mediaType] ?: return
        if (handles.isEmpty())
            return
        // Whether the handle is active has to be read before removal changes the last element.
        val wasActive = (handles.last() === handle)
        // A handle that is no longer in the list, for example one closed twice, is ignored and its
        // event handler is left as it is.
        if (!handles.remove(handle))
            return
        handle.selector.removeHandler(ResolutionSelector.EVENT_MEDIA_RESOLUTIONS_INVALIDATED, this.resolutionsInvalidatedHandler)
        if (wasActive) {
            Log.v(TAG, "removeResolutionSelector() - Active selector ${handle.selector} for ${handle.mediaType} removed")
            // A released component does not rebuild lists when a selector is removed.
            if (!this.isReleased)
                this.invalidateResolutionLists(handle.mediaType.flag)
        }
        else
            Log.v(TAG, "removeResolutionSelector() - Selector ${handle.selector} for ${handle.mediaType} removed")
    }


    // Set resolution selector.
    @AccessOnDependencyThread
    override fun setResolutionSelector(mediaType: MediaType, selector: ResolutionSelector): Handle {
        // check state
        this.verifyAccess()
        // Outside running or initializing, the caller gets INVALID and no selector is stored.
        if (!this.isRunningOrInitializing)
            return Handle.INVALID

        Log.v(TAG, "setResolutionSelector() - Media type: $mediaType, selector: $selector")

        // save handle
        val handle = ResolutionSelectorHandle(mediaType, selector)
        var handles = this.resolutionSelectorHandles[mediaType]
        if (handles == null) {
            handles = ArrayList()
            this.resolutionSelectorHandles[mediaType] = handles
        }
        // Appending makes the new selector active right away; the one before it returns when this
        // handle is closed.
        handles.add(handle)

        // listen to event
        selector.addHandler(ResolutionSelector.EVENT_MEDIA_RESOLUTIONS_INVALIDATED, this.resolutionsInvalidatedHandler)

        // invalidate resolution list
        this.invalidateResolutionLists(mediaType.flag)

        // complete
        return handle
    }


    // Set media resolution switch state.
    @AccessOnDependencyThread
    private fun setMediaResolutionSwitchState(mediaType: MediaType, state: ResolutionSwitchState) : Boolean {
        // get property key
        val key = when (mediaType) {
            // Only photo and video have switch state properties; any other type is refused with
            // false.
            MediaType.PHOTO -> ResolutionManager.PROP_PHOTO_RESOLUTION_SWITCH_STATE
            MediaType.VIDEO -> ResolutionManager.PROP_VIDEO_RESOLUTION_SWITCH_STATE
            else -> return false
        }

        // set state
        val prevState = this.getMediaResolutionSwitchState(mediaType)
        // Setting the same state again does not notify and counts as success.
        if (prevState == state)
            return true
        if (state != ResolutionSwitchState.NONE)
            this.mediaResolutionSwitchStates[mediaType] = state
        else
            this.mediaResolutionSwitchStates.remove(mediaType)
        // Listeners may change the state again while being notified, so the result is checked
        // afterwards.
        this.notifyPropertyChanged(key, prevState, state)

        // check result
        return (this.getMediaResolutionSwitchState(mediaType) == state)
    }


    // Start switching to media resolution.
    @AccessOnDependencyThread
    override fun switchToMediaResolution(mediaType: MediaType, mediaResolution: Resolution) : Boolean {
        // check state
        this.verifyAccess()

        // get properties
        val propertyCallingThis = this as ResolutionManager
        // Keys are picked per media type, as in continueSwitchToMediaResolution.
        val mediaResolutionListKey = selectMediaResolutionListPropertyKey(propertyCallingThis, mediaType)
        val currentMediaResolutionKey = selectMediaResolutionPropertyKey(propertyCallingThis, mediaType)
        val targetMediaResolutionKey = selectMediaResolutionToSwitchPropertyKey(propertyCallingThis, mediaType)
        // Only resolutions in the published list are accepted, so a request made before a list is
        // published fails.
        if (!this[mediaResolutionListKey].contains(mediaResolution)) {
            Log.e(TAG, "switchToMediaResolution() - Invalid $mediaType resolution: $mediaResolution")
            return false
        }

        // set target resolution
        this.setReadOnly(targetMediaResolutionKey, mediaResolution)

        // get state
        val state = this.mediaResolutionSwitchStates[mediaType] ?: ResolutionSwitchState.NONE
        // The target is stored whatever the state is, so a later request replaces an earlier one
        // that has not been applied yet.
        when (state) {
            ResolutionSwitchState.NONE -> {
                // Same resolution on the same camera finishes right away with the target cleared;
                // the same resolution after a camera change goes on to a full switch.
                if (this[currentMediaResolutionKey] == mediaResolution) {
                    Log.v(TAG, "switchToMediaResolution() - Same resolution")
                    if(this.camera == this.latestResolutionCameras[mediaType]) {
                        this.setReadOnly(targetMediaResolutionKey, Resolution.INVALID)
                        return true
                    }
                }
                Log.v(TAG, "switchToMediaResolution() - Start switching $mediaType resolution to $mediaResolution")

                // start preparing
                this.setMediaResolutionSwitchState(mediaType, ResolutionSwitchState.PREPARING)

                // invalidate the other media resolution as well
                if (mediaType == MediaType.VIDEO) {
                    // Switching video also rebuilds the photo list.
                    Log.w(TAG, "switchToMediaResolution() - Invalidate PHOTO resolutions as well")
                    this.invalidateResolutionLists(MediaType.PHOTO.flag)
                }

                // suspend camera preview
                if (this.cameraPreviewSuspendingHandle.isInvalid) {
                    // Reuses a suspension already in progress; if suspending fails, false is
                    // returned while the PREPARING state and the target are left set.
                    this.cameraPreviewSuspendingHandle = this.cameraActivity.suspendCameraPreview(this.cameraPreviewSuspendingAction)
                    if (this.cameraPreviewSuspendingHandle.isInvalid) {
                        Log.e(TAG, "switchToMediaResolution() - Failed to suspend camera preview")
                        return false
                    }
                }
            }
            // Already preparing, so the target stored above is picked up by the pending pass.
            ResolutionSwitchState.PREPARING -> Log.w(TAG, "switchToMediaResolution() - Switching $mediaType resolution to $mediaResolution when preparing")
            ResolutionSwitchState.SWITCHING -> {
                Log.w(TAG, "switchToMediaResolution() - Switching $mediaType resolution to $mediaResolution when switching")
                // Mid-switch, the state goes back to PREPARING so the finally block in
                // onReadyToUpdateResolutions keeps the entry and reposts.
                this.setMediaResolutionSwitchState(mediaType, ResolutionSwitchState.PREPARING)
            }
        }

        // call later
        return true
    }


    // Update media resolution list.
    @AccessOnDependencyThread
    private fun updateResolutionList(mediaType: MediaType) : Boolean {
        // check camera
        val camera = this.camera
        // Without a camera or an active selector the old list stays published, and the flag has
        // already been cleared by the caller.
        if (camera == null) {
            Log.e(TAG, "updateResolutionList() - No camera")
            return false
        }

        // get active selector
        val selector = this.activeResolutionSelector(mediaType)
        if (selector == null) {
            Log.e(TAG, "updateResolutionList() - No selector")
            return false
        }
        Log.v(TAG, "updateResolutionList() - Use $selector")

        // query resolutions
        val mediaResolutions = try {
            // A selector that throws is treated as offering no resolutions.
            selector.selectMediaResolutions(camera, null)
        } catch (ex: Throwable) {
            Log.e(TAG, "updateResolutionList() - Failed to select media resolution list", ex)
            listOf()
        }
        // An empty list is still published, so the current resolution below is cleared as no
        // longer contained.
        if (mediaResolutions.isEmpty())
            Log.e(TAG, "updateResolutionList() - Empty media resolution list")

        // get properties
        val propertyCallingThis = this as ResolutionManager
        val currentMediaResolutionKey = selectMediaResolutionPropertyKey(propertyCallingThis, mediaType)
        val currentPreviewResolutionKey = selectCameraPreviewResolutionPropertyKey(propertyCallingThis, mediaType)
        val targetMediaResolutionKey = selectMediaResolutionToSwitchPropertyKey(propertyCallingThis, mediaType)

        // check resolution
        val currentMediaResolution = this[currentMediaResolutionKey]
        // A current resolution missing from the new list is cleared together with its preview
        // size.
        if (currentMediaResolution.isValid && !mediaResolutions.contains(currentMediaResolution)) {
            Log.w(TAG, "updateResolutionList() - $currentMediaResolution is not contained in new resolution list")
            this.setReadOnly(currentMediaResolutionKey, Resolution.INVALID)
            this.setReadOnly(currentPreviewResolutionKey, Resolution.INVALID)
        }

        // update resolution list
        this.setReadOnly(selectMediaResolutionListPropertyKey(propertyCallingThis, mediaType), mediaResolutions)

        // determine the way to select media resolution
        var selectMediaResolution = false
        // With the feature not set to false, a new resolution is chosen only when there is no
        // valid current one and the target cannot be used. For example, with no current resolution
        // and a target of 4000x3000 in the new list, nothing is chosen and the stored target is
        // applied by the switch loop. With a valid current resolution, only an unusable target is
        // cleared.
        val targetResolution = this[targetMediaResolutionKey] ?: Resolution.INVALID
        if(!ResolutionManager.FEATURE_KEEP_RESOLUTION_ACROSS_SELECTORS.isFalse) {
            if (!this[currentMediaResolutionKey].isValid) {
                selectMediaResolution = (!targetResolution.isValid || !mediaResolutions.contains(targetResolution))
            } else if (targetResolution.isValid && !mediaResolutions.contains(targetResolution)) {
                Log.w(TAG, "updateResolutionList() - Target resolution $targetResolution is not contained in new media resolution list")
                this.setReadOnly(targetMediaResolutionKey, Resolution.INVALID)
            }
        }
        else {
            // With the feature set to false, every rebuild drops the target and chooses again.
            this.setReadOnly(targetMediaResolutionKey, Resolution.INVALID)
            selectMediaResolution = true
        }

        // select preferred media resolution
        if (selectMediaResolution) {
            // load saved resolution
            val savedResolution = try {
                // A loader that throws counts as having no saved resolution.
                selector.loadCurrentMediaResolution(camera)?.let {
                    Log.v(TAG, "updateResolutionList() - Saved media resolution is $it")
                    it
                } ?: run {
                    Log.v(TAG, "updateResolutionList() - No saved media resolution")
                    null
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "updateResolutionList() - Failed to load initial media resolution", ex)
                null
            }

            // select resolution
            var mediaResolution: Resolution? = try {
                // If the selector throws or returns null, the first entry of the list is used; an
                // INVALID result still stops the switch.
                selector.selectMediaResolution(camera, mediaResolutions, savedResolution)
            } catch (ex: Throwable) {
                Log.e(TAG, "updateResolutionList() - Failed to select media resolution", ex)
                null
            }
            if (mediaResolution == null && mediaResolutions.isNotEmpty())
                mediaResolution = mediaResolutions[0]
            if (mediaResolution != null && mediaResolution.isValid) {
                Log.d(TAG, "updateResolutionList() - Initial media resolution is $mediaResolution")
                // Goes through switchToMediaResolution, so the change is deferred. Lists are
                // rebuilt before the switch loop in onReadyToUpdateResolutions, so this switch is
                // applied in the same pass, while preview is still suspended.
                this.switchToMediaResolution(mediaType, mediaResolution)
            } else
                Log.e(TAG, "updateResolutionList() - No initial media resolution loaded")
        }

        // complete
        return true
    }
}
