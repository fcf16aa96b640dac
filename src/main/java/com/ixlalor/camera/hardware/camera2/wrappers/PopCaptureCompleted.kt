/*
 * Runnable that pops the dispatcher frame it was built with when run.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.threading.Dispatcher

private class PopCaptureCompleted(private val frame: Dispatcher.Frame) : Runnable {
    override fun run() {
        this.frame.pop()
    }
}
