package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera

import java.util.HashSet

/**
 * Abstract class to provide base implementation to bind knob to specific Camera parameters.
 */
abstract class CameraKnobView<TData> : DataKnobView<TData>
{
    /**
     * Initializes a new CameraKnobView instance.
     *
     * @param context Context.
     * @param attrs Attributes.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)


    // Private fields.
    private var isCameraAttached = false
    /**
     * The set is emptied on every attach and detach, so it only holds values added by the current
     * camera binding.
     */
    private val supportedValueSet: MutableSet<Any> = HashSet()


    /**
     * Add supported value which is read from [Parameter] of [Camera].
     *
     * @param value Supported value.
     * @return True if value is added successfully (not duplicated), False if the value already existed.
     */
    @AccessOnDependencyThread
    protected fun addSupportedValue(value: Any) = supportedValueSet.add(value)


    // Called when attaching to camera.
    @AccessOnDependencyThread
    protected open fun onAttachToCamera(camera: Camera)
    {

    }


    // Called when attached to window.
    @AccessOnDependencyThread
    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        // Attach to camera
        val camera = camera
        // The flag stops the camera attach hook from running twice when the camera setter already
        // attached while the view was in a window.
        if (camera != null && !isCameraAttached)
        {
            // Values are cleared before the hook runs, so the hook repopulates the set from the
            // new camera.
            supportedValueSet.clear()
            onAttachToCamera(camera)
            isCameraAttached = true
        }
    }


    // Called when detached from camera.
    @AccessOnDependencyThread
    protected open fun onDetachFromCamera(camera: Camera)
    {

    }


    // Called when detached from window.
    @AccessOnDependencyThread
    override fun onDetachedFromWindow()
    {
        // Detach from camera
        val camera = camera
        if (camera != null && isCameraAttached)
        {
            // The set is cleared before the detach hook, so the hook sees an empty supported set.
            supportedValueSet.clear()
            onDetachFromCamera(camera)
            isCameraAttached = false
        }

        // The base detach runs last, so the camera detach hook still runs while the view counts as
        // attached to the window.
        super.onDetachedFromWindow()
    }


    /**
     * Get camera for this knob view.
     */
    @AccessOnDependencyThread
    var camera: Camera? = null
        set(value)
        {
            verifyAccess()
            // Setting the same camera again returns early and does not detach and reattach it.
            if (value == field)
                return
            val prevCamera = field
            // The previous camera is detached only if it was actually attached, which keeps each
            // attach paired with one detach.
            if (prevCamera != null && isCameraAttached)
            {
                supportedValueSet.clear()
                onDetachFromCamera(prevCamera)
                isCameraAttached = false
            }
            field = value
            // A camera set before the view is in a window is attached later, in
            // onAttachedToWindow.
            if (value != null && isAttachedToWindow)
            {
                supportedValueSet.clear()
                onAttachToCamera(value)
                isCameraAttached = true
            }
        }


    /**
     * Get supported values (supported by read from [Parameter] of [Camera]).
     */
    val supportedValues: Set<*>
        @AccessOnDependencyThread
        get() = supportedValueSet
}
