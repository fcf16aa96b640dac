/*
 * Same bound callable for close as the other reference class: the constructor's handle becomes the
 * receiver, and each invoke passes its Int argument to close on that receiver and returns the
 * Handle it yields.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reference to [Handle.close] bound to the given handle. */
internal class CloseHandleReference3(handle: Handle) : FunctionReference(1, handle), Function1<Int, Any?> {
    override val name: String
        get() = "close"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinPackage(Class.forName("com.ixlalor.base.HandlesKt"),
                "OnePlusCamera_colorosRelease")

    /**
     * Descriptor reads as close taking a Handle and an int and returning a Handle.
     */
    override fun getSignature(): String =
        "close(Lcom/ixlalor/base/Handle;I)Lcom/ixlalor/base/Handle;"

    override fun invoke(p1: Int): Handle {
        return (receiver as Handle).close(p1)
    }
}
