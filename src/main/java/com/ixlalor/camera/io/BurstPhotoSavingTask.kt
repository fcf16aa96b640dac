/*
 * Saves each burst photo by creating a MediaStore row instead of only writing to a plain path.
 * onGenerateFileForWritingData builds a display name from the capture time and the one-based media
 * index. findDisplayNameAndInsert then looks for an existing row with the same relative path and
 * name, renames that row with a numeric suffix, and inserts a pending row under the original name.
 * The resulting URI and name come back through Ref holders, and a matching file path is built
 * under the storage directory. When Device.isSupportedOS1() holds, photos go to a per-capture
 * Cshot/<capture time> folder, which prepareCameraDirectory creates.
 */
package com.ixlalor.camera.io

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.contentValuesOf
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.media.Image
import com.ixlalor.io.Path
import java.io.File
import java.util.Locale
import kotlin.io.use

class BurstPhotoSavingTask(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: PhotoCaptureController.CaptureHandle?, pictureId: String?, picture: Image, captureSummary: CaptureSummary?, mediaIndex: Int) :
    PhotoSavingTask(onePlusCameraApp, storage, captureHandle, pictureId, picture, captureSummary, mediaIndex) {

    @AccessOnWorkerThread
    private fun findDisplayNameAndInsert(originDisplayName: String, extension: String, uriRef: Ref<Uri>, displayNameRef: Ref<String>): Boolean {
        // This name is never changed, because on a clash the existing row is renamed instead. The
        // new photo therefore always gets the original name.
        var displayName = "$originDisplayName$extension"
        // This must match the folders used in onGenerateFileForWritingData and
        // prepareCameraDirectory. For example, capture time 1234 gives DCIM/Camera/Cshot/1234/,
        // and a missing capture handle gives folder 0.
        val relativePath: String = if (Device.isSupportedOS1()) {
            "DCIM/Camera/Cshot/${captureHandle?.captureTime ?: 0}/"
        } else {
            "DCIM/Camera/"
        }
        // On Android Q, setIncludePending makes the query see pending rows, and from R the
        // match-pending argument below does the same. This lets a half-written row with the same
        // name still be found.
        val collection = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val bundle =  Bundle().apply {
            putString("android:query-arg-sql-selection", "relative_path=? AND _display_name=?")
            putStringArray("android:query-arg-sql-selection-args", arrayOf(relativePath, displayName))
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
                this.putInt("android:query-arg-match-pending", 1)
            }
        }

        // if the photo with  relativePath and  displayName already exists,, rename the exisited one and
        // insert the new one with the originalFileDisplayName.
        onePlusCameraApp.context.contentResolver.query(
            collection, arrayOf(
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media._ID), bundle,
            null
        )?.use { cursor ->
            if (cursor.moveToNext()) {
                // Index 1 is DISPLAY_NAME and index 2 is _ID, following the projection order
                // above.
                val existedName = cursor.getString(1)
                val baseName = Path.getFileNameWithoutExtension(existedName)
                var suffixIndex = 1
                // Tries suffixes 01 to 999 for the existing row, and reaching 1000 aborts without
                // inserting anything. For example, an existing IMG_A_001.jpg becomes
                // IMG_A_001__01.jpg, or IMG_A_001__02.jpg if that file exists.
                while (suffixIndex <= 1000) {
                    if (suffixIndex == 1000) {
                        Log.e(TAG, "findDisplayNameAndInsert() - Failed to find proper file name for $originDisplayName")
                        return false
                    }

                    val newSuffix = String.format(Locale.US, "%02d", suffixIndex)
                    val newExistedDisplayName:String = "${baseName}__$newSuffix$extension"
                    // Whether a name is free is checked on disk in the camera directory, not in
                    // MediaStore. The update's row count is only logged and does not stop the
                    // insert.
                    if (!File(prepareCameraDirectory(), newExistedDisplayName).exists()) {
                        val updateUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(2))
                        val update = contentValuesOf(MediaStore.Images.Media.DISPLAY_NAME to newExistedDisplayName)
                        val numOfUpdatedRows = onePlusCameraApp.context.contentResolver.update(updateUri, update, null, null)
                        Log.d(TAG, "findDisplayNameAndInsert() -  Counts: $numOfUpdatedRows, move existed file to $newExistedDisplayName, uri: $updateUri")
                        break
                    }
                    suffixIndex++
                }
            }
        } ?: run{
            // A null cursor returns false before any row is inserted.
            Log.e(TAG, "findDisplayNameAndInsert() - Fail to query")
            return false
        }


        var inserted:Uri?= null
        // The new row uses the original name and the same relative path, and is marked with
        // IS_PENDING 1.
        inserted = onePlusCameraApp.context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValuesOf(
                MediaStore.Images.Media.DISPLAY_NAME to displayName,
                MediaStore.Images.Media.RELATIVE_PATH to relativePath,
                MediaStore.Images.Media.IS_PENDING to 1
            )
        )

        // On success both refs are filled. A null URI leaves them empty and returns false.
        inserted?.run{
            uriRef.set(this)
            displayNameRef.set(displayName)
            return true
        }

        Log.e(TAG, "findDisplayNameAndInsert() - Fail to insert $displayName")
        return false
    }
    
    @AccessOnWorkerThread
    override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean {
        val extension = this.fileNameExtension.toString()
        // The index is shown one-based with three digits, so mediaIndex 4 gives the suffix _005.
        val displayName = PhotoSavingTask.generateDefaultFileName(this.captureHandle?.captureTime ?: 0,"IMG_", "_${String.format(Locale.US, "%03d", this.mediaIndex+1)}")
        val uriRef = SimpleRef<Uri>()
        val displayNameRef = SimpleRef<String>()
        if(!findDisplayNameAndInsert(displayName, extension, uriRef, displayNameRef)){
            Log.e(TAG, "onGenerateFileForWritingData() - Failed to find proper display name.")
            return false
        }

        val inserted = uriRef.get()
        val existedDisplayName = displayNameRef.get()
        // The path mirrors relativePath in findDisplayNameAndInsert, so the written file lines up
        // with the inserted MediaStore row.
        existedDisplayName?.run {
            val filePath: String = if (Device.isSupportedOS1()) {
                "${storage.directory.absolutePath}/DCIM/Camera/Cshot/${captureHandle?.captureTime ?: 0}/${this}"
            } else {
                "${storage.directory.absolutePath}/DCIM/Camera/${this}"
            }
            fileRef.set(File(filePath))
            pendingContentUriRef.set(inserted)
            return true
        } ?: run{
            Log.e(TAG, "onGenerateFileForWritingData() - Failed to insert $displayName${extension} with multiple iterations")
        }

        // Any recorded row is deleted before failure is reported.
        uriRef.get()?.let { onePlusCameraApp.context.contentResolver.delete(it, null, null) }
        return false
    }

    @AccessOnWorkerThread
    override fun prepareCameraDirectory(): File? {
        // Cshot/<capture time> is nested only when isSupportedOS1 holds. The mkdirs result is
        // ignored and isDirectory decides, so null is returned if the folder is missing
        // afterwards.
        var directory = super.prepareCameraDirectory()
        if(Device.isSupportedOS1() && directory != null){
            directory = File(directory, "Cshot/${captureHandle?.captureTime ?: 0}")
            directory.mkdirs()
            if(!directory.isDirectory){
                directory = null
            }
        }
        return directory
    }
}
