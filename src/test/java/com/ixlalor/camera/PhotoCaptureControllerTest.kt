/*
 * Checks what the isCapturing extension of PhotoCaptureController reports for two capture states,
 * using a dynamic proxy as the controller. The proxy answers only get(PROP_CAPTURE_STATE) with the
 * given state, so if the extension called anything else it would throw
 * UnsupportedOperationException and fail the test.
 */
package com.ixlalor.camera

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

/**
 * What [PhotoCaptureController]'s extensions read from its capture state.
 */
class PhotoCaptureControllerTest {

    @Test
    fun reviewingAfterFinishedCaptureIsNotCapturing() {
        assertFalse(controllerIn(PhotoCaptureController.CaptureState.REVIEWING).isCapturing)
        assertTrue(controllerIn(PhotoCaptureController.CaptureState.CAPTURING).isCapturing)
    }


    // A controller whose capture state is the given one.
    private fun controllerIn(state: PhotoCaptureController.CaptureState) =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PhotoCaptureController::class.java)) { _, method, args ->
                if (method.name == "get" && args?.get(0) == PhotoCaptureController.PROP_CAPTURE_STATE) state
                else throw UnsupportedOperationException(method.name)
            } as PhotoCaptureController
}
