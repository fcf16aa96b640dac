package com.ixlalor.media;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ixlalor.base.Log;

public class JpegDecodingProcessTask extends ImageProcessTask {

    // Private static fields
    private static final String TAG = JpegDecodingProcessTask.class.getSimpleName();

    // Private fields
    private String filePath;

    /**
     * Initialize new JpegDecodingProcessTask instance.
     * @param pictureId Picture ID.
     * @param width Image width.
     * @param height Image height.
     * @param filePath the target file path
     */
    public JpegDecodingProcessTask(@NonNull String pictureId, int width, int height, String filePath) {
        super(pictureId, width, height);
        this.filePath = filePath;
    }

    /**
     * Called to process image asynchronously.
     * @param inputProcessedImage Processed image.
     * @return Result.
     */
    protected ProcessedImage onProcess(ProcessedImage inputProcessedImage) {
        // A null input or null data gives null. A null filePath returns the input unchanged.
        if (inputProcessedImage == null) {
            return null;
        }
        byte[] jpegData = inputProcessedImage.data;
        if(jpegData == null) {
            return null;
        }
        if (filePath == null) {
            return inputProcessedImage;
        }
        Log.d(TAG, "onProcess() - Process [Start], picture id : ", this.getPictureId());
        long startTime = SystemClock.elapsedRealtime();
        byte[] data = null;
        ImageFormat outputImageFormat = inputProcessedImage.imageFormat;

        // The file is decoded within a 10000x10000 bound as ARGB_8888. The returned bitmap is
        // discarded.
        ImageUtils.decodeBitmap(filePath, 10000, 10000, Bitmap.Config.ARGB_8888);
        Log.d(TAG, "onProcess() - Process [End], picture id : ", this.getPictureId(), ", spent ",
                (SystemClock.elapsedRealtime() - startTime), " ms");

        // Create result
        if (0 == 0) {
            Log.e(TAG, "onProcess() - Result is empty");
            return inputProcessedImage;
        }
        return new ProcessedImage(data, outputImageFormat);
    }


}
