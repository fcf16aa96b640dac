package com.ixlalor.camera

import com.ixlalor.base.BitFlagsGroup
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

/**
 * Device state manager.
 */
interface DeviceStateManager : Component {

    /**
     * Property keys here carry their defaults as the last argument: 0, 0.0f or false.
     */
    companion object {

        /** Battery level property */
        val PROP_BATTERY_LEVEL = PropertyKey<Int>("BatteryLevel",
            Int::class.javaObjectType, DeviceStateManager::class.java, 0)
        /** Battery temperature */
        val PROP_BATTERY_TEMPERATURE = PropertyKey<Float>("BatteryTemperature",
            Float::class.javaObjectType, DeviceStateManager::class.java, 0.0f)
        /** Property of temperature of device */
        val PROP_DEVICE_TEMPERATURE = PropertyKey<Float>("DeviceTemperature",
            Float::class.javaObjectType, DeviceStateManager::class.java, 0.0f)
        /** Property of temperature of flash module */
        val PROP_FLASH_TEMPERATURE = PropertyKey<Float>("FlashTemperature",
            Float::class.javaObjectType, DeviceStateManager::class.java, 0.0f)
        /** Battery charging state */
        val PROP_IS_BATTERY_CHARGING = PropertyKey<Boolean>("IsBatteryCharging",
            Boolean::class.javaObjectType, DeviceStateManager::class.java, false)
        /** Property of skin thermal temperature */
        val PROP_SKIN_THERMAL_TEMPERATURE = PropertyKey<Float>("SkinThermalTemperature",
            Float::class.javaObjectType, DeviceStateManager::class.java, 0.0f)
        /** Property disable flash photo flags reason */
        val PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS = PropertyKey<Int>("DisableFlashPhotoReasonFlags",
            Int::class.javaObjectType, DeviceStateManager::class.java, 0)
        /** Property disable flash video flags reason */
        val PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS = PropertyKey<Int>("DisableFlashVideoReasonFlags",
            Int::class.javaObjectType, DeviceStateManager::class.java, 0)
        /** Property disable recording flags reason */
        val PROP_DISABLE_RECORDING_REASON_FLAGS = PropertyKey<Int>("DisableRecordingReasonFlags",
            Int::class.javaObjectType, DeviceStateManager::class.java, 0)

        /** Feature key to set interval for checking device temperature */
        val FEATURE_CHECK_DEVICE_TEMPERATURE_INTERVAL = Feature.create("DeviceStateManager.CheckDeviceTemperatureInterval")
        /** Feature key to set interval for checking flash temperature. */
        val FEATURE_CHECK_FLASH_TEMPERATURE_INTERVAL = Feature.create("DeviceStateManager.CheckFlashTemperatureInterval")
        /** Feature key to set interval for checking skin thermal temperature */
        val FEATURE_CHECK_SKIN_THERMAL_TEMPERATURE_INTERVAL = Feature.create("DeviceStateManager.CheckSkinThermalTemperatureInterval")

        // Disable flags.
        val DISABLE_FLAGS_GROUP = BitFlagsGroup("DisableFlags")
        /** Flags for high flash temperature */
        val DISABLE_FLAG_HIGH_FLASH_TEMPERATURE = DISABLE_FLAGS_GROUP.nextIntFlag()
        /** Flags for high device temperature */
        val DISABLE_FLAG_HIGH_DEVICE_TEMPERATURE = DISABLE_FLAGS_GROUP.nextIntFlag()
        /** Flags for high temperature of skin thermal */
        val DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE = DISABLE_FLAGS_GROUP.nextIntFlag()
        /** Flags for low battery level */
        val DISABLE_FLAG_LOW_BATTERY_LEVEL = DISABLE_FLAGS_GROUP.nextIntFlag()
    }
}

/**
 * Get battery level in percent.
 */
inline val DeviceStateManager.batteryLevel
    get() = get<Int>(DeviceStateManager.PROP_BATTERY_LEVEL)!!

/**
 * Get battery temperature in °C.
 */
inline val DeviceStateManager.batteryTemperature
    get() = get<Float>(DeviceStateManager.PROP_BATTERY_TEMPERATURE)!!

/**
 * Get device temperature in °C.
 */
inline val DeviceStateManager.deviceTemperature
        get() = get<Float>(DeviceStateManager.PROP_DEVICE_TEMPERATURE)!!

/**
 * Check whether battery is charging or not.
 */
inline val DeviceStateManager.isBatteryCharging
    get() = get<Boolean>(DeviceStateManager.PROP_IS_BATTERY_CHARGING)!!

/**
 * Get reason flags of [DisableReason] to disable flash mode for photo.
 */
inline val DeviceStateManager.disableFlashPhotoReasonFlags
    get() = get<Int>(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS)!!

/**
 * Get reason flags of [DisableReason] to disable flash mode for video.
 */
inline val DeviceStateManager.disableFlashVideoReasonFlags
        get() = get<Int>(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS)!!

/**
 * Get reason flags of [DisableReason] to disable recording of video.
 */
inline val DeviceStateManager.disableRecordingReasonFlags
    get() = get<Int>(DeviceStateManager.PROP_DISABLE_RECORDING_REASON_FLAGS)!!

/**
 * Get device skin thermal temperature in °C.
 */
inline val DeviceStateManager.skinThermalTemperature
        get() = get<Float>(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE)!!
