/*
 * Writes the streams prepared for starting preview into a diagnostic context: the input stream
 * held by the ref, each output stream, the base output streams and any recorded output-stream
 * changes.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.SimpleRef
import com.ixlalor.diagnostics.DiagnosticContext

internal class OnReadyToStartPreviewDumpStreams(private val inputStreamRef: SimpleRef<InputStreamInfo>, private val outputStreams: Camera2CoreImpl.TraceableOutputStreamList) : (DiagnosticContext) -> Unit {
    override fun invoke(dumpPreparedStreams: DiagnosticContext) {
        dumpPreparedStreams.describe("Input stream: " + inputStreamRef.get())
        dumpPreparedStreams.describe("Output streams:")
        // With no output streams only an empty marker is written, and the base streams and changes
        // are not listed.
        if (outputStreams.isNotEmpty()) {
            for (outputStream in outputStreams) {
                dumpPreparedStreams.describe("  * $outputStream")
            }
            dumpPreparedStreams.describe("Base output streams:")
            for (baseOutputStream in outputStreams.baseOutputStreams) {
                dumpPreparedStreams.describe("  * $baseOutputStream")
            }
            val tracingActions = outputStreams.tracingActions
            // The changes heading is left out when no changes were traced.
            if (!tracingActions.isEmpty()) {
                dumpPreparedStreams.describe("Output stream changes:")
                for (tracingAction in tracingActions) {
                    dumpPreparedStreams.describe("  * $tracingAction")
                }
            }
            return
        } else {
            dumpPreparedStreams.describe("  * (Empty)")
            return
        }
    }
}
