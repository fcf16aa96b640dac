/*
 * Derives lens type, lens count, role and a special-mode flag for one camera from vendor
 * characteristics and the hardware platform. It keeps the raw logical-lens value in a per-camera
 * persistent bundle. The constructor first checks that bundle against the app version code and the
 * build-date property, clearing it when either has changed. It then reads the logical-lens value
 * from the cache or from characteristics, masks it, and derives the other fields in order, each
 * step reading the earlier ones. Instances that found a logical-lens value are registered in a
 * shared map for lookup by camera ID.
 */
package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import com.ixlalor.base.Device
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.cache.EmptyPersistentBundle
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.hardware.CameraPersistentBundle
import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraInfo.LensFacing
import com.ixlalor.camera.next.hardware.CameraInfo.LensType
import com.ixlalor.camera.next.hardware.CameraInfo.Role
import com.ixlalor.camera.next.hardware.camera2.Camera2Info
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.util.Feature
import java.util.concurrent.ConcurrentHashMap

/**
 * Camera information for OPCamera
 */
class OPCamera2Info(
    context: Context,
    cameraId: String,
    characteristics: CameraCharacteristics,
    useCache: Boolean = true,
) : Camera2Info(cameraId, characteristics) {

    companion object {

        // Public constants
        /** Feature for dumping only of OnePlus tags in camera characteristics. */
        val FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS = Feature.create("Dump.CameraCharacteristics.OnePlusTags")
        /** Feature for using persistent cache for camera info. */
        val FEATURE_USE_PERSISTENT_CACHE = Feature.create("OPCamera2Info.UsePersistentCache")


        /** Whether there are any cached instances or not. */
        val hasCachedInstances
            get() = cachedInstances.isNotEmpty()


        // Private constants
        private const val CACHE_KEY_LOGICAL_CAMERA_INFO = "OPCamera2Info.LogicalCameraInfo"
        /**
         * Stored next to the version code, so either a system update or an app update invalidates
         * the cached logical-lens value.
         */
        private const val CACHE_KEY_ROM_VERSION = "RomVersion"
        private const val CACHE_KEY_VERSION_CODE = "VersionCode"


        // Private static variables
        private val cachedInstances = ConcurrentHashMap<String, OPCamera2Info>()
        /**
         * Package info is fetched by the first constructor and reused by later instances; it is
         * volatile so other threads see it once written.
         */
        @Volatile
        private var packageInfo: PackageInfo? = null


        // Static methods
        /** Get cached camera information for given camera ID. */
        fun getCachedInstance(cameraId: String) = cachedInstances[cameraId]
    }


    /**
     * Persistent cache for camera information.
     */
    val persistentCache: PersistentBundle = if (useCache && FEATURE_USE_PERSISTENT_CACHE.isTrue)
        /**
         * Each camera ID gets its own bundle name, so cached values never mix between cameras.
         */
        CameraPersistentBundle.obtain(context, "OPCamera2Info_$cameraId")
    else
        EmptyPersistentBundle()

    /** Supported lenses on a logical camera. */
    val logicalLenses: Int


    // Private variables
    private val _lensType: LensType
    private val _lensCount: Int
    private val _isSpecialModeOnly: Boolean
    private val _role: Role
    private val TAG = "OPCamera2Info/$cameraId"


    // Constructor
    init {
        // check whether cache is still valid
        val packageInfo = Companion.packageInfo ?: context.packageManager.getPackageInfo(context.packageName, 0).also {
            Companion.packageInfo = it
        }
        val romVersion = Device.getSystemProperty("ro.build.date.YmdHM") ?: ""
        // A missing version code marks a cache that was never written, because the invalidation
        // branch below always writes it.
        val isCacheInvalid = if (!persistentCache.contains(CACHE_KEY_VERSION_CODE)) {
            Log.w(TAG, "New cache")
            true
        } else if (romVersion != persistentCache.getString(CACHE_KEY_ROM_VERSION)) {
            Log.w(TAG, "ROM version changed, clear cache")
            true
        } else packageInfo.longVersionCode.let { versionCode ->
            if (versionCode != persistentCache.getLong(CACHE_KEY_VERSION_CODE)) {
                Log.w(TAG, "Version code changed, clear cache")
                true
            } else {
                Log.d(TAG, "Cache is available")
                false
            }
        }
        // Clearing also drops the cached logical-lens value, so it is read again from
        // characteristics below. Both version keys are written back so the next construction finds
        // the cache valid.
        if (isCacheInvalid) {
            persistentCache.clear()
            persistentCache.set(CACHE_KEY_VERSION_CODE, packageInfo.longVersionCode)
            persistentCache.set(CACHE_KEY_ROM_VERSION, romVersion)
        }

        // check platform
        val platform = HardwarePlatform.current

        // check logical lenses
        var isCacheAvailable = false
        // The cached value is used first. Otherwise the characteristic is read with -1 as its
        // default, and only values >= 0 are kept and cached. If neither exists, the result is 0.
        // The raw value is cached and the mask is applied afterwards: for example, raw 0x18 and
        // 0xF7 gives 0x10, which is LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB.
        this.logicalLenses = (persistentCache.getInt(CACHE_KEY_LOGICAL_CAMERA_INFO)
            ?.let { logicalCameraInfo ->
                isCacheAvailable = true
                logicalCameraInfo
            }
            ?: characteristics.get(OPCameraMetadata.KEY_LOGICAL_CAMERA_INFO, -1)
                .takeIf { it >= 0 }
                ?.let { logicalCameraInfo ->
                    persistentCache.set(CACHE_KEY_LOGICAL_CAMERA_INFO, logicalCameraInfo)
                    isCacheAvailable = true
                    logicalCameraInfo
                }
            ?: 0) and OPCameraMetadata.LOGICAL_CAMERA_LENSES_MASK
        Log.d(TAG, "Logical lens info: 0x${Integer.toHexString(logicalLenses)}")
        if (FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
            characteristics.dump(cameraId, OPCameraMetadata.KEY_LOGICAL_CAMERA_INFO)
        }

        // check sensor type
        val sensorType = if (platform == HardwarePlatform.SDM845) {
            if (FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
                characteristics.dump(cameraId, OPCameraMetadata.KEY_CAMERA_SENSOR_TYPE)
            characteristics.get(OPCameraMetadata.KEY_CAMERA_SENSOR_TYPE, null)?.let { if (it.isNotEmpty()) it[0].toInt() else 0 } ?: 0
        } else 0

        // check lens type
        this._lensType = when (platform) {
            HardwarePlatform.SDM845 ->
                if (lensFacing == LensFacing.BACK && rawId != "0" && sensorType == 3) LensType.MULTIPLE
                else super.lensType
            else -> when (logicalLenses) {
                0 -> super.lensType
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_TELE -> LensType.TELE
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_WIDE_ULTRA -> LensType.WIDE
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_ULTRA_WIDE,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_IR,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_MONO,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_TRIPLE_RTB,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE_ULTRA_WIDE -> LensType.MULTIPLE
                else -> LensType.DEFAULT
            }
        }
        // A non-zero value fixes the count by its constant, with 1 for every single-lens value. A
        // zero value gives 2 only when the lens type came out MULTIPLE.
        this._lensCount = if (logicalLenses != 0) when (logicalLenses) {
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB,
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE,
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_ULTRA_WIDE,
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_IR,
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_MONO -> 2
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_TRIPLE_RTB,
            OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_SAT_WIDE_TELE_ULTRA_WIDE -> 3
            else -> 1
        } else if (_lensType == LensType.MULTIPLE) 2 else 1
        // On SDM845 every multi-lens camera is special-mode-only. Elsewhere only the listed values
        // qualify, so WIDE, TELE, WIDE_ULTRA and the SAT values do not.
        this._isSpecialModeOnly = when (platform) {
            HardwarePlatform.SDM845 -> _lensType == LensType.MULTIPLE
            else -> logicalLenses in listOf(
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_IR,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_MACRO,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_MICROSCOPE,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_MONO,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_TRIPLE_RTB,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_MONO,
                OPCameraMetadata.LOGICAL_CAMERA_LENSES_BACK_DUAL_RTB_IR
            )
        }

        // check role
        this._role = when (platform) {
            // On SDM845 a back camera with sensor type 2 is SECONDARY; all others keep the
            // inherited role.
            HardwarePlatform.SDM845 -> if (lensFacing == LensFacing.BACK && sensorType == 2)
                    Role.SECONDARY
                else
                    super.role
            else -> when {
                // Order matters: lens count is checked before special mode, so DUAL_RTB, which is
                // both two-lens and special-mode-only, becomes PRIMARY. Among single-lens cameras,
                // DEFAULT is PRIMARY and any other type, e.g. TELE from 0x02, is SECONDARY.
                _lensCount > 1 -> Role.PRIMARY
                _isSpecialModeOnly -> Role.SECONDARY
                else -> when (lensType) {
                    LensType.DEFAULT -> Role.PRIMARY
                    else -> Role.SECONDARY
                }
            }
        }

        // save to cache
        if (isCacheAvailable)
            // Registration replaces any earlier instance for the same ID; getCachedInstance and
            // hasCachedInstances read this map.
            cachedInstances[cameraId] = this
    }


    // Override properties
    override val builderClass: Class<out CameraBuilder> get() = OPCamera2Builder::class.java
    override val isSpecialModeOnly: Boolean get() = _isSpecialModeOnly
    override val lensCount: Int get()
    {
                 return _lensCount
    }
    /**
     * The constructor's role step calls this getter, so it must keep returning the field assigned
     * before that step.
     */
    override val lensType: LensType get() = _lensType

    override val role: Role get() = _role
}
