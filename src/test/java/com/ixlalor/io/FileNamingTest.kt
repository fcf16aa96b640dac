/*
 * Checks how the app's path helpers join directories and names, strip a name down to its base or
 * extension, derive a burst group id from a burst shot's path, and spot RAW files. Each test
 * passes fixed path strings and compares the results with literal expectations; no file is touched
 * and no state is shared between tests.
 */
package com.ixlalor.io

import com.ixlalor.gallery2.media.tryExtractBurstGroupId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Names of saved media files: paths, base names of burst shots and RAW files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileNamingTest {

    @Test
    fun burstShotsShareGroupIdOfTheirBaseName() {
        val path = Path.combine("/storage/emulated/0", "DCIM/Camera/", "IMG_20170101_123456_001.jpg")
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_20170101_123456_001.jpg", path)
        assertEquals("IMG_20170101_123456_001", Path.getFileNameWithoutExtension(path))
        // The group id is the full path with the trailing _001 sequence and the extension dropped,
        // so shot 002 of the same second maps to the same id.
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_20170101_123456", path.tryExtractBurstGroupId())
        assertEquals(path.tryExtractBurstGroupId(), Path.combine("/storage/emulated/0/DCIM/Camera", "IMG_20170101_123456_002.jpg").tryExtractBurstGroupId())
        // a single shot has no burst group
        assertNull("/sdcard/DCIM/Camera/IMG_20170101_123456.jpg".tryExtractBurstGroupId())
    }


    @Test
    fun fileNameAndExtension() {
        assertEquals("VID_1.mp4", Path.getFileName("/sdcard/DCIM/Camera/VID_1.mp4"))
        assertEquals("VID_1.mp4", Path.getFileName("VID_1.mp4"))
        // Only the last extension is removed, and a dot-file such as .nomedia keeps its whole
        // name.
        assertEquals("archive.tar", Path.getFileNameWithoutExtension("/a/archive.tar.gz"))
        assertEquals(".nomedia", Path.getFileNameWithoutExtension("/a/.nomedia"))
        // A leading slash on the second part does not make it absolute: combine joins it as a
        // relative piece, giving a/b rather than /b.
        assertEquals("a/b", Path.combine("a", "/b"))
    }


    @Test
    fun rawFilesAreDng() {
        assertTrue(FileUtils.isRawFilePath("/sdcard/DCIM/Camera/IMG_1.DNG"))
        assertFalse(FileUtils.isRawFilePath("/sdcard/DCIM/Camera/IMG_1.jpg"))
        assertFalse(FileUtils.isRawFilePath(null))
    }
}
