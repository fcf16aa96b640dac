/*
 * Picks a bokeh camera implementation for a camera from the current hardware platform, whether the
 * camera faces front, its logical lens count and vendor characteristics. Every branch returns null
 * when no case matches, so callers get no bokeh interface at all. The source check must run first,
 * because the later branches read members that exist only once the camera is known to be both
 * Camera2 and OPCameraCore.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.hardware.camera2.CameraCharacteristics
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.isFrontCamera

/**
 * Built-in bokeh camera builder.
 */
class OPBokehCameraBuilder : AbstractCameraInterfaceBuilder<BokehCamera>(BokehCamera::class.java) {

    // Companion objects.
    companion object {

        /**
         * Key to query whether Bokeh SAT mode is supported or not.
         */
        private val KEY_IS_BOKEH_SAT_SUPPORTED = newCameraCharacteristicsKey<Byte>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BionicBokeh", Byte::class.javaObjectType)


        /**
         * Key to query sensor type of camera.
         */
        @Suppress("UNCHECKED_CAST")
        private val KEY_CAMERA_SENSOR_TYPE = newCameraCharacteristicsKey<ByteArray>("com.qti.chi.multicamerasensorconfig.camerasensortype", ByteArray::class.java)
    }


    // Build camera.
    override fun build(camera: Camera): BokehCamera? {

        // check source
        if (camera !is Camera2 || camera !is OPCameraCore)
            // Rejects any camera that is not both Camera2 and OPCameraCore, and smart-casts camera
            // for the lookups below.
            return null

        // create instance
        return when (HardwarePlatform.current) {
            // Front cameras get the single-camera implementation whatever their lens count, while
            // back cameras are accepted here only with a logicalLenses value of 16.
            HardwarePlatform.ALISHAN -> if (camera.isFrontCamera) OPSingleBokehCameraImpl(camera, true) else when (camera.logicalLenses) {
                16 -> AlishanBokehCameraImpl(camera)
                else -> null
            }

            // Back cameras split by logicalLenses: 16 gives the dual implementation, 64 gives the
            // triple RTB one, and anything else gives null.
            HardwarePlatform.SM7250 -> if (camera.isFrontCamera) OPSingleBokehCameraImpl(camera, true) else when (camera.logicalLenses) {
                16 -> {
                    SM7250BokehCameraImpl(camera)
                }
                64 -> {
                    SM7250TripleRtbBokehCameraImpl(camera)
                }
                else -> null
            }

            HardwarePlatform.SM8250 -> if (camera.isFrontCamera) {
                // Any feature value other than exactly 1 selects OPSingleBokehCameraImpl, and 1
                // selects the other single-camera implementation.
                if (BokehCamera.FEATURE_SINGLE_BLUR_PREVIEW.getInt() != 1) OPSingleBokehCameraImpl(camera, true)
                else OnePlusSingleBokehCameraImpl(camera, true)
            } else when (camera.logicalLenses) {
                16 -> SM8250DualRtbBokehCameraImpl(camera)
                64 -> SM8250TripleRtbBokehCameraImpl(camera)
                else -> null
            }

            // SM8150 series.
            HardwarePlatform.SM8150 ->
                // check SAT mode support
                if (camera.characteristics[KEY_IS_BOKEH_SAT_SUPPORTED, 0.toByte()] == 1.toByte())
                    // SAT support takes precedence over the lens check, and a missing key reads as
                    // 0, so such cameras fall through to the RTB test.
                    OPBokehCameraImpl(camera, OPBokehCameraImpl.OperationMode.SAT)
                else if (camera.logicalLenses == 16) // check lenses
                    OPBokehCameraImpl(camera, OPBokehCameraImpl.OperationMode.RTB)
                else
                    null

            // SDM845 series.
            HardwarePlatform.SDM845 -> {
                // check lenses
                if (camera.lensType == CameraInfo.LensType.MULTIPLE) {
                    // check sensor type
                    val sensorTypes = camera.characteristics[KEY_CAMERA_SENSOR_TYPE, ByteArray(0)]
                    // A missing sensor-type key yields an empty array, and the emptiness check
                    // stops the index from failing; only a first byte of 3 enables RTB.
                    if (sensorTypes.isNotEmpty() && sensorTypes[0].toInt() == 3)
                        OPBokehCameraImpl(camera, OPBokehCameraImpl.OperationMode.RTB)
                    else
                        null
                }
                else
                    null
            }

            // Unsupported.
            else -> null
        }
    }
}
