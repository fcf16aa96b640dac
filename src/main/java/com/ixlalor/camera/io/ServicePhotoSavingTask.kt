/*
 * Saves a service-mode photo into a content URI supplied by the caller rather than into a storage
 * file. It passes Storage.INVALID to the base, sends the write to targetContentUri, and reports
 * that same URI as the result instead of running the base MediaStore update.
 */
package com.ixlalor.camera.io

import android.net.Uri
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.media.Image
import java.io.File

/**
 * Saving task for photo capture in service mode.
 */
class ServicePhotoSavingTask(onePlusCameraApp: OnePlusCameraApp, private val targetContentUri: Uri,
                             captureHandle: PhotoCaptureController.CaptureHandle?, pictureId: String?,
                             picture: Image, captureSummary: CaptureSummary?)
    : PhotoSavingTask(onePlusCameraApp, Storage.INVALID, captureHandle, pictureId, picture, captureSummary) {
    // Override of PhotoSavingTask
    @ThreadSafe
    override val isServiceMode = true
    // Callback before writing data to storage
    @AccessOnWorkerThread
    override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean {
        // fileRef is left unset, so only the content URI is given to the write step.
        pendingContentUriRef.set(this.targetContentUri)
        return true
    }
    // Callback for updating MediaStore
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean {
        // The base update is skipped, and the caller's URI is reported as the saved item.
        resultRef.set(this.targetContentUri)
        return true
    }
}
