package com.ixlalor.camera.next.hardware.camera2

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import android.util.SizeF
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.ixlalor.base.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The camera service of the tests of the camera layer: a back camera '0' in Robolectric's camera manager,
 * and the thread that owns the camera (a [HandlerThread], whose dispatcher runs every priority).
 */
object Camera2TestHost {

    /** ID of the back camera. */
    const val CAMERA_ID = "0"

    /** Longest wait for the camera's threads, in milliseconds (generous for a loaded build machine). */
    const val TIMEOUT_MILLIS = 15000L

    // Camera HAL's formats of JPEG and YUV_420_888 output (the stream map builder takes HAL formats).
    private const val HAL_PIXEL_FORMAT_BLOB = 0x21
    private const val HAL_PIXEL_FORMAT_YCBCR_420_888 = 0x23

    // Output sizes of the camera.
    private val SIZES = arrayOf(Size(4000, 3000), Size(1920, 1080), Size(1280, 720), Size(640, 480))


    /**
     * Add the back camera to Robolectric's camera manager and create the core over it.
     * @return Camera core, on the calling thread.
     */
    fun createCore(): Camera2CoreImpl {
        val context = RuntimeEnvironment.getApplication()
        val cameraManager = context.getSystemService(CameraManager::class.java)
        val characteristics = this.characteristics()
        // Register the camera first, so the core finds ID "0" in the manager.
        shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics)
        return Camera2CoreImpl(context, cameraManager, Camera2Info(CAMERA_ID, characteristics))
    }


    /**
     * Characteristics of a back camera with JPEG, YUV and preview/recorder outputs.
     * @return Characteristics.
     */
    fun characteristics(): CameraCharacteristics {
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (size in SIZES) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
            map.addOutputSize(HAL_PIXEL_FORMAT_YCBCR_420_888, size)
            // Each size is offered as JPEG, as YUV and as a surface output for preview and
            // recording, 12 entries in all.
            map.addOutputSize(size)
        }
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The active array of 4000x3000 matches the largest output size. The 6.4 x 4.8 mm sensor
        // keeps the same 4:3 ratio.
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        return characteristics
    }


    /**
     * Run an action on the thread that owns the camera and wait for it.
     * @param thread Owner thread.
     * @param action Action.
     * @return Result of the action.
     */
    fun <T> onThread(thread: HandlerThread, action: () -> T): T {
        val result = AtomicReference<Any?>()
        val error = AtomicReference<Throwable?>()
        val done = CountDownLatch(1)
        thread.dispatcher.post {
            try {
                result.set(action())
            } catch (ex: Throwable) {
                // Catch Throwable so a failed assertion inside the action is rethrown on the test
                // thread and not lost on the owner thread.
                error.set(ex)
            } finally {
                done.countDown()
            }
        }
        // Fail instead of hanging when the owner thread is blocked or has quit.
        if (!done.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            throw AssertionError("Owner thread did not run the action")
        error.get()?.let { throw it }
        // An action returning null yields null cast to T.
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }


    /**
     * Check a condition on the owner thread until it is met or [TIMEOUT_MILLIS] have passed.
     * @param thread Owner thread.
     * @param condition Condition.
     * @return Whether the condition is met.
     */
    fun waitUntil(thread: HandlerThread, condition: () -> Boolean): Boolean {
        // Poll every 10 ms. Each check may itself wait up to TIMEOUT_MILLIS, so the whole wait can
        // run longer.
        val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
        while (System.currentTimeMillis() < deadline) {
            if (this.onThread(thread, condition))
                return true
            Thread.sleep(10)
        }
        // Check once more after the deadline, so a condition met during the last sleep still
        // counts.
        return this.onThread(thread, condition)
    }
}
