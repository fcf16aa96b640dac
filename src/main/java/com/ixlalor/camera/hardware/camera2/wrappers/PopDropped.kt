/*
 * Runnable whose run pops the dispatcher frame passed at construction.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.threading.Dispatcher

private class PopDropped(private val frame: Dispatcher.Frame) : Runnable {
    override fun run() {
        this.frame.pop()
    }
}
