/*
 * Reports that no output stream was selected for capture, then appends the stream dump so the
 * message sits beside the available and selected streams.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.DiagnosticContext

private class NoOutputStreamSymptom(private val dumpPreparedStreams: DumpPreparedStreams) : (DiagnosticContext) -> Unit
{
    // Operator implementations.
    override fun invoke(context: DiagnosticContext)
    {
        context.printSymptom("No output stream selected to capture.")
        this.dumpPreparedStreams.invoke(context)
    }
}
