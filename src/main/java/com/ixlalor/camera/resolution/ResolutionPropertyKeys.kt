package com.ixlalor.camera.resolution

import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.media.MediaType

/**
 * Select property of [ResolutionManager] which holds camera preview resolution for given media type.
 * @param manager Resolution manager.
 * @param mediaType Media type, [MediaType.PHOTO] or [MediaType.VIDEO].
 * @return Property key.
 */
internal fun selectCameraPreviewResolutionPropertyKey(manager: ResolutionManager, mediaType: MediaType): PropertyKey<Resolution> = when (mediaType) {
    // Only PHOTO and VIDEO have a preview resolution property; any other media type throws
    // IllegalArgumentException naming both the type and the manager.
    MediaType.PHOTO -> ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION
    MediaType.VIDEO -> ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION
    else -> throw IllegalArgumentException("No preview resolution of $mediaType in $manager")
}


/**
 * Select property of [ResolutionManager] which holds media resolution list for given media type.
 * @param manager Resolution manager.
 * @param mediaType Media type, [MediaType.PHOTO] or [MediaType.VIDEO].
 * @return Property key.
 */
internal fun selectMediaResolutionListPropertyKey(manager: ResolutionManager, mediaType: MediaType): PropertyKey<List<Resolution>> = when (mediaType) {
    // Same PHOTO/VIDEO mapping as the preview key, but the value is a list of resolutions rather
    // than one resolution.
    MediaType.PHOTO -> ResolutionManager.PROP_PHOTO_RESOLUTIONS
    MediaType.VIDEO -> ResolutionManager.PROP_VIDEO_RESOLUTIONS
    else -> throw IllegalArgumentException("No resolution list of $mediaType in $manager")
}


/**
 * Select property of [ResolutionManager] which holds current media resolution for given media type.
 * @param manager Resolution manager.
 * @param mediaType Media type, [MediaType.PHOTO] or [MediaType.VIDEO].
 * @return Property key.
 */
internal fun selectMediaResolutionPropertyKey(manager: ResolutionManager, mediaType: MediaType): PropertyKey<Resolution> = when (mediaType) {
    // Current resolution of the media type; any other media type throws.
    MediaType.PHOTO -> ResolutionManager.PROP_PHOTO_RESOLUTION
    MediaType.VIDEO -> ResolutionManager.PROP_VIDEO_RESOLUTION
    else -> throw IllegalArgumentException("No resolution of $mediaType in $manager")
}


/**
 * Select property of [ResolutionManager] which holds media resolution to switch to for given media type.
 * @param manager Resolution manager.
 * @param mediaType Media type, [MediaType.PHOTO] or [MediaType.VIDEO].
 * @return Property key.
 */
internal fun selectMediaResolutionToSwitchPropertyKey(manager: ResolutionManager, mediaType: MediaType): PropertyKey<Resolution> = when (mediaType) {
    // Pending resolution to switch to, kept apart from the current one; any other media type
    // throws.
    MediaType.PHOTO -> ResolutionManager.PROP_PHOTO_RESOLUTION_TO_SWITCH
    MediaType.VIDEO -> ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH
    else -> throw IllegalArgumentException("No resolution to switch of $mediaType in $manager")
}
