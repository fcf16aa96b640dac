package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicThreadDependentObject
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.threading.Dispatcher

/**
 * Base class of [AutoTestServiceHandler].
 */
abstract class AbstractAutoTestServiceHandler(protected val autoTestService: AutoTestService)
    : BasicThreadDependentObject(), AutoTestServiceHandler
{
    // The dispatcher is taken from the service, so every handler shares the service's thread and
    // dispatcher.
    override val dispatcher: Dispatcher = autoTestService.dispatcher


    /**
     * Get current [CameraActivity].
     */
    var cameraActivity: CameraActivity? = null


    /**
     * Find target camera from current camera activity for specific interface.
     * @param iface Target interface.
     * @return Target camera interface. null means unsuccessful
     */
    @AccessOnDependencyThread
    fun <TCamera : Camera> findTargetCamera(iface : Class<TCamera>): TCamera? =
            this.autoTestService.cameraActivity?.get(OnePlusCamera.PROP_CAMERA)?.asInterface(iface)
}
