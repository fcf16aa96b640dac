/*
 * Writes a diagnostic listing of camera output streams into a DiagnosticContext: first every
 * stream the core holds, then the streams selected for this capture, their base streams and any
 * recorded changes. Each entry is one "  * " line built from the stream's string form, and an
 * empty list prints a single "(Empty)" line instead. The symptom classes call it right after
 * printing their own message.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.DiagnosticContext

/**
 * The core supplies the full set of available streams, while outputStreams is the selection being
 * diagnosed, so the two are dumped separately.
 */
internal class DumpPreparedStreams(
    private val core: Camera2CoreImpl,
    private val outputStreams: Camera2CoreImpl.TraceableOutputStreamList
) : (DiagnosticContext) -> Unit
{
    // Operator implementations.
    override fun invoke(context: DiagnosticContext)
    {
        // dump available streams
        context.describe("Available streams:")
        if (!this.core.outputStreams.isEmpty())
        {
            for (os in this.core.outputStreams)
                context.describe("  * $os")
        }
        else
            context.describe("  * (Empty)")

        // dump selected output streams
        context.describe("Output streams:")
        if (!this.outputStreams.isEmpty())
        {
            for (os in this.outputStreams)
                context.describe("  * $os")

            // dump base output streams
            context.describe("Base output streams:")
            // Base streams and changes are printed only for a non-empty selection, so an empty
            // selection yields just one "(Empty)" line.
            for (os in this.outputStreams.baseOutputStreams)
                context.describe("  * $os")

            // dump tracing actions
            if (!this.outputStreams.tracingActions.isEmpty())
            {
                context.describe("Output stream changes:")
                for (ta in this.outputStreams.tracingActions)
                    context.describe("  * $ta")
            }
        }
        else
            context.describe("  * (Empty)")
    }
}
