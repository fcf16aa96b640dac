/*
 * Wraps a native camera metadata buffer, held as a raw address, and offers typed reads and writes,
 * entry iteration, copying, merging, dumping and Parcel transport through the native functions
 * declared in the companion object. Buffers of up to REUSABLE_BUFFER_SIZE come from a shared pool
 * and go back to it on release; larger ones are allocated at their exact size and freed. Instances
 * that wrap an address passed in from outside never free it. Entry reads and writes lock the
 * instance around their native calls, and release() sets the address to 0, after which isValid is
 * false and most calls return null, false or zero. Vendor tags must be registered by full name
 * before setVendorTag can write them, and parceling writes entry count, data count and a
 * serialized packet that the Parcel constructor reads back.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureResult
import android.os.Parcel
import android.os.Parcelable
import android.util.Rational
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.loadNativeLibraries
import com.ixlalor.interop.NativeMemory
import com.ixlalor.util.Feature
import java.util.ArrayDeque
import java.util.Arrays
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * Wrapper class of native camera metadata.
 */
class NativeCameraMetadata :Parcelable
{
    // Public constants
    companion object
    {
        /**
         * Get tag value.
         */
        @JvmStatic
        private external fun findTag(address: Long, name: String): Long
        /**
         * Get tag name.
         */
        @JvmStatic
        private external fun getTagName(tag: Long): String?
        /**
         * Data capacity of the buffer.
         */
        @JvmStatic
        private external fun getDataCapacity(address: Long): Int
        /**
         * Number of data in the buffer.
         */
        @JvmStatic
        private external fun getDataCount(address: Long): Int
        /**
         * Entry capacity of the buffer.
         */
        @JvmStatic
        private external fun getEntryCapacity(address: Long): Int
        /**
         * Number of metadata entries in the buffer.
         */
        @JvmStatic
        private external fun getEntryCount(address: Long): Int


        /**
         * Calculate required size for buffer with given capacity.
         */
        @JvmStatic
        external fun calculateSize(entryCount: Int, dataCount: Int): Int


        /**
         * Generic lazy initializing of accessToken for NativeMemory.
         */
        private val accessToken: Any by lazy {
            // The token is acquired once. The same instance is passed to every allocateAnonymous
            // and freeAnonymous call.
            NativeCameraMetadataAccessToken()!!
        }


        /**
         * Allocate anonymous memory/buffer for camera metadata.
         */
        private fun allocate(size: Int, isReusable: Ref<Boolean>): Long
        {
            // Picks a buffer for a metadata block of the given size and reports through isReusable
            // whether release() should return it to the pool or free it. The pool lock covers the
            // size check, the pop and the allocation, so two threads never take the same pooled
            // address. For example, a 300 KB request gets a whole 1 MB pooled buffer, while a 2 MB
            // request gets an exact 2 MB anonymous buffer that is never pooled.
            synchronized(reusableAnonymousBufferPool) {
                // check size
                if (size > REUSABLE_BUFFER_SIZE) {
                    // Oversized requests bypass the pool completely, so the pool only ever holds
                    // buffers of exactly REUSABLE_BUFFER_SIZE bytes.
                    isReusable.set(false)
                    val address = NativeMemory.allocateAnonymous(accessToken, size)
                    if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                        printTracingLog(address, "Allocate anonymous buffer")
                    return address
                }

                // use reusable buffer
                if (!reusableAnonymousBufferPool.isEmpty()) {
                    isReusable.set(true)
                    // release() adds with addLast and this takes with removeLast, so the most
                    // recently recycled buffer is reused first.
                    val address = reusableAnonymousBufferPool.removeLast()
                    if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                        printTracingLog(address, "Use reusable buffer")
                    return address
                }

                // allocate new reusable buffer
                isReusable.set(true)
                // No pooled buffer is free, so a new one is allocated at the full pooled size
                // rather than the requested size. That way it can serve any later request of up to
                // REUSABLE_BUFFER_SIZE once it is recycled.
                val address = NativeMemory.allocateAnonymous(accessToken, REUSABLE_BUFFER_SIZE)
                if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                    printTracingLog(address, "Allocate reusable buffer")
                return address
            }
        }


        /**
         * Add byte value to metadata.
         */
        @JvmStatic
        internal external fun addByteEntry(address: Long, tag: Long, data: ByteArray): Boolean
        /**
         * Add double value to metadata.
         */
        @JvmStatic
        internal external fun addDoubleEntry(address: Long, tag: Long, data: DoubleArray): Boolean
        /**
         * Add float value to metadata.
         */
        @JvmStatic
        internal external fun addFloatEntry(address: Long, tag: Long, data: FloatArray): Boolean
        /**
         * Add integer value to metadata.
         */
        @JvmStatic
        internal external fun addIntEntry(address: Long, tag: Long, data: IntArray): Boolean
        /**
         * Add 64-bit integer value to metadata.
         */
        @JvmStatic
        internal external fun addLongEntry(address: Long, tag: Long, data: LongArray): Boolean
        /**
         * Add rational value to metadata.
         */
        @JvmStatic
        private external fun addRationalEntry(address: Long, tag: Long, data: IntArray): Boolean


        /**
         * Copy metadata from srcAddress to destAddress.
         */
        @JvmStatic
        private external fun copy(srcAddress: Long, destAddress: Long): Boolean


        /**
         * Define vendor tag.
         */
        @JvmStatic
        private external fun defineVendorTag(tag: Long, type: Int, sectionName: String?, name: String?): Boolean


        /**
         * Define vendor tag with given full name (section and tag name separated by last '.').
         *
         * @return Defined tag, or -1 if failed.
         */
        fun defineVendorTag(name: String, type: EntryType): Long = synchronized(definedVendorTags) {
            // Registers a vendor tag under a full dotted name and records it in definedVendorTags,
            // which is the only map setVendorTag consults. UNDEFINED types, names that are already
            // registered and names without a dot are all rejected with -1. The whole body runs
            // under the definedVendorTags lock, which also guards nextVendorTag.
            if (type == EntryType.UNDEFINED)
                return -1L
            if (definedVendorTags.containsKey(name)) {
                Log.e(TAG, "defineVendorTag() - '${name}' is already defined")
                return -1L
            }
            // The name is split at its last dot, and the section keeps that dot. For example,
            // "a.b.c" gives index 3, section "a.b." and tag name "c". A trailing dot, as in "a.",
            // yields an empty tag name but still passes this check.
            val index = name.lastIndexOf('.')
            if (index < 0) {
                Log.e(TAG, "defineVendorTag() - Invalid name: ${name}")
                return -1L
            }
            // The counter advances before the native definition is attempted, so a failed
            // definition still uses up that number, and no two calls ever receive the same tag.
            val tag = nextVendorTag++
            if (defineVendorTag(tag, type.ordinal, name.substring(0, index + 1), name.substring(index + 1))) {
                definedVendorTags[name] = tag
                return tag
            }
            return -1L
        }


        /**
         * Deserialize metadata from packet.
         */
        @JvmStatic
        private external fun deserialize(address: Long, packet: ByteArray)


        /**
         * Find metadata entry of given tag.
         */
        @JvmStatic
        private external fun findEntry(address: Long, tag: Long, typeRef: Ref<Int?>?, dataRef: Ref<Any?>?): Boolean


        /**
         * Get metadata entry of given index.
         */
        @JvmStatic
        private external fun getEntry(address: Long, entryIndex: Int, typeRef: Ref<Int?>?, dataRef: Ref<Any?>?): Long


        // Load native library.
        init {
            // The companion initializes its members in declaration order, so the library is loaded
            // before INVALID, declared last, runs its constructor's native calls. It is also
            // loaded before any external function can be reached.
            loadNativeLibraries()
        }


        /**
         * Print tracing log.
         */
        private fun printTracingLog(address: Long, message: String)
        {
            // The address is printed as 16 zero-padded hex digits, so log lines for the same
            // buffer can be matched across allocate, recycle and free.
            val msg = String.format("[%016x] %s", address, message)
            Log.t(TAG, msg)
        }


        /**
         * Serialize metadata to packet.
         */
        @JvmStatic
        private external fun serialize(address: Long): ByteArray?


        /**
         * Initialize metadata.
         */
        @JvmStatic
        private external fun setup(address: Long, size: Int, entryCapacity: Int, dataCapacity: Int): Boolean


        /**
         * Update byte value.
         */
        @JvmStatic
        internal external fun updateByteEntry(address: Long, tag: Long, data: ByteArray): Boolean
        /**
         * Update double value.
         */
        @JvmStatic
        internal external fun updateDoubleEntry(address: Long, tag: Long, data: DoubleArray): Boolean
        /**
         * Update float value.
         */
        @JvmStatic
        internal external fun updateFloatEntry(address: Long, tag: Long, data: FloatArray): Boolean
        /**
         * Update integer value.
         */
        @JvmStatic
        internal external fun updateIntEntry(address: Long, tag: Long, data: IntArray): Boolean
        /**
         * Update 64-bit integer value.
         */
        @JvmStatic
        internal external fun updateLongEntry(address: Long, tag: Long, data: LongArray): Boolean
        /**
         * Update rational value.
         */
        @JvmStatic
        private external fun updateRationalEntry(address: Long, tag: Long, data: IntArray): Boolean


        /**
         * Validate whether structure of metadata is fine or not.
         */
        @JvmStatic
        private external fun validateStructure(address: Long): Boolean


        // Delegates to the private Parcel constructor, which reads the layout written by
        // writeToParcel. A null parcel is rejected with an exception rather than producing an
        // empty object.
        @JvmField val CREATOR = object : Parcelable.Creator<NativeCameraMetadata> {
            override fun createFromParcel(parcel: Parcel?) =
                    if (parcel != null) NativeCameraMetadata(parcel) else throw RuntimeException("No source Parcel")
            override fun newArray(size: Int) = arrayOfNulls<NativeCameraMetadata?>(size)
        }


        // Feature.
        private val FEATURE_TRACK_MEMORY_USAGE = Feature.create("Tracing.NativeCameraMetadata.MemoryUsage")


        // Constants.
        private const val TAG = "NativeCameraMetadata"
        // append() treats tags at or above this value as vendor tags and defines them natively
        // before adding them. Tags handed out by defineVendorTag start above it, at
        // nextVendorTag's initial value.
        private const val VENDOR_TAG_FIRST: Long = 0x80000000L
        // This is the fixed size of every pooled buffer, and the threshold above which allocate()
        // gives out an exact-size, non-pooled buffer.
        private const val REUSABLE_BUFFER_SIZE: Int = 1024 * 1024  // 1MB


        // Private fields.
        private val definedVendorTags = HashMap<String, Long>()
        // The pool is shared by all instances and guarded by its own monitor in allocate() and
        // release(). The 64 is only the initial capacity, not a limit on the number of recycled
        // buffers.
        private val reusableAnonymousBufferPool = ArrayDeque<Long>(64)
        // This field is only incremented inside defineVendorTag, under the definedVendorTags lock.
        @Volatile
        private var nextVendorTag = 0xa0000000L


        /**
         * Invalid metadata object.
         */
        val INVALID = NativeCameraMetadata(0L)
    }


    // Entry iterator.
    inner class EntryIterator
    {
        // Private fields.
        private val readData: Boolean
        // The native getEntry fills these reusable holders with the type ordinal and, when
        // readData is set, the value of each entry. They are reset after every step.
        private val dataRef = SimpleRef<Any?>()
        // The count is taken once, when the iterator is created. Entries added later are not
        // visited, and an invalid owner yields 0, so the first hasNext() returns false.
        private val entryCount = this@NativeCameraMetadata.getEntryCount()
        private val typeRef = SimpleRef<Int?>()

        // Public properties.
        var data: Any? = null
            private set
        // The index starts at -1 so that the first hasNext() moves it to entry 0.
        var index = -1
            private set
        var tag: Long = -1
            private set
        var tagName: String? = null
            private set
        var type: EntryType = EntryType.UNDEFINED
            private set

        // Constructor.
        constructor(readData: Boolean = false)
        {
            this.readData = readData
        }

        // Move next.
        operator fun hasNext(): Boolean
        {
            // check index
            if (this.index >= this.entryCount)
                return false
            // hasNext() both advances and loads the entry, so callers read tag, type and data
            // after each true result, and each call moves one step. With 2 entries, the calls give
            // index 0 (true), index 1 (true), then index 2, which clears the fields and returns
            // false. Any further call returns false at the first check without moving.
            ++this.index
            if (this.index >= this.entryCount) {
                this.data = null
                this.tag = -1
                this.tagName = null
                this.type = EntryType.UNDEFINED
                return false
            }

            // get data
            synchronized(this@NativeCameraMetadata) {
                // The owner is locked only around the native read, and validity is checked again
                // inside the lock. If release() has run, the tag becomes -1, and the branch below
                // ends the iteration.
                this.tag = if (this@NativeCameraMetadata.isValid) NativeCameraMetadata.getEntry(this@NativeCameraMetadata._address, this.index, this.typeRef, if (this.readData) this.dataRef else null) else -1
            }
            if (this.tag < 0) {
                this.data = null
                this.tagName = null
                this.type = EntryType.UNDEFINED
                return false
            }
            this.data = this.dataRef.get()
            this.tagName = getTagName(this.tag)
            // The native type code is an EntryType ordinal. Anything outside 0 to 6, or null,
            // becomes UNDEFINED, which append() then cannot add because no array case matches.
            this.type = this.typeRef.get().let {
                val values = EntryType.values()
                if (it != null && it >= 0 && it < values.size)
                    values[it]
                else
                    EntryType.UNDEFINED
            }
            // The holder is cleared so that it does not keep the array alive. When readData is
            // false the native call never fills it, and data stays null.
            this.dataRef.set(null)

            // complete
            return true
        }
    }


    /**
     * Metadata entry type.
     */
    enum class EntryType
    {
        /**
         * Byte
         */
        BYTE,
        /**
         * Integer
         */
        INT,
        /**
         * Float
         */
        FLOAT,
        /**
         * 64-bit integer
         */
        LONG,
        /**
         * Double
         */
        DOUBLE,
        /**
         * Rational
         */
        RATIONAL,
        /**
         * Undefined
         */
        UNDEFINED
    }


    // Private fields.
    @Volatile
    private var _address: Long = 0
    // Both flags are fixed at construction and decide what release() does. A pooled buffer goes
    // back to the pool, an owned non-pooled buffer is freed, and a linked address is only
    // forgotten.
    private val isReusableBuffer: Boolean
    private val ownsBuffer: Boolean


    /**
     * Metadata buffer capacity.
     */
    val dataCapacity: Int
    /**
     * Capacity of metadata entries.
     */
    val entryCapacity: Int
    /**
     * Readonly flag.
     */
    val isReadOnly: Boolean


    /**
     * Create metadata with existent pointer
     */
    constructor(address: Long, isReadOnly: Boolean = true)
    {
        // setup
        this._address = address
        // This constructor links to an address created elsewhere. Capacities are read from that
        // buffer, and ownsBuffer is false, so release() and finalize() never free or pool it.
        this.dataCapacity = getDataCapacity(address)
        this.entryCapacity = getEntryCapacity(address)
        this.isReadOnly = isReadOnly
        this.isReusableBuffer = false
        this.ownsBuffer = false
        if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
            this.printTracingLog("Link to existent buffer")
    }


    /**
     * Create metadata.
     */
    constructor(entryCapacity: Int, dataCapacity: Int)
    {
        // check parameter
        if (entryCapacity <= 0)
            // Both capacities must be positive. Zero or negative values throw at once instead of
            // producing an invalid object.
            throw IllegalArgumentException("entryCapacity should be greater than 0")
        if (dataCapacity <= 0)
            throw IllegalArgumentException("dataCapacity should be greater than 0")

        // allocate buffer
        val bufferSize = calculateSize(entryCapacity, dataCapacity)
        // When the native size calculation yields no positive size, nothing is allocated, _address
        // stays 0, and the object behaves as invalid and read-only.
        if (bufferSize <= 0) {
            // no need to allocate buffer
            this.dataCapacity = 0
            this.entryCapacity = 0
            this.isReadOnly = true
            this.isReusableBuffer = false
            this.ownsBuffer = false
            return
        }
        val isReusableRef = SimpleRef<Boolean>(false)
        // setup() below is given max(bufferSize, REUSABLE_BUFFER_SIZE), which equals the real
        // allocation in both branches of allocate(). A 300 KB need gets a 1 MB pooled buffer
        // described as 1 MB, and a 2 MB need gets a 2 MB buffer described as 2 MB.
        this._address = allocate(bufferSize, isReusableRef)

        // initialize metadata
        if (!setup(this._address, Math.max(bufferSize, REUSABLE_BUFFER_SIZE), entryCapacity, dataCapacity))
            Log.e(TAG, "Failed to setup empty camera metadata")
        this.dataCapacity = dataCapacity
        this.entryCapacity = entryCapacity
        this.isReadOnly = false
        this.isReusableBuffer = isReusableRef.get()
        this.ownsBuffer = true
    }


    // Copy constructor.
    private constructor(copy: NativeCameraMetadata) {
        // The copy is given 1.5 times the source capacities, rounded, so entries can still be
        // added to it. For example, 20 entries and 400 data become 30 and 600.
        val entryCapacity = (getEntryCapacity(copy._address) * 1.5).roundToInt()
        val dataCapacity = (getDataCapacity(copy._address) * 1.5).roundToInt()

        // allocate buffer
        val bufferSize = calculateSize(entryCapacity, dataCapacity)
        // If the scaled capacities or the computed size are not positive, the copy is left
        // unallocated with address 0, so it reads as invalid.
        if (bufferSize <= 0 || entryCapacity <= 0 || dataCapacity <= 0) {
            this.dataCapacity = 0
            this.entryCapacity = 0
            this.isReadOnly = true
            this.isReusableBuffer = false
            this.ownsBuffer = false
            return
        }
        val isReusableRef = SimpleRef<Boolean>(false)
        this._address = allocate(bufferSize, isReusableRef)
        this.dataCapacity = dataCapacity
        this.entryCapacity = entryCapacity
        this.isReadOnly = false
        this.isReusableBuffer = isReusableRef.get()
        this.ownsBuffer = true

        // copy metadata
        if (!setup(this._address, Math.max(bufferSize, REUSABLE_BUFFER_SIZE), entryCapacity, dataCapacity)) {
            Log.e(TAG, "Failed to setup empty camera metadata")
            // release() returns or frees the freshly allocated buffer and sets the address to 0.
            // The caller then receives an object whose isValid is false, even though its capacity
            // fields are set.
            this.release()
            return
        }
        if (!NativeCameraMetadata.copy(copy._address, this._address)) {
            Log.e(TAG, "Failed to copy camera metadata")
            this.release()
            return
        }
    }


    // Create metadata from parcel.
    private constructor(parcel: Parcel) {
        // Writer order is entry count, data count, then the packet. Both capacities are scaled by
        // 1.5 and rounded, so 10 entries and 200 data become 15 and 300. The packet is read only
        // when the scaled entry count is positive, so a header of 0,0 consumes nothing more from
        // the parcel.
        val entryCapacity = (parcel.readInt() * 1.5).roundToInt()
        val dataCapacity = (parcel.readInt() * 1.5).roundToInt()
        val bufferSize = calculateSize(entryCapacity, dataCapacity)
        val packet = if (entryCapacity > 0) parcel.createByteArray() else null
        if (bufferSize <= 0 || packet == null) {
            this.dataCapacity = 0
            this.entryCapacity = 0
            this.isReadOnly = true
            this.isReusableBuffer = false
            this.ownsBuffer = false
            return
        }
        val isReusableRef = SimpleRef<Boolean>(false)
        this._address = allocate(bufferSize, isReusableRef)
        this.dataCapacity = dataCapacity
        this.entryCapacity = entryCapacity
        this.isReadOnly = false
        this.isReusableBuffer = isReusableRef.get()
        this.ownsBuffer = true

        // initialize metadata
        if (!setup(this._address, Math.max(bufferSize, REUSABLE_BUFFER_SIZE), entryCapacity, dataCapacity))
            Log.e(TAG, "Failed to setup empty camera metadata")
        // The packet is unpacked into the buffer that setup() has just prepared, using the
        // capacities sent by the writer, scaled by 1.5.
        deserialize(this._address, packet)
    }


    /**
     * Get metadata native object address.
     */
    val address
        get() = this._address


    /**
     * Append metadata from another existent metadata.
     *
     * @param metadata Metadata to be appended.
     * @return False if either metadata is invalid, true otherwise.
     */
    fun append(metadata: NativeCameraMetadata): Boolean
    {
        // Merges the entries of another metadata into this one, and entries whose tag this already
        // holds keep this object's value. Appending to itself, detected by equal addresses,
        // changes nothing and returns true. The return inside the lock leaves the function
        // directly, so the outer val is only a fallback path.
        val result = synchronized(this) {
            // check state
            if (!this.isValid)
                return false

            // append metadata
            if (metadata._address != this._address) {
                // The source is locked while it is iterated, which keeps it from being released
                // mid-merge. Its iterator also locks it again for each entry, which the reentrant
                // monitor allows.
                synchronized(metadata) {
                    if (metadata.isValid) {
                        val iterator = metadata.iterateEntries(true)
                        while (iterator.hasNext()) {
                            val tag = iterator.tag
                            // Existing tags are skipped instead of updated, so an append never
                            // overwrites values already present in this object.
                            if (this.contains(tag))
                                continue

                            // define vendor tag
                            if (tag >= VENDOR_TAG_FIRST)
                                // Vendor tags from the source are defined natively, without names,
                                // before being added. This definition is not recorded in
                                // definedVendorTags, so setVendorTag still cannot write them by
                                // name.
                                defineVendorTag(tag, iterator.type.ordinal, null, null)

                            // add entry
                            val entryData = iterator.data
                            var result = false
                            // The target entry kind is chosen by the runtime array class.
                            // Rationals arrive as an IntArray of numerator and denominator pairs,
                            // so the entry type decides between the rational add and the int add.
                            // Null or UNDEFINED data matches no case and leaves result false.
                            when (entryData) {
                                is ByteArray -> result = addByteEntry(this._address, tag, entryData)
                                is IntArray -> result = if (iterator.type == EntryType.RATIONAL) {
                                    addRationalEntry(this._address, tag, entryData)
                                } else {
                                    addIntEntry(this._address, tag, entryData)
                                }
                                is LongArray -> result = addLongEntry(this._address, tag, entryData)
                                is FloatArray -> result = addFloatEntry(this._address, tag, entryData)
                                is DoubleArray -> result = addDoubleEntry(this._address, tag, entryData)
                            }

                            // check result
                            if (!result) {
                                // A failed entry is logged and skipped, and the merge still
                                // returns true, so the return value only reports whether both
                                // objects were valid.
                                Log.e(TAG, String.format("append() - Failed to append tag 0x%08x from 0x%016x to 0x%016x", tag, metadata._address, this._address))
                            }
                        }
                    }
                    else
                        return false
                }
            }

            // completed
            return true
        }
        return result
    }


    /**
     * Check whether given metadata tag exists or not.
     *
     * @param tag Metadata tag.
     * @return Whether given metadata tag exists or not.
     */
    operator fun contains(tag: Long): Boolean = synchronized(this) {
        // Passing null for both holders makes findEntry a pure existence check, without copying
        // data out of native memory.
        if (this.isValid)
            return NativeCameraMetadata.findEntry(this._address, tag, null, null)
        return false
    }


    /**
     * Make a copy.
     */
    fun copy(): NativeCameraMetadata = synchronized(this) {
        // An invalid source yields the shared INVALID instance instead of a new object, so callers
        // should not release or otherwise rely on the result being their own.
        if (this.isValid)
            NativeCameraMetadata(this)
        else
            NativeCameraMetadata.INVALID
    }

    /**
     * Dump metadata.
     */
    fun dump(cameraId: String?, indent: Int = 0) = synchronized(this) {
        // build indent string
        val sb = StringBuilder()
        // Each indent level adds two spaces, and entry lines get one level more than the header
        // and footer. With indent 2, the header has 4 spaces and each entry has 6.
        for (i in 0..indent - 1)
            sb.append("  ")
        val indentStr = sb.toString()
        val indentStr1 = indentStr + "  "

        // dump header
        Log.d(TAG, String.format(indentStr + "[Dump][%s] 0x%016x [start]", cameraId, this@NativeCameraMetadata._address))

        // dump entries
        if (this.isValid) {
            val typeRef = SimpleRef<Int?>()
            val valueRef = SimpleRef<Any?>()
            // The entries are read by index directly, under the instance lock held for the whole
            // dump, so the count cannot change partway. Both holders are reset before each read so
            // a value from an earlier entry cannot leak into this one.
            val entryCount = NativeCameraMetadata.getEntryCount(this@NativeCameraMetadata._address)
            for (i in 0..entryCount - 1) {
                typeRef.set(null)
                valueRef.set(null)
                val tag: Long = NativeCameraMetadata.getEntry(this@NativeCameraMetadata._address, i, typeRef, valueRef)
                val type: EntryType = typeRef.get().let {
                    val values = EntryType.values()
                    if (it != null && it >= 0 && it < values.size)
                        values[it]
                    else
                        EntryType.UNDEFINED
                }
                val typeName = type.name
                val dataStr = when (type) {
                    EntryType.BYTE -> Arrays.toString(valueRef.get() as? ByteArray ?: ByteArray(0))
                    EntryType.DOUBLE -> Arrays.toString(valueRef.get() as? DoubleArray ?: DoubleArray(0))
                    EntryType.FLOAT -> Arrays.toString(valueRef.get() as? FloatArray ?: FloatArray(0))
                    EntryType.INT -> Arrays.toString(valueRef.get() as? IntArray ?: IntArray(0))
                    EntryType.LONG -> Arrays.toString(valueRef.get() as? LongArray ?: LongArray(0))
                    EntryType.RATIONAL -> Arrays.toString(valueRef.get() as? IntArray ?: IntArray(0))
                    else -> "null"
                }
                val dataCount = when (type) {
                    EntryType.BYTE -> (valueRef.get() as? ByteArray ?: ByteArray(0)).size
                    EntryType.DOUBLE -> (valueRef.get() as? DoubleArray ?: DoubleArray(0)).size
                    EntryType.FLOAT -> (valueRef.get() as? FloatArray ?: FloatArray(0)).size
                    EntryType.INT -> (valueRef.get() as? IntArray ?: IntArray(0)).size
                    EntryType.LONG -> (valueRef.get() as? LongArray ?: LongArray(0)).size
                    // A rational takes two ints, so the reported count is half the array length.
                    // For example, an IntArray of 6 ints is shown as 3 values.
                    EntryType.RATIONAL -> (valueRef.get() as? IntArray ?: IntArray(0)).size / 2
                    else -> 0
                }
                Log.d(TAG, String.format("%s[Dump][%d] 0x%08x (%s) %d %s %s", indentStr1, i, tag, typeName, dataCount, NativeCameraMetadata.getTagName(tag), dataStr))
            }
        }

        // dump footer
        Log.d(TAG, String.format(indentStr + "[Dump][%s] 0x%016x [end]", cameraId, this@NativeCameraMetadata._address))
    }


    /**
     * Count of metadata entries.
     */
    fun getEntryCount(): Int = synchronized(this) {
        // An invalid object reports 0 instead of calling native code with address 0.
        return if (this.isValid)
            NativeCameraMetadata.getEntryCount(this._address)
        else
            0
    }


    /**
     * Destructor.
     */
    protected fun finalize() {
        // Objects that were never released give their buffer back when they are collected. Pooled
        // buffers are recycled and exact-size buffers are freed.
        this.release()
    }


    /**
     * Get metadata value with given key.
     */
    inline fun <reified T : Any> getEntry(key: CameraCharacteristics.Key<T>?): T? = this.getEntry(key?.name, T::class.java)


    /**
     * Get metadata value with given key.
     */
    inline fun <reified T : Any> getEntry(key: CaptureResult.Key<T>?): T? = this.getEntry(key?.name, T::class.java)


    /**
     * Get metadata value with given tag name.
     */
    inline fun <reified T : Any> getEntry(name: String?): T? = this.getEntry<T>(name, T::class.java)


    /**
     * Get metadata value with given tag name.
     */
    fun <T : Any> getEntry(name: String?, type: Class<T>): T? {
        // The name is resolved to a tag against this buffer. Only positive tags count as found, so
        // a result of 0 or less from findTag gives null, the same as a missing entry.
        if (name == null)
            return null
        synchronized(this) {
            if (!this.isValid)
                return null
            val tag = NativeCameraMetadata.findTag(this._address, name)
            if (tag > 0L)
                return this.getEntry(tag, type)
            return null
        }
    }


    /**
     * Get metadata value with given tag.
     */
    inline fun <reified T : Any> getEntry(tag: Long): T? = this.getEntry(tag, T::class.java)


    /**
     * Get metadata value with given tag.
     */
    fun <T> getEntry(tag: Long, type: Class<T>): T? = synchronized(this) {
        // check state
        if (!this.isValid || tag <= 0)
            // Tags of 0 or less are treated as absent, which matches the positive-tag check in the
            // name-based lookup.
            return null

        // get value
        val valueRef = SimpleRef<Any?>()
        // The whole value array is fetched. It is then reshaped below according to the requested
        // class, and a type that does not match the stored array, or an empty array for a scalar,
        // leaves typedValue null.
        if (NativeCameraMetadata.findEntry(this._address, tag, null, valueRef)) {
            var value = valueRef.get()
            if (value == null)
                return null
            var typedValue: T? = null
            when {
                // Scalar requests return the first element of the stored array. For example,
                // asking for Int on an IntArray of [7, 8] gives 7.
                type == Byte::class.javaObjectType -> if (value is ByteArray && value.size >= 1)
                    typedValue = value[0] as T
                type == ByteArray::class.java -> if (value is ByteArray)
                    typedValue = value as T
                type == Int::class.javaObjectType -> if (value is IntArray && value.size >= 1)
                    typedValue = value[0] as T
                type == IntArray::class.java -> if (value is IntArray)
                    typedValue = value as T
                type == Float::class.javaObjectType -> if (value is FloatArray && value.size >= 1)
                    typedValue = value[0] as T
                type == FloatArray::class.java -> if (value is FloatArray)
                    typedValue = value as T
                type == Long::class.javaObjectType -> if (value is LongArray && value.size >= 1)
                    typedValue = value[0] as T
                type == LongArray::class.java -> if (value is LongArray)
                    typedValue = value as T
                type == Double::class.javaObjectType -> if (value is DoubleArray && value.size >= 1)
                    typedValue = value[0] as T
                type == DoubleArray::class.java -> if (value is DoubleArray)
                    typedValue = value as T
                // A single Rational needs at least two ints and is built from the first pair, so
                // [3, 4, 5, 6] gives 3/4.
                type == Rational::class.java -> if (value is IntArray && value.size >= 2)
                    typedValue = Rational(value[0], value[1]) as T
                type == Array<Rational>::class.java -> if (value is IntArray) {
                    // The array is sized by whole pairs, and the Rational(0,0) placeholders are
                    // all overwritten in the loop. For example, [1, 2, 3, 4] becomes [1/2, 3/4],
                    // and an odd length of 5 gives two rationals with the last int unused.
                    val rationals = Array<Rational>(value.size / 2, { _ -> Rational(0,0) })
                    for (i in 0..rationals.size - 1)
                        rationals[i] = Rational(value[i * 2], value[i * 2 + 1])
                    typedValue = rationals as T
                }
            }
            return typedValue
        }

        // failed to get value
        return null
    }


    /**
     * Check whether this metadata is valid or not.
     */
    val isValid: Boolean
        get() = this._address != 0L


    /**
     * Create iterator of metadata entries.
     */
    fun iterateEntries(readData: Boolean = false): EntryIterator
    {
        // The returned iterator is driven by repeated hasNext() calls, each of which advances it,
        // and data is filled only when readData is true.
        return EntryIterator(readData)
    }


    /**
     * Print tracing log.
     */
    private fun printTracingLog(message: String)
    {
        printTracingLog(this._address, message)
    }


    /**
     * Release metadata resources.
     */
    fun release() {
        // check state
        if (this._address == 0L)
            // The unlocked early return is possible because _address is volatile. The check is
            // repeated under the lock, so two concurrent releases cannot both recycle or free the
            // same buffer.
            return

        // release
        synchronized(this) {
            if (this._address == 0L)
                return
            if (this.ownsBuffer) {
                if (this.isReusableBuffer) {
                    synchronized(reusableAnonymousBufferPool) {
                        // Pooled buffers are not freed. They are pushed back under the pool lock
                        // for allocate() to hand out again.
                        reusableAnonymousBufferPool.addLast(this._address)
                    }
                    if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                        printTracingLog(this._address, "Recycle reusable buffer")
                }
                else {
                    // Exact-size buffers are freed with the same access token that allocated them.
                    NativeMemory.freeAnonymous(accessToken, this._address)
                    if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                        printTracingLog(this._address, "Free anonymous buffer")
                }
            }
            else {
                if (FEATURE_TRACK_MEMORY_USAGE.isTrue)
                    printTracingLog(this._address, "Unlink from existent buffer")
            }
            // Setting the address to 0 makes isValid false. After this, release() and finalize()
            // do nothing, and entry operations stop passing this address to native code.
            this._address = 0L
        }
    }


    /**
     * Set metadata value with given key.
     */
    inline fun <reified T : Any> setEntry(key: CaptureResult.Key<T>, value: T): Boolean
    {
        // The reified form passes the class of T so the typed overload can choose how to wrap the
        // value.
        return this.setEntry(key, T::class.java, value)
    }


    /**
     * Set metadata value with given key.
     */
    fun <T> setEntry(key: CaptureResult.Key<T>, type: Class<T>, value: T): Boolean
    {
        // get tag
        val tag = NativeCameraMetadata.findTag(this._address, key.name)
        // Keys are resolved by name, and any tag of 0 or less fails the write before the type is
        // even considered.
        if (tag <= 0L) {
            return false
        }

        // set value
        var result = false
        // Scalars are wrapped in one-element arrays, because every native entry holds an array.
        // Array types are passed through as they are. Classes not listed here, such as Rational,
        // leave result false.
        when {
            type == Byte::class.javaObjectType -> {
                val newValue = ByteArray(1)
                newValue[0] = value as Byte
                result = this.setEntry<ByteArray>(tag, newValue, Companion::updateByteEntry, Companion::addByteEntry)
            }
            type == ByteArray::class.java -> result = this.setEntry<ByteArray>(tag, value as ByteArray, Companion::updateByteEntry, Companion::addByteEntry)
            type == Double::class.javaObjectType -> {
                val newValue = DoubleArray(1)
                newValue[0] = value as Double
                result = this.setEntry<DoubleArray>(tag, newValue, Companion::updateDoubleEntry, Companion::addDoubleEntry)
            }
            type == DoubleArray::class.java -> result = this.setEntry<DoubleArray>(tag, value as DoubleArray, Companion::updateDoubleEntry, Companion::addDoubleEntry)
            type == Float::class.javaObjectType -> {
                val newValue = FloatArray(1)
                newValue[0] = value as Float
                result = this.setEntry<FloatArray>(tag, newValue, Companion::updateFloatEntry, Companion::addFloatEntry)
            }
            type == FloatArray::class.java -> result = this.setEntry<FloatArray>(tag, value as FloatArray, Companion::updateFloatEntry, Companion::addFloatEntry)
            type == Int::class.javaObjectType -> {
                val newValue = IntArray(1)
                newValue[0] = value as Int
                result = this.setEntry<IntArray>(tag, newValue, Companion::updateIntEntry, Companion::addIntEntry)
            }
            type == IntArray::class.java -> result = this.setEntry<IntArray>(tag, value as IntArray, Companion::updateIntEntry, Companion::addIntEntry)
            type == Long::class.javaObjectType -> {
                val newValue = LongArray(1)
                newValue[0] = value as Long
                result = this.setEntry<LongArray>(tag, newValue, Companion::updateLongEntry, Companion::addLongEntry)
            }
            type == LongArray::class.java -> result = this.setEntry<LongArray>(tag, value as LongArray, Companion::updateLongEntry, Companion::addLongEntry)
        }
        return result
    }


    /**
     * Set metadata value with given tag and value.
     */
    private fun <T> setEntry(tag: Long, value: T, updateFunc: (Long, Long, T) -> Boolean, addFunc: (Long, Long, T) -> Boolean): Boolean = synchronized(this) {
        if (!this.isValid)
            return false
        // This updates the entry when the tag already exists and adds it otherwise, so one call
        // covers both cases. The lookup and the write happen under the same lock, so no other
        // thread can add the tag in between.
        return if (NativeCameraMetadata.findEntry(this._address, tag, null, null)) {
            // update value
            updateFunc(this._address, tag, value)
        } else {
            // add value
            addFunc(this._address, tag, value)
        }
    }


    /**
     * Set single byte to vendor tag.
     */
    fun setVendorTag(name: String, value: Byte): Boolean = this.setVendorTag(name, byteArrayOf(value))


    /**
     * Set single byte array to vendor tag.
     */
    fun setVendorTag(name: String, value: ByteArray): Boolean = synchronized(this) {
        // Empty arrays, read-only objects and invalid objects are refused. Objects that link to a
        // buffer created elsewhere are read-only by default, so this rejects them unless they were
        // constructed with isReadOnly = false.
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        // Only names registered through defineVendorTag(name, type) are found here. The type given
        // at registration is not checked against the array type being written.
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null)
            // contains() takes the instance lock again while it is already held, which the
            // reentrant monitor allows in the same thread.
            return if (this.contains(tag))
                updateByteEntry(this._address, tag, value)
            else
                addByteEntry(this._address, tag, value)
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Set single double to vendor tag.
     */
    fun setVendorTag(name: String, value: Double): Boolean = this.setVendorTag(name, doubleArrayOf(value))


    /**
     * Set single double array to vendor tag.
     */
    fun setVendorTag(name: String, value: DoubleArray): Boolean = synchronized(this) {
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null)
            return if (this.contains(tag))
                updateDoubleEntry(this._address, tag, value)
            else
                addDoubleEntry(this._address, tag, value)
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Set single float to vendor tag.
     */
    fun setVendorTag(name: String, value: Float): Boolean = this.setVendorTag(name, floatArrayOf(value))


    /**
     * Set single float array to vendor tag.
     */
    fun setVendorTag(name: String, value: FloatArray): Boolean = synchronized(this) {
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null)
            return if (this.contains(tag))
                updateFloatEntry(this._address, tag, value)
            else
                addFloatEntry(this._address, tag, value)
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Set single integer to vendor tag.
     */
    fun setVendorTag(name: String, value: Int): Boolean = this.setVendorTag(name, intArrayOf(value))


    /**
     * Set single integer array to vendor tag.
     */
    fun setVendorTag(name: String, value: IntArray): Boolean = synchronized(this) {
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null)
            return if (this.contains(tag))
                updateIntEntry(this._address, tag, value)
            else
                addIntEntry(this._address, tag, value)
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Set single 64-bit integer to vendor tag.
     */
    fun setVendorTag(name: String, value: Long): Boolean = this.setVendorTag(name, longArrayOf(value))


    /**
     * Set single 64-bit integer array to vendor tag.
     */
    fun setVendorTag(name: String, value: LongArray): Boolean = synchronized(this) {
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null)
            return if (this.contains(tag))
                updateLongEntry(this._address, tag, value)
            else
                addLongEntry(this._address, tag, value)
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Set single rational to vendor tag.
     */
    fun setVendorTag(name: String, value: Rational): Boolean = this.setVendorTag(name, arrayOf<Rational>(value))


    /**
     * Set single rational array to vendor tag.
     */
    fun setVendorTag(name: String, value: Array<Rational>): Boolean = synchronized(this) {
        if (value.size == 0 || this.isReadOnly || !this.isValid)
            return false
        val tag = synchronized(definedVendorTags) { definedVendorTags[name] }
        if (tag != null) {
            // Rationals are flattened into numerator and denominator pairs, the same layout that
            // getEntry reads back. For example, [1/2, 3/4] becomes [1, 2, 3, 4].
            val rationalArr = IntArray(value.size * 2)
            var i = 0
            for (rational in value) {
                rationalArr[i++] = rational.numerator
                rationalArr[i++] = rational.denominator
            }
            return if (this.contains(tag))
                updateRationalEntry(this._address, tag, rationalArr)
            else
                addRationalEntry(this._address, tag, rationalArr)
        }
        Log.e(TAG, "setVendorTag() - Unknown tag: ${name}")
        return false
    }


    /**
     * Validate whether structure of metadata is fine or not.
     *
     * @return Whether metadata structure is valid or not.
     */
    fun validateStructure(): Boolean = synchronized(this) {
        // Invalid objects report false without calling native code.
        if (this.isValid)
            return NativeCameraMetadata.validateStructure(this@NativeCameraMetadata._address)
        return false
    }


    /**
     * Write metadata to parcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int): Unit = synchronized(this) {
        // The write order must match the Parcel constructor, which reads entry count, data count
        // and then, only for a positive entry count, the packet.
        if (dest == null)
            return
        if (!this.isValid) {
            // no data
            dest.writeInt(0)
            dest.writeInt(0)
            return
        }
        val address = this._address
        val entryCount = NativeCameraMetadata.getEntryCount(address)
        val dataCount = NativeCameraMetadata.getDataCount(address)
        val packet = NativeCameraMetadata.serialize(address)
        // An empty or unserializable metadata is written as the same 0,0 header as an invalid one.
        // For example, a valid object with no entries arrives on the other side as an invalid
        // object with address 0.
        if (packet == null || entryCount <= 0) {
            // failed to get packet
            dest.writeInt(0)
            dest.writeInt(0)
            return
        }

        // write data
        dest.writeInt(entryCount)
        dest.writeInt(dataCount)
        dest.writeByteArray(packet)
    }


    // Describe contents.
    override fun describeContents() = 0
}
