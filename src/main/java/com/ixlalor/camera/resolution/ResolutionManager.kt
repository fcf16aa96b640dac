package com.ixlalor.camera.resolution

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.util.Feature

/**
 * Resolution manager.
 */
interface ResolutionManager : Component {

    /**
     * Each media type has the same property set: preferred resolution, candidate list, pending
     * target, switch state and preview size. Properties that hold a resolution default to
     * Resolution.INVALID, and list properties default to an empty list.
     */
    companion object {
        /** Indicates keeping resolution across resolution selectors is available or not.  */
        val FEATURE_KEEP_RESOLUTION_ACROSS_SELECTORS = Feature.create("ResolutionManager.KeepResolutionAcrossSelectors")

        /** Preferred resolution for capturing video.  */
        val PROP_VIDEO_RESOLUTION = PropertyKey<Resolution>("VideoResolution", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)
        /** Resolutions for video capture.  */
        val PROP_VIDEO_RESOLUTIONS = PropertyKey<List<Resolution>>("VideoResolutions", List::class.java as Class<List<Resolution>>, ResolutionManager::class.java, emptyList())
        /** Resolution to switch to when camera opened or resolution selector changed.  */
        val PROP_VIDEO_RESOLUTION_TO_SWITCH = PropertyKey<Resolution>("VideoResolutionToSwitch", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)
        /** Resolution switch state for video resolution.  */
        val PROP_VIDEO_RESOLUTION_SWITCH_STATE = PropertyKey<ResolutionSwitchState>("VideoResolutionSwitchState", ResolutionSwitchState::class.java, ResolutionManager::class.java, ResolutionSwitchState.NONE)
        /** Preview size for video capture sessions.  */
        val PROP_VIDEO_PREVIEW_RESOLUTION = PropertyKey<Resolution>("VideoPreviewResolution", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)

        /** Preferred resolution for capturing photo.  */
        val PROP_PHOTO_RESOLUTION = PropertyKey<Resolution>("PhotoResolution", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)
        /** Resolutions for photo capture.  */
        val PROP_PHOTO_RESOLUTIONS = PropertyKey<List<Resolution>>("PhotoResolutions", List::class.java as Class<List<Resolution>>, ResolutionManager::class.java, emptyList())
        /** Resolution to switch to when camera opened or resolution selector changed.  */
        val PROP_PHOTO_RESOLUTION_TO_SWITCH = PropertyKey<Resolution>("PhotoResolutionToSwitch", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)
        /** Resolution switch state for photo resolution.  */
        val PROP_PHOTO_RESOLUTION_SWITCH_STATE = PropertyKey<ResolutionSwitchState>("PhotoResolutionSwitchState", ResolutionSwitchState::class.java, ResolutionManager::class.java, ResolutionSwitchState.NONE)
        /** Preview size for photo capture sessions.  */
        val PROP_PHOTO_PREVIEW_RESOLUTION = PropertyKey<Resolution>("PhotoPreviewResolution", Resolution::class.java, ResolutionManager::class.java, Resolution.INVALID)
    }


    // Enumerations.
    /** Resolution switch state.  */
    enum class ResolutionSwitchState {
        /**
         * The default state. The switch state properties start here.
         */
        NONE,
        /**
         * States a switch passes through between NONE and SWITCHING. The order here is also the
         * enum ordinal order.
         */
        PREPARING,
        SWITCHING
    }


    // Public methods.
    /**
     * Set resolution selector for given media type.
     * @param mediaType Media type.
     * @param selector Resolution selector.
     */
    @AccessOnDependencyThread
    fun setResolutionSelector(mediaType: MediaType, selector: ResolutionSelector): Handle

    /**
     * Switch to given media resolution.
     * @param mediaType Media type.
     * @param resolution Resolution to switch to.
     * @return Whether resolution switch started successfully or not.
     */
    @AccessOnDependencyThread
    fun switchToMediaResolution(mediaType: MediaType, resolution: Resolution): Boolean
}


/**
 * Current photo resolution ([ResolutionManager.PROP_PHOTO_RESOLUTION]).
 */
val ResolutionManager.photoResolution: Resolution
    get() = this[ResolutionManager.PROP_PHOTO_RESOLUTION]

/**
 * Current video resolution ([ResolutionManager.PROP_VIDEO_RESOLUTION]).
 */
val ResolutionManager.videoResolution: Resolution
    get() = this[ResolutionManager.PROP_VIDEO_RESOLUTION]

/**
 * Video resolution that a switch is going to ([ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH]).
 */
val ResolutionManager.videoResolutionToSwitch: Resolution
    get() = this[ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH]
