/*
 * Reads a Camera2 CameraCharacteristics once in the constructor and exposes the values as
 * CameraInfo properties. When a key is missing it substitutes zero sizes, orientation 0 or BACK
 * facing. Only the focal length is read lazily, on the first access to focalLength. A missing
 * stream configuration map makes the constructor throw a RuntimeException, so every built instance
 * has one.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Size
import android.util.SizeF

import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraInfo

/**
 * Baseline Camera2 info.
 */
open class Camera2Info : CameraInfo
{
    companion object
    {
        /**
         * Prefix for public ID.
         */
        const val PREFIX_PUBLIC_ID = "Camera2/";
    }


    // Private fields.
    private val cameraId : String;
    // Uses the first listed focal length, or 0.0f when the key is absent.
    private val focalLengthValue : Float by lazy {
        val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        focalLengths?.get(0) ?: 0.0f;
    };

    /**
     * Initialize new Camera2Info instance.
     * @param cameraId Raw camera ID in Camera2 API.
     * @param characteristics Camera characteristics.
     */
    constructor(cameraId: String, characteristics: CameraCharacteristics) {
        this.characteristics = characteristics;
        this.cameraId = cameraId;
        val distortionCorrectionModes = mutableSetOf<CameraInfo.DistortionCorrectionMode>();
        characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES)?.let {
            for (mode in it) {
                // Any value other than FAST or HIGH_QUALITY maps to OFF, and because the result is
                // a set, repeated modes collapse to one entry.
                distortionCorrectionModes.add(when (mode) {
                    CameraMetadata.DISTORTION_CORRECTION_MODE_FAST -> CameraInfo.DistortionCorrectionMode.FAST;
                    CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY -> CameraInfo.DistortionCorrectionMode.HIGH_QUALITY;
                    else -> CameraInfo.DistortionCorrectionMode.OFF;
                });
            }
        };
        this.distortionCorrectionModes = distortionCorrectionModes;
        this.hardwareCount = 1;
        this.id = "$PREFIX_PUBLIC_ID$cameraId";
        // Zero physical camera IDs gives null rather than 0; for example, three physical IDs give
        // 3.
        this.lensCount = characteristics.physicalCameraIds.size.let {
            if (it > 0) it else null;
        };
        // Only LENS_FACING_FRONT yields FRONT; every other value, including a missing key, yields
        // BACK.
        this.lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING).let {
            if (it == CameraMetadata.LENS_FACING_FRONT)
                CameraInfo.LensFacing.FRONT;
            else
                CameraInfo.LensFacing.BACK;
        };
        // MULTIPLE needs at least two physical IDs; one or none gives DEFAULT.
        this.lensType = if (characteristics.physicalCameraIds.size > 1)
            CameraInfo.LensType.MULTIPLE;
        else
            CameraInfo.LensType.DEFAULT;
        // Keeps only the width and height of the pre-correction active array rectangle and drops
        // its offset; for example, a rectangle from (8,8) to (4008,3008) becomes 4000x3000.
        this.preCorrectionSensorSizeInPixels = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).let {
            if (it != null)
                Size(it.width(), it.height());
            else
                Size(0, 0);
        }
        this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).let {
            it ?: 0;
        };
        this.sensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).let {
            it ?: SizeF(0.0f, 0.0f);
        };
        this.sensorSizeInPixels = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).let {
            if (it != null)
                Size(it.width(), it.height());
            else
                Size(0, 0);
        }
        this.streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).let {
            if (null != it) {
                it;
            } else {
                throw RuntimeException("No stream configuration map");
            }
        }
    }


    // Private fields.
    override val distortionCorrectionModes : Set<CameraInfo.DistortionCorrectionMode>;
    override val hardwareCount : Int;
    override val id : String;
    override val lensCount : Int?;
    override val lensFacing : CameraInfo.LensFacing;
    override val lensType : CameraInfo.LensType;
    override val preCorrectionSensorSizeInPixels : Size;
    override val sensorOrientation : Int;
    override val sensorPhysicalSize : SizeF;
    override val sensorSizeInPixels : Size;
    // Fixed to Camera2Builder for this class.
    override val builderClass: Class<out CameraBuilder> get() = Camera2Builder::class.java;
    /**
     * Camera characteristics.
     */
    val characteristics: CameraCharacteristics;
    // Delegates to the lazy field, so characteristics is queried only once.
    override val focalLength: Float get() = focalLengthValue;
    override val rawId: String get() = cameraId;
    // Fixed values for this open base class; a subclass can override them.
    override val role: CameraInfo.Role get() = CameraInfo.Role.PRIMARY;
    /**
     * Stream configuration map.
     */
    val streamConfigurationMap: StreamConfigurationMap;
    override val isSpecialModeOnly: Boolean get() = false;

}
