// Binding interface of the preview processing service.
package com.ixlalor.camera.previewprocessing;

import android.os.Bundle;
import com.ixlalor.camera.previewprocessing.IPreviewProcessingCallback;

interface IPreviewProcessingService {
    /**
     * Get version of the service API.
     */
    int getVersion();

    /**
     * Register callback.
     */
    boolean registerCallback(IPreviewProcessingCallback callback);

    /**
     * Unregister callback.
     */
    void unregisterCallback(IPreviewProcessingCallback callback);

    /**
     * Create preview processing with the given ID.
     */
    boolean createProcessing(String id, in Bundle params);

    /**
     * Cancel the processing.
     */
    boolean cancelProcessing(String id);
}
