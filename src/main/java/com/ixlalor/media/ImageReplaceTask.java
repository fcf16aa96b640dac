/*
 * Overwrites an existing image file with new JPEG bytes while keeping the original file's XMP
 * metadata and a fixed set of EXIF tags, then records the new size, dimensions and orientation in
 * MediaStore and builds a small JPEG thumbnail. Callers set the target with prepareFilePath and
 * the bytes with prepareJpegData before the task runs. run performs the replacement and then calls
 * complete, so the result callback fires even when the replacement stops early. The fields are
 * volatile, so values set on the preparing thread are visible to the thread that runs the task.
 */
package com.ixlalor.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;

import com.ixlalor.base.BaseApplication;
import com.ixlalor.base.Log;
import com.ixlalor.base.Ref;
import com.ixlalor.base.ResultCallback;
import com.ixlalor.base.SimpleRef;
import com.ixlalor.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**Task to replace an image file with processed JPEG data.
*/
public class ImageReplaceTask implements Runnable {

    // Constants
    private static final long TIMEOUT_TO_WRITE_DATA_SAFELY = 5000;
    /**
     * Milliseconds passed to openLockedInputStream as the wait for a lock on the original file;
     * 20000 ms is 20 s.
     */
    private static final long TIMEOUT_TO_WAIT_LOCKING_FILE = 20000;

    /**
     * Used as both width and height, so the center-cropped thumbnail is 270 x 270 pixels.
     */
    private static final int THUMB_SIZE = 270;

    /**
     * EXIF tag names that copyExif moves from the original file's EXIF onto the rewritten file.
     */
    private static final String[] EXIF_COLUMNS = {
            "ApertureValue",
            "FNumber",
            "BrightnessValue",
            "ExposureTime",
            "Orientation",
            "Make",
            "Model",
            "Flash",
            "FocalLength",
            "WhiteBalance",
            "ISOSpeedRatings",
            "GPSAltitude",
            "GPSLatitude",
            "GPSLongitude",
            "GPSDateStamp",
            "GPSTimeStamp"
    };

    // Private static fields
    private static final String TAG = ImageReplaceTask.class.getSimpleName();

    /**
     * Taken from elapsedRealtime at construction, so it is only comparable with other
     * elapsedRealtime readings.
     */
    private volatile long createTime;
    private volatile Handler resultHandler;
    private volatile ResultCallback<ImageReplaceTask> resultCallback;

    private volatile String pictureId;
    private volatile String filePath; // image target image replace path
    private volatile byte[] jpegData; // image target image replace data
    /**
     * Filled only when the thumbnail decodes and compresses successfully; otherwise it stays null.
     */
    private volatile byte[] jpegThumbData;

    /**
     * resultHandler and resultCallback may be null; complete decides how to deliver the result
     * from these two values.
     */
    public ImageReplaceTask(String pictureId, Handler resultHandler, ResultCallback<ImageReplaceTask> resultCallback) {
        this.pictureId = pictureId;
        this.resultHandler = resultHandler;
        this.resultCallback = resultCallback;
        this.createTime = SystemClock.elapsedRealtime();
    }

    // Complete task and post callback
    private void complete() {
        // With no callback, nothing is delivered. With a handler, the callback runs on that
        // handler's thread; without one, it runs on the thread that ran the task.
        if (this.resultCallback != null) {
            if (this.resultHandler != null)
                this.resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(ImageReplaceTask.this);
                    }
                });
            else
                this.resultCallback.onResult(this);
        }
    }
    long getCreateTime() {
        return this.createTime;
    }
    String getFilePath() {
        return this.filePath;
    }
    String getPictureId() {
        return this.pictureId;
    }
    /**
     * Must be called before run; a null path makes replaceProcessedImage return without writing
     * anything.
     */
    public void prepareFilePath(String path){
        filePath = path;
    }
    /**
     * Must be called before run; null data ends the replacement before the file is touched.
     */
    public void prepareJpegData(byte[] jpegData){
        this.jpegData = jpegData;
    }

    private void replaceProcessedImage() {
        Log.d(TAG, "replaceProcessedImage() - Process [Start], picture id : ", this.pictureId, ", output file : ", this.filePath);
        long startTime = SystemClock.elapsedRealtime();
        if (jpegData == null) {
            Log.v(TAG, "replaceProcessedImage() - Jpeg data is empty");
            return;
        }
        if (filePath == null) {
            Log.v(TAG, "replaceProcessedImage() - File path is null");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Log.v(TAG, "replaceProcessedImage() - File does not exist");
            return;
        }

        final Ref<Integer> orientation = new SimpleRef<>();
        Size size = null;
        try (FileInputStream input = new FileInputStream(file)) {
            size = ImageUtils.decodeSize(input, orientation, 64);
            // A 90 or 270 degree orientation swaps the dimensions. For example, 4000 x 3000 with
            // orientation 90 gives 90 % 180 = 90, so the size becomes 3000 x 4000, matching the
            // image as displayed.
            if (orientation.get() % 180 != 0) {
                size = new Size(size.getHeight(), size.getWidth());
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "replaceProcessedImage() - Fail to decode size from compressed image", throwable);
        }
        // size stays null when decoding threw, and without dimensions the MediaStore update cannot
        // be built, so the task stops here.
        if (size == null) {
            Log.v(TAG, "replaceProcessedImage() - Fail to decode size");
            return;
        }

        // If the new bytes cannot be parsed, encodedImage stays null and the raw jpegData is
        // written later without the XMP merge.
        EncodedImage encodedImage = null;
        try (ByteArrayInputStream input = new ByteArrayInputStream(jpegData)) {
            encodedImage = ImageUtils.parseImage(input);
        } catch (Throwable throwable) {
            Log.e(TAG, "replaceProcessedImage() - Error to create new image", throwable);
        }
        if (encodedImage != null) {
            EncodedImage origineImage;
            // Reads the original file under a lock. Any failure here returns before the write, so
            // the original file is left unchanged.
            try (InputStream fis = FileUtils.openLockedInputStream(file.getAbsolutePath(), TIMEOUT_TO_WAIT_LOCKING_FILE)) {
                origineImage = ImageUtils.parseImage(fis);
            } catch (Throwable e) {
                Log.v(TAG, "replaceProcessedImage() - Error to create old image, ", e.getMessage());
                return;
            }
            // XMP is carried over only when both the original and the new image are XMP
            // containers; otherwise the new image keeps its own metadata.
            if (origineImage != null && origineImage instanceof XMPContainer) {
                if (encodedImage instanceof XMPContainer) {
                    Log.v(TAG, "replaceProcessedImage() - Insert XMP back");
                    XMPContainer xmpImage = (XMPContainer)origineImage;
                    XMPContainer xmpProcessedImage = (XMPContainer)encodedImage;
                    xmpProcessedImage.replaceXMPMeta(xmpImage.getXMPMeta());
                }
            }
        }

        // The EXIF reader is created from the original file before it is overwritten. A failure
        // here is not fatal; it only skips the EXIF copy after the write.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(this.filePath);
        } catch (Throwable throwable) {
            Log.e(TAG, "replaceProcessedImage() - Fail to get EXIF", throwable);
        }

        // Write to file
        byte[] saveImageData = null;
        Log.v(TAG, "replaceProcessedImage() - Write byte array [start]");
        // The parsed image is re-serialized so that the replaced XMP is included; otherwise the
        // bytes are written exactly as given.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (encodedImage != null) {
                encodedImage.save(output);
            } else {
                output.write(jpegData);
            }
            saveImageData = output.toByteArray();
        } catch (Throwable throwable) {
            Log.v(TAG, "replaceProcessedImage() - Failed to write to byte array, ", throwable);
            return;
        }
        Log.v(TAG, "replaceProcessedImage() - Write byte array [end]");
        // A false result after the 5000 ms limit ends the task before the EXIF copy and the
        // MediaStore update.
        if (!FileUtils.writeToFileSafely(file, saveImageData, TIMEOUT_TO_WRITE_DATA_SAFELY)) {
            Log.w(TAG, "replaceProcessedImage() - fail to write to file, path:" + this.filePath);
            return;
        }

        if (exif != null) {
            ImageUtils.copyExif(exif, file, EXIF_COLUMNS);
        } else {
            Log.w(TAG, "replaceProcessedImage() - Exif data is empty");
        }

        try {
            // The length is read after the EXIF copy, so it reflects the final file.
            long fileSize = file.length();
            Log.v(TAG, "replaceProcessedImage() - Replaced file size: ", fileSize, ", size : ", size,
                    ", orientation : ", orientation.get());
            // Update MediaStore
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.SIZE, fileSize);
            // MediaStore stores seconds, while lastModified returns milliseconds; for example,
            // 12345 ms becomes 12.
            values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Images.Media.ORIENTATION, orientation.get());
            values.put(MediaStore.Images.Media.WIDTH, size.getWidth());
            values.put(MediaStore.Images.Media.HEIGHT, size.getHeight());
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            ContentResolver resolver = BaseApplication.current().getContentResolver();
            // Updates every MediaStore files row whose DATA column equals the absolute path. If no
            // row matches, a new image row is inserted with the same values.
            final int count = resolver.update(MediaStore.Files.getContentUri("external"), values,
                    MediaStore.Images.Media.DATA + " = ? ", new String[]{file.getAbsolutePath()});
            if (count <= 0 ) {
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            // Looks up the row's _ID by path so that observers of that specific image URI receive
            // a change notification.
            try (Cursor cursor = BaseApplication.current().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=? ", new String[] { this.filePath }, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    BaseApplication.current().getContentResolver().notifyChange(baseUri, null);
                    Log.v(TAG, "replaceProcessedImage() - Content uri:"+baseUri);
                }
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "replaceProcessedImage() - Fail to update media store", throwable);
        }

        // Generate thumbnail
        Bitmap thumbnail = null;
        try {
            // The thumbnail is decoded from jpegData rather than from the saved file, so it does
            // not depend on the write or the metadata copy succeeding.
            thumbnail = ImageUtils.decodeCenterCropBitmap(jpegData,
                    THUMB_SIZE, THUMB_SIZE);
        } catch (Throwable throwable) {
            Log.e(TAG, "replaceProcessedImage() - Fail to create thumbnail image", throwable);
        }
        if (thumbnail != null) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The thumbnail is compressed as JPEG at quality 75.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, output);
                jpegThumbData = output.toByteArray();
                Log.v(TAG, "replaceProcessedImage() - Compressed thumbnail size : ",
                        FileUtils.getFileSizeDescription(jpegThumbData.length));
            } catch (Throwable throwable) {
                Log.e(TAG, "replaceProcessedImage() - Fail to compress thumbnail image", throwable);
            }
        } else {
            Log.e(TAG, "replaceProcessedImage() - No thumbnail image to compress");
        }
        Log.d(TAG, "replaceProcessedImage() - Process [End], picture id : ", this.pictureId,
                ", spent ", (SystemClock.elapsedRealtime() - startTime), " ms");
    }


    // Run picture task
    @Override
    public void run() {
        // complete always follows replaceProcessedImage, including after its early returns, so the
        // callback reports every run.
        this.replaceProcessedImage();
        this.complete();
    }
}
