/*
 * Drives Camera2CoreImpl over the back camera that Camera2TestHost adds to Robolectric's camera
 * manager. Every call to the core goes through onCamera, so it runs on the test's own owner
 * thread, and each state change is polled there with waitUntil, because opening, closing, preview
 * and capture finish asynchronously. The order is fixed: an access token is acquired, the camera
 * is opened with it, preview is started, and only then is a capture requested. tearDown closes the
 * camera, waits for CLOSED, closes the token and then quits the thread.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.util.Size
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.ByteArrayImage
import com.ixlalor.camera.start.HostCameraCharacteristics
import com.ixlalor.camera.start.HostCaptureResult
import com.ixlalor.camera.start.HostCaptureSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * [Camera2CoreImpl] against Robolectric's camera service: opening to the opened state and closing,
 * and a capture request reaching the picture-captured handlers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [HostCaptureSession::class, HostCameraCharacteristics::class, HostCaptureResult::class])
class Camera2CoreImplTest {

    /**
     * Each test instance gets its own owner thread, and tearDown quits it last.
     */
    private val thread = HandlerThread.createAndStart("Camera2CoreImplTest")
    private lateinit var camera: Camera2CoreImpl
    /**
     * Token from openCamera, kept so tearDown can close it; it stays null in tests that never open
     * the camera.
     */
    private var token: Handle? = null


    @Before
    fun setUp() {
        this.camera = onCamera { Camera2TestHost.createCore() }
    }


    @After
    fun tearDown() {
        onCamera { this.camera.close() }
        // Closing is asynchronous, so tearDown waits for CLOSED before it releases the token and
        // stops the thread the core runs on.
        waitUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED }
        onCamera { Handle.close(this.token) }
        this.thread.quitSafely()
    }


    @Test
    fun openReachesOpenedStateAndCloseReturnsToClosed() {
        assertTrue(openCamera())
        assertEquals(Camera.State.OPENED, onCamera { this.camera[Camera.PROP_STATE] })

        onCamera { this.camera.close() }
        assertTrue(waitUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED })
    }


    @Test
    fun openWithoutAccessTokenIsRefused() {
        // A handle that acquireAccessToken never returned; open must refuse it and leave the state
        // at CLOSED.
        val foreignToken = object : Handle("Foreign") {
            override fun onClose(flags: Int) {}
        }
        assertFalse(onCamera { this.camera.open(foreignToken) })
        assertEquals(Camera.State.CLOSED, onCamera { this.camera[Camera.PROP_STATE] })
    }


    @Test
    fun captureRequestReachesPictureCapturedHandler() {
        assertTrue(openCamera())
        var capturedId: String? = null
        onCamera {
            // 640x480 is one of the output sizes in Camera2TestHost's stream map, and it matches
            // the preview size.
            this.camera.set(Camera.PROP_REQUESTED_PICTURE_SIZE, Size(640, 480))
            this.camera.addHandler(Camera.EVENT_PICTURE_CAPTURED) { _, _, e -> capturedId = e.imageId }
            this.camera.startPreview(Camera.PreviewParams().apply {
                size = Size(640, 480)
                target = SurfaceTexture(0)
            })
        }
        // A capture is only requested after the preview has reached STARTED.
        assertTrue(waitUntil { this.camera[Camera.PROP_PREVIEW_STATE] == OperationState.STARTED })

        // the capture request goes to the session, which reports its start and result
        assertTrue(onCamera { Handle.isValid(this.camera.capture(Camera.CaptureParams())) })
        assertTrue(waitUntil { this.camera[Camera.PROP_SHUTTER_STATE] == Camera.ShutterState.CAPTURING })

        // the picture reader receives the frame as the device writes it
        onCamera { this.camera.enqueueCapturedPictureFrame(this.camera.captureParams!!, ByteArrayImage(ImageFormat.JPEG, 640, 480, 1000L, ByteArray(16))) }
        assertTrue(waitUntil { capturedId != null })
        // Only the suffix of the image ID is checked, so the rest of it may vary.
        assertTrue(capturedId!!.endsWith("-0"))
    }


    // Acquire access token and open camera.
    private fun openCamera(): Boolean {
        // Set by the acquisition callback and polled through waitUntil.
        var acquired = false
        val handle = onCamera { this.camera.acquireAccessToken(3000) { _, _, a -> acquired = a } }
        // The token is stored before any check, so tearDown closes it even when a later step fails
        // and this returns false.
        this.token = handle
        if (!waitUntil { acquired })
            return false
        if (!onCamera { this.camera.open(handle) })
            return false
        return waitUntil { this.camera[Camera.PROP_STATE] == Camera.State.OPENED }
    }


    // Run on the thread that owns the camera.
    private fun <T> onCamera(action: () -> T): T = Camera2TestHost.onThread(this.thread, action)


    // Wait for a condition checked on the thread that owns the camera.
    private fun waitUntil(condition: () -> Boolean): Boolean = Camera2TestHost.waitUntil(this.thread, condition)
}
