package com.ixlalor.camera.start;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import sun.misc.Unsafe;

/**
 * Stand-in for the app's native memory library (com.ixlalor.interop.NativeMemory's JNI part), which
 * does not ship: anonymous buffers, which the picture reader copies each image's planes into, are
 * direct buffers of the JVM here, freed by the garbage collector; anonymous memory by address is the
 * memory of such a buffer, kept until freed, and a direct buffer's address is its memory's address,
 * as JNI gives it. The camera-metadata library keeps its C structures in anonymous memory: what it
 * places there (the structure's Java form, {@link HostCameraMetadata}) is kept with the address.
 */
@Implements(className = "com.ixlalor.interop.NativeMemory")
public class HostNativeMemory {

    /** Anonymous memory allocated, by address. */
    private static final Map<Long, ByteBuffer> ANONYMOUS = new ConcurrentHashMap<>();

    /** What native code placed in anonymous memory, by address. */
    private static final Map<Long, Object> PLACED = new ConcurrentHashMap<>();

    /** Offset of a buffer's memory address in its object (the JVM's Buffer.address). */
    private static final long ADDRESS_OFFSET;

    /** Access to a buffer's memory address, and to memory by address. */
    static final Unsafe UNSAFE;

    static {
        try {
            // The instance is read from its field because Unsafe.getUnsafe refuses callers outside
            // the boot class path.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            UNSAFE = (Unsafe) unsafe.get(null);
            // Buffer.address holds native memory only for a direct buffer, hence the isDirect
            // check where it is read.
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No access to buffer addresses", e);
        }
    }

    /**
     * Address of a direct buffer's memory.
     * @param buffer Buffer.
     * @return Address, 0 if the buffer is not direct.
     */
    @Implementation
    protected static long addressOfDirectBuffer(Buffer buffer) {
        return buffer != null && buffer.isDirect() ? UNSAFE.getLong(buffer, ADDRESS_OFFSET) : 0;
    }

    /**
     * Allocate memory not associated with any file.
     * @param size Size in bytes.
     * @return Address.
     */
    @Implementation
    protected static long allocateAnonymous(int size) {
        // At least one byte, so a size of 0 still gets a block of its own whose address keys the
        // map.
        ByteBuffer memory = ByteBuffer.allocateDirect(Math.max(size, 1));
        long address = addressOfDirectBuffer(memory);
        // The map entry is what keeps the buffer, and so its memory, reachable. Once freeAnonymous
        // removes it, the collector may release the memory, and the address must not be used
        // again.
        ANONYMOUS.put(address, memory);
        return address;
    }

    /**
     * Free memory from {@link #allocateAnonymous}, and what was placed in it.
     * @param address Address.
     */
    @Implementation
    protected static void freeAnonymous(long address) {
        // Freeing an address that was never allocated, or was already freed, changes nothing.
        PLACED.remove(address);
        ANONYMOUS.remove(address);
    }

    /**
     * Place a native structure in allocated anonymous memory.
     * @param address Address of the memory.
     * @param content The structure.
     * @return Whether the memory is allocated.
     */
    static boolean place(long address, Object content) {
        // Only allocated memory accepts content, and freeing drops it, so a placed structure goes
        // away with its memory.
        if (!ANONYMOUS.containsKey(address))
            return false;
        PLACED.put(address, content);
        return true;
    }

    /**
     * What native code placed in anonymous memory.
     * @param address Address of the memory.
     * @return The structure, or null.
     */
    static Object content(long address) {
        return PLACED.get(address);
    }

    /**
     * Lock a byte array to get its address, as JNI's GetByteArrayElements does: a copy in anonymous memory.
     * @param array Array.
     * @return Address of the copy.
     */
    @Implementation
    protected static long lockByteArray(byte[] array) {
        long address = allocateAnonymous(array.length);
        // A null base makes the destination an absolute address. An empty array copies nothing
        // into its one-byte block.
        UNSAFE.copyMemory(array, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, address, array.length);
        return address;
    }

    /**
     * Unlock a byte array locked by {@link #lockByteArray}, as JNI's ReleaseByteArrayElements does.
     * @param array Array.
     * @param address Address of the copy.
     * @param action 0: copy back and free, 1: copy back, 2: free.
     */
    @Implementation
    protected static void unlockByteArray(byte[] array, long address, int action) {
        // The actions follow JNI's modes 0, JNI_COMMIT and JNI_ABORT. Any other value both copies
        // back and frees, as 0 does.
        if (action != 2)
            UNSAFE.copyMemory(null, address, array, Unsafe.ARRAY_BYTE_BASE_OFFSET, array.length);
        if (action != 1)
            freeAnonymous(address);
    }

    /**
     * Allocate a buffer not associated with any file.
     * @param size Size in bytes.
     * @return Direct buffer.
     */
    @Implementation
    protected static ByteBuffer allocateAnonymousBuffer(int size) {
        // These buffers are not entered in the address map, so place refuses their addresses.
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
