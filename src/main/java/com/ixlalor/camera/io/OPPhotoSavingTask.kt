/*
 * Extends the base photo-saving task with extra steps that run only when Device.isSupportedOS1()
 * is true. Those steps pad written files to a minimum size and stamp the capture time into RAW
 * sensor output. They also tag the EXIF UserComment for Bokeh and Panorama modes and register the
 * saved picture in a separate content provider. XMP properties from the capture summary are
 * written on every device. Each override calls the base implementation and adds work around it;
 * for temporary media, cacheFile set by onWriteData(file, ...) lets onImageEncoded write a
 * downscaled JPEG copy into the cache directory, which onUpdateMediaStore then exposes to a
 * gallery package.
 */
package com.ixlalor.camera.io

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.io.flushAndSync
import com.ixlalor.media.EncodedImage
import com.ixlalor.media.ExifInterface
import com.ixlalor.media.ImageUtils
import com.ixlalor.media.OnePlusXMP
import com.ixlalor.media.XMPContainer
import com.ixlalor.util.Feature

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Open so subclasses can extend it; every constructor argument goes to PhotoSavingTask unchanged,
 * and mediaIndex defaults to 0.
 */
internal open class OPPhotoSavingTask(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: PhotoCaptureController.CaptureHandle?, pictureId: String?, picture: Image, captureSummary: CaptureSummary?, mediaIndex: Int = 0)
    : PhotoSavingTask(onePlusCameraApp, storage, captureHandle, pictureId, picture, captureSummary, mediaIndex) {
    /**
     * Shared constants; three of the strings are built from character codes once, when the
     * companion is initialized.
     */
    companion object {
        // Feature keys
        // 文件最小size
        private val FEATURE_MIN_FILE_SIZE = Feature.create("OPPhotoSavingTask.MinFileSize")
        /**
         * EXIF prefix
         */
        private val PREFIX_ALLIES1 = String(CharArray(4) { i ->
            when (i) {
                // Each index of the 4-character array maps to a character code; the result is the
                // first part of the UserComment value written in onInsertExif.
                0, 3 -> 111
                1, 2 -> 112
                else -> 0
            }.toChar()
        })
        /**
         * contentProvider URI
         */
        private val FAST_CAPTURE_URI_ALLIES1 = "content://com." + String(CharArray(14) { i ->
            when (i) {
                // All 14 indices are listed, so the else branch never runs; the string forms the
                // middle of the content URI that onUpdateMediaStore inserts rows into.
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
        /**
         * 相册包名
         */
        private val GALLERY_PACKAGE_NAME_ALLIES1 = String(CharArray(21) { i ->
            when (i) {
                // All 21 indices are listed; the result is the fallback package granted URI access
                // when GALLERY_PACKAGE_NAME is not installed.
                0, 4 -> 99
                1, 5, 7, 9 -> 111
                2 -> 109
                3, 11 -> 46
                6, 14, 15 -> 108
                8, 17 -> 114
                10 -> 115
                12 -> 103
                13 -> 97
                16 -> 101
                18 -> 121
                19 -> 51
                20 -> 100
                else -> 0
            }.toChar()
        })
        /**
         * 相册包名
         */
        private var GALLERY_PACKAGE_NAME = "com.ixlalor.gallery"
    }

    /**
     * File suffix.
     */
    @ThreadSafe
    override val fileNameSuffix: CharSequence?
        get() {
            // Only an explicit true counts, so a missing summary or key gives null rather than
            // "_Bokeh".
            val isBokeOn = (this.captureSummary?.get(BokehCamera.SUMMARY_IS_ACTIVE) == true)
            return if (isBokeOn) "_Bokeh" else null
        }

    // 原位图 暂存文件
    private var cacheFile: File? = null

    /**
     * Called when image has been encoded.
     * @param image EncodedImage.
     */
    @AccessOnWorkerThread
    override fun onImageEncoded(image: EncodedImage) {
        // Runs the base handling first; with no capture summary, neither XMP properties nor the
        // cache copy are written.
        super.onImageEncoded(image)
        // check capture summary
        val summary = this.captureSummary ?: return

        // save XMP only for XMP container
        if (image !is XMPContainer) {
            // Images without XMP support also skip the cache copy below.
            return
        }

        // update XMP
        this.captureHandle?.captureMode?.let { captureMode ->
            image.setXMPProperty(OnePlusXMP.KEY_CAPTURE_MODE, captureMode.id)
        }
        // xmp 镜头
        this.captureHandle?.camera?.let { camera ->
            camera as CameraInfo
            // If the camera is neither back nor front facing, no lens-facing property is set.
            if (camera.isBackCamera)
                image.setXMPProperty(OnePlusXMP.KEY_LENS_FACING, "Back")
            else if (camera.isFrontCamera)
                image.setXMPProperty(OnePlusXMP.KEY_LENS_FACING, "Front")
            // Makes the let block yield Unit whichever branch of the if ran.
            Unit
        }
        // xmp 场景配置
        val scenes = summary.get(SceneEnhancementCamera.SUMMARY_SCENES)
        if (scenes != null) {
            // The two lists are filled in the same order, so index i of the IDs matches index i of
            // the confidences.
            val sceneIds = ArrayList<Int>()
            val sceneConfidences = ArrayList<Float>()
            for (scene in scenes) {
                sceneIds.add(scene.type.id)
                sceneConfidences.add(scene.confidence)
            }
            image.setXMPProperty(OnePlusXMP.KEY_SCENE_DETECT_RESULT_IDS, sceneIds)
            image.setXMPProperty(OnePlusXMP.KEY_SCENE_DETECT_RESULT_CONFIDENCES, sceneConfidences)
        }
        // xmp 场景模式
        when (summary.get(HdrCamera.SUMMARY_MODE)) {
            // Any other mode, or no mode in the summary, leaves the scene property unset.
            HdrCamera.Mode.AUTO -> image.setXMPProperty(OnePlusXMP.KEY_SCENE, "AutoHDR")
            HdrCamera.Mode.ON -> image.setXMPProperty(OnePlusXMP.KEY_SCENE, "HDR")
            else -> {}
        }
        // xmp 是否为Hdr
        image.setXMPProperty(OnePlusXMP.KEY_IS_HDR_ACTIVE, summary.get(HdrCamera.SUMMARY_IS_ACTIVE) == true)
        // xmp 是否为夜间拍摄
        image.setXMPProperty(OnePlusXMP.KEY_IS_NIGHT_MODE_ACTIVE, summary.get(NightCamera.SUMMARY_IS_ACTIVE) == true)
        // xmp 是否为虚化
        image.setXMPProperty(OnePlusXMP.KEY_IS_BOKEH_ACTIVE, summary.get(BokehCamera.SUMMARY_IS_ACTIVE) == true)

        // 将编码后的图像写入缓存目录
        val index = this.cacheFile
        // The cache copy is made only for temporary media, and only if onWriteData(file, ...)
        // stored the target file; only that file's name is used.
        if (Device.isSupportedOS1() && isTemporaryMedia && index != null) {
            ByteArrayOutputStream().use {
                image.save(it)
                // Decodes within 2000 by 2000 bounds, then re-encodes as JPEG at quality 90 to
                // cacheDir/<name>, the same path onUpdateMediaStore builds from its file argument.
                val bitmap = ImageUtils.decodeBitmap(it.toByteArray(), 2000, 2000, Bitmap.Config.ARGB_8888)
                if (bitmap != null) {
                    val path = "${onePlusCameraApp.context.cacheDir.path}/${index.name}"
                    FileOutputStream(path).use { output ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                        Log.w(TAG, "onImageEncoded() - Write cache file success, path: $path")
                    }
                }
            }
            // 清除暂存文件引用
            this.cacheFile = null
        }
    }

    /**
     * Called to insert EXIF for saved JPEG.
     * @param imageFormat Image format.
     * @param exifInterface EXIF interface.
     */
    @AccessOnWorkerThread
    protected override fun onInsertExif(imageFormat: Int, exifInterface: ExifInterface) {
        super.onInsertExif(imageFormat, exifInterface)

        // For Bokeh the value is 1 for front or 0 otherwise, OR 0x10: front gives "<prefix>_17",
        // back gives "<prefix>_16". Panorama gives "<prefix>_4", and other modes keep whatever the
        // base set.
        if(Device.isSupportedOS1()) {
            val isFrontCamera = (captureHandle?.camera as CameraInfo?)?.isFrontCamera == true
            when (captureHandle?.captureMode?.id) {
                "Bokeh" -> exifInterface.setAttribute("UserComment", "${PREFIX_ALLIES1}_${(if (isFrontCamera) 1 else 0) or 0x10}")
                "Panorama" -> exifInterface.setAttribute("UserComment", "${PREFIX_ALLIES1}_${0x04}")
            }
        }
    }

    /**
     * Called to prepare content values for inserting / updating media content.
     * @param contentValues Content values, will be inserted/updated to media content.
     */
    @AccessOnWorkerThread
    override fun onPrepareMediaStoreContentValues(contentValues: ContentValues) {
        super.onPrepareMediaStoreContentValues(contentValues)

        if(!Device.isSupportedOS1()) {
            return
        }
        // Temporary media are inserted with IS_PENDING set to 1.
        if (this.isTemporaryMedia) {
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }

    /**
     * Called to update media store.
     *
     * @param file File.
     * @param pendingContentUri Content URI in pending state.
     * @param resultRef Variable to receive current media content URI
     *                  which available to application.
     *                  Item should be set before saved when the content is available.
     *                  Item can be NULL if media content of [pendingContentUri] is available already.
     * @return True if content of media has been updated successfully, false if there is an error.
     */
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean {
        // On non-OS1 devices the base result is returned as is; on failure no extra row is
        // inserted.
        val result = super.onUpdateMediaStore(file, pendingContentUri, resultRef)

        if(!Device.isSupportedOS1()) {
            return result
        }
        if (!result) {
            return false
        }

        // 写入相册快速拍照数据库
        try {
            // Everything here is inside the try, so any failure is only logged and the method
            // still returns true.
            if (file != null && pendingContentUri != null) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.TITLE, file.nameWithoutExtension)
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)

                val context = onePlusCameraApp.context
                val cacheUri =
                    "${onePlusCameraApp.context.cacheDir.path}/${file.name}"
                // Builds a content URI for the cache copy written in onImageEncoded, under a fixed
                // FileProvider authority.
                val contentUri = FileProvider.getUriForFile(
                    context,
                    "com.ixlalor.camera.fileprovider",
                    File(cacheUri)
                )
                // getPackageInfo throws when the package is absent, which counts as not installed.
                val hasInstall = try {
                    onePlusCameraApp.context.packageManager.getPackageInfo(GALLERY_PACKAGE_NAME, 0)
                    true
                } catch (e: Throwable) {
                    Log.w(TAG, "onUpdateMediaStore: Get package info failed")
                    false
                }

                val gallery = if (hasInstall) GALLERY_PACKAGE_NAME else GALLERY_PACKAGE_NAME_ALLIES1
                onePlusCameraApp.context.grantUriPermission(
                    gallery,
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // Temporary media get a suffix, e.g. /dir/IMG.jpg is recorded as
                // /dir/IMG.jpg_tmp.jpg.
                if (this.isTemporaryMedia) {
                    contentValues.put(MediaStore.MediaColumns.DATA, "${file.absolutePath}_tmp.jpg")
                } else {
                    contentValues.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                }
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, captureHandle?.captureTime)
                contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                // Orientation is stored only for RAW captures.
                if (this.isRaw) {
                    contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, captureSummary?.get(Camera.SUMMARY_ORIENTATION))
                }
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
                // Links the row to the media store item by the numeric ID at the end of
                // pendingContentUri.
                contentValues.put("media_id", ContentUris.parseId(pendingContentUri))
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                contentValues.put(MediaStore.Images.ImageColumns.LATITUDE, captureSummary?.get(Camera.SUMMARY_LOCATION)?.latitude)
                contentValues.put(MediaStore.Images.ImageColumns.LONGITUDE, captureSummary?.get(Camera.SUMMARY_LOCATION)?.longitude)

                // Insert can return null; then nothing is logged.
                val uri = onePlusCameraApp.context.contentResolver.insert(Uri.parse(FAST_CAPTURE_URI_ALLIES1), contentValues)
                if (uri != null) {
                    Log.w(TAG, "onUpdateMediaStore() - Insert fast capture database success id: ${ContentUris.parseId(uri)}, uri : $contentUri")
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "onUpdateMediaStore() - Failed to insert fast capture database, ex:$e")
        }

        // Returns true once the base update succeeded, whether or not the extra insert did.
        return true
    }

    /**
     * Called to write data of image to output stream.
     * @param stream Output stream.
     * @param image Image.
     */
    @AccessOnWorkerThread
    override fun onWriteData(stream: OutputStream, image: Any): Boolean {
        // Non-OS1 devices write straight to the stream without buffering.
        if(!Device.isSupportedOS1()) {
            return super.onWriteData(stream, image)
        }
        // Write DNG
        ByteArrayOutputStream().use { byteStream ->
            // write image data
            if (!super.onWriteData(byteStream, image)) {
                // Data is buffered in memory so the DNG date can be patched before anything
                // reaches the stream; if the base write fails, the stream gets nothing.
                return false
            }
            // update date time
            var dngData = byteStream.toByteArray()
            // Only RAW_SENSOR images with a capture handle are patched; the time is cut to whole
            // seconds, e.g. 1234567 becomes 1234000.
            if (image is Image && image.format == ImageFormat.RAW_SENSOR) {
                captureHandle?.let { h ->
                    val captureTime = (h.captureTime / 1000L) * 1000L
                    OPCameraExifInterface.writeDateTimeForDNG(dngData, captureTime)
                    Log.d(TAG, "onWriteData() - Write capture time : $captureTime to dng")
                }
            }
            // write to stream
            stream.write(dngData)
        }
        return true
    }

    /**
     * Called to write data of file directly.
     *
     * @param file File to write.
     * @param pendingContentUri Content URI in pending state.
     * @return True if file is written successfully, false otherwise.
     */
    @AccessOnWorkerThread
    override fun onWriteData(file: File?, pendingContentUri: Uri?): Boolean {

        // Recorded before the base write so that onImageEncoded can name its cache copy after this
        // file.
        if(Device.isSupportedOS1() && this.isTemporaryMedia && file != null) {
            this.cacheFile = file
        }
        // write file
        if (!super.onWriteData(file, pendingContentUri)) {
            return false
        }

        // check file length
        val minFileSize = FEATURE_MIN_FILE_SIZE.getLong(50 * 1024L) // 50K
        // The minimum is 51200 bytes unless the feature overrides it. The pending URI is opened in
        // write-append mode: a 30720-byte file gets 20480 zero bytes appended, then is flushed and
        // synced.
        if (pendingContentUri != null) {
            this.onePlusCameraApp.context.contentResolver.openFile(pendingContentUri, "wa", null)?.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { stream ->
                    val bytesToAppend = minFileSize - stream.channel.size()
                    if (bytesToAppend > 0) {
                        Log.w(TAG, "onWriteData() - Size is too small, append to min size by content uri")
                        stream.write(ByteArray(bytesToAppend.toInt()))
                        stream.flushAndSync()
                    }
                }
            } ?: let {
                // If no descriptor is returned, only a warning is logged and the file stays as
                // written.
                Log.w(TAG, "onWriteData() - Fail to open file descriptor from content uri: $pendingContentUri")
            }
        } else if (file != null && file.length() < minFileSize) {
            // Without a pending URI the file is padded the same way through append mode, without
            // an explicit sync.
            Log.w(TAG, "onWriteData() - Size is too small, append to min size")
            FileOutputStream(file, true).use { stream ->
                stream.write(ByteArray((minFileSize - file.length()).toInt()))
            }
        }
        // Returns true whenever the base write succeeded, whether or not padding happened.
        return true
    }
}
