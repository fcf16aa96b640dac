/*
 * Configures a capture request to end a recording stream by setting the end-of-stream key to byte
 * 1, then reports success.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder

private val RecordingEndOfStreamConfig: (CaptureRequestBuilder) -> OperationResult = {
    it.set(OPNormalCamcorderImpl.KEY_RECORDING_END_OF_STREAM, Byte::class.javaObjectType, (1).toByte())
    if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
        // Only platforms ordered at or below SM8150 also get the stop-recording key set to 1.
        it.set(OPNormalCamcorderImpl.KEY_STOP_RECORDING, Byte::class.javaObjectType, (1).toByte())
    }
    OperationResult.SUCCEEDED
}
