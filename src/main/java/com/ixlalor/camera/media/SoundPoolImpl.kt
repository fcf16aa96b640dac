package com.ixlalor.camera.media

import android.content.Context
import android.media.AudioAttributes
import android.util.SparseArray
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.GlobalContextComponent
import com.ixlalor.base.component.GlobalContextComponentBuilder
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Implementation of sound pool.
 */
class SoundPoolImpl private constructor(owner: GlobalContext): GlobalContextComponent("Sound pool", owner), SoundPool {
    companion object {
        /**
         * Feature key to check whether this feature is enabled or not.
         */
        private val FEATURE_IS_ENABLED = Feature.create("SoundPool.IsEnabled")

        /**
         * Feature for simulating slow loading sound.
         */
        private val FEATURE_SIMULATE_SLOW_LOADING_SOUND_DELAY = Feature.create("Simulation.Delay.SoundPool.SlowLoadingSound")

        /**
         * Delay in milliseconds to complete [StreamHandle] automatically.
         */
        private const val DELAY_AUTO_COMPLETE_STREAM_HANDLE = 3000L
    }


    // Private class.
    private inner class SoundHandle(val systemSoundPool: android.media.SoundPool, val soundId: Int): Handle("Sound") {
        // Flag to indicate the loading operation is failed or not
        var isFailed = false
        // Flag to indicate the sound is loaded or not
        var isLoaded = false
        // List of stream references related to this sound.
        val streamHandles = HashSet<StreamHandle>()
        // Release resource.
        override fun onClose(flags: Int) {
            // Closing a sound handle also finishes all of its streams and unloads the sound.
            unload(this)
        }
    }


    private inner class StreamHandle(val soundHandle: SoundHandle): Handle("SoundStream") {
        // Auto complete operation
        val autoCompleteOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this@SoundPoolImpl) {
            close()
        }
        // Stream ID.
        var streamId = 0
        // Complete after play complete.
        fun complete() {
            closeDirectly()
        }
        // Release resource.
        override fun onClose(flags: Int) {
            // Closing a stream, whether by the caller or by auto-complete, stops playback and
            // removes the stream from its sound.
            stopPlaying(this)
        }
    }


    /**
     * Builder of [SoundPoolImpl] component.
     */
    class Builder: GlobalContextComponentBuilder<SoundPoolImpl>(ComponentCreationPriority.ON_DEMAND, SoundPoolImpl::class.java) {
        // Create instance.
        override fun create(owner: GlobalContext): SoundPoolImpl? {
            // Returns null when the feature is disabled, so no component is created.
            return if (FEATURE_IS_ENABLED.isTrue) SoundPoolImpl(owner) else null
        }
    }


    // Private fields.
    private val soundHandles = HashMap<Pair<android.media.SoundPool, Int>, SoundHandle>()
    private val systemSoundPools = SparseArray<android.media.SoundPool>()


    // Play the sound referred by given handle.
    @AccessOnDependencyThread
    override fun play(soundHandle: Handle, flags: Int): Handle? {
        verifyAccess()

        // Check state and handle
        if (!isRunningOrInitializing || soundHandle.isInvalid || soundHandle !is SoundHandle) {
            // Handles made by another pool or already closed are rejected with null.
            return null
        }

        // Check object state.
        if (soundHandle.isFailed) {
            Log.e(TAG, "play() - Failed to load $soundHandle, sound ID: ${soundHandle.soundId}")
            return null
        }

        // Create stream reference.
        val streamHandle = StreamHandle(soundHandle)
        // Registered before the load finishes so onSoundLoaded() can start streams that were
        // requested while the sound was still loading.
        soundHandle.streamHandles.add(streamHandle)

        // Play or defer when loading.
        if (soundHandle.isLoaded) {
            // Playback is posted rather than run inline, so the caller gets the handle first; the
            // validity check skips streams closed before the post runs.
            dispatcher.post(DispatcherPriority.SEND) {
                if (streamHandle.isValid)
                    play(streamHandle)
            }
        } else {
            Log.w(TAG, "play() - Sound $soundHandle is loading, play later. Sound ID: ${soundHandle.soundId}")
        }

        // Return stream reference.
        return streamHandle
    }


    // Play stream.
    private fun play(streamHandle: StreamHandle) {
        // Play.
        val soundHandle = streamHandle.soundHandle
        Log.v(TAG, "play() - Play sound $soundHandle, sound ID: ${soundHandle.soundId}")
        streamHandle.streamId = soundHandle.systemSoundPool.play(soundHandle.soundId, 1f, 1f, 1, 0, 1f)
        // SoundPool.play() returns 0 when the stream could not start; the handle is then finished
        // at once instead of waiting for auto-complete.
        if (streamHandle.streamId == 0) {
            Log.e(TAG, "play() - Failed to play sound $soundHandle")
            streamHandle.complete()
        } else {
            // Each stream closes itself after 3000 ms, so streams are not held forever in
            // streamHandles when callers never close them.
            streamHandle.autoCompleteOperation.reschedule(DELAY_AUTO_COMPLETE_STREAM_HANDLE)
        }
    }


    // Stop playing via stream reference.
    @AccessOnDependencyThread
    private fun stopPlaying(streamHandle: StreamHandle) {
        verifyAccess()
        streamHandle.autoCompleteOperation.cancel()
        streamHandle.soundHandle.streamHandles.remove(streamHandle)
        // A stream ID of 0 means the stream never started, either because it was still waiting on
        // loading or because play failed, so there is nothing to stop.
        if (streamHandle.streamId != 0)
            streamHandle.soundHandle.systemSoundPool.stop(streamHandle.streamId)
    }


    // Handle sound pool load complete event.
    @AccessOnDependencyThread
    internal fun onSoundLoaded(systemSoundPool: android.media.SoundPool, soundId: Int, status: Int) {
       // Load events arriving after the component stops are ignored.
       if (!isRunningOrInitializing)
           return

        // Check sound ID.
        val soundHandle = this.soundHandles[Pair(systemSoundPool, soundId)] ?: return
        // A nonzero status from the load listener means loading failed.
        if (status != 0) {
            Log.e(TAG, "onSoundLoaded() - Failed to load sound for $soundHandle, sound ID: $soundId")
            soundHandle.isFailed = true
            // Complete stream handles.
            // Copy to before iteration as complete() may modify inner set.
            soundHandle.streamHandles.toTypedArray().forEach { streamHandle -> streamHandle.complete() }
            soundHandle.streamHandles.clear()
            return
        }
        Log.v(TAG, "onSoundLoaded() - $soundHandle, sound ID: $soundId")

        // Update state.
        soundHandle.isLoaded = true

        // Play.
        val streamHandles = soundHandle.streamHandles.toTypedArray()
        streamHandles.forEach { streamHandle -> play(streamHandle) }
    }


    // Load sound resource.
    @AccessOnDependencyThread
    override fun load(context: Context, resId: Int, streamType: Int, flags: Int): Handle? {
        verifyAccess()

        // Check state.
        if (!isRunningOrInitializing)
            return null

        // Get or create sound pool.
        var systemSoundPool = this.systemSoundPools.get(streamType)
        if (systemSoundPool == null) {
            systemSoundPool = android.media.SoundPool.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                    .build()
            Log.v(TAG, "load() - Create sound pool for stream type $streamType")
            this.systemSoundPools.put(streamType, systemSoundPool)
            systemSoundPool.setOnLoadCompleteListener { loadingSoundPool, soundId, status ->
                val delay = FEATURE_SIMULATE_SLOW_LOADING_SOUND_DELAY.getLong()
                if (delay <= 0)
                    onSoundLoaded(loadingSoundPool, soundId, status)
                else {
                    Log.w(TAG, "Delay handling sound loaded event, sound ID: $soundId, delay: $delay ms")
                    // With the simulation delay set, for example to 500, the load result is
                    // handled 500 ms later on the dispatcher with the same sound ID and status.
                    dispatcher.post(delay, loadingSoundPool, soundId, status, this@SoundPoolImpl::onSoundLoaded)
                }
            }
        }

        // Load.
        val soundId = systemSoundPool.load(context, resId, 1)
        // SoundPool.load() returns 0 when loading cannot start, and no handle is created.
        if (soundId == 0) {
            Log.e(TAG, "load() - Failed to load sound $resId")
            return null
        }
        Log.v(TAG, "load() - Start loading $resId, sound ID: $soundId")

        // Create handle.
        val soundHandle = SoundHandle(systemSoundPool, soundId)
        // Keyed by system pool and sound ID, as each pool numbers its own sounds, so the
        // load-complete callback can find its handle.
        this.soundHandles[Pair(systemSoundPool, soundId)] = soundHandle

        // Return handle.
        return soundHandle
    }


    // Release sound resource.
    @AccessOnDependencyThread
    private fun unload(soundHandle: SoundHandle) {
        verifyAccess()

        // Delete sound handle.
        this.soundHandles.remove(Pair(soundHandle.systemSoundPool, soundHandle.soundId))

        // Complete stream handles.
        // Copy to before iteration as complete() may modify inner set.
        // Use [closeDirectly] instead of [close] as stream handle will be removed from [streamHandles] for [unload].
        val streamHandles = soundHandle.streamHandles.toTypedArray()
        streamHandles.forEach { streamHandle -> streamHandle.complete() }

        // Unload sound.
        if (!soundHandle.isLoaded && !soundHandle.isFailed)
            Log.w(TAG, "unload() - Unload sound ID ${soundHandle.soundId} when loading")
        else
            Log.v(TAG, "unload() - Unload sound ID ${soundHandle.soundId}")
        soundHandle.systemSoundPool.unload(soundHandle.soundId)
    }
}
