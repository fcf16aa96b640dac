/*
 * Handler thread for picture processing work, which the thread monitor watches from start until
 * stop.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadMonitor
import com.ixlalor.base.close

internal class PictureProcessingServiceThread(name: String, private val core: OPCamera2CoreImpl) : HandlerThread(name)
{
    private var threadMonitorHandle : Handle? = null

    override fun onStarted()
    {
        super.onStarted()
        this.threadMonitorHandle = ThreadMonitor.startMonitorCurrentThread()
    }

    override fun onStopped()
    {
        // The monitor handle is closed before the base stop runs, and the field takes the value
        // that close() returns.
        this.threadMonitorHandle = this.threadMonitorHandle.close()
        super.onStopped()
    }
}
