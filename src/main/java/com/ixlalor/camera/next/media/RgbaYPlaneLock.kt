package com.ixlalor.camera.next.media

import com.ixlalor.util.nativeAccess

/**
 * Receives the locked U plane address and locks the Y plane next.
 */
internal class RgbaYPlaneLock(val outer: RgbaUPlaneLock, val vPtr: Long) : (Long) -> Unit {
    /**
     * The Y plane is locked last of the three, so every plane address is known inside this block;
     * the lock outcome goes to yLocked.
     */
    override fun invoke(uPtr: Long) {
        outer.yLocked.element = outer.planes[0].buffer.nativeAccess { yPtr ->
            RgbaResultLock(this, uPtr)(yPtr)
        }
    }
}
