package com.ixlalor.camera.start;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native memory library (com.ixlalor.interop.NativeMemory's JNI part), which
 * does not ship: anonymous buffers, which the picture reader copies each image's planes into, are
 * direct buffers of the JVM here, freed by the garbage collector.
 */
@Implements(className = "com.ixlalor.interop.NativeMemory")
public class HostNativeMemory {

    /**
     * Allocate a buffer not associated with any file.
     * @param size Size in bytes.
     * @return Direct buffer.
     */
    @Implementation
    protected static ByteBuffer allocateAnonymousBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Free a buffer from {@link #allocateAnonymousBuffer}: left to the garbage collector.
     * @param buffer Buffer.
     */
    @Implementation
    protected static void freeAnonymousBuffer(ByteBuffer buffer) {
    }
}
