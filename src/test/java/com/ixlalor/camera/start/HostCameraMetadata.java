package com.ixlalor.camera.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import com.ixlalor.base.Ref;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for the app's native camera-metadata libraries ({@code camera_metadata} and {@code CameraNext},
 * which do not ship), on the vendor's phone ({@link VendorPhone}), where the OP core passes each frame's
 * metadata to the picture-processing service: the C structure of camera metadata (entries of tag, type and
 * data, with entry and data capacities) is a Java map of tag to typed array here, kept in the anonymous
 * memory of {@link HostNativeMemory} at the structure's address; {@code NativeCameraMetadata}'s natives
 * read and write it as the C functions do. Locking a {@code CameraMetadataNative} ({@link Locking}) gives
 * a structure of the values the host's metadata holds ({@link Native}), converted to their C form (a
 * value with no plain C form, such as the stream configuration map, is left out). Tags come from one
 * table, as the library's: a name gets its tag when first looked up (vendor names from 0x80000000).
 * The libraries load ({@link Libraries}) on the vendor's phone only; on a plain phone they stay missing,
 * as the default start has them. Only the natives the OP core's picture path calls stand in here.
 */
@Implements(className = HostCameraMetadata.CLASS_NAME)
public class HostCameraMetadata {

    /** The app's class over the C structure. */
    static final String CLASS_NAME = "com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata";

    /** Entry types, as the C library numbers them (NativeCameraMetadata.EntryType's order). */
    private static final int TYPE_BYTE = 0, TYPE_INT = 1, TYPE_FLOAT = 2, TYPE_LONG = 3, TYPE_DOUBLE = 4, TYPE_RATIONAL = 5;

    /** Bytes of one value of each type. */
    private static final int[] TYPE_SIZES = { 1, 4, 4, 8, 8, 8 };

    /** Tag of each name known, and the name and type of each tag. */
    private static final Map<String, Long> TAGS = new ConcurrentHashMap<>();
    /**
     * Filled by tag(), which gives each new name a tag.
     */
    private static final Map<Long, String> NAMES = new ConcurrentHashMap<>();
    /**
     * A tag's type is fixed by defineVendorTag or by the first locked metadata that holds it. A
     * structure refuses entries for a tag with no type.
     */
    private static final Map<Long, Integer> TYPES = new ConcurrentHashMap<>();

    /** Next tag given to a standard name and to a vendor name. */
    private static final AtomicLong NEXT_TAG = new AtomicLong(0x00010000L), NEXT_VENDOR_TAG = new AtomicLong(0x80000000L);

    /** A metadata structure: its entries in order and its capacities. */
    static final class Structure {
        /**
         * Insertion order, so the index used by get(int) is the order in which entries were added.
         */
        final Map<Long, Object> entries = new LinkedHashMap<>();
        final int entryCapacity;
        final int dataCapacity;
        /**
         * Bytes of the data area in use, as counted by dataBytes.
         */
        int dataCount;

        Structure(int entryCapacity, int dataCapacity) {
            this.entryCapacity = entryCapacity;
            this.dataCapacity = dataCapacity;
        }

        // Add an entry of the given tag, type and data (a primitive array) if it fits, as add_camera_metadata_entry().
        synchronized boolean add(long tag, int type, Object data) {
            Integer tagType = TYPES.get(tag);
            int bytes = dataBytes(type, data);
            // Refused when the tag has no type or a different one, when the entries are at
            // capacity, or when the data would exceed the data capacity.
            if (tagType == null || tagType != type || this.entries.size() >= this.entryCapacity || this.dataCount + bytes > this.dataCapacity)
                return false;
            this.entries.put(tag, data);
            this.dataCount += bytes;
            return true;
        }

        // Data of the entry of a tag, or null.
        synchronized Object get(long tag) {
            return this.entries.get(tag);
        }

        // Entry at an index (tag and data), or null.
        synchronized Map.Entry<Long, Object> get(int index) {
            // An index out of range gives null, not an exception.
            return index >= 0 && index < this.entries.size() ? new ArrayList<>(this.entries.entrySet()).get(index) : null;
        }
    }

    /**
     * The tag of a name, given when first looked up.
     * @param name Full name of a metadata key.
     * @return Tag.
     */
    static long tag(String name) {
        return TAGS.computeIfAbsent(name, n -> {
            // "android." names count up from 0x10000 and all others from 0x80000000;
            // computeIfAbsent gives a name the same tag every time.
            long tag = (n.startsWith("android.") ? NEXT_TAG : NEXT_VENDOR_TAG).getAndIncrement();
            NAMES.put(tag, n);
            return tag;
        });
    }

    // Bytes the data of an entry takes in the data area: none when it fits in the entry (4 bytes), else aligned to 8.
    private static int dataBytes(int type, Object data) {
        // A rational array holds numerator and denominator ints, so each counts 4 bytes. For
        // example, int[1] takes 0, int[3] takes 12 rounded up to 16, and byte[5] takes 5 rounded
        // up to 8.
        int bytes = Array.getLength(data) * (type == TYPE_RATIONAL ? 4 : TYPE_SIZES[type]);
        return bytes <= 4 ? 0 : (bytes + 7) & ~7;
    }

    // The structure at an address, or null.
    private static Structure at(long address) {
        Object content = HostNativeMemory.content(address);
        return content instanceof Structure ? (Structure) content : null;
    }

    @Implementation
    protected static int calculateSize(int entryCount, int dataCount) {
        // 64 bytes of header, 24 per entry, then the data. For example, calculateSize(2, 16) = 64
        // + 48 + 16 = 128.
        return 64 + entryCount * 24 + dataCount;
    }

    @Implementation
    protected static boolean setup(long address, int size, int entryCapacity, int dataCapacity) {
        // Refused when the size is below what the capacities need.
        return size >= calculateSize(entryCapacity, dataCapacity) && HostNativeMemory.place(address, new Structure(entryCapacity, dataCapacity));
    }

    @Implementation
    protected static int getEntryCount(long address) {
        Structure s = at(address);
        return s != null ? s.entries.size() : 0;
    }

    @Implementation
    protected static int getEntryCapacity(long address) {
        Structure s = at(address);
        return s != null ? s.entryCapacity : 0;
    }

    @Implementation
    protected static int getDataCapacity(long address) {
        Structure s = at(address);
        return s != null ? s.dataCapacity : 0;
    }

    @Implementation
    protected static long findTag(long address, String name) {
        // An unknown name gets a new tag instead of failing; a null name gives 0.
        return name != null ? tag(name) : 0;
    }

    @Implementation
    protected static String getTagName(long tag) {
        return NAMES.get(tag);
    }

    @Implementation
    protected static boolean defineVendorTag(long tag, int type, String sectionName, String name) {
        // Types outside 0 to 5 are refused, as is a second definition with a different type; the
        // same type again is accepted.
        if (type < TYPE_BYTE || type > TYPE_RATIONAL || (TYPES.containsKey(tag) && TYPES.get(tag) != type))
            return false;
        // With no section or no name, only the type is recorded. The full name is the section name
        // followed directly by the name.
        if (sectionName != null && name != null) {
            TAGS.put(sectionName + name, tag);
            NAMES.put(tag, sectionName + name);
        }
        TYPES.put(tag, type);
        return true;
    }

    @Implementation
    protected static boolean findEntry(long address, long tag, Ref<Integer> typeRef, Ref<Object> dataRef) {
        Structure s = at(address);
        Object data = s != null ? s.get(tag) : null;
        // With no structure or no entry this returns false and leaves the refs as they were.
        return data != null && read(tag, data, typeRef, dataRef);
    }

    @Implementation
    protected static long getEntry(long address, int index, Ref<Integer> typeRef, Ref<Object> dataRef) {
        Structure s = at(address);
        Map.Entry<Long, Object> entry = s != null ? s.get(index) : null;
        // Returns -1 for an index with no entry.
        return entry != null && read(entry.getKey(), entry.getValue(), typeRef, dataRef) ? entry.getKey() : -1;
    }

    // Hand out an entry's type and a copy of its data.
    private static boolean read(long tag, Object data, Ref<Integer> typeRef, Ref<Object> dataRef) {
        if (typeRef != null)
            typeRef.set(TYPES.get(tag));
        if (dataRef != null) {
            // Hands out a copy, so the caller cannot change the stored entry.
            Object copy = Array.newInstance(data.getClass().getComponentType(), Array.getLength(data));
            System.arraycopy(data, 0, copy, 0, Array.getLength(data));
            dataRef.set(copy);
        }
        return true;
    }

    /**
     * These names must match the natives' JVM names, including the $camera suffix;
     * addRationalEntry has no suffix.
     */
    @Implementation
    protected static boolean addByteEntry$camera(long address, long tag, byte[] data) {
        return add(address, tag, TYPE_BYTE, data);
    }

    @Implementation
    protected static boolean addIntEntry$camera(long address, long tag, int[] data) {
        return add(address, tag, TYPE_INT, data);
    }

    @Implementation
    protected static boolean addFloatEntry$camera(long address, long tag, float[] data) {
        return add(address, tag, TYPE_FLOAT, data);
    }

    @Implementation
    protected static boolean addLongEntry$camera(long address, long tag, long[] data) {
        return add(address, tag, TYPE_LONG, data);
    }

    @Implementation
    protected static boolean addDoubleEntry$camera(long address, long tag, double[] data) {
        return add(address, tag, TYPE_DOUBLE, data);
    }

    @Implementation
    protected static boolean addRationalEntry(long address, long tag, int[] data) {
        return add(address, tag, TYPE_RATIONAL, data);
    }

    // Add a copy of the data as an entry of the structure at the address.
    private static boolean add(long address, long tag, int type, Object data) {
        Structure s = at(address);
        // Null or empty data is refused.
        if (s == null || data == null || Array.getLength(data) == 0)
            return false;
        // Copied, so later changes to the caller's array do not reach the structure.
        Object copy = Array.newInstance(data.getClass().getComponentType(), Array.getLength(data));
        System.arraycopy(data, 0, copy, 0, Array.getLength(data));
        return s.add(tag, type, copy);
    }

    // The C form of a value of the host's metadata: type and data, or null if it has none here.
    private static Object[] entry(Object v) {
        // A boolean becomes one byte, 1 or 0.
        if (v instanceof Boolean)
            return new Object[] { TYPE_BYTE, new byte[] { (byte) ((Boolean) v ? 1 : 0) } };
        if (v instanceof boolean[]) {
            byte[] b = new byte[((boolean[]) v).length];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) (((boolean[]) v)[i] ? 1 : 0);
            return new Object[] { TYPE_BYTE, b };
        }
        if (v instanceof Byte)
            return new Object[] { TYPE_BYTE, new byte[] { (Byte) v } };
        if (v instanceof Integer)
            return new Object[] { TYPE_INT, new int[] { (Integer) v } };
        if (v instanceof Long)
            return new Object[] { TYPE_LONG, new long[] { (Long) v } };
        if (v instanceof Float)
            return new Object[] { TYPE_FLOAT, new float[] { (Float) v } };
        if (v instanceof Double)
            return new Object[] { TYPE_DOUBLE, new double[] { (Double) v } };
        if (v instanceof byte[] || v instanceof int[] || v instanceof long[] || v instanceof float[] || v instanceof double[]) {
            int type = v instanceof byte[] ? TYPE_BYTE : v instanceof int[] ? TYPE_INT : v instanceof long[] ? TYPE_LONG : v instanceof float[] ? TYPE_FLOAT : TYPE_DOUBLE;
            return new Object[] { type, v };
        }
        // A SizeF becomes two floats, width then height.
        if (v instanceof SizeF)
            return new Object[] { TYPE_FLOAT, new float[] { ((SizeF) v).getWidth(), ((SizeF) v).getHeight() } };
        // A Long range becomes two longs; an Integer range is handled below as two ints.
        if (v instanceof Range && ((Range<?>) v).getLower() instanceof Long)
            return new Object[] { TYPE_LONG, new long[] { (Long) ((Range<?>) v).getLower(), (Long) ((Range<?>) v).getUpper() } };
        // the others are ints or pairs of ints (rationals): one value or an array of them
        Object[] values = v instanceof Object[] ? (Object[]) v : new Object[] { v };
        List<Integer> ints = new ArrayList<>();
        int type = TYPE_INT;
        for (Object o : values) {
            if (o instanceof Rational) {
                // One rational makes the whole entry RATIONAL.
                type = TYPE_RATIONAL;
                ints.add(((Rational) o).getNumerator());
                ints.add(((Rational) o).getDenominator());
            } else if (o instanceof Rect) {
                Rect r = (Rect) o;
                // A Rect becomes left, top, width, height, while a MeteringRectangle below becomes
                // left, top, right, bottom and its weight.
                ints.addAll(List.of(r.left, r.top, r.width(), r.height()));
            } else if (o instanceof Size) {
                ints.addAll(List.of(((Size) o).getWidth(), ((Size) o).getHeight()));
            } else if (o instanceof Range && ((Range<?>) o).getLower() instanceof Integer) {
                ints.addAll(List.of((Integer) ((Range<?>) o).getLower(), (Integer) ((Range<?>) o).getUpper()));
            } else if (o instanceof MeteringRectangle) {
                MeteringRectangle m = (MeteringRectangle) o;
                ints.addAll(List.of(m.getX(), m.getY(), m.getX() + m.getWidth(), m.getY() + m.getHeight(), m.getMeteringWeight()));
            } else {
                // Any other value leaves the whole key out.
                return null;
            }
        }
        // An empty array gives an INT entry with no values.
        return new Object[] { type, ints.stream().mapToInt(Integer::intValue).toArray() };
    }

    /**
     * Stand-in for the framework's camera metadata ({@code CameraMetadataNative}) as the app's library
     * reaches it: Robolectric's keeps its values in a Java map and gives every metadata the same native
     * pointer; this one gives each its own, by which {@link Locking} finds its values.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraMetadataNative", isInAndroidSdk = false)
    public static class Native extends ShadowCameraMetadataNative {

        /** Metadata by native pointer. */
        private static final Map<Long, WeakReference<Native>> ALLOCATED = new ConcurrentHashMap<>();

        /** Next native pointer. */
        private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

        /** The metadata. */
        @RealObject
        private CameraMetadataNative metadata;

        @Implementation
        protected static long nativeAllocate() {
            // Pointers count from 1, so each metadata has its own.
            return NEXT_POINTER.getAndIncrement();
        }

        @Implementation
        @Override
        protected void __constructor__(CameraMetadataNative other) {
            super.__constructor__(other);
            // A copy gets a new pointer instead of the one copied with the other's fields, so the
            // two are found separately.
            ReflectionHelpers.setField(this.metadata, "mMetadataPtr", nativeAllocate());
        }

        @Implementation
        protected static void nativeClose(long pointer) {
            // A closed pointer is no longer found by of().
            ALLOCATED.remove(pointer);
        }

        @Implementation
        protected static int nativeGetTagFromKeyLocal(long pointer, String name) {
            // Vendor tags from 0x80000000 turn negative as an int; 0x80000000 becomes -2147483648.
            return (int) tag(name);
        }

        @Implementation
        @Override
        protected <T> void set(CameraMetadataNative.Key<T> key, T value) {
            super.set(key, value);
            long pointer = ReflectionHelpers.getField(this.metadata, "mMetadataPtr");
            // Registered only at the first set, so a metadata with no value set is not found and
            // locking it gives an empty structure. The weak reference lets it be collected.
            ALLOCATED.putIfAbsent(pointer, new WeakReference<>(this));
        }

        /**
         * The values held.
         * @return Key to value, a copy.
         */
        Map<CameraMetadataNative.Key<?>, Object> values() {
            // Robolectric's shadow keeps the values in its "characteristics" field; they are
            // copied under the map's lock.
            Map<CameraMetadataNative.Key<?>, Object> values = ReflectionHelpers.getField(this, "characteristics");
            synchronized (values) {
                return new LinkedHashMap<>(values);
            }
        }

        // The metadata of a native pointer, or null.
        static Native of(long pointer) {
            WeakReference<Native> ref = ALLOCATED.get(pointer);
            return ref != null ? ref.get() : null;
        }
    }

    /**
     * Stand-in for locking a framework metadata's C structure ({@code Camera2Kt.lock/unlockNativeCameraMetadata}):
     * a structure of its values is made at a new address, and dropped when unlocked (nothing on this path
     * writes to a locked structure, so nothing is written back).
     */
    @Implements(className = "com.ixlalor.camera.next.hardware.camera2.Camera2Kt")
    public static class Locking {

        @Implementation
        protected static long lockNativeCameraMetadata(long wrapper) {
            Native metadata = Native.of(wrapper);
            Map<Long, Object[]> entries = new LinkedHashMap<>();
            // An unknown pointer gives an empty structure.
            for (Map.Entry<CameraMetadataNative.Key<?>, Object> e : metadata != null ? metadata.values().entrySet() : Map.<CameraMetadataNative.Key<?>, Object>of().entrySet()) {
                Object[] entry = e.getValue() != null ? entry(e.getValue()) : null;
                long tag = tag(e.getKey().getName());
                // The first type seen for a tag stays; a value whose C form has a different type
                // is left out.
                if (entry != null && TYPES.computeIfAbsent(tag, t -> (Integer) entry[0]).equals(entry[0]))
                    entries.put(tag, entry);
            }
            int dataCount = 0;
            for (Object[] entry : entries.values())
                dataCount += dataBytes((Integer) entry[0], entry[1]);
            // The capacities are exactly what the entries need, so the structure is full and later
            // adds are refused.
            Structure s = new Structure(entries.size(), dataCount);
            for (Map.Entry<Long, Object[]> e : entries.entrySet())
                s.add(e.getKey(), (Integer) e.getValue()[0], e.getValue()[1]);
            // Sized by calculateSize, so the size matches what setup() would require.
            long address = HostNativeMemory.allocateAnonymous(calculateSize(s.entryCapacity, s.dataCapacity));
            HostNativeMemory.place(address, s);
            return address;
        }

        @Implementation
        protected static void unlockNativeCameraMetadata(long wrapper, long address) {
            // The structure is dropped without writing anything back.
            HostNativeMemory.freeAnonymous(address);
        }
    }

    /**
     * Stand-in for loading the app's camera libraries ({@code NativeLibraryKt.loadNativeLibraries}): loaded
     * on the vendor's phone, where the natives above stand in; on a plain phone the load is the app's own
     * (which fails, as the libraries do not ship).
     */
    @Implements(className = "com.ixlalor.camera.next.NativeLibraryKt")
    public static class Libraries {

        @Implementation
        protected static boolean loadNativeLibraries() {
            return VendorPhone.isAsked() || reflector(LibrariesReflector.class).loadNativeLibraries();
        }
    }

    /** The app's own library load. */
    @ForType(className = "com.ixlalor.camera.next.NativeLibraryKt")
    interface LibrariesReflector {
        @Static
        @Direct
        boolean loadNativeLibraries();
    }
}
