package com.ixlalor.camera.start;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for RenderScript's driver behind an {@link Allocation} that takes its buffers from a surface
 * ({@code USAGE_IO_INPUT}), over Robolectric's ({@link ShadowRenderScript}, which this extends): Robolectric
 * gives every typed allocation the same ID, no surface ({@code getSurface()} is null) and no byte buffer.
 * Here each typed allocation has an ID of its own and a surface; a buffer posted to that surface (an EGL
 * swap, {@link HostEGL14}) calls the allocation's buffer-available listener, as the driver does;
 * {@code ioReceive()} takes it, with the time of receipt as its timestamp; the allocation's byte buffer is
 * native memory of its rows (no row padding).
 */
@Implements(RenderScript.class)
public class HostRenderScript extends ShadowRenderScript {

    /** Last allocation ID. */
    private static final AtomicLong ALLOCATIONS = new AtomicLong(1000);

    /** Allocation of each allocation surface. */
    private static final Map<Surface, Long> SURFACES = new HashMap<>();

    /** Byte buffer of each allocation. */
    private static final Map<Long, ByteBuffer> BUFFERS = new HashMap<>();

    /**
     * Post a buffer to the allocation whose surface this is.
     * @param surface Surface a buffer is posted to.
     * @return Whether it is an allocation's surface.
     */
    static boolean post(Surface surface) {
        Long allocation;
        synchronized (SURFACES) {
            allocation = SURFACES.get(surface);
        }
        if (allocation == null)
            return false;
        // Allocation's static notification for the allocation with this ID reaches its
        // buffer-available listener. It is called outside the lock.
        ReflectionHelpers.callStaticMethod(Allocation.class, "sendBufferNotification", ClassParameter.from(long.class, allocation));
        return true;
    }

    @Implementation
    @Override
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        // A new ID on each call, the first being 1001, so each surface and byte buffer maps to one
        // allocation.
        return ALLOCATIONS.incrementAndGet();
    }

    @Implementation
    protected Surface rsnAllocationGetSurface(long con, long alloc) {
        // Each call makes a new surface, and every one maps to the same allocation.
        Surface surface = new Surface(new SurfaceTexture(false));
        synchronized (SURFACES) {
            SURFACES.put(surface, alloc);
        }
        return surface;
    }

    @Implementation
    protected ByteBuffer rsnAllocationGetByteBuffer(long con, long alloc, long[] stride, int xBytesSize, int dimY, int dimZ) {
        // The row stride equals the row's byte size, so there is no padding.
        stride[0] = xBytesSize;
        synchronized (BUFFERS) {
            // One buffer per allocation, made on first ask. Later asks get the same buffer
            // whatever size they give. A dimension of 0 counts as 1: 7680 bytes a row, 1080 rows
            // and no depth give 8,294,400 bytes.
            return BUFFERS.computeIfAbsent(alloc, a -> ByteBuffer.allocateDirect(xBytesSize * Math.max(1, dimY) * Math.max(1, dimZ)));
        }
    }

    @Implementation
    protected long rsnAllocationIoReceive(long con, long alloc) {
        // The time of receipt, in nanoseconds of the elapsed-realtime clock.
        return SystemClock.elapsedRealtimeNanos();
    }
}
