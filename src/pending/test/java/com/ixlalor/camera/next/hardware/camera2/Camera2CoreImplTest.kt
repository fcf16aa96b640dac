package com.ixlalor.camera.next.hardware.camera2

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Size
import android.util.SizeF
import com.ixlalor.base.Handle
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.ByteArrayImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.TotalCaptureResultBuilder

/**
 * [Camera2CoreImpl] against Robolectric's camera service: opening to the opened state and closing,
 * and a capture request reaching the picture-captured handlers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Camera2CoreImplTest {

    private lateinit var camera: Camera2CoreImpl


    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val cameraManager = context.getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, newStreamConfigurationMap())
        }
        shadowOf(cameraManager).addCamera("0", characteristics)
        this.camera = Camera2CoreImpl(context, cameraManager, Camera2Info("0", characteristics))
        idleUntil { true }
    }


    @After
    fun tearDown() {
        this.camera.close()
        idleUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED }
    }


    @Test
    fun openReachesOpenedStateAndCloseReturnsToClosed() {
        assertTrue(openCamera())
        assertEquals(Camera.State.OPENED, this.camera[Camera.PROP_STATE])

        this.camera.close()
        assertTrue(idleUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED })
    }


    @Test
    fun openWithoutAccessTokenIsRefused() {
        val foreignToken = object : Handle("Foreign") {
            override fun onClose(flags: Int) {}
        }
        assertFalse(this.camera.open(foreignToken))
        assertEquals(Camera.State.CLOSED, this.camera[Camera.PROP_STATE])
    }


    @Test
    fun capturedPictureFrameReachesPictureCapturedHandler() {
        assertTrue(openCamera())
        this.camera.set(Camera.PROP_REQUESTED_PICTURE_SIZE, Size(640, 480))
        val previewParams = Camera.PreviewParams().apply {
            size = Size(640, 480)
            target = SurfaceTexture(0)
        }
        assertTrue(this.camera.startPreview(previewParams))
        assertTrue(idleUntil { this.camera[Camera.PROP_PREVIEW_STATE] == OperationState.STARTED })

        var capturedId: String? = null
        this.camera.addHandler(Camera.EVENT_PICTURE_CAPTURED) { _, _, e -> capturedId = e.imageId }
        assertNotNull(this.camera.capture(Camera.CaptureParams()))
        assertTrue(idleUntil { this.camera.captureParams != null })

        // the camera service reports the capture as the device would
        val params = this.camera.captureParams!!
        val request = this.camera.createCaptureRequest().build()
        this.camera.enqueuePictureFrameCaptureStart(params, request, 1000L)
        this.camera.enqueuePictureFrameCaptureComplete(params, TotalCaptureResultBuilder.newBuilder().build())
        this.camera.enqueueCapturedPictureFrame(params, ByteArrayImage(ImageFormat.JPEG, 640, 480, 1000L, ByteArray(16)))

        assertTrue(idleUntil { capturedId != null })
        assertTrue(capturedId!!.endsWith("-0"))
    }


    // Acquire access token and open camera.
    private fun openCamera(): Boolean {
        var token: Handle? = null
        val handle = this.camera.acquireAccessToken(3000) { h, _, acquired -> if (acquired) token = h }
        if (!idleUntil { token != null })
            return false
        if (!this.camera.open(handle))
            return false
        return idleUntil { this.camera[Camera.PROP_STATE] == Camera.State.OPENED }
    }


    // Run main looper until condition is met or time out.
    private fun idleUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition())
                return true
            Thread.sleep(10)
        }
        return condition()
    }


    // Stream configuration map without any configuration (its constructor is hidden).
    private fun newStreamConfigurationMap(): StreamConfigurationMap {
        val ctor = StreamConfigurationMap::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        ctor.isAccessible = true
        val args = ctor.parameterTypes.map { type ->
            when {
                type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, 0)
                type == java.lang.Boolean.TYPE -> false
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray()) as StreamConfigurationMap
    }
}
