/*
 * Decides whether a back-facing Camera2 device gets a NightCamera interface, and builds it.
 * Platforms up to SM8150 get SM8150NightCameraImpl unless the lens type is MULTIPLE. Later
 * platforms need a nonzero super-night flag and the RAW capability, and also pass a set of RAW
 * sizes to OPNightCameraImpl. Every characteristic read except the auto-night flag goes through
 * the core's persistent cache, so later builds take the stored value instead of reading the
 * characteristics again. Supported modes come from the auto-night flag, and discrete zoom factors
 * come from the core's logicalLenses value.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.util.Size

import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPNightCamera
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.util.Feature

class OPNightCameraBuilder : AbstractCameraInterfaceBuilder<NightCamera>(NightCamera::class.java) {
    companion object{
        private val KEY_IS_AUTO_NIGHT_SUPPORTED = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsAutoNightSupported")
        private val KEY_IS_SUPER_NIGHT_SUPPORTED = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsSuperNightSupported")
        private val KEY_MIN_DIGITAL_ZOOM = newCameraCharacteristicsKey<Float>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "availableMinDigitalZoom")
        private val KEY_MULTIPLE_ZOOM_TELE = newCameraCharacteristicsKey<Float>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MultiJpegZoomTele")
        /**
         * Holds a flat array of width/height pairs, which build decodes two entries at a time.
         */
        private val KEY_SINGLE_LENS_PICTURE_SIZES = newCameraCharacteristicsKey<IntArray>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "SingleNightRawSize")
        /**
         * support single night picture size list
         */
        private const val CACHE_SINGLE_LENS_PICTURE_SIZES = "NightCamera.SingleLensPictureSizes"

        // Private constants
        private const val CACHE_IS_SUPER_NIGHT_SUPPORTED = "NightCamera.IsSuperNightSupported"
        /**
         * Names of persistent-cache entries, so that values read once from the characteristics are
         * reused by later builds.
         */
        private const val CACHE_MIN_DIGITAL_ZOOM = "NightCamera.MinDigitalZoom"
        private const val CACHE_MULTIPLE_ZOOM_TELE = "NightCamera.MultipleZoomTele"
        /**
         * When the first feature is on, build replaces every decoded RAW size with the single size
         * parsed from the second feature's string.
         */
        private val FEATURE_ENABLE_SET_SINGLE_NIGHT_RAW_SIZE = Feature.create("OPNightCamera.EnableSetSingleNightRawSize")
        private val FEATURE_USE_SINGLE_NIGHT_RAW_SIZE = Feature.create("OPNightCamera.SingleNightRawSize")

    }

    override fun build(camera: Camera): NightCamera? {
        // Only Camera2 devices expose the characteristics read below; any other camera gets no
        // night interface.
        if (camera !is Camera2)
            return null

        // check lens facing
        if (camera.lensFacing!= CameraInfo.LensFacing.BACK)
            return null

        // Platforms at or below SM8150 skip the super-night, capability and RAW-size checks below
        // entirely.
        if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
            return if (camera.lensType == CameraInfo.LensType.MULTIPLE) null else SM8150NightCameraImpl(camera, getSupportedModes(camera), getSupportedDiscreteZoomFactors(camera))
        }

        // check capability
        val persistentCache = (camera.core as OPCameraCore).persistentCache
        // Reads the cache first. On a miss, the characteristic is read with 0 as the default and
        // the result is stored, including 0, so a missing key is remembered as unsupported.
        val isSuperNightSupported = persistentCache.getInt(CACHE_IS_SUPER_NIGHT_SUPPORTED)?.let { it } ?: run {
            val isSuperNightSupported = camera.characteristics[KEY_IS_SUPER_NIGHT_SUPPORTED, 0]
            persistentCache.set(CACHE_IS_SUPER_NIGHT_SUPPORTED, isSuperNightSupported)
            isSuperNightSupported
        }
        if (isSuperNightSupported == 0) // Night Camera is not supported
            return null
        // Capabilities are cached under their own key. A missing characteristic gives an empty
        // array, which then fails the RAW check and yields null.
        var capabilities = persistentCache.getIntArray("OPCameraCore.AvailableCapabilities")
        if (capabilities == null) {
            capabilities = camera.characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, emptyIntArray()]!!
            persistentCache.set("OPCameraCore.AvailableCapabilities", capabilities)
        }
        if (!capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW))
            return null

        // Using a HashSet drops duplicate sizes.
        val rawSizes = HashSet<Size>()
        var inputRawArray: IntArray ?= persistentCache.getIntArray(CACHE_SINGLE_LENS_PICTURE_SIZES)
        if (inputRawArray == null) {
            // A missing key gives an empty array, which produces no RAW sizes but does not stop
            // the build.
            inputRawArray = camera.characteristics[KEY_SINGLE_LENS_PICTURE_SIZES, emptyIntArray()]
            persistentCache.set(CACHE_SINGLE_LENS_PICTURE_SIZES, inputRawArray)
        }
        // Pair i uses elements 2i and 2i+1. For example, [4000, 3000, 2000, 1500] yields 4000x3000
        // and 2000x1500, and an odd trailing element is ignored.
        for(i in 0 until inputRawArray.size / 2){

            val rawSize = Size(inputRawArray[i shl 1], inputRawArray[(i shl 1) + 1])
            // With the override on, every pair adds the same parsed size, so the set ends with one
            // entry, or none when the array is empty. Size.parseSize throws on a string it cannot
            // parse.
            if (FEATURE_ENABLE_SET_SINGLE_NIGHT_RAW_SIZE.getBoolean()) {
                rawSizes.add(Size.parseSize(FEATURE_USE_SINGLE_NIGHT_RAW_SIZE.getString()))
            } else {
                rawSizes.add(rawSize)
            }
        }


        // create interface
        val camera = OPNightCameraImpl(camera, getSupportedModes(camera), getSupportedDiscreteZoomFactors(camera), rawSizes)

        // dump characteristics
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
            // Each vendor key is dumped only when the diagnostic feature is on; the dumped values
            // are not used here.
            camera.characteristics.dump(camera.rawId, KEY_IS_AUTO_NIGHT_SUPPORTED)
            camera.characteristics.dump(camera.rawId, KEY_IS_SUPER_NIGHT_SUPPORTED)
            camera.characteristics.dump(camera.rawId, KEY_MIN_DIGITAL_ZOOM)
            camera.characteristics.dump(camera.rawId, KEY_MULTIPLE_ZOOM_TELE)
            camera.characteristics.dump(camera.rawId, KEY_SINGLE_LENS_PICTURE_SIZES)

        }

        return camera
    }
    // Get supported discrete zoom factors
    private fun getSupportedDiscreteZoomFactors(camera: Camera2): List<Float> {
        val persistentCache = (camera.core as OPCameraCore).persistentCache
        // Both zoom factors below depend on which of the listed logicalLenses values the core
        // reports.
        var logicalLenses = ((camera.core as OPCameraCore).logicalLenses)

        // get tele factor
        val teleFactor = if (!OPNightCamera.FEATURE_ENABLE_TELE_ZOOM.isTrue) Float.NaN
        else if (logicalLenses == 32 || logicalLenses == 240) {
            // The tele factor is read only when the tele-zoom feature is on and logicalLenses is
            // 32 or 240; otherwise it is NaN, meaning no tele entry. A missing key caches NaN.
            persistentCache.getFloat(CACHE_MULTIPLE_ZOOM_TELE) ?: run {
                val teleFactor = camera.characteristics[KEY_MULTIPLE_ZOOM_TELE, Float.NaN]
                persistentCache.set(CACHE_MULTIPLE_ZOOM_TELE, teleFactor)
                teleFactor
            }
        }
        else
            Float.NaN

        // get digital zoom factor
        val digitalFactor =
                if (logicalLenses == 48 || logicalLenses == 240) {
                    // The digital factor is read only when logicalLenses is 48 or 240; a missing
                    // key caches NaN.
                    persistentCache.getFloat(CACHE_MIN_DIGITAL_ZOOM) ?: run {
                        val digitalFactor = camera.characteristics[KEY_MIN_DIGITAL_ZOOM, Float.NaN]
                        persistentCache.set(CACHE_MIN_DIGITAL_ZOOM, digitalFactor)
                        digitalFactor
                    }
                }
                else
                    Float.NaN

        // generate list of zoom factors
        val factors = ArrayList<Float>()
        // NaN compares false against 1, so an unread or absent digital factor adds nothing, and
        // only a factor below 1 is listed.
        if (digitalFactor < 1)
            factors.add(digitalFactor)
        // 1.0 is listed only alongside another factor. For example, digital 0.6 with tele 2.0
        // gives [0.6, 1.0, 2.0], digital 0.6 alone gives [0.6, 1.0], and neither gives an empty
        // list.
        if (digitalFactor < 1 || !teleFactor.isNaN())
            factors.add(1.0f)
        if (!teleFactor.isNaN())
            factors.add(teleFactor)
        return factors
    }

    // Get supported modes
    private fun getSupportedModes(camera: Camera2): Set<NightCamera.Mode> {
        // The auto-night flag is read on each call and not cached; a missing key counts as 0,
        // which leaves AUTO out of the set.
        val isAutoNightSupported = camera.characteristics[KEY_IS_AUTO_NIGHT_SUPPORTED, 0]
        return if (isAutoNightSupported > 0)
             setOf(NightCamera.Mode.OFF, NightCamera.Mode.ON, NightCamera.Mode.AUTO)
        else
             setOf(NightCamera.Mode.OFF, NightCamera.Mode.ON)
    }
}
