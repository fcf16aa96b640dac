/*
 * Merges two sets of native camera metadata. When invoked with one set, it opens the capture
 * result's own native metadata and hands it to a MetadataMergeAction built from impl, the incoming
 * set and combinedMetadata.
 */
package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import kotlin.jvm.internal.Ref

/**
 * Action to process capture decision.
 */
internal class CaptureDecisionProcessingAction(val impl: OPCamera2CoreImpl, val result: TotalCaptureResult, val combinedMetadata: Ref.ObjectRef<NativeCameraMetadata?>) : (NativeCameraMetadata) -> Unit {
    override fun invoke(nativeMetadata: NativeCameraMetadata) {
        result.accessNativeCameraMetadata(MetadataMergeAction(combinedMetadata, impl, nativeMetadata))
    }
}
