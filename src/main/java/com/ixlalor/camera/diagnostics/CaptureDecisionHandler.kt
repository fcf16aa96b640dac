/*
 * Reports a capture decision data key that nothing handled, logging its value and the camera. When
 * the camera core is an OPCameraCore, it also logs the id of that core's current capture mode.
 */
package com.ixlalor.camera.diagnostics

import android.os.Bundle

import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.diagnostics.diagnose

/**
 * Diagnose unhandled capture decision data.
 */
fun diagnoseUnhandledCaptureDecisionData(camera: Camera, data: Bundle, key: String) {
    diagnose(null, "CaptureDecisionHandler") {
        "Capture decision data '$key' is not handled.".let {
            printSymptom(it)
            describe("  Value: ${data.get(key)}")
            describe("  Camera: $camera")
            // Each safe call yields null when the core is another type or the component or mode is
            // absent, so the line prints null instead of throwing.
            describe("  Capture mode: ${(camera.core as? OPCameraCore)?.onePlusCamera?.findComponent(CaptureModeManager::class.java)?.captureMode?.id}")
        }
    }
}
