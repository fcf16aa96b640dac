/*
 * Runnable that calls the quick-snapshot impl's handlePreviewFrame when run.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

private class HandlePreviewFrameAction(private val impl: OPQuickSnapshotCameraImpl) : Runnable {
    override fun run() {
        this.impl.handlePreviewFrame()
    }
}
