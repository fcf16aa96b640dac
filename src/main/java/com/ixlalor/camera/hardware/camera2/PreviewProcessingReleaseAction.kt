/*
 * Releases the preview processing link by posting the binder's disconnect to the core's dispatcher
 * instead of calling it here.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.previewprocessing.IPreviewProcessingService

internal class PreviewProcessingReleaseAction(private val service: IPreviewProcessingService, private val core: OPCamera2CoreImpl) : () -> Unit {
    override operator fun invoke() { this.core.dispatcher.post(this.core.previewProcServiceBinder::disconnect) }
}
