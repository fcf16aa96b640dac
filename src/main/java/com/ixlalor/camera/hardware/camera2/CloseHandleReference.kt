/*
 * Wraps a bound call to close on one Handle as a function of the close flags, so it can be queued
 * and run later. The name, owner and signature members describe that close function to Kotlin
 * reflection.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Handle
import com.ixlalor.base.close
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CloseHandleReference(receiver: Handle) : FunctionReference(1, receiver), (Int) -> Any? {
    override fun invoke(p1: Int): Handle {
        return (this.receiver as Handle).close(p1)
    }

    override val name: String get() = "close"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinPackage(Class.forName("com.ixlalor.base.HandlesKt"), "OnePlusCamera_colorosRelease")

    override fun getSignature(): String = "close(Lcom/ixlalor/base/Handle;I)Lcom/ixlalor/base/Handle;"
}
