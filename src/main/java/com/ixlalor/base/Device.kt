package com.ixlalor.base

import android.os.Build
import android.os.SystemProperties
import com.ixlalor.custom.utils.OpCustomizeSettings

/**
 * Facts about the device the app runs on, read from build information and system properties.
 */
object Device {

    // Constants.
    private const val TAG = "Device"


    /**
     * Products (lower-case [Build.PRODUCT]) made by the vendor.
     */
    @JvmField
    val ONEPLUS_PRODUCT_LIST = arrayOf<String>()


    /**
     * Check whether the device is made by the vendor ([Build.MANUFACTURER]).
     */
    @JvmStatic
    val isOnePlus: Boolean
        get() = Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)


    /**
     * Get customization type of the device, named by system property "ro.boot.customtype".
     * @return Customization type, [OpCustomizeSettings.CUSTOM_TYPE.NONE] for a device without customization.
     */
    @JvmStatic
    fun getCustomType(): OpCustomizeSettings.CUSTOM_TYPE {
        // Read on every call, never cached.
        val name = getSystemProperty("ro.boot.customtype")
        // Matching is on the enum constant name, ignoring case; an empty or unknown value falls
        // back to NONE.
        return OpCustomizeSettings.CUSTOM_TYPE.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: OpCustomizeSettings.CUSTOM_TYPE.NONE
    }


    /**
     * Get value of system property.
     * @param key Property key.
     * @return Value, or empty string if property is not set or cannot be read.
     */
    @JvmStatic
    fun getSystemProperty(key: String): String = try {
        // The empty default makes an unset property and a read failure look the same to callers.
        SystemProperties.get(key, "")
    } catch (ex: Throwable) {
        // Any Throwable is caught, including errors raised when the class cannot be linked, so
        // callers never see an exception from here.
        Log.e(TAG, "getSystemProperty() - Failed to get '$key'", ex)
        ""
    }


    /**
     * Check whether the device is for China region or not.
     */
    @JvmStatic
    fun isChinaRegion(): Boolean = getSystemProperty("ro.build.version.ota").contains("CN", ignoreCase = true)


    /**
     * Check whether the device is a Cyberpunk 2077 edition or not.
     */
    @JvmStatic
    fun isCyberPunk(): Boolean = getSystemProperty("ro.product.model").contains("Cyberpunk", ignoreCase = true)


    /**
     * Check whether the display supports high brightness mode or not.
     */
    @JvmStatic
    fun isHbmSupported(): Boolean = getSystemProperty("sys.oplus.multibrightness").isNotEmpty()


    /**
     * Check whether the device runs the vendor's ROM (system property ro.build.version.oplusrom) or not.
     */
    @JvmStatic
    fun isOPlus(): Boolean = getSystemProperty("ro.build.version.oplusrom").isNotEmpty()


    /**
     * Check whether the device is the vendor's and runs the OS based on the vendor's ROM or not.
     */
    @JvmStatic
    fun isSupportedOS1(): Boolean = isOnePlus && isOPlus()


    /**
     * Check whether the vibrator of the device is an X-axis linear motor or not.
     */
    @JvmStatic
    fun isXAxisVibrationSupported(): Boolean = getSystemProperty("persist.vendor.vibrator.hal.xaxis").isNotEmpty()
}
