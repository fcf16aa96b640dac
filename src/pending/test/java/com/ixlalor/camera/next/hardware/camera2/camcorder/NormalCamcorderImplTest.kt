package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Size
import android.util.SizeF
import com.ixlalor.base.Handle
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.Camera2Info
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.io.File

/**
 * Starting and stopping [NormalCamcorderImpl] bound to a [Camera2CoreImpl] over Robolectric's camera service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NormalCamcorderImplTest {

    private lateinit var camera: Camera2CoreImpl
    private lateinit var camcorder: NormalCamcorderImpl


    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        val cameraManager = context.getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, newStreamConfigurationMap())
        }
        shadowOf(cameraManager).addCamera("0", characteristics)
        this.camera = Camera2CoreImpl(context, cameraManager, Camera2Info("0", characteristics))
        this.camcorder = NormalCamcorderImpl.Builder().build(this.camera) as NormalCamcorderImpl
        this.camera.bindWrapper(this.camcorder)
        idleUntil { true }
    }


    @After
    fun tearDown() {
        this.camera.close()
        idleUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED }
    }


    @Test
    fun startIsRefusedUntilPreviewMakesCamcorderReady() {
        val params = Camcorder.RecordingParams().apply {
            outputTarget = File(RuntimeEnvironment.getApplication().cacheDir, "test.mp4").absolutePath
        }
        assertFalse(this.camcorder.start(params))

        assertTrue(openAndStartPreview())
        assertTrue(idleUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
    }


    @Test
    fun startLeavesReadyAndStopReturnsToReady() {
        assertTrue(openAndStartPreview())
        assertTrue(idleUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
        val params = Camcorder.RecordingParams().apply {
            outputTarget = File(RuntimeEnvironment.getApplication().cacheDir, "test.mp4").absolutePath
        }

        assertTrue(this.camcorder.start(params))
        assertNotEquals(Camcorder.State.READY, this.camcorder[Camcorder.PROP_CAMCORDER_STATE])

        this.camcorder.stop()
        assertTrue(idleUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
    }


    // Open camera and start preview.
    private fun openAndStartPreview(): Boolean {
        var token: Handle? = null
        val handle = this.camera.acquireAccessToken(3000) { h, _, acquired -> if (acquired) token = h }
        if (!idleUntil { token != null } || !this.camera.open(handle))
            return false
        if (!idleUntil { this.camera[Camera.PROP_STATE] == Camera.State.OPENED })
            return false
        val previewParams = Camera.PreviewParams().apply {
            size = Size(1280, 720)
            target = SurfaceTexture(0)
        }
        return this.camera.startPreview(previewParams)
                && idleUntil { this.camera[Camera.PROP_PREVIEW_STATE] == OperationState.STARTED }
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
