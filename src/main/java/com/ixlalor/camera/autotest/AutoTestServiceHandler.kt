package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.threading.DispatcherObject

/**
 * To handle supported operations for automation test service.
 */
interface AutoTestServiceHandler : ThreadDependentObject, DispatcherObject
{
    /**
     * Called when CaptureUI view created successfully.
     */
    @AccessOnDependencyThread
    fun onCaptureUILayoutReady() {}


    /**
     * Called when automation service started.
     */
    @AccessOnDependencyThread
    fun onStarted() {}


    /**
     * Called when automation service stopped.
     */
    @AccessOnDependencyThread
    fun onStopped() {}


    /**
     * Called to release handler.
     */
    @AccessOnDependencyThread
    fun release() {}
}
