package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

interface FaceBeautyCamera : Camera {
    /// Beauty level values.
    data class BeautyLevel(
            /// Level value.
            val level : Int);

    companion object {
        // Flags
        const val FLAG_PREEMPTIBLE = 0x1

        /// Face-beauty enabling state.
        val PROP_ENABLING_STATE = PropertyKey("EnablingState", EnablingState::class.java, FaceBeautyCamera::class.java, 2, EnablingState.UNKNOWN)
        /// Current face-beauty level.
        val PROP_LEVEL = PropertyKey("BeautyLevel", BeautyLevel::class.java, FaceBeautyCamera::class.java, 2, BeautyLevel(0))
        /// Supported face-beauty modes.
        @Suppress("UNCHECKED_CAST")
        val PROP_SUPPORTED_MODES = PropertyKey("SupportedModes", Set::class.java as Class<Set<BeautyLevel>>, FaceBeautyCamera::class.java, setOf<BeautyLevel>())
    }

    /**
     * Get default beauty level.
     */
    @ThreadSafe
    val defaultBeautyLevel: BeautyLevel

    /**
     * Get maximum beauty level.
     */
    @ThreadSafe
    val maxBeautyLevel: BeautyLevel

    /**
     * Disable face-beauty.
     * @param flags Flags, see FLAG_XXXX constants.
     * @return Handle to the request.
     */
    @AccessOnDependencyThread
    fun disable(flags : Int = 0) : Handle?
}

/**
 * Falls back to UNKNOWN if the stored state is null, so callers never see null.
 */
inline val FaceBeautyCamera.enablingState: EnablingState
    get() = get(FaceBeautyCamera.PROP_ENABLING_STATE) ?: EnablingState.UNKNOWN

/**
 * Writing the level goes through set on the property, which is meant to be done on the dependency
 * thread.
 */
@AccessOnDependencyThread
inline var FaceBeautyCamera.beautyLevel: FaceBeautyCamera.BeautyLevel
    get() = get(FaceBeautyCamera.PROP_LEVEL)
    set(value) {
        set(FaceBeautyCamera.PROP_LEVEL, value)
    }
