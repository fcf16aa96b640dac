/*
 * Decides whether a camera gets an HDR interface and which implementation it gets. Only cameras
 * that are both Camera2 and OPCameraCore qualify, and service mode excludes them when a feature
 * flag is on. The offered HDR modes come from scene modes, the platform and a vendor
 * characteristic. The reported HDR version then picks the implementation, under the
 * BEFORE_STARTING_PREVIEW creation policy.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.util.Feature

/**
 * Builder for [OPHdrCamera].
 */
class OPHdrCameraBuilder : AbstractCameraInterfaceBuilder<OPHdrCamera>(OPHdrCamera::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
    companion object {
        // Features.
        private val FEATURE_DISABLE_IN_SERVICE_MODE = Feature.create("OPHdrCameraBuilder.DisableInServiceMode")

        // Private constants.
        private val KEY_IS_AUTO_HDR_SUPPORTED = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "AutoHDR")
        private val KEY_HDR_VERSION = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "HdrVersion")
    }

    // Build interface.
    override fun build(camera: Camera): OPHdrCamera? {
        // check camera
        if (camera !is Camera2 || camera !is OPCameraCore)
            return null

        // check service mode
        if (camera.onePlusCamera.isServiceMode && FEATURE_DISABLE_IN_SERVICE_MODE.isTrue)
            // Service mode blocks HDR only while the feature flag is true.
            return null

        // get HDR version
        val hdrVersion = camera.characteristics.get(KEY_HDR_VERSION, 0)

        // check HDR modes
        val modes = HashSet<HdrCamera.Mode>()
        modes += HdrCamera.Mode.OFF
        camera.characteristics[CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES]?.forEach {
            when (it) {
                CameraCharacteristics.CONTROL_SCENE_MODE_HDR -> modes += HdrCamera.Mode.ON
            }
        }
        // OFF is always in the set, so size 1 means no HDR scene mode was found. For example,
        // scene modes [ACTION, NIGHT] give {OFF} and return null, since AUTO is checked only after
        // this.
        if (modes.size <= 1)
            return null
        // AUTO needs a platform at or above SM8250 or a nonzero AutoHDR characteristic, with 0 as
        // the fallback value.
        val isAutoHdrSupported = (HardwarePlatform.current >= HardwarePlatform.SM8250 || camera.characteristics.get(KEY_IS_AUTO_HDR_SUPPORTED, 0) != 0)
        if (isAutoHdrSupported)
            modes += HdrCamera.Mode.AUTO
        
        // create HDR camera interface
        return if (hdrVersion >= 4)
            // An HDR version of 4 or higher selects the V4 implementation; the fallback version 0
            // selects the base one.
            OPHdrV4CameraImpl(camera, modes)
        else
            OPHdrCameraImpl(camera, modes)
    }
}
