/*
 * Builds a diagnostic report about a long-exposure decision when invoked with a DiagnosticContext:
 * it prints one symptom line containing the estimated exposure time, then adds one description for
 * each condition that holds. The long-exposure, night and full-size flags are fixed at
 * construction, while MFNR and low-light HDR detection are read from the owner's capture mode only
 * when the report runs.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.isLowLightHdrDetected
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.isMfnrDetected
import com.ixlalor.diagnostics.DiagnosticContext

internal class ExposureDiagnostics(private val owner: CaptureStateCallback<*>, private val exposureTime: Long, private val isLongExposure: Boolean, private val isNightCapture: Boolean, private val isFullSizePicture: Boolean) : ((DiagnosticContext) -> Unit) {

    override fun invoke(context: DiagnosticContext) {
        // Describe symptom
        context.printSymptom("Profiling long exposure decisions, estimated exposure time: $exposureTime")

        // Log attributes
        if (isLongExposure) {
            context.describe("Long exposure is detected")
        }

        // The "== true" comparison treats a missing MFNR or HDR camera the same as "not detected",
        // so a null camera adds no line.
        if (this.owner.captureMode.mfnrCamera?.isMfnrDetected == true) {
            context.describe("MFNR is detected")
        }

        if (this.owner.captureMode.hdrCamera?.isLowLightHdrDetected() == true) {
            context.describe("Low light hdr is detected")
        }

        if (isNightCapture) {
            context.describe("Night is detected")
        }

        if (isFullSizePicture) {
            context.describe("Full picture size camera is enabled")
        }
    }
}
