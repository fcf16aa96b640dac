package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.HandlerThread

/**
 * [HandlerThread] creator for sensor thread.
 */
internal object SensorThreadCreator : () -> HandlerThread
{
    /**
     * Create and start thread.
     */
    override fun invoke(): HandlerThread = HandlerThread("Sensor thread").also { it.start() }
}
