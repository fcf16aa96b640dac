/*
 * Reports a failure to prepare preview streams, then appends the prepared-stream dump for context.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.DiagnosticContext

internal class OnReadyToStartPreviewFailureDump(private val dumpPreparedStreams: OnReadyToStartPreviewDumpStreams) : (DiagnosticContext) -> Unit {
    override fun invoke(receiver: DiagnosticContext) {
        receiver.printSymptom("Failed to prepare streams to start preview.")
        dumpPreparedStreams.invoke(receiver)
    }
}
