/*
 * Finishes a service-mode video recording whose output already goes to a content URI given by the
 * caller. Generating a file and writing data both succeed without doing anything, and the
 * MediaStore step only reports targetContentUri as the result.
 */
package com.ixlalor.camera.io

import android.net.Uri
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.CaptureHandle
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.CaptureSummary
import java.io.File

/**
 * Saving task for video recording in service mode.
 */
class ServiceVideoSavingTask(private val targetContentUri: Uri, onePlusCameraApp: OnePlusCameraApp, storage: Storage,
        captureHandle: VideoCaptureController.CaptureHandle, captureSummary: CaptureSummary?, mediaIndex: Int)
    : AbstractMediaSavingTask(onePlusCameraApp, storage, captureHandle as CaptureHandle, captureSummary, mediaIndex) {
    // Override of AbstractMediaSavingTask
    @ThreadSafe
    override val isServiceMode = true
    // Callback before writing data to storage
    @AccessOnWorkerThread
    override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean {
        // Neither ref is set, because no file or pending URI is needed when nothing is written.
        return true
    }
    // Callback before writing data to storage
    @AccessOnWorkerThread
    override fun onWriteData(file: File?, pendingContentUri: Uri?): Boolean {
        // Nothing is written here; the recording's data is not handled by this class.
        return true
    }
    // Callback for updating MediaStore
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean {
        // The URI supplied by the caller is reported unchanged as the saved item.
        resultRef.set(this.targetContentUri)
        return true
    }
}
