/*
 * Binds a Handle as a one-argument callable: invoking it with an Int calls the close extension on
 * that handle and returns the resulting Handle, while the overrides give reflection its name,
 * owner and signature.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reference to [Handle.close] bound to the given handle. */
internal class CloseHandleReference2(handle: Handle) : FunctionReference(1, handle), Function1<Int, Any?> {

    override val name: String
        get() = "close"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinPackage(Class.forName("com.ixlalor.base.HandlesKt"), "OnePlusCamera_colorosRelease")

    /**
     * JVM descriptor for close: a Handle receiver plus an int, returning a Handle.
     */
    override fun getSignature(): String =
        "close(Lcom/ixlalor/base/Handle;I)Lcom/ixlalor/base/Handle;"

    override fun invoke(p1: Int): Handle {
        return (receiver as Handle).close(p1)
    }
}
