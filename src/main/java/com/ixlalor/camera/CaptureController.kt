package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.Handle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.DispatcherObject

/**
 * Camera capture controller.
 */
interface CaptureController : BaseObject, DispatcherObject {

    /**
     * Check whether shutter sound is needed when capturing.
     * return true if shutter sound is needed, else return false
     */
    @AccessOnDependencyThread
    val isShutterSoundNeeded:Boolean
    /**
     * Start disabling capture functions.
     * @param flags Flags.
     * @return Handle to end capture disabling.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Disable default shutter sound.
     * @return Handle to end capture default sound disabling.
     */
    @AccessOnDependencyThread
    fun disableDefaultShutterSound(flags: Int = 0): Handle

    /**
     * Get capture handle related to current capturing.
     */
    @AccessOnDependencyThread
    val captureHandle: CaptureHandle?

    /**
     * Play shutter sound.
     * @param key Key of shutter sound playing.
     * @param flags Play flags.
     * @return Boolean to indicate whether sound is played or not.
     */
    @AccessOnDependencyThread
    fun playDefaultShutterSound(key: String, flags: Int = 0): Boolean

    /**
     * Check whether saving media to SD card is enabled.
     */
    @AccessOnDependencyThread
    val isSavingMediaToSDCardEnabled: Boolean

    /**
     * Get stream type of shutter sound.
     * @return Stream type used to play shutter sound.
     */
    @ThreadSafe
    val shutterSoundStreamType: Int
}
