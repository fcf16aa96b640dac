package com.ixlalor.camera.media

import android.content.Context

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

/**
 * Sound pool.
 */
interface SoundPool : Component {

    /**
     * Load sound.
     * @param context [Context] to access resources.
     * @param resId Resource ID of sound.
     * @param streamType Type of media stream.
     * @param flags Loading flags.
     * @return [Handle] of sound.
     */
    @AccessOnDependencyThread
    fun load(context: Context, resId: Int, streamType: Int, flags: Int = 0): Handle?

    /**
     * Play sound.
     * @param soundHandle Handle to sound, returned by [load].
     * @param flags Playing flags.
     * @return [Handle] of stream.
     */
    @AccessOnDependencyThread
    fun play(soundHandle: Handle, flags: Int = 0): Handle?
}
