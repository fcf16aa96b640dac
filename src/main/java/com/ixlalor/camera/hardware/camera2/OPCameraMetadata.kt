/*
 * Holds the logical-lens values and vendor characteristic keys that OPCamera2Info compares
 * against. Key name prefixes are chosen once, when the companion is first loaded, from the current
 * hardware platform.
 */
package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.CameraCharacteristics
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey

/**
 * Constants for OnePlus camera metadata.
 */
class OPCameraMetadata private constructor() {

    companion object {

        // Public constants
        const val LOGICAL_CAMERA_LENSES_BACK_WIDE = 0x01
        /**
         * These values are compared as whole numbers, not tested as bit flags. MACRO 0x05, for
         * example, shares bits with WIDE 0x01 and IR 0x04.
         */
        const val LOGICAL_CAMERA_LENSES_BACK_TELE = 0x02
        const val LOGICAL_CAMERA_LENSES_BACK_IR = 0x04
        const val LOGICAL_CAMERA_LENSES_BACK_MACRO = 0x05
        const val LOGICAL_CAMERA_LENSES_BACK_MICROSCOPE = 0x06
        const val LOGICAL_CAMERA_LENSES_BACK_MONO = 0x07
        const val LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB = 0x10
        const val LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE = 0x20
        const val LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_ULTRA_WIDE = 0x30
        const val LOGICAL_CAMERA_LENSES_BACK_WIDE_ULTRA = 0x03
        const val LOGICAL_CAMERA_LENSES_BACK_TRIPLE_RTB = 0x40
        const val LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_IR = 0x50
        const val LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE_ULTRA_WIDE = 0xF0 // 3 lenses
        const val LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_MONO = 0x60
        /**
         * Clears only bit 0x08. Every value defined above has that bit clear, so masking leaves
         * them unchanged, while a raw 0x58 becomes 0x50.
         */
        const val LOGICAL_CAMERA_LENSES_MASK = 0xF7
        /**
         * SM8250 and later platforms use the first prefix; earlier platforms share a single prefix
         * for characteristics, requests and results.
         */
        val KEY_PREFIX_CAMERA_CHARACTERISTICS = if (HardwarePlatform.current >= HardwarePlatform.SM8250) "com.ixlalor.camera2.staticMeta." else "org.oneplus.camera2.parameters."
        val KEY_PREFIX_CAPTURE_REQUEST = if (HardwarePlatform.current >= HardwarePlatform.SM8250) "com.ixlalor.camera2.metadata." else "org.oneplus.camera2.parameters."
        val KEY_PREFIX_CAPTURE_RESULT = KEY_PREFIX_CAPTURE_REQUEST


        // Public keys
        val KEY_CAMERA_SENSOR_TYPE: CameraCharacteristics.Key<ByteArray?>? = newCameraCharacteristicsKey("com.qti.chi.multicamerasensorconfig.camerasensortype", ByteArray::class.java)
        /**
         * Keys are nullable and are built by name with the prefix chosen above, so the full name
         * differs per platform. The sensor-type key uses a fixed name.
         */
        val KEY_LOGICAL_CAMERA_INFO: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(KEY_PREFIX_CAMERA_CHARACTERISTICS + "LogicalCameraInfo", Int::class.javaObjectType)
        val KEY_MULTI_LENSES_PICTURE_SIZES: CameraCharacteristics.Key<ByteArray>? = newCameraCharacteristicsKey(KEY_PREFIX_CAMERA_CHARACTERISTICS + "MultiJpegPicturesSizes", ByteArray::class.java)
    }
}
