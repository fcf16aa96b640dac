package com.ixlalor.media;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ixlalor.base.Log;
import com.ixlalor.io.FileUtils;
import com.ixlalor.media.opx.CaptureDecisionInfo;
import com.ixlalor.media.opx.OpxImageProcessEngine;

import java.io.ByteArrayOutputStream;

public class MultiFramesProcessTask extends ImageProcessTask {

     // Private static fields
    private static final String TAG = MultiFramesProcessTask.class.getSimpleName();

    // Private fields
    private String[] inputYuvFilePaths;
    private CaptureDecisionInfo captureDesicionInfo;

     /* Initialize new MultiFramesProcessTask instance.
      * @param pictureId Picture ID.
      * @param width Image width.
      * @param height Image height.
      * @param orientation Image orientation.
      * @param filePaths the input YUV file paths
      * @param captureDecisionInfo capture decision info passed to the engine
      */
    public MultiFramesProcessTask(@NonNull String pictureId, int width, int height, int orientation, String[] filePaths, CaptureDecisionInfo captureDecisionInfo) {
        super(pictureId, width, height, orientation);
        this.inputYuvFilePaths = filePaths;
        this.captureDesicionInfo = captureDecisionInfo;
    }

    /**
     * One engine is shared across every task of this class and is created and initialized on first
     * use. The check and creation are not synchronized.
     */
    private static OpxImageProcessEngine OPX_ENGINE;

    /**
     * Called to process image asynchronously.
     * @param inputProcessedImage Processed image.
     * @return Result.
     */
    protected ProcessedImage onProcess(ProcessedImage inputProcessedImage) {
        Log.d(TAG, "onProcess() - Process [Start], picture id : ", this.getPictureId());
        long startTime = SystemClock.elapsedRealtime();

        if(OPX_ENGINE == null){
            OPX_ENGINE = new OpxImageProcessEngine();
            OPX_ENGINE.initialize();
        }

        byte[] data;
        ImageFormat outputImageFormat = ImageFormat.NV21;
        int w = this.getWidth();
        int h = this.getHeight();


        // A frame whose file cannot be read is logged and skipped, so the engine may get fewer
        // frames than the paths given.
        for(String filePath : inputYuvFilePaths) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                FileUtils.readFromFile(filePath, output);
                OPX_ENGINE.addCaptureFrame(output.toByteArray(), captureDesicionInfo);
            } catch (Throwable ex) {
                Log.e(TAG, "onProcess() - Fail to read YUV from file", ex);
            }
        }

        // NV21 uses 1.5 bytes per pixel: a full-size Y plane plus interleaved VU at quarter size.
        // For example, 4000x3000 needs 18,000,000 bytes. w*h*3 is computed before the division, in
        // int.
        byte[] outputBuffer = new byte[w * h * 3/2];
        OPX_ENGINE.getCaptureResult(outputBuffer);
        data = outputBuffer;

        Log.d(TAG, "onProcess() - Process [End], picture id : ", this.getPictureId(), ", spent ",
                (SystemClock.elapsedRealtime() - startTime), " ms");

        return new ProcessedImage(data, outputImageFormat);
    }

}
