/*
 * Checks that FileCache and MemoryLruCache drop the least recently used entry once a new one would
 * exceed their byte capacity. Every test fills a cache with 100-byte entries against a limit of
 * 150 or 250, so a third entry, or a second one under 150, forces an eviction. The file cache
 * tests also show that an entry held open through access() cannot be removed, and that entries
 * survive a reopening of the same directory.
 */
package com.ixlalor.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Least recently used entries leave the caches first when they are full.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CacheEvictionTest {

    /**
     * A fresh folder for each test means every cache directory starts empty.
     */
    @get:Rule
    val folder = TemporaryFolder()


    // Create source file with given size.
    private fun sourceFile(name: String, size: Int): File =
        folder.newFile(name).also { it.writeBytes(ByteArray(size) { 1 }) }


    @Test
    fun fileCacheEvictsLeastRecentlyUsedFile() {
        val cache = FileCache<String>(File(folder.root, "cache"), 250)
        assertTrue(cache.add("a", sourceFile("a", 100), false))
        assertTrue(cache.add("b", sourceFile("b", 100), false))
        // using "a" makes "b" the least recently used
        cache.access("a")!!.close()
        // Three files need 300 bytes against a limit of 250, so one 100-byte file must go, and "b"
        // is the least recently used.
        assertTrue(cache.add("c", sourceFile("c", 100), true))

        assertTrue("a" in cache)
        assertFalse("b" in cache)
        assertTrue("c" in cache)
        // a file larger than the capacity is refused
        assertFalse(cache.add("d", sourceFile("d", 300), false))
    }


    @Test
    fun fileCacheKeepsFileInUse() {
        val cache = FileCache<String>(File(folder.root, "cache"), 150)
        assertTrue(cache.add("a", sourceFile("a", 100), false))
        val access = cache.access("a")!!
        // no room without removing "a", which is in use
        assertFalse(cache.add("b", sourceFile("b", 100), false))
        access.close()
        // The source is named "b2" because the temporary folder already holds a file "b" and
        // newFile refuses duplicates; now that "a" is released, it can be evicted to make room.
        assertTrue(cache.add("b", sourceFile("b2", 100), false))
        assertFalse("a" in cache)
    }


    @Test
    fun fileCacheKeepsItsFilesOverRestarts() {
        val directory = File(folder.root, "cache")
        val cache = FileCache<String>(directory, 250)
        assertTrue(cache.add("a", sourceFile("a", 100), false))
        assertTrue(cache.add("b", sourceFile("b", 100), false))
        // the order of use is written to the cache's state on every 32nd change
        repeat(16) { for (key in listOf("a", "b")) cache.access(key)!!.close() }
        // This instance is dropped unused, so the entries must survive two reopenings of the
        // directory.
        FileCache<String>(directory, 250)
        val restarted = FileCache<String>(directory, 250)

        assertTrue("a" in restarted)
        assertTrue("b" in restarted)
    }


    @Test
    fun memoryLruCacheEvictsLeastRecentlyUsedValue() {
        val removed = ArrayList<String>()
        // Sizing by array length makes each entry 100 bytes, so a limit of 250 holds two.
        val cache = object : MemoryLruCache<String, ByteArray>(250) {
            override fun getSizeInBytes(entry: Any?, value: ByteArray): Long = value.size.toLong()
        }
        cache.addCallback(object : MemoryCache.Callback<String, ByteArray> {
            override fun onEntryAdded(cache: MemoryCache<String, ByteArray>, key: String, value: ByteArray) {}
            override fun onEntryRemoved(cache: MemoryCache<String, ByteArray>, key: String, value: ByteArray) {
                removed.add(key)
            }
        })
        cache.add("a", ByteArray(100))
        cache.add("b", ByteArray(100))
        // get() makes "a" recently used, peek() does not change the order
        cache.get("a", null, 0)
        cache.peek("b")
        cache.add("c", ByteArray(100))

        // Only "b" leaves, because 300 bytes exceeded 250 and "a" had just been read.
        assertEquals(listOf("b"), removed)
        assertNull(cache.peek("b"))
        assertEquals(100, cache.peek("a")!!.size)
    }
}
