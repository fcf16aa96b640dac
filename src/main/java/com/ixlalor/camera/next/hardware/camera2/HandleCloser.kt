/*
 * Adapts a handle into a function that closes it with the given flags and returns the result of
 * close.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Handle
import com.ixlalor.base.close

class HandleCloser(
    private val handle: Handle
) : (Int) -> Handle {
    override fun invoke(flags: Int): Handle =
        handle.close(flags)
}
