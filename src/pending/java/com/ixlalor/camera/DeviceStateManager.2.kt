package com.ixlalor.camera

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
