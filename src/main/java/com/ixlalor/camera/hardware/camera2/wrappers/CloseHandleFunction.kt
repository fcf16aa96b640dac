/*
 * Function object that closes its stored handle with the given result code and returns whatever
 * close returns.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close

/**
 * Lambda for closing handle.
 */
internal class CloseHandleFunction(private val handle: Handle) : (Int) -> Handle {
    override fun invoke(result: Int): Handle {
        return handle.close(result)
    }

}
