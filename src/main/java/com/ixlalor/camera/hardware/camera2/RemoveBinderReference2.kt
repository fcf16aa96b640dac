/*
 * Wraps remove on one given map of string keys to Binders as a function of the key, returning the
 * removed Binder or null. The reflection members describe HashMap.remove.
 */
package com.ixlalor.camera.hardware.camera2

import android.os.Binder
import java.util.HashMap
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RemoveBinderReference2(receiver: HashMap<String, Binder>) : FunctionReference(1, receiver), (String) -> Any? {
    override fun invoke(p1: String): Binder? {
        return (this.receiver as HashMap<String, Binder>).remove(p1)
    }

    override val name: String get() = "remove"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(HashMap::class.java)

    override fun getSignature(): String = "remove(Ljava/lang/Object;)Ljava/lang/Object;"
}
