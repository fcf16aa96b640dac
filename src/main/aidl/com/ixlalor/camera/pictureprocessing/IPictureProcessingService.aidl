// Binding interface of the picture processing service.
package com.ixlalor.camera.pictureprocessing;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import com.ixlalor.camera.next.media.IONImage;
import com.ixlalor.camera.next.media.SharedMemoryImage;
import com.ixlalor.camera.pictureprocessing.IPictureProcessingCallback;

interface IPictureProcessingService {
    /**
     * Get version of the service API.
     */
    int getVersion();

    /**
     * Activate the service, returns the token to deactivate it.
     */
    String activate(in Bundle params);

    /**
     * Deactivate the service activated with the given token.
     */
    void deactivate(String token);

    /**
     * Register callback.
     */
    boolean registerCallback(IPictureProcessingCallback callback);

    /**
     * Unregister callback.
     */
    void unregisterCallback(IPictureProcessingCallback callback);

    /**
     * Get the memory in bytes that processing can still use.
     */
    long getFreeMemoryUsageBytes();

    /**
     * Start deciding capture parameters.
     */
    boolean decideCaptureParams(String id, in Bundle params, in Bundle tag);

    /**
     * Create picture processing with the given ID.
     */
    boolean createProcessing(String id, in Bundle params);

    /**
     * Update parameters of created processing.
     */
    boolean updateProcessing(String id, in Bundle params);

    /**
     * Add input frame in shared memory to the processing.
     */
    boolean addInputFrame(String id, in SharedMemoryImage frame, in Bundle params);

    /**
     * Add input frame in ION memory to the processing.
     */
    boolean addIONInputFrame(String id, in IONImage frame, in Bundle params);

    /**
     * Start processing the input frames added.
     */
    boolean processInputFrames(String id, in Bundle params);

    /**
     * Cancel the processing.
     */
    boolean cancelProcessing(String id);

    /**
     * Create the watermark with the given ID, returns the file to write its NV21 pixels to.
     */
    ParcelFileDescriptor createWatermark(String id, in Bundle params);

    /**
     * Delete the watermark with the given ID.
     */
    void deleteWatermark(String id);
}
