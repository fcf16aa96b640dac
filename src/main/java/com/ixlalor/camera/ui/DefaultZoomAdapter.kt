/*
 * Wraps a ZoomCamera as a ZoomAdapter. PROP_ZOOM is stored in this object: the camera's zoom is
 * copied in at construction and on every camera change through a callback that onRelease removes.
 * Writes to PROP_ZOOM are clamped to requestedZoomRange, stored locally, then pushed to the
 * camera. Enabling state is never stored here; get, addCallback and removeCallback for it go
 * straight to the camera. Subclasses can override the two conversion hooks to map between adapter
 * and camera zoom scales.
 */
package com.ixlalor.camera.ui

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange

open class DefaultZoomAdapter(protected val zoomCamera: ZoomCamera, protected val requestedZoomRange: Range<Float> = zoomCamera.zoomRange, protected val requestedOpticalZoomRange: Range<Float> = zoomCamera.opticalZoomRange) : BasicBaseObject(), ZoomAdapter {

    // Mirrors zoom changes of the camera into this adapter.
    private val zoomChangedCallback: PropertyChangedCallback<Float> = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
            // Calls the base set directly, so a camera-side value is neither clamped nor written
            // back to the camera, which would otherwise echo every change.
            super@DefaultZoomAdapter.set(ZoomAdapter.PROP_ZOOM, onConvertZoomFromCamera(e.newValue))
        }
    }


    init {
        zoomCamera.addCallback(ZoomCamera.PROP_ZOOM, this.zoomChangedCallback)
        // Seeds PROP_ZOOM with the camera's current zoom, again through the base set so nothing is
        // clamped or echoed back.
        super.set(ZoomAdapter.PROP_ZOOM, this.onConvertZoomFromCamera(zoomCamera.zoom))
    }

    @AccessOnDependencyThread
    override fun <TValue : Any> addCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
        if (key == ZoomAdapter.PROP_ENABLING_STATE)
            this.zoomCamera.addCallback(ZoomCamera.PROP_ENABLING_STATE, callback as PropertyChangedCallback<EnablingState>)
        else
            super.addCallback(key, callback)
    }

    @ThreadSafe
    override fun <TValue : Any> get(key: PropertyKey<TValue>): TValue {
        if (key == ZoomAdapter.PROP_ENABLING_STATE) {
            // Always reads the camera's current state, so listeners added via addCallback and this
            // getter see the same source.
            return this.zoomCamera[ZoomCamera.PROP_ENABLING_STATE] as TValue
        }
        return super.get(key)
    }


    @AccessOnDependencyThread
    override fun onRelease() {
        // Detaches from the camera first so a late camera zoom change cannot update this object
        // after release.
        this.zoomCamera.removeCallback(ZoomCamera.PROP_ZOOM, this.zoomChangedCallback)
        super.onRelease()
    }

    @AccessOnDependencyThread
    protected open fun onConvertZoomFromCamera(zoom: Float): Float {
        return zoom
    }

    @AccessOnDependencyThread
    protected open fun onConvertZoomToCamera(zoom: Float): Float {
        return zoom
    }

    @AccessOnDependencyThread
    override val opticalZoomRange: Range<Float>
        get() = zoomCamera.opticalZoomRange

    @AccessOnDependencyThread
    override fun <TValue : Any> removeCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
        if (key == ZoomAdapter.PROP_ENABLING_STATE)
            this.zoomCamera.removeCallback(ZoomCamera.PROP_ENABLING_STATE, callback as PropertyChangedCallback<EnablingState>)
        else
            super.removeCallback(key, callback)
    }

    @AccessOnDependencyThread
    override fun requestContinuousZoomChange(flags:Int):Handle {
        // A null handle from the camera becomes Handle.INVALID.
        return this.zoomCamera.requestContinuousZoomChange(flags) ?: Handle.INVALID
    }

    @AccessOnDependencyThread
    override operator fun <TValue : Any> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == ZoomAdapter.PROP_ZOOM) {
            var value = value as Float
            // With requestedZoomRange [1, 8], a request of 10 becomes 8 and 0.5 becomes 1.
            if (value > this.requestedZoomRange.upper)
                value = this.requestedZoomRange.upper
            else if (value < this.requestedZoomRange.lower)
                value = this.requestedZoomRange.lower
            // If the base store rejects the value, the camera is left untouched and false is
            // returned.
            if (!super.set(key as PropertyKey<TValue>, value as TValue))
                return false
            // The stored value stays in adapter scale; only the camera receives the converted
            // zoom.
            this.zoomCamera.zoom = this.onConvertZoomToCamera(value)
            return true
        }
        return super.set(key, value) as Boolean
    }

    @ThreadSafe
    override val zoomRange: Range<Float>
        get() = this.zoomCamera.zoomRange


}
