/*
 * Builds one combined metadata block from the camera's native characteristics and each preview
 * result it is given, and stores it in a shared reference. Every call replaces the previous
 * element rather than adding to it.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata

import kotlin.jvm.internal.Ref

/**
 * Action to merge native characteristics and preview result into combined metadata.
 */
internal class MetadataMergeAction(private val combinedMetadata: Ref.ObjectRef<NativeCameraMetadata?>,
                                   private val camera: OPCamera2CoreImpl,
                                   private val nativeCharacteristics: NativeCameraMetadata) : (NativeCameraMetadata) -> Unit
{
    override fun invoke(nativePreviewResult: NativeCameraMetadata)
    {
        // merge metadata
        val pipe = this.combinedMetadata
        // The buffer is sized to fit both sources exactly; for example 40 entries with 2048 bytes
        // plus 12 entries with 512 bytes gives 52 entries and 2560 bytes. Characteristics are
        // appended first, then the preview result.
        pipe.element = NativeCameraMetadata(this.nativeCharacteristics.getEntryCount() + nativePreviewResult.getEntryCount(), this.nativeCharacteristics.dataCapacity + nativePreviewResult.dataCapacity).also { combinedMetadata ->
            combinedMetadata.append(this.nativeCharacteristics)
            combinedMetadata.append(nativePreviewResult)

            // dump metadata
            if (Camera2Core.FEATURE_DUMP_NATIVE_CAMERA_CHARACTERISTICS.isTrue)
                // Dumping only happens when the native characteristics dump feature flag is on.
                combinedMetadata.dump(this.camera.rawId)
        }
    }
}
