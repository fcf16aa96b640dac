package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.gl.Texture2D

/**
 * Interface to implement OpenGL ES based image-filtering for media data.
 */
interface GLPreviewFilter : PreviewFilter {
    /**
     * Process or filter given input data and write processed output data.
     * @param input Input data for filtering. Please do not cache the input object after this call.
     * @param output Output destination for writing result. Please do not cache the output object after this call.
     * @return Result of filtering.
     * @see com.ixlalor.gl.Texture2D
     */
    @AccessOnWorkerThread
    fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult
}
