package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Process
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.util.Feature

import java.util.ArrayDeque
import java.util.HashSet

open class OPCamera2CoreImpl : Camera2CoreImpl(),
        OPCameraCore {

    /**
     * Fields are volatile so a value written on one thread is visible to readers on another
     * without extra locking.
     */
    private data class CaptureDecision(
        @Volatile var bracketMode: Int = 0,
        @Volatile var sceneMode: Int = 0
    )

    /**
     * Picture processing information
     */
    private inner class PictureProcessingInfo(val isLegacy: Boolean, val bypassPictureProcessing: Boolean) {
        var captureTime: Long = 0
        var isCancellingAllProcessingNeeded: Boolean = false
        var pictureIndex: Int = 0
        val activeProcessingId = HashSet<String>()
        /**
         * Starts as Handle.INVALID until a frame input is added.
         */
        var addProcessingInputFrameHandle: Handle = Handle.INVALID
        val pendingProcessingId = HashSet<String>()
        var pictureId: String = ""
        val syncProcessedPictureRequests = ArrayDeque<CaptureRequest>()
        val syncProcessedPictureResults = ArrayDeque<TotalCaptureResult>()
        /**
         * Starts at -1, which no picture index counts from zero can equal, meaning no unprocessed
         * picture is set yet.
         */
        var unprocessedPictureIndex = -1
    }

    companion object {

        /** Feature to convert to NV21 for picture processing */
        val FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ConvertToNv21ForPictureProcessing")

        /** Feature to use flash as torch */
        val FEATURE_USE_FLASH_AS_TORCH = Feature.create("OPCamera2Core.UseFlashAsTorch")

        /**
         * Created on first access, so the thread is never started unless something reads it; being
         * in the companion object, one thread is shared by all instances of this class.
         */
        private val SENSOR_THREAD: HandlerThread by lazy {
            val sensorThread = HandlerThread("Camera2 Core Sensor", Process.THREAD_PRIORITY_MORE_FAVORABLE)
            sensorThread.start()
            sensorThread
        }
    }
}
