package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.threading.Dispatcher

/**
 * Provide Dispatcher of recorder thread.
 */
internal object RecordDispatcherProvider : (()->Dispatcher)
{
    // Invoke
    override fun invoke() = CamcorderImpl.recorderThread.dispatcher
}
