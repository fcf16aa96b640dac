package com.ixlalor.camera.io

import com.ixlalor.base.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * EXIF helpers for the photos the camera saves.
 */
object OPCameraExifInterface {

    // Constants.
    private const val TAG = "OPCameraExifInterface"
    /**
     * Bytes of an EXIF date time value: the 19 characters of "yyyy:MM:dd HH:mm:ss" plus a
     * terminating NUL, 19 + 1 = 20.
     */
    private const val DATE_TIME_LENGTH = 20
    private const val ENTRY_ID_DATE_TIME = 0x0132
    private const val ENTRY_ID_DATE_TIME_ORIGINAL = 0x9003
    private const val ENTRY_ID_DATE_TIME_DIGITIZED = 0x9004
    private const val ENTRY_ID_EXIF_IFD_POINTER = 0x8769
    /**
     * TIFF field type of a NUL-terminated ASCII string.
     */
    private const val ENTRY_TYPE_ASCII = 2


    /**
     * Write date time into the date time entries (DateTime, and DateTimeOriginal and
     * DateTimeDigitized of EXIF IFD) of DNG data in place. Entries which DNG data doesn't contain
     * are not added.
     * @param dngData DNG data.
     * @param time Date time in milliseconds.
     * @return True if at least one entry is written.
     */
    fun writeDateTimeForDNG(dngData: ByteArray, time: Long): Boolean {
        // check header
        val data = ByteBuffer.wrap(dngData)
        // The 8-byte TIFF header holds the byte order (2 bytes), the magic number (2 bytes) and
        // the offset of the first IFD (4 bytes). All of it is read below.
        if (dngData.size < 8) {
            Log.e(TAG, "writeDateTimeForDNG() - Not enough data")
            return false
        }
        // Both byte-order marks are made of two equal bytes, so they read the same in the buffer's
        // default big-endian order before the order is set.
        when (data.getShort(0).toInt()) {
            0x4949 -> data.order(ByteOrder.LITTLE_ENDIAN)
            0x4D4D -> data.order(ByteOrder.BIG_ENDIAN)
            else -> {
                Log.e(TAG, "writeDateTimeForDNG() - Invalid byte order")
                return false
            }
        }

        // write entries
        val dateTime = (SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(time)) + '\u0000').toByteArray(Charsets.US_ASCII)
        var isWritten = false
        var exifIfdOffset = -1
        // Only the first IFD, whose offset is at byte 4, is walked. The pointer to a next IFD is
        // not followed.
        forEachEntry(data, data.getInt(4)) { id, type, count, entryOffset ->
            when (id) {
                // The write comes before "|| isWritten" so it is not short-circuited once an
                // earlier entry has been written.
                ENTRY_ID_DATE_TIME -> isWritten = writeDateTime(data, type, count, entryOffset, dateTime) || isWritten
                // The EXIF IFD pointer holds its offset directly in the 4-byte value field, at
                // entry offset + 8.
                ENTRY_ID_EXIF_IFD_POINTER -> exifIfdOffset = data.getInt(entryOffset + 8)
            }
        }
        // -1 means the first IFD had no EXIF IFD pointer.
        if (exifIfdOffset > 0) {
            forEachEntry(data, exifIfdOffset) { id, type, count, entryOffset ->
                if (id == ENTRY_ID_DATE_TIME_ORIGINAL || id == ENTRY_ID_DATE_TIME_DIGITIZED)
                    isWritten = writeDateTime(data, type, count, entryOffset, dateTime) || isWritten
            }
        }
        if (!isWritten)
            Log.w(TAG, "writeDateTimeForDNG() - No date time entry in DNG")
        return isWritten
    }


    // Call action for each entry (ID, type, count, offset of entry) of IFD at given offset.
    private inline fun forEachEntry(data: ByteBuffer, ifdOffset: Int, action: (Int, Int, Int, Int) -> Unit) {
        // Offsets inside the 8-byte header, negative offsets, or offsets where the 2-byte entry
        // count does not fit are treated as an empty IFD.
        if (ifdOffset < 8 || ifdOffset + 2 > data.limit())
            return
        // The entry count is an unsigned 16-bit value, so 0xFFFF reads as 65535, not -1.
        val count = data.getShort(ifdOffset).toInt() and 0xFFFF
        for (i in 0 until count) {
            // Each entry is 12 bytes: ID (2), type (2), count (4), value or offset (4). For
            // example, entry 3 of an IFD at 100 starts at 100 + 2 + 36 = 138.
            val entryOffset = ifdOffset + 2 + i * 12
            // A truncated entry ends the walk. Entries before it have already been handled.
            if (entryOffset + 12 > data.limit())
                break
            // ID and type are unsigned 16-bit. Count is passed as read, as a signed 32-bit int.
            action(data.getShort(entryOffset).toInt() and 0xFFFF, data.getShort(entryOffset + 2).toInt() and 0xFFFF, data.getInt(entryOffset + 4), entryOffset)
        }
    }


    // Write date time to value of given entry.
    private fun writeDateTime(data: ByteBuffer, type: Int, count: Int, entryOffset: Int, dateTime: ByteArray): Boolean {
        // Only a 20-byte ASCII value is overwritten, so a different date format or length in the
        // file is left untouched.
        if (type != ENTRY_TYPE_ASCII || count != DATE_TIME_LENGTH)
            return false
        // A 20-byte value does not fit in the 4-byte value field, so the field holds the offset of
        // the string.
        val valueOffset = data.getInt(entryOffset + 8)
        // The string must lie within the buffer. Otherwise the entry is skipped rather than
        // written partly.
        if (valueOffset < 0 || valueOffset + DATE_TIME_LENGTH > data.limit())
            return false
        for (i in dateTime.indices)
            data.put(valueOffset + i, dateTime[i])
        return true
    }
}
