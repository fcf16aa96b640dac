/*
 * Runs on the GL thread to connect the camera's OES texture to recording, then hands the recorder
 * start to the record dispatcher. It looks up impl.externalOESTexture and then its surfaceTexture.
 * If either is missing, it posts an UNKNOWN error to impl.dispatcher and stops there, so
 * recorderAction is never posted.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl.InternalRecordingParams
import com.ixlalor.gl.GLThread
import com.ixlalor.threading.DispatcherPriority

internal class GlThreadStartAction(
    val impl: CamcorderImpl,
    val recorderToken: Any,
    val params: InternalRecordingParams,
    val recorderAction: () -> Unit
) : (GLThread) -> Unit {
    override fun invoke(glThread: GLThread) {
        // get OES texture
        val oesTexture =
            impl.externalOESTexture ?: let {
                impl.dispatcher.post(DispatcherPriority.SEND) {
                    impl.onError(
                        recorderToken,
                        params,
                        Camcorder.Error.UNKNOWN,
                        "starting() - Fail to find oes texture"
                    )
                }
                return
            }

        // get surface texture
        val glSurfaceTexture =
            oesTexture.surfaceTexture ?: let {
                impl.dispatcher.post(DispatcherPriority.SEND) {
                    impl.onError(
                        recorderToken,
                        params,
                        Camcorder.Error.UNKNOWN,
                        "starting() - Fail to find surface texture"
                    )
                }
                return
            }

        // set callback
        glSurfaceTexture.setOnFrameAvailableListener {
            // Each new camera frame schedules the GL record operation; while glRecordOperation is
            // null, frames are skipped.
            impl.glRecordOperation?.schedule()
        }

        // enqueue operation
        oesTexture.refresh()
        // Posted only after the frame listener is set and the texture refreshed, so the listener
        // is already in place when recorderAction runs.
        impl.recordDispatcher.post(recorderAction)
    }
}
