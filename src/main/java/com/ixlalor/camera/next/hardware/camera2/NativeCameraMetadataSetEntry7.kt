/*
 * Wraps the companion's updateDoubleEntry as a bound Function3 that takes untyped arguments, and
 * reports the target's name, owner and JVM signature to reflection.
 */
package com.ixlalor.camera.next.hardware.camera2

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class NativeCameraMetadataSetEntry7 (receiver: NativeCameraMetadata.Companion) :
    FunctionReference(3, receiver), Function3<Any?, Any?, Any?, Any?> {
    override val name: String get() = "updateDoubleEntry"
    override fun getSignature() = "updateDoubleEntry(JJ[D)Z"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(NativeCameraMetadata.Companion::class.java)
    operator fun invoke(p1:Long, p2:Long, p3:DoubleArray) = (receiver as NativeCameraMetadata.Companion).updateDoubleEntry(p1, p2, p3)
    /**
     * Casts each argument before forwarding, so an Int works for either long; a null or mismatched
     * argument throws before updateDoubleEntry runs.
     */
    override fun invoke(p1:Any?, p2:Any?, p3:Any?) = invoke((p1 as Number).toLong(), (p2 as Number).toLong(), (p3 as DoubleArray))
}
