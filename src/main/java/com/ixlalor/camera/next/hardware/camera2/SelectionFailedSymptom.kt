/*
 * Reports that selecting output streams for capture failed, then appends the stream dump of
 * available streams and of the selection.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.DiagnosticContext

private class SelectionFailedSymptom(private val dumpPreparedStreams: DumpPreparedStreams) : (DiagnosticContext) -> Unit
{
    // Operator implementations.
    override fun invoke(context: DiagnosticContext)
    {
        context.printSymptom("Failed to select output streams to capture.")
        this.dumpPreparedStreams.invoke(context)
    }
}
