package com.ixlalor.util

import com.ixlalor.camera.start.HostNativeMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sun.misc.Unsafe
import java.lang.ref.WeakReference

/**
 * Native access to arrays and pools of anonymous native buffers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [HostNativeMemory::class])
class NativeBuffersTest {

    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe


    @Test
    fun arrayNativeAccessUnlocksArray() {
        // bytes written at the locked address reach the array once it is unlocked, also when the action throws
        val bytes = ByteArray(2)
        bytes.nativeAccess { address -> unsafe.putByte(address, 7) }
        try {
            bytes.nativeAccess { address -> unsafe.putByte(address + 1, 9); throw IllegalStateException() }
        } catch (ex: IllegalStateException) {}
        assertEquals(listOf<Byte>(7, 9), bytes.toList())
    }


    @Test
    fun droppedPoolIsCollected() {
        // a pool dropped without release() is collected, so its finalizer can free its buffers
        val pool = WeakReference<AnonymousNativeBufferPool>(AnonymousNativeDirectBufferPool("Test", -1L))
        for (i in 0 until 50) {
            if (pool.get() == null)
                break
            System.gc()
            Thread.sleep(20)
        }
        assertNull(pool.get())
    }
}
