/*
 * Closes a possibly null Handle with the Int it is invoked with and returns the result.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close

internal class StopCapturingHandleCloser(private val handle: Handle?) : (Int) -> Handle? {
    override fun invoke(p1: Int): Handle? {
        return handle.close(p1)
    }
}
