/*
 * Pops the held dispatcher frame when invoked, as a no-argument function.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.threading.Dispatcher

internal class FramePopActionA(val frame: Dispatcher.Frame) : () -> Unit {
    override fun invoke() {
        frame.pop()
    }
}
