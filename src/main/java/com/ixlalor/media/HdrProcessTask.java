/*
 * Extends the chained image task with input YUV file paths and a capture decision object, both
 * stored at construction; its processing step only logs start and elapsed time, then returns null.
 */
package com.ixlalor.media;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.ixlalor.base.Log;
import com.ixlalor.media.opx.CaptureDecisionInfo;

public class HdrProcessTask extends ImageProcessTask {

    // Constants
    private static final String TAG = HdrProcessTask.class.getSimpleName();

    // Private Members
    private CaptureDecisionInfo captureDesicionInfo;
    private String[] inputYuvFilePaths;

    // Constructor
    public HdrProcessTask(@NonNull String pictureId, int width, int height, String[] inputYuvFilePaths, CaptureDecisionInfo captureDesicionInfo) {
        super(pictureId, width, height);

        this.inputYuvFilePaths = inputYuvFilePaths;
        this.captureDesicionInfo = captureDesicionInfo;
    }

    @Override
    protected ProcessedImage onProcess(ProcessedImage inputProcessedImage) {
        Log.d(TAG, "onProcess() - Process [Start], picture id : ", this.getPictureId());
        long startTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "onProcess() - Process [End], picture id : ", this.getPictureId(), ", spent ", SystemClock.elapsedRealtime() - startTime, " ms");

        // A null result becomes the next chained task's input, and if this task is last,
        // compressToJpeg returns early so no JPEG data is set.
        return null;
    }
}
