/*
 * Wraps a CaptureRequest.Builder with a stack of states, so request values and output targets can
 * be changed temporarily and rolled back. save pushes a state that copies the current targets. set
 * writes the value through to the builder and records the key's prior value in the state below.
 * restore pops the top state and writes back every key that state touched. Lookups search the
 * stack from top to bottom, then the builder itself, then registered or type-based defaults. build
 * attaches the active targets only for that one build call.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.emptyByteArray
import com.ixlalor.base.emptyDoubleArray
import com.ixlalor.base.emptyFloatArray
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.emptyLongArray

/**
 * Capture request builder.
 */
class CaptureRequestBuilder
{
    // Private classes.
    private class State
    {
        // Targets for this state; a saved state starts with a copy of the list below it, so
        // editing this list leaves the lower state untouched.
        val streams = ArrayList<OutputStreamInfo>();
        // Keys set while this state was active; the bottom state also holds the template values.
        val values = HashMap<CaptureRequest.Key<*>, Any?>();
    }


    // defaultValues is shared by every builder and guarded by synchronizing on the map itself.
    companion object
    {
        // Private static fields.
        private val defaultValues = HashMap<CaptureRequest.Key<*>, Any>();
        // Create request.
        @JvmStatic
        fun create(device: CameraDevice, template: Int): CaptureRequestBuilder
        {
            return CaptureRequestBuilder(device.createCaptureRequest(template));
        }
        // Create reprocess request.
        @JvmStatic
        @Throws(CameraAccessException::class)
        fun createReprocess(device: CameraDevice, inputResult: TotalCaptureResult): CaptureRequestBuilder
        {
            return CaptureRequestBuilder(device.createReprocessCaptureRequest(inputResult));
        }
        // Get default value.
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> defaultValueOf(key: CaptureRequest.Key<T>, type: Class<T>): T?
        {
            val value = synchronized(defaultValues) { defaultValues[key] };
            // A registered default takes priority; otherwise the zero or empty value for the type
            // is used, or null for any type not listed.
            return if (value == null) defaultValueOf(type) else value as T;
        }
        // Get default value.
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> defaultValueOf(type: Class<T>): T?
        {
            return when (type)
            {
                // Both the boxed class and the primitive TYPE are matched, so either form of Class
                // resolves to zero.
                java.lang.Byte::class.java, java.lang.Byte.TYPE->0.toByte() as T;
                java.lang.Short::class.java, java.lang.Short.TYPE->0.toShort() as T;
                java.lang.Integer::class.java, java.lang.Integer.TYPE->0 as T;
                java.lang.Long::class.java, java.lang.Long.TYPE->0L as T;
                java.lang.Float::class.java, java.lang.Float.TYPE->0.0f as T;
                java.lang.Double::class.java, java.lang.Double.TYPE->0.0 as T;
                ByteArray::class.java->emptyByteArray() as T?;
                ShortArray::class.java->ShortArray(0) as T?;
                IntArray::class.java->emptyIntArray() as T?;
                LongArray::class.java->emptyLongArray() as T?;
                FloatArray::class.java->emptyFloatArray() as T?;
                DoubleArray::class.java->emptyDoubleArray() as T?;
                else->null;
            }
        }
        // Define default value.
        @JvmStatic
        fun <T> defineDefaultValue(key: CaptureRequest.Key<T>, defaultValue: T)
        {
            synchronized(defaultValues) {
                // Defining a default again for the same key replaces the earlier one.
                defaultValues[key] = defaultValue as Any;
            }
        }
    }


    // Private fields.
    private val internalBuilder : CaptureRequest.Builder;
    private val states = ArrayList<State>();
    private var activeState : State = State();

    // Constructor.
    private constructor(internalBuilder: CaptureRequest.Builder)
    {
        this.internalBuilder = internalBuilder;
        // initialize active state
        val activeStateValues = activeState.values;
        // Builds once from the template and copies every non-null value into the bottom state, so
        // each template key has a base value for lookups and restores.
        val capture = internalBuilder.build();
        for (key in capture.keys)
        {
            capture.get(key)?.let {
                activeStateValues[key] = it;
            }
        }
        // restore must match an earlier save; with only the bottom state left, it empties the list
        // and states.last() throws.
        this.states.add(this.activeState);
    }

    // Build capture request.
    fun build(): CaptureRequest
    {
        // setup output streams
        val streams = this.activeState.streams.toTypedArray();
        for (stream in streams)
        {
            this.internalBuilder.addTarget(stream.surface);
        }
        // The tag is set to the array of stream infos, so a capture callback can read back which
        // streams the request targeted.
        this.internalBuilder.setTag(streams);
        // build request
        val captureRequest = this.internalBuilder.build();
        // remove output streams
        for (stream in streams)
        {
            // Targets are removed again so the builder keeps no targets between builds and a later
            // build from another state does not inherit them.
            this.internalBuilder.removeTarget(stream.surface);
        }
        // complete
        return captureRequest;
    }

    // Get value.
    inline operator fun <reified T> get(key: CaptureRequest.Key<T>?): T?
    {
        return get(key, T::class.java);
    }

    // Get value.
    operator fun <T> get(key: CaptureRequest.Key<T>?, type: Class<T>): T?
    {
        return if (key != null) get(this.states.lastIndex, key, type) else null;
    }

    // Get value.
    @Suppress("UNCHECKED_CAST")
    private fun <T> get(stateIndex: Int, key: CaptureRequest.Key<T>, type: Class<T>): T?
    {
        var value: Any?;
        if (stateIndex >= 0)
        {
            value = this.states[stateIndex].values[key];
            if (value == null)
                // A null or absent entry falls through to the state below, so storing null in a
                // state behaves as unset. Example: with states [template, saved] and the key set
                // only in the template, index 1 misses and index 0 returns it.
                value = get(stateIndex - 1, key, type);
        }
        else
        {
            try
            {
                // Below the bottom state the live builder is read; a getter that throws counts as
                // missing, and then defaultValueOf is used.
                value = this.internalBuilder[key];
            }
            catch (ex: Throwable)
            {
                value = null;
            }
            if (value == null)
                value = defaultValueOf(key, type);
        }
        return value as T?;
    }

    // Restore previous state.
    fun restore()
    {
        val activeState = this.activeState;
        // Pops first, so the get call below resolves each key from the new top state downwards,
        // where set stored the value from before the change.
        this.states.removeAt(this.states.lastIndex);
        this.activeState = this.states.last();
        for (key in activeState.values.keys)
        {
            @Suppress("UNCHECKED_CAST")
            this.internalBuilder[key as CaptureRequest.Key<Any>] = this.get(key, Any::class.java);
        }
    }

    // Get list of output streams.
    val streams: MutableList<OutputStreamInfo>
        get() = this.activeState.streams;

    // Save current state.
    fun save()
    {
        val savedState = State();
        savedState.streams.addAll(this.activeState.streams);
        this.states.add(savedState);
        this.activeState = savedState;
    }

    // Set value.
    inline operator fun <reified T> set(key: CaptureRequest.Key<T>?, value: T?): Unit?
    {
        return set(key, T::class.java, value);
    }

    // Set value.
    @Suppress("UNCHECKED_CAST")
    operator fun <T> set(key: CaptureRequest.Key<T>?, type: Class<T>, value: T?): Unit?
    {
        if (key != null)
        {
            var oldValue: Any?;
            // On the first write of a key in a non-bottom state, the builder's current value is
            // copied into the state just below, so restore can put it back; later writes in the
            // same state skip this and keep the original.
            if (this.activeState.values.containsKey(key) == false && this.states.size > 1)
            {
                val values = this.states[this.states.size - 2].values;
                try
                {
                    oldValue = this.internalBuilder[key];
                }
                catch (ex: Throwable)
                {
                    oldValue = null;
                }
                if (oldValue == null)
                    oldValue = defaultValueOf(key, type);
                values[key] = oldValue;
            }
            try
            {
                this.internalBuilder[key] = value;
            }
            catch (ex: Throwable)
            {
                // ignore
                return Unit;
            }
            this.activeState.values[key] = value;
            return Unit;
        }
        // null is returned only for a null key.
        return null;
    }
}
