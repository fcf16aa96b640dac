/*
 * Wraps a Handle as a function that passes its Int argument to close and returns that result.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close

internal class HandleCloseFunction(private val handle: Handle) : (Int) -> Handle? {
    override fun invoke(p1: Int): Handle? {
        return handle.close(p1)
    }
}
