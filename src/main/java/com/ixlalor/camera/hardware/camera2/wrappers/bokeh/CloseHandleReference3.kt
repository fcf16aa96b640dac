/*
 * Wraps a Handle as a bound function reference taking an Int: invoking it forwards that Int to the
 * close extension on the Handle and returns what close returns.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CloseHandleReference3(handle: Handle) : FunctionReference(1, handle), Function1<Int, Any?> {
    override val name: String
        get() = "close"

    /**
     * Name, owner and signature only feed reflection and do not change what invoke does.
     */
    override fun getOwner(): KDeclarationContainer
            = Reflection.getOrCreateKotlinPackage(Class.forName("com.ixlalor.base.HandlesKt"), "OnePlusCamera_colorosRelease")

    override fun getSignature(): String
            = "close(Lcom/ixlalor/base/Handle;I)Lcom/ixlalor/base/Handle;"

    override fun invoke(p1: Int): Handle {
        return (receiver as Handle).close(p1)
    }
}
