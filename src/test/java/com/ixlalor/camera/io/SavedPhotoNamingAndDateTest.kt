package com.ixlalor.camera.io

import com.ixlalor.camera.media.tryExtractBurstGroupId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rules the saved photos rest on: the burst group of a saved file name (the thumbnail shows the
 * burst's cover) and the capture time written into a DNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SavedPhotoNamingAndDateTest {

    @Test
    fun burstGroupOfSavedFileNames() {
        // The burst group is the name before the "_NNN" index. "IMG_20200101_120000_001.jpg" gives
        // "IMG_20200101_120000".
        assertEquals("IMG_20200101_120000", "IMG_20200101_120000_001.jpg".tryExtractBurstGroupId())
        // a renamed duplicate stays in its burst
        assertEquals("IMG_20200101_120000", "IMG_20200101_120000_012__01.jpg".tryExtractBurstGroupId())
        // single photos and their renamed duplicates are in no burst
        assertNull("IMG_20200101_120000.jpg".tryExtractBurstGroupId())
        // "__01" marks a renamed duplicate, not a burst index, so it alone puts a photo in no
        // burst.
        assertNull("IMG_20200101_120000__01.jpg".tryExtractBurstGroupId())
        assertNull("VID_20200101_120000.mp4".tryExtractBurstGroupId())
    }

    @Test
    fun captureTimeWrittenIntoDngDateEntries() {
        val dng = createTiff(ByteOrder.LITTLE_ENDIAN)
        // Milliseconds since the epoch. The expected text below formats it in the default time
        // zone.
        val time = 1_577_880_000_000L
        assertTrue(OPCameraExifInterface.writeDateTimeForDNG(dng, time))
        // "yyyy:MM:dd HH:mm:ss" is 19 ASCII characters. The entries' count of 20 leaves room for a
        // terminating NUL.
        val expected = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(time)).toByteArray(Charsets.US_ASCII)
        assertArrayEquals(expected, dng.copyOfRange(DATE_TIME_OFFSET, DATE_TIME_OFFSET + 19))
        // The 20th byte of the value must be the NUL.
        assertEquals(0.toByte(), dng[DATE_TIME_OFFSET + 19])
        assertArrayEquals(expected, dng.copyOfRange(DATE_TIME_ORIGINAL_OFFSET, DATE_TIME_ORIGINAL_OFFSET + 19))
    }

    @Test
    fun dataWhichIsNotTiffIsLeftAlone() {
        // 0x55 bytes carry no "II" or "MM" byte order mark, so the data must be refused and left
        // unchanged.
        val data = ByteArray(64) { 0x55.toByte() }
        assertFalse(OPCameraExifInterface.writeDateTimeForDNG(data, 0L))
        assertTrue(data.all { it == 0x55.toByte() })
    }


    // IFD0 with DateTime and the EXIF pointer, EXIF IFD with DateTimeOriginal, both values blank.
    private fun createTiff(order: ByteOrder): ByteArray {
        val buffer = ByteBuffer.allocate(128).order(order)
        // Header: the byte order mark, the TIFF magic 42, and IFD0 at offset 8.
        buffer.putShort(0, (if (order == ByteOrder.LITTLE_ENDIAN) 0x4949 else 0x4D4D).toShort())
        buffer.putShort(2, 42.toShort())
        buffer.putInt(4, 8)
        // IFD0 at 8: 2 entries
        buffer.putShort(8, 2.toShort())
        // IFD0 takes 2 + 2 × 12 bytes from 8, ending at 34. DateTime is ASCII (type 2), 20 bytes
        // at 60.
        putEntry(buffer, 10, 0x0132, 2, 20, DATE_TIME_OFFSET)
        // The EXIF IFD pointer is a LONG (type 4) holding the offset 40.
        putEntry(buffer, 22, 0x8769, 4, 1, EXIF_IFD_OFFSET)
        // A next IFD offset of 0 ends the IFD chain.
        buffer.putInt(34, 0)
        // EXIF IFD: 1 entry
        buffer.putShort(EXIF_IFD_OFFSET, 1.toShort())
        // DateTimeOriginal is 20 ASCII bytes at 90, ending at 110, inside the 128 byte buffer.
        putEntry(buffer, EXIF_IFD_OFFSET + 2, 0x9003, 2, 20, DATE_TIME_ORIGINAL_OFFSET)
        return buffer.array()
    }

    /**
     * One 12-byte IFD entry: tag, type, count, then the value or its offset.
     */
    private fun putEntry(buffer: ByteBuffer, offset: Int, id: Int, type: Int, count: Int, value: Int) {
        buffer.putShort(offset, id.toShort())
        buffer.putShort(offset + 2, type.toShort())
        buffer.putInt(offset + 4, count)
        buffer.putInt(offset + 8, value)
    }

    private companion object {
        /**
         * EXIF IFD from 40 to 54, DateTime value from 60 to 80, DateTimeOriginal from 90 to 110.
         * The regions never overlap.
         */
        const val EXIF_IFD_OFFSET = 40
        const val DATE_TIME_OFFSET = 60
        const val DATE_TIME_ORIGINAL_OFFSET = 90
    }
}
