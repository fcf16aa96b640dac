/*
 * Function object over a Handle: invoking it with an Int returns whatever close returns for it.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close

internal class OPNightCameraImplCloseHandleAction5(private val handle: Handle) : (Int) -> Handle {
    override fun invoke(p1: Int): Handle {
        return handle.close(p1)
    }
}
