/*
 * Checks the prepared output streams before preview starts; when they look wrong, it reports a
 * symptom followed by the stream dump.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.params.SessionConfiguration.SESSION_HIGH_SPEED

import com.ixlalor.base.SimpleRef
import com.ixlalor.diagnostics.DiagnosticContext

internal class OnReadyToStartPreviewStreamCheck(private val outputStreams: Camera2CoreImpl.TraceableOutputStreamList, private val dumpPreparedStreams: OnReadyToStartPreviewDumpStreams, private val sessionTypeRef: SimpleRef<Int>) : (DiagnosticContext) -> Unit {
    override fun invoke(receiver: DiagnosticContext) {
        val videoStreamInfo = outputStreams.firstOrNull { it.isVideo }
        // Without a video stream the only requirement is a picture stream, and the session type is
        // not checked.
        if (videoStreamInfo == null) {
            val pictureStreamInfo = outputStreams.firstOrNull { it.isPicture }
            if (pictureStreamInfo == null) {
                receiver.printSymptom("No picture stream for starting preview.")
                dumpPreparedStreams.invoke(receiver)
            }
            return
        }

        // An unset session type skips the check. A high-speed session must have exactly two output
        // streams, so three would be reported.
        val sessionType = sessionTypeRef.get() ?: return
        if (sessionType == SESSION_HIGH_SPEED && outputStreams.size != 2) {
            receiver.printSymptom("Incorrect output streams for SESSION_HIGH_SPEED capture session.")
            dumpPreparedStreams.invoke(receiver)
        }
        return
    }
}
