@file:JvmName("PreviewOutputReceiverKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Check whether [PreviewOutputReceiver] is ready to receive camera preview or not.
 */
@ThreadSafe
inline val PreviewOutputReceiver<*>.isReadyToReceivePreview: Boolean
    get() = this[PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE]
