package com.ixlalor.camera.next.media

import com.ixlalor.util.nativeAccess
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * Receives the locked V plane address and locks the U plane next.
 */
internal class NV21UPlaneLock(val image: Image, val uLocked: Ref.BooleanRef, val planes: List<ImagePlane>, val yLocked: Ref.BooleanRef, val result: ByteBuffer) : (Long) -> Unit {
    /**
     * Invoked with the V plane address; planes[1] is locked next, and whether that lock succeeded
     * is stored in uLocked.
     */
    override fun invoke(vPtr: Long) {
        uLocked.element = planes[1].buffer.nativeAccess { uPtr ->
            NV21YPlaneLock(this, vPtr)(uPtr)
        }
    }
}
