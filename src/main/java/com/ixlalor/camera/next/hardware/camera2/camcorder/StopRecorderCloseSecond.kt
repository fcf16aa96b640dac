/*
 * Passes the caller's flags to close on the wrapped StopRecorderHandle and returns the Handle it
 * yields.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.base.Handle
import com.ixlalor.base.close

internal class StopRecorderCloseSecond(
    private val handle: StopRecorderHandle
) : (Int) -> Handle {
    override fun invoke(flags: Int): Handle {
        return handle.close(flags)
    }
}
