/*
 * Tests that the camcorder bound to a Camera2 core works as a state machine. It refuses start
 * until it is enabled and a running preview has made it READY. It records and returns to READY on
 * stop, keeps a stop made while starting, and stays UNAVAILABLE while disabled. Every camera and
 * camcorder call runs on one handler thread through onCamera, and states are polled on that same
 * thread with waitUntil. setUp registers the back camera and its 720p profile and loads the
 * feature table before creating the core, and tearDown closes the camera before the token from
 * openAndStartPreview.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.SurfaceTexture
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Size
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.VideoCaptureEventArgs
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.Camera2TestHost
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import com.ixlalor.camera.features.initializeBaseFeatures
import java.io.File

/**
 * Starting and stopping [NormalCamcorderImpl] bound to a [Camera2CoreImpl] over Robolectric's camera service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [HostCaptureSession::class, HostCameraCharacteristics::class, HostCaptureResult::class, HostMediaCodec::class, HostCameraDevice::class])
class NormalCamcorderImplTest {

    /**
     * The one thread that owns the camera; all calls and state reads go through it, and tearDown
     * stops it only after the camera has closed.
     */
    private val thread = HandlerThread.createAndStart("NormalCamcorderImplTest")
    private lateinit var camera: Camera2CoreImpl
    private lateinit var camcorder: NormalCamcorderImpl
    /**
     * Set only by openAndStartPreview, so it stays null in a test that never opens the camera.
     */
    private var token: Handle? = null


    @Before
    fun setUp() {
        // the device's 720p recording profile, for its back camera
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK })
        // The 1280x720 size here matches the video size set in enableCamcorder and the preview
        // size in openAndStartPreview.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10000000, 30, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2))
        // the app's feature table, as the app loads it at its start
        initializeBaseFeatures()
        // The core is created on its owning thread; asInterface returns a nullable value, so !!
        // fails setUp when the core offers no NormalCamcorderImpl.
        onCamera {
            this.camera = Camera2TestHost.createCore()
            this.camcorder = this.camera.asInterface(NormalCamcorderImpl::class.java)!!
        }
    }


    @After
    fun tearDown() {
        onCamera { this.camera.close() }
        // The token is closed only once the camera reports CLOSED.
        waitUntil { this.camera[Camera.PROP_STATE] == Camera.State.CLOSED }
        onCamera { Handle.close(this.token) }
        // quitSafely still runs the messages already queued before the thread ends.
        this.thread.quitSafely()
    }


    @Test
    fun startIsRefusedUntilPreviewMakesEnabledCamcorderReady() {
        enableCamcorder()
        // Enabled but with no preview yet, so start is refused; the preview started next is what
        // brings READY.
        assertFalse(onCamera { this.camcorder.start(recordingParams()) })

        assertTrue(openAndStartPreview())
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
    }


    @Test
    fun startRecordsAndStopSavesVideoAndReturnsToReady() {
        var captured: VideoCaptureEventArgs? = null
        // The handler stores the event args, which are read back on the camera thread once the
        // recording stops.
        onCamera { this.camcorder.addHandler(Camcorder.EVENT_VIDEO_CAPTURED) { _, _, e -> captured = e } }
        enableCamcorder()
        assertTrue(openAndStartPreview())
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })

        assertTrue(onCamera { this.camcorder.start(recordingParams()) })
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.RECORDING })

        onCamera { this.camcorder.stop() }
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
        // The result is read through onCamera because the handler writes it on the camera thread.
        assertEquals(OperationResult.SUCCEEDED, onCamera { captured?.result })
    }


    @Test
    fun stopWhileStartingIsKeptUntilTheRecorderHasStarted() {
        enableCamcorder()
        assertTrue(openAndStartPreview())
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })

        // start and stop in one pass of the camera thread, before the recorder thread reports the start
        val states = onCamera {
            // Inside one onCamera block, the recorder thread's start report cannot be handled in
            // between, so stop finds the camcorder still starting.
            val started = this.camcorder.start(recordingParams())
            this.camcorder.stop()
            listOf(started, this.camcorder[Camcorder.PROP_CAMCORDER_STATE], this.camcorder.start(recordingParams()))
        }
        // Expected: the first start accepted, the state STOPPING rather than READY, and a second
        // start refused while the stop is pending.
        assertEquals(listOf(true, Camcorder.State.STOPPING, false), states)
        // READY comes only after the recorder has started and the kept stop has run.
        assertTrue(waitUntil { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] == Camcorder.State.READY })
    }


    @Test
    fun disabledCamcorderStaysUnavailableWhilePreviewRuns() {
        assertTrue(openAndStartPreview())

        // Without enableCamcorder, a running preview alone leaves the camcorder UNAVAILABLE.
        assertEquals(Camcorder.State.UNAVAILABLE, onCamera { this.camcorder[Camcorder.PROP_CAMCORDER_STATE] })
        assertFalse(onCamera { this.camcorder.start(recordingParams()) })
    }


    // Enable the camcorder with a video size, as the video mode does.
    private fun enableCamcorder() = onCamera {
        // The video size is set before enabling.
        this.camcorder.videoSize = Size(1280, 720)
        this.camcorder.isEnabled = true
    }


    // Recording parameters with an output file.
    private fun recordingParams() = Camcorder.RecordingParams().apply {
        // The output goes to test.mp4 in the application's cache directory.
        outputTarget = File(RuntimeEnvironment.getApplication().cacheDir, "test.mp4").absolutePath
    }


    // Open camera and start preview.
    private fun openAndStartPreview(): Boolean {
        var acquired = false
        // The callback's third argument tells whether the token was granted, and waitUntil below
        // polls that flag.
        val handle = onCamera { this.camera.acquireAccessToken(3000) { _, _, a -> acquired = a } }
        this.token = handle
        // Because of short-circuiting, open runs only when the token was granted.
        if (!waitUntil { acquired } || !onCamera { this.camera.open(handle) })
            return false
        if (!waitUntil { this.camera[Camera.PROP_STATE] == Camera.State.OPENED })
            return false
        val previewParams = Camera.PreviewParams().apply {
            // The preview size matches the camcorder's 1280x720 video size.
            size = Size(1280, 720)
            target = SurfaceTexture(0)
        }
        // True only if startPreview is accepted and the preview state then reaches STARTED.
        return onCamera { this.camera.startPreview(previewParams) }
                && waitUntil { this.camera[Camera.PROP_PREVIEW_STATE] == OperationState.STARTED }
    }


    // Run on the thread that owns the camera.
    private fun <T> onCamera(action: () -> T): T = Camera2TestHost.onThread(this.thread, action)


    // Wait for a condition checked on the thread that owns the camera.
    private fun waitUntil(condition: () -> Boolean): Boolean = Camera2TestHost.waitUntil(this.thread, condition)
}
