package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.interop.NativeMemory
import kotlin.jvm.functions.Function0

/**
 * Acquires the native memory access token for native camera metadata.
 */
internal object NativeCameraMetadataAccessToken : Function0<Any?> {
    /**
     * The string key names which token is acquired; other code holding the same token must use
     * this exact name.
     */
    override fun invoke(): Any? = NativeMemory.acquireAccessToken("NativeCameraMetadata")
}
