/*
 * Re-saves a processed picture over an existing photo that is addressed either by a content URI or
 * by a file path. onGenerateFileForWritingData locks the content URI through FileManager, reads
 * the old image only to keep its XMP metadata, and gives the target file and URI to the base
 * writer. onImageEncoded then puts that XMP block into the new encoding, and onInsertExif adjusts
 * the color space and timestamp tags. onUpdateMediaStore updates a separate fast-capture provider
 * when Device.isSupportedOS1() is true, deletes a cache copy and releases the lock, so the lock
 * handle and xmpMetadata carry state from the first callback to the last.
 */
package com.ixlalor.camera.io

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.ImageFormat
import android.net.Uri
import android.provider.MediaStore
import com.adobe.xmp.XMPMeta
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.media.EncodedImage
import com.ixlalor.media.ExifInterface
import com.ixlalor.media.ImageUtils
import com.ixlalor.media.XMPContainer
import com.ixlalor.util.asInputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saving task for processed picture.
 */
class ProcessedPictureSavingTask(onePlusCameraApp: OnePlusCameraApp, private val fileManager: FileManager, storage: Storage,
                                 picture: Image, private val targetFilePath: String, private val targetContentUri: Uri?, private val captureTime: Long?,
                                 summary: CaptureSummary?)
    : PhotoSavingTask(onePlusCameraApp, storage, null, null, picture, summary) {
    // Companion objects
    companion object
    {
        // Content URI of the fast-capture table that onUpdateMediaStore updates; the middle part
        // of its authority is built at runtime from 14 character codes.
        val FAST_CAPTURE_URI_ALLIES1 = "content://com." + String(CharArray(14) { i ->
            when (i) {
                0, 3 -> 111
                1, 2 -> 112
                4 -> 46
                5 -> 103
                6 -> 97
                7, 8 -> 108
                9 -> 101
                10 -> 114
                11 -> 121
                12 -> 51
                13 -> 100
                else -> 0
            }.toChar()
        }) + ".open.provider/fast_captures"

    }

    // Private members
    @AccessOnWorkerThread
    private var contentUriLockHandle: Handle = Handle.INVALID
    /**
     * Set in onGenerateFileForWritingData from the photo being replaced and read back in
     * onImageEncoded, so the new encoding keeps the old XMP block; it stays null when nothing was
     * copied.
     */
    @AccessOnWorkerThread
    private var xmpMetadata: XMPMeta? = null


    // Override of PhotoSavingTask
    @ThreadSafe
    override val isTemporaryMedia = false
    // Callback for copying captured image.
    @AccessOnDependencyThread
    override fun <T> onCopySavingImage(image: T): T =
            if (image is Image)
                /**
                 * Image copies share ownership of the same picture instead of duplicating pixels;
                 * any other type is returned unchanged, and the cast back to T is unchecked.
                 */
                image.shareOwnership() as T
            else
                image
    // Callback before writing data to storage
    @AccessOnWorkerThread
    @Throws(InterruptedException::class)
    override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean {
        // check content URI
        val targetContentUri = this.targetContentUri
        // A content URI takes precedence; the plain file path is used only when no URI was given.
        if (targetContentUri != null) {
            // lock
            this.contentUriLockHandle = this.fileManager.lockContentUri(targetContentUri, 5 * 1000);
            if (this.contentUriLockHandle.isInvalid) {
                Log.e(TAG, "onGenerateFileForWritingData() - Failed to lock $targetContentUri")
                return false;
            }
            // Device = os plus1
            if (Device.isSupportedOS1()){
                // get content resolver
                val contentResolver = this.onePlusCameraApp.context.contentResolver ?: return true
                // On this branch the MediaStore row is not marked pending before the old image is
                // read.
                try {
                    // open target file
                    contentResolver.openInputStream(targetContentUri)?.use { inputStream ->
                        // parse image to get metadata only
                        val originalImage = ImageUtils.parseImage(inputStream)
                        // copy XMP metadata
                        if (originalImage is XMPContainer) {
                            this.xmpMetadata = (originalImage as XMPContainer).xmpMeta
                            if (this.xmpMetadata != null) {
                                Log.v(TAG, "onGenerateFileForWritingData() - XMP metadata copied from content uri")
                            }
                        }
                        // done
                        fileRef.set(File(targetFilePath))
                        // Setting both refs lets the base writer get the file path as well as the
                        // URI to write through.
                        pendingContentUriRef.set(targetContentUri)
                    } ?: return true
                } catch (ex: Throwable) {
                    // Any failure while reading the old image releases the lock and fails the
                    // task.
                    this.contentUriLockHandle = this.contentUriLockHandle.close()
                    return false
                }
            }
            // Device = others
            else{
                // get content resolver
                val contentResolver = this.onePlusCameraApp.context.contentResolver ?: return true

                // mark as pending
                val contentValues = ContentValues().apply {
                    // IS_PENDING = 1 hides the item from other MediaStore clients while it is
                    // being rewritten.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // When no row is updated, the lock is released and true is returned with neither
                // ref set.
                if (contentResolver.update(targetContentUri, contentValues, null, null) <= 0){
                    this.contentUriLockHandle = this.contentUriLockHandle.close()
                    return true
                }
                try {
                    // open target file
                    contentResolver.openInputStream(targetContentUri)?.use { inputStream ->
                        // parse image to get metadata only
                        val originalImage = ImageUtils.parseImage(inputStream)
                        // copy XMP metadata
                        if (originalImage is XMPContainer) {
                            this.xmpMetadata = (originalImage as XMPContainer).xmpMeta
                            if (this.xmpMetadata != null) {
                                Log.v(TAG, "onGenerateFileForWritingData() - XMP metadata copied from content uri")
                            }
                        }
                        // done
                        fileRef.set(File(targetFilePath))
                        pendingContentUriRef.set(targetContentUri)
                    } ?: return true
                } catch (ex: Throwable) {
                    // cancel pending editing operation
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    // IS_PENDING is set back to 0 before the lock is released, so a failed read
                    // doesn't leave the row hidden.
                    contentResolver.update(targetContentUri, contentValues, null, null)
                    this.contentUriLockHandle = this.contentUriLockHandle.close()
                    return false
                }
            }
        }
        else {
            // prepare file
            val targetFile = File(this.targetFilePath)
            // The file-path branch needs an existing regular file, because its XMP is read before
            // the file is overwritten.
            if (!targetFile.exists()) {
                Log.e(TAG, "onGenerateFileForWritingData() - Original file '$targetFile' has been deleted")
                return false
            } else if (targetFile.isDirectory) {
                Log.e(TAG, "onGenerateFileForWritingData() - '$targetFile' is a directory")
                return false
            }

            // parse image to get metadata only
            val originalImage = ImageUtils.parseImage(this.targetFilePath)

            // copy XMP metadata
            if (originalImage is XMPContainer) {
                this.xmpMetadata = (originalImage as XMPContainer).xmpMeta
                if (this.xmpMetadata != null) {
                    Log.v(TAG, "onGenerateFileForWritingData() - XMP metadata copied")
                }
            }

            // done
            fileRef.set(targetFile)
        }
        // The content-URI branches also end here after a successful read.
        return true
    }
    // Called after image has been encoded.
    @AccessOnWorkerThread
    override fun onImageEncoded(image: EncodedImage) {
        // replace XMP metadata
        if (image is XMPContainer) {
            // The copied block may be null, either because the original had none or because it
            // wasn't parsed as an XMPContainer; it is still passed to replaceXMPMeta.
            val xmpMetadata = this.xmpMetadata
            Log.v(TAG, "onImageEncoded() - Replace XMP metadata")
            (image as XMPContainer).replaceXMPMeta(xmpMetadata)
        }
    }
    // called on inserting Exif
    @AccessOnWorkerThread
    @Throws(IOException::class)
    override fun onInsertExif(imageFormat: Int, exif: ExifInterface) {
        // call super
        super.onInsertExif(imageFormat, exif)

        // check platform
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            // check picture
            val picture = this.image as? Image
            // Runs only on SM8250 or later platforms and only for JPEG pictures.
            if (picture != null && picture.format == ImageFormat.JPEG) {
                // read JPEG color space
                val colorSpace = picture.planes.get(0).buffer.asInputStream().use { inputStream ->
                    ExifInterface(inputStream).getAttributeInt("ColorSpace", 65535)
                }
                // Reading the EXIF through the stream moves the buffer position, so the buffer is
                // rewound for whatever reads the picture next.
                picture.planes.get(0).buffer.rewind()

                // check color space (65535 = uncalibrated)
                if (colorSpace == 65535) {
                    Log.v(TAG, "onInsertExif() - Update color space to sRGB")
                    // getAttributeInt falls back to 65535, so a JPEG with no ColorSpace tag gets
                    // "1" (sRGB) just like an uncalibrated one.
                    exif.setAttribute("ColorSpace", "1")
                }
            }
        }
        val captureSummary = this.captureSummary
        // Comparing with true also skips this when the summary or its value is null.
        if(captureSummary?.get(RawPictureCamera.SUMMARY_IS_ACTIVE) == true){
            // remove milliseconds
            Log.v(TAG, "onInsertExif() - Remove milliseconds")
            this.captureTime?.let { captureTime ->
                val timeString = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(captureTime))
                exif.setAttribute("DateTime", timeString)
                exif.setAttribute("DateTimeDigitized", timeString)
                exif.setAttribute("DateTimeOriginal", timeString)
            }
            // The sub-second tags are set to null even when captureTime is null and the DateTime
            // tags above were left untouched.
            exif.setAttribute("SubSecTime", null as String?)
            exif.setAttribute("SubSecTimeDigitized", null as String?)
            exif.setAttribute("SubSecTimeOriginal", null as String?)

        }

    }
    // called on updating MediaStore
    @AccessOnWorkerThread
    override fun onPrepareMediaStoreContentValues(contentValues: ContentValues) {
        // call super
        super.onPrepareMediaStoreContentValues(contentValues)

        if (!Device.isSupportedOS1())
            return
        // This runs after super, so it overrides any orientation the base put in, and only on OS1
        // devices.
        contentValues.put(MediaStore.Images.Media.ORIENTATION, 0)
    }
    // Called before writing data to storage
    @AccessOnWorkerThread
    @Throws(IOException::class)
    override fun onWriteData(file: File?, pendingContentUri: Uri?): Boolean =
            super.onWriteData(file, pendingContentUri).also { result ->
                if (!result)
                    // On failure the lock is released here; on success it is kept until
                    // onUpdateMediaStore closes it.
                    this.contentUriLockHandle = this.contentUriLockHandle.close()
            }
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean{
        // The base update runs first and its result is returned unchanged; fast-capture problems
        // below are only logged.
        var result = super.onUpdateMediaStore(file, pendingContentUri, resultRef)

        // A file and a pending content URI are both needed, because the row is matched by the
        // URI's id and given the file's path.
        if (Device.isSupportedOS1() &&  file != null && pendingContentUri != null) {
            var ret:Int = 0;
            var delRet:Boolean = false
            try {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DATA, file.absolutePath)
                }
                // The media_id filter comes from the last path segment of the URI, so a URI ending
                // in /42 updates rows where media_id=42, setting their DATA column to the saved
                // file's absolute path.
                ret = onePlusCameraApp.context.contentResolver.update(
                        Uri.parse(FAST_CAPTURE_URI_ALLIES1),
                        contentValues,
                        "media_id=${ContentUris.parseId(pendingContentUri)}",
                        null
                )
            } catch (ex: Throwable) {
                Log.e(TAG, "onUpdateMediaStore() - Failed to update fast capture database ex: $ex")
            }
            // delete cache file
            val cachePath = onePlusCameraApp.context.cacheDir.path + "/" + file.name
            val cacheFile = File(cachePath)
            if (cacheFile.exists()) {
                delRet = cacheFile.delete()
            }
            Log.w(TAG, "onUpdateMediaStore() - Update fast capture database ret: $ret"+", delete ret: $delRet"+" , cache path name: $cachePath")
        }

        // The content-URI lock is released whatever the result; close() gives back the handle
        // stored in the field, and this is the same for the file-path case.
        this.contentUriLockHandle = this.contentUriLockHandle.close()
        return result

    }

}
