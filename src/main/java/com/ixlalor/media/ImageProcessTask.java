package com.ixlalor.media;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.base.Log;
import com.ixlalor.base.ResultCallback;

import java.io.ByteArrayOutputStream;

public class ImageProcessTask implements Runnable {

    /**
     * Formats a task may return from onProcess; compressToJpeg handles only JPEG and NV21.
     */
    protected static enum ImageFormat {
        JPEG,
        NV21,
        PNG
    }

    /**
     * Image bytes tagged with their format; NV21 data is read as width by height of the owning
     * task.
     */
    protected static class ProcessedImage {
        public ProcessedImage(byte[] data, ImageFormat imageFormat) {
            this.data = data;
            this.imageFormat = imageFormat;
        }

        public ImageFormat imageFormat;
        public byte[] data;
    }

    // Private
    private static final String TAG = ImageProcessTask.class.getSimpleName();

    private final String pictureId;
    private volatile int width;
    private volatile int height;
    private int orientation;
    private volatile ProcessedImage inputProcessedImage;
    private String inputImageFilePath;
    private ImageProcessTask nextTask;
    private volatile boolean isCanceled;
    private volatile boolean isCompleted;
    private volatile boolean isFilePathRequiredBeforeProcessing;
    private byte[] jpegData;
    private ResultCallback<ImageProcessTask> resultCallback;
    private Handler resultCallbackHandler;
    private volatile long createTime;

    public ImageProcessTask(@NonNull String pictureId, int width, int height) {
        this(pictureId, width, height, 0);
    }
    public ImageProcessTask(@NonNull String pictureId, int width, int height, int orientation) {
        this.pictureId = pictureId;
        this.width = width;
        this.height = height;
        this.createTime = SystemClock.elapsedRealtime();
        this.orientation = orientation;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    /**
     * With no callback the task is marked completed at once; with a handler, isCompleted stays
     * false until the posted callback has run, so it reflects delivery rather than the end of
     * processing.
     */
    private void complete() {
        if (this.resultCallback == null)
            this.isCompleted = true;
        else if (this.resultCallbackHandler != null) {
            this.resultCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onResult(ImageProcessTask.this);
                    isCompleted = true;
                }
            });
        }
        else {
            // Without a handler the callback runs on the thread that executed run().
            this.resultCallback.onResult(this);
            this.isCompleted = true;
        }
    }

    /**
     * Leaves jpegData untouched on cancel, null input, an unsupported format or a compression
     * failure, so it may stay null.
     */
    private void compressToJpeg(ProcessedImage processedImage) {
        // Do nothing, if is canceled or there is no image.
        if (this.isCanceled || processedImage == null)
            return;
        // Compress data to JPEG
        switch (processedImage.imageFormat) {
            case JPEG:
                // JPEG data is kept as the same array, not copied.
                this.jpegData = processedImage.data;
                break;
            case NV21: // Process by YuvImage
                // Uses this task's width and height, so the first task in the chain must describe
                // the size of the final output image.
                YuvImage yuvImage = new YuvImage(processedImage.data, android.graphics.ImageFormat.NV21, this.width, this.height, null);
                try(ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream()) {
                    // 90 is the JPEG quality on the 0 to 100 scale.
                    yuvImage.compressToJpeg(new Rect(0, 0, this.width, this.height), 90, bitmapStream);
                    this.jpegData = bitmapStream.toByteArray();
                }
                catch (Throwable ex) {
                    Log.e(TAG, "compressToJpeg() - Fail to compress to jpeg", ex);
                }
                break;
            default:
                Log.w(TAG, "compressToJpeg() - Unsupported image format : " + processedImage.imageFormat);
                break;
        }
    }

    /** Get task create time.
     * @return that is created by elapsedRealtime.
     */
    long getCreateTime() {
        return this.createTime;
    }

    /** Get height of image to process.
     * @return Height.
     */
    public int getHeight() {
        return this.height;
    }

    public String getInputImageFilePath() {
        return this.inputImageFilePath;
    }

    /** Get picture Id.
     * @return Unique identifier of picture.
     */
    public String getPictureId() {
        return this.pictureId;
    }

    /** Get compressed data in JPEG format.
     * @return JPEG image data.
     */
    public byte[] getProcessedJpegData() {
        return this.jpegData;
    }

    /** Get width of image to process.
     * @return Width.
     */
    public int getWidth() {
        return this.width;
    }

    /** Check whether task is canceled or not.
     * @return True if task is canceled, otherwise false.
     */
    public boolean isCanceled() {
        return this.isCanceled;
    }

    /** Check whether task is completed or not.
     * @return True if task has been completed, otherwise false.
     */
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /** Check whether input image is required to be stored in file or not.
     * @return True if input image is required to be stored in file.
     */
    public boolean isFilePathRequiredBeforeProcessing() {
        return this.isFilePathRequiredBeforeProcessing;
    }

    /** Called to process image data.
     * @return Processed image data.
     */
    protected ProcessedImage onProcess(@Nullable ProcessedImage inputProcessedImage) {
        return null;
    }

    /** Process task and next task.
     * @return Processed image.
     */
    private ProcessedImage process(ProcessedImage inputProcessedImage) {
        // Cancel processing
        if (this.isCanceled)
            return null;

        // do processing
        ProcessedImage outputProcessedImage = this.onProcess(inputProcessedImage);

        // process next task
        if (this.nextTask != null)
            outputProcessedImage = this.nextTask.process(outputProcessedImage);

        return outputProcessedImage;
    }

    /** Called to process image.
     */
    @Override
    public void run() {
        // do image processing task
        ProcessedImage outputProcessedImage = this.process(this.inputProcessedImage);

        // compress image to JPEG format
        this.compressToJpeg(outputProcessedImage);

        // Finish
        this.complete();
    }

    /** Set input image data file path for processing.
     * @param filePath Path of file.
     */
    public void setInputImageFilePath(String filePath) {
        this.inputImageFilePath = filePath;
    }

    /** Set input processed image.
     * @param processedImage Processed image.
     */
    public void setInputProcessedImage(ProcessedImage processedImage) {
        this.inputProcessedImage = processedImage;
    }

    /** Set whether input image is required to be stored in file or not.
     * @param isRequired True if input image is required to be stored in file.
     */
    public void setIsFilePathRequiredBeforeProcessing(boolean isRequired) {
        this.isFilePathRequiredBeforeProcessing = isRequired;
    }

    /** Set next processing task.
     * @param task Processing task.
     */
    public void setNextTask(ImageProcessTask task) {
        this.nextTask = task;
    }

    /** Set result callback.
     * @param handler Handler to post callback.
     * @param callback Callback.
     */
    public void setResultCallback(@Nullable Handler handler, @Nullable ResultCallback<ImageProcessTask> callback) {
        this.resultCallbackHandler = handler;
        this.resultCallback = callback;
    }
}
