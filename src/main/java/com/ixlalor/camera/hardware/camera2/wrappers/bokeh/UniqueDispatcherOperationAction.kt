/*
 * Wraps a bokeh camera implementation as a no-argument function that runs its handlePreviewFrame
 * on each invocation, while name, owner and signature describe that method for Kotlin reflection.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to [OnePlusSingleBokehCameraImpl.handlePreviewFrame] bound to the given instance.
 */
internal class UniqueDispatcherOperationAction(impl: OnePlusSingleBokehCameraImpl) : FunctionReference(0, impl), Function0<Any?> {
    /**
     * The cast holds because the constructor takes only that implementation type as the receiver.
     */
    override fun invoke() {
        (receiver as OnePlusSingleBokehCameraImpl).handlePreviewFrame()
    }

    override val name: String
        get() = "handlePreviewFrame"
    override fun getOwner(): KDeclarationContainer
            = Reflection.getOrCreateKotlinClass(OnePlusSingleBokehCameraImpl::class.java)
    override fun getSignature(): String
            = "handlePreviewFrame()V"
}
