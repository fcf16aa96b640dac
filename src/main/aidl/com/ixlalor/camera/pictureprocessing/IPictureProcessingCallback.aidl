// Callback from the picture processing service to its client.
package com.ixlalor.camera.pictureprocessing;

import android.os.Bundle;
import com.ixlalor.camera.next.media.SharedMemoryImage;

interface IPictureProcessingCallback {
    /**
     * Get unique ID of the callback in the client process.
     */
    String getId();

    /**
     * Called when capture parameters decision completed.
     */
    void onCaptureParamsDecisionCompleted(String id, int result, in Bundle data, in Bundle tag);

    /**
     * Called when asynchronous picture processing completed with a processed picture.
     */
    void onPictureProcessed(String id, in SharedMemoryImage picture, in Bundle extras);

    /**
     * Called when the processing completed.
     */
    void onProcessingCompleted(String id, int result, in Bundle extras);

    /**
     * Called when the processing has been created.
     */
    void onProcessingCreated(String id, in Bundle extras);
}
