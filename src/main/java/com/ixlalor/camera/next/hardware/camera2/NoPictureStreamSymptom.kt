/*
 * Reports a missing picture stream only when none of the selected output streams has isPicture
 * set; otherwise it writes nothing at all.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.DiagnosticContext

private class NoPictureStreamSymptom(
    private val outputStreams: Camera2CoreImpl.TraceableOutputStreamList,
    private val dumpPreparedStreams: DumpPreparedStreams
) : (DiagnosticContext) -> Unit
{
    // Operator implementations.
    override fun invoke(context: DiagnosticContext)
    {
        if (!this.outputStreams.any { it.isPicture })
        {
            context.printSymptom("No picture stream to capture.")
            // The dump follows the symptom line.
            this.dumpPreparedStreams.invoke(context)
        }
    }
}
