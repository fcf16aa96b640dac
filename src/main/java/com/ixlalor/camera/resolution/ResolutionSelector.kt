package com.ixlalor.camera.resolution

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.threading.DispatcherObject

/**
 * Resolution selector.
 */
interface ResolutionSelector : DispatcherObject, EventSource {

    /**
     * Handlers for this event are expected to reload candidates through the select methods below.
     */
    companion object {

        /** Raised when resolutions are invalidated.  */
        val EVENT_MEDIA_RESOLUTIONS_INVALIDATED = EventKey<EventArgs>("MediaResolutionsInvalidated", EventArgs::class.java, ResolutionSelector::class.java)
    }

    // Public Methods.
    /**
     * Load current media resolution from camera.
     * @param camera Opened camera.
     * @return Resolution loaded.
     */
    @AccessOnDependencyThread
    fun loadCurrentMediaResolution(camera: Camera): Resolution?


    /**
     * Select preferred media resolution.
     * @param camera Opened camera.
     * @param candidates List of available resolutions.
     * @param currentResolution Current resolution.
     * @return Preferred resolution.
     */
    @AccessOnDependencyThread
    fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution?


    /**
     * Select media resolutions can be used.
     * @param camera Opened camera.
     * @param params Parameters for resolution selection.
     * @return Selected resolutions.
     */
    @AccessOnDependencyThread
    fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution>


    /**
     * Select preview resolution.
     * @param camera Opened camera.
     * @param mediaResolution Media resolution.
     * @param previewContainerSize Preview container size in pixels.
     */
    @AccessOnDependencyThread
    fun selectPreviewResolution(camera: Camera, mediaResolution: Resolution, previewContainerSize: Size): Resolution


    /**
     * Save current media resolution.
     * @param camera Opened camera.
     * @param resolution Resolution to save.
     * @return Whether resolution saved or not.
     */
    @AccessOnDependencyThread
    fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution): Boolean
}
