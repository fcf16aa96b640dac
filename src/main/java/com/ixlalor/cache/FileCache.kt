package com.ixlalor.cache

import android.content.Context
import com.ixlalor.base.Log
import com.ixlalor.io.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Cache file by key.
 *
 * @param TKey Type of key.
 */
class FileCache<TKey : Serializable> {

    /**
     * File access.
     */
    inner class FileAccess(val key: TKey, val file: File): AutoCloseable {

        // Private fields.
        @Volatile private var isClosed: Boolean = false

        // Close the access.
        override fun close() {
            // Makes close() idempotent so the reference count is decremented only once per access.
            synchronized(this) {
                if (this.isClosed)
                    return
                this.isClosed = true
            }
            this@FileCache.completeAccess(this)
        }
    }

    // Cache entry.
    private inner class CacheEntry(val key: TKey, var file: File) {

        @Volatile var isValid: Boolean = true
        @Volatile var nextEntry: CacheEntry? = null
        @Volatile var prevEntry: CacheEntry? = null
        @Volatile var referenceCount: Int = 0
        @Volatile var size: Long = this.file.length()
    }


    companion object {

        // Private fields.
        private var stateFileName = "__state__"
        private val TAG = FileCache::class.java.simpleName
    }


    /**
     * Initialize new FileCache instance.
     *
     * @param directory Directory to store all cache files.
     * @param capacity Capacity.
     */
    constructor(directory: File, capacity: Long) {
        // set properties
        this.directory = directory
        this.capacity = capacity
        // setup directory
        if (!directory.mkdirs())
            Log.e(TAG, "Failed to create directory ${directory.absolutePath}")
        // setup existing entries
        try {
            FileInputStream(File(directory, stateFileName)).use { fileStream ->
                ObjectInputStream(fileStream).use { objStream ->
                    val entryCount = objStream.readInt()
                    for (i in 0 until entryCount) {
                        // read entry
                        val key = objStream.readObject() as TKey
                        val file = File(objStream.readUTF())
                        // Entries whose file is missing or empty are dropped, and the later sweep
                        // deletes anything in the directory not referenced by a kept entry.
                        if (!file.exists() || file.length() <= 0)
                            continue
                        // create entry
                        val entry = CacheEntry(key, file)
                        // put() replaces any earlier entry for a key that appears twice; the else
                        // branch puts the first entry back, so the first occurrence in the state
                        // file wins and the duplicate is neither linked nor counted in size.
                        val pastEntry = this.entryTable.put(key, entry)
                        if (pastEntry == null) {
                            if (this.entryListHead == null)
                                this.entryListHead = entry
                            // Appends to the tail so the list keeps the saved order, head first;
                            // touch() writes entries head to tail, so the most recently used key
                            // comes back at the head.
                            entry.prevEntry = this.entryListTail
                            this.entryListTail?.nextEntry = entry
                            this.entryListTail = entry
                            this.size += entry.size
                        }
                        else
                            this.entryTable[key] = pastEntry
                    }
                }
            }
        }
        catch (ex: Throwable) {
            Log.e(TAG, "Failed to setup entries", ex)
        }
        Log.d(TAG, "Setup ${this.entryTable.size} entries")
        // clear extra files
        try {
            // Files are matched by absolute path, so stored paths must resolve to the same
            // absolute form as directory.listFiles() returns for them to survive the sweep.
            val fileTable = HashMap<String, File>()
            for (file in directory.listFiles())
                fileTable[file.absolutePath] = file
            for (entry in this.entryTable.values)
                fileTable.remove(entry.file.absolutePath)
            // The state file has no entry, so it is kept out of the sweep here.
            fileTable.remove(File(directory, stateFileName).absolutePath)
            fileTable.values.forEach {
                if (!it.delete())
                    Log.w(TAG, "Failed to delete extra file ${it.absolutePath}")
            }
        }
        catch (ex: Throwable) {
            Log.e(TAG, "Failed to clear extra files", ex)
        }
        // fix size
        this.checkSize(0)
    }


    /**
     * Initialize new FileCache instance.
     *
     * @param context Context to get cache directory.
     * @param dirName Directory name.
     * @param capacity Capacity.
     */
    constructor(context: Context, dirName: CharSequence, capacity: Long) : this(File(context.cacheDir, dirName.toString()), capacity) {}


    // Fields.
    private val entryTable = HashMap<TKey, CacheEntry>()
    private val accessEntries = HashMap<FileAccess, CacheEntry>()
    val capacity: Long
    val directory: File
    @Volatile private var entryListHead: CacheEntry? = null
    @Volatile private var entryListTail: CacheEntry? = null
    val lock = Any()
    @Volatile private var size: Long = 0
    @Volatile private var touchCount: Int = 0


    /**
     * Access cache.
     *
     * @param key Key of cache.
     *
     * @return [FileAccess] which must be disposed by [FileAccess.close] after usage.
     */
    fun access(key: TKey): FileAccess? {
        synchronized(this.lock) {
            // check existing entry
            val entry = this.entryTable[key];
            if (entry == null) {
                // A new entry starts with an empty file of size 0; its real size is only counted
                // when the last access closes.
                val file = this.createEmptyFile() ?: return null
                val nEntry = CacheEntry(key, file)
                this.entryTable[key] = nEntry
                this.touch(nEntry)
                // The count keeps checkSize() from deleting the file while the caller holds the
                // FileAccess.
                ++nEntry.referenceCount
                return FileAccess(nEntry.key, nEntry.file).also { this.accessEntries[it] = nEntry }
            }
            // pass through
            this.touch(entry)
            ++entry.referenceCount
            return FileAccess(entry.key, entry.file).also { this.accessEntries[it] = entry }
        }
    }


    /**
     * Add file to cache.
     *
     * @param key Cache key.
     * @param file File to add.
     * @param deleteOriginal True to move given file to cache, otherwise copy it.
     */
    fun add(key: TKey, file: File, deleteOriginal: Boolean): Boolean {
        // check state
        if (!file.exists()) {
            Log.e(TAG, "add() - File ${file.absolutePath} doesn't exist")
            return false
        }
        synchronized(this.lock) {
            // remove current
            if (this.entryTable[key] != null) {
                if (!this.remove(key)) {
                    Log.e(TAG, "add() - Failed to remove current entry for $key")
                    return false
                }
            }
            // check size
            val size = file.length()
            if (size <= 0)
                return false
            // Makes room before the file is placed; a file larger than capacity, or one blocked by
            // referenced entries, is rejected.
            if (!this.checkSize(size))
                return false
            // create file
            val dstFile = this.createEmptyFile(!deleteOriginal) ?: return false
            if (!(deleteOriginal && file.renameTo(dstFile))) {
                try {
                    FileInputStream(file).use { srcStream ->
                        FileOutputStream(dstFile).use { dstStream ->
                            StreamUtils.copyStream(srcStream, dstStream)
                        }
                    }
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "add() - Failed to add file by copying", ex)
                    if (dstFile.exists() && !dstFile.delete())
                        Log.e(TAG, "add() - Failed to delete temporary file ${dstFile.absolutePath}")
                    return false
                }
            }
            // delete original
            if (deleteOriginal && file.exists() && !file.delete())
                Log.w(TAG, "add() - Failed to delete original file ${file.absolutePath}")
            // create entry
            val entry = CacheEntry(key, dstFile)
            this.entryTable[key] = entry
            this.size += entry.size
            this.touch(entry)
            return true
        }
    }


    private fun checkSize(requiredSize: Long): Boolean {
        synchronized(this.lock) {
            // delete files
            var entry = this.entryListTail
            // Walks from tail to head, skipping entries still referenced; they cannot be evicted,
            // so the result may still report too little room.
            while (this.size + requiredSize > this.capacity && entry != null) {
                val pastEntry = entry.prevEntry
                if (entry.referenceCount <= 0) {
                    // If deletion fails the entry stays in the table and in size, so the loop
                    // moves on and tries older entries instead.
                    if (entry.file.exists() && !entry.file.delete())
                        Log.e(TAG, "checkSize() - Failed to delete file for entry ${entry.key}")
                    else {
                        this.size -= entry.size
                        this.removeEntry(entry)
                    }
                }
                entry = pastEntry
            }
            // return state
            return (this.size + requiredSize <= this.capacity)
        }
    }


    private fun completeAccess(access: FileAccess) {
        synchronized(this.lock) {
            // get entry
            val entry = this.accessEntries.remove(access) ?: return
            // update reference count
            --entry.referenceCount
            // update entry
            if (entry.referenceCount <= 0) {
                if (entry.isValid) {
                    // The file may have been written through a FileAccess, so size is resynced
                    // from disk only when the last reference closes; e.g. entry.size 0 and file
                    // now 500 bytes adds 500 to the cache size, then eviction runs.
                    val deltaSize = entry.file.length() - entry.size
                    entry.size += deltaSize;
                    this.size += deltaSize;
                    this.checkSize(0)
                }
                else if (entry.file.exists() && !entry.file.delete())
                    Log.w(TAG, "completeAccess() - Failed to delete file for ${entry.key}")
            }
        }
    }


    /**
     * Check whether given key exists in cache or not.
     *
     * @return True if key exists, otherwise False.
     */
    operator fun contains(key: TKey?): Boolean {
        if (key == null)
            return false
        return synchronized(this.lock) {
            this.entryTable.containsKey(key)
        }
    }


    /**
     * Create empty file.
     *
     * @return File object, or Null if failed to create file on disk.
     */
    private fun createEmptyFile(createFile: Boolean = true) : File? {
        try {
            val fileName = StringBuilder()
            while (true) {
                fileName.delete(0, fileName.length)
                // 16 characters from [0-9a-z] give 36^16 possible names; the loop retries until an
                // unused name is found.
                for (i in 1..16) {
                    val n = (Math.random() * 36).toInt()
                    if (n < 10)
                        fileName.append(('0'.toInt() + n).toChar())
                    else
                        fileName.append((('a'.toInt()) + (n - 10)).toChar())
                }
                val file = File(this.directory, fileName.toString())
                if (!file.exists()) {
                    // With createFile false only a free name is returned and nothing is created on
                    // disk.
                    if (createFile && !file.createNewFile()) {
                        Log.e(TAG, "createEmptyFile() - Failed to create file")
                        return null
                    }
                    return file
                }
            }
        }
        catch (ex: Throwable) {
            Log.e(TAG, "createEmptyFile() - Failed to create file", ex)
            return null
        }
    }


    /**
     * Remove file from cache.
     *
     * @param key Cache key.
     */
    fun remove(key: TKey?): Boolean {
        // check state
        if (key == null)
            return false
        // remove from cache
        synchronized(this.lock) {
            // find entry
            val entry = this.entryTable[key] ?: return false;
            // remove from system
            this.size -= entry.size
            this.removeEntry(entry);
            // delete file if not in use
            if (entry.referenceCount <= 0) {
                if (entry.file.exists() && !entry.file.delete())
                    Log.w(TAG, "remove() - Failed to delete file for ${entry.key}")
            }
            // touch table
            this.touch()
            // complete
            return true
        }
    }


    private fun removeEntry(entry: CacheEntry) {
        // remove from list
        if (entry == this.entryListTail)
            this.entryListTail = entry.prevEntry;
        if (entry == this.entryListHead)
            this.entryListHead = entry.nextEntry;
        entry.prevEntry?.nextEntry = entry.nextEntry
        entry.nextEntry?.prevEntry = entry.prevEntry
        // remove entry
        this.entryTable.remove(entry.key)
        // mark as invalid
        entry.isValid = false
    }


    // Make given entry active.
    private fun touch(entry: CacheEntry) {
        // check head
        if (this.entryListHead == entry)
            // The head needs no relinking; returning early here also skips the state-save counter.
            return
        // remove from original position
        entry.prevEntry?.nextEntry = entry.nextEntry
        entry.nextEntry?.prevEntry = entry.prevEntry
        if (this.entryListTail == entry)
            this.entryListTail = entry.prevEntry
        // put to list head
        entry.prevEntry = null
        // The old head links back to this entry, and the first entry is also the tail, so
        // checkSize() can walk from the tail.
        entry.nextEntry = this.entryListHead;
        this.entryListHead?.prevEntry = entry
        this.entryListHead = entry;
        if (this.entryListTail == null)
            this.entryListTail = entry
        // notify
        this.touch()
    }


    // Dump state into file.
    private fun touch() {
        ++this.touchCount
        // State is written only on every 32nd touch to limit disk writes, so up to 31 recent
        // changes can be lost if the process ends.
        if (this.touchCount < 32)
            return
        this.touchCount = 0;
        // save state
        try {
            FileOutputStream(File(this.directory, stateFileName)).use { fileStream ->
                ObjectOutputStream(fileStream).use {objStream ->
                    objStream.writeInt(this.entryTable.size)
                    var entry = this.entryListHead
                    while (entry != null) {
                        objStream.writeObject(entry.key);
                        objStream.writeUTF(entry.file.absolutePath);
                        entry = entry.nextEntry;
                    }
                }
            }
        }
        catch (ex: Throwable) {
            Log.e(TAG, "touch() - Failed to save state", ex)
        }
    }
}
