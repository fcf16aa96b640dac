/*
 * Runnable that publishes the given object regions as the quick-snapshot impl's read-only faces
 * property and then asks the impl's core to send a preview request for that impl, in that order.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.hardware.NormalizedROI

import kotlin.jvm.internal.Ref

private class SetFacesAndRequestPreview(private val objectRois: MutableList<NormalizedROI>,
                                        private val impl: OPQuickSnapshotCameraImpl, private val width: Int, private val height: Int,
                                        private val sharedImage: Ref.ObjectRef<Image?>) : Runnable {
    override fun run() {
        this.impl.setReadOnly(QuickSnapshotCamera.PROP_FACES, this.objectRois)
        this.impl.core.requestSendPreviewRequest(this.impl)
    }
}
