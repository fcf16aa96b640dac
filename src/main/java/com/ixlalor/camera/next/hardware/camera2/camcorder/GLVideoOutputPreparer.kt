/*
 * Finishes GL video output setup in two stages. On the given GL thread it creates an EGL surface
 * for the recorder surface at the frame size. On the GL preview thread it then makes that surface
 * current and builds the OES texture, shader, record rectangle, drawing context, active filters
 * and filter buffers in impl's fields. Each setup failure (no frame size, an invalid EGL surface
 * or a failed make-current) posts FAILED to completePreparingStartingPreview through impl's
 * dispatcher, while success posts a completion that first checks the handle.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.RectF
import android.view.Surface
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.GLThread
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.threading.DispatcherPriority

/**
 * GL thread invocation action to finish preparing GL video output.
 */
internal class GLVideoOutputPreparer(
    private val impl: CamcorderImpl,
    private val params: CamcorderImpl.InternalRecordingParams,
    private val operationHandle: Handle,
    private val surface: Surface) : (GLThread)->Unit
{
    // Invoke.
    override fun invoke(glThread: GLThread)
    {
        val size = params.frameSize
        if (size != null)
        {
            // setup Egl surface.
            impl.eglSurfaceHandle = glThread.createEglSurface(surface, size.getWidth(), size.getHeight())
            // Nothing else has been allocated yet, so this failure only needs to be reported.
            if (impl.eglSurfaceHandle.isInvalid)
            {
                Log.e(impl.TAG, "prepareGLVideoOutput() - Egl surface handle is invalid")
                // The completion is posted to impl's dispatcher rather than called on this GL
                // thread.
                impl.dispatcher.post(DispatcherPriority.SEND, operationHandle, params, OperationResult.FAILED, impl::completePreparingStartingPreview)
                return
            }
            (impl.core as Camera2Core).runOnGLPreviewThread(impl.eglSurfaceHandle) { glThread ->
                // set current egl surface.
                impl.currentEglSurfaceHandle = glThread.setCurrentEglSurface(impl.eglSurfaceHandle, 0)
                if (impl.currentEglSurfaceHandle.isInvalid)
                {
                    Log.e(impl.TAG, "prepareGLVideoOutput() - Current Egl surface handle is invalid")
                    // The EGL surface created in the first stage is released before the failure is
                    // reported.
                    Handle.close(impl.eglSurfaceHandle)
                    impl.eglSurfaceHandle.close()
                    impl.dispatcher.post(DispatcherPriority.SEND, operationHandle, params, OperationResult.FAILED, impl::completePreparingStartingPreview)
                    return@runOnGLPreviewThread
                }

                // setup extural OES texture.
                val externalOESTexture = ExternalOESTexture(true)
                // The surface texture's default buffer size is set to the frame size; if the
                // texture has no surface texture, this step is skipped.
                externalOESTexture.surfaceTexture?.setDefaultBufferSize(size.getWidth(), size.getHeight())
                impl.externalOESTexture = externalOESTexture
                impl.externalOESTextureShader = TextureFragmentShader(externalOESTexture, true)

                // set up record rectangle.
                impl.glRecordRectangle = Rectangle(RectF(-1.0f, 1.0f, 1.0f, -1.0f)).apply {
                    // The rectangle is a full clip-space quad (left -1, top 1, right 1, bottom
                    // -1). A front camera flips both texture axes and rotates by display
                    // orientation minus sensor orientation; other cameras rotate by sensor minus
                    // display.
                    if (impl.isFrontCamera)
                    {
                        textureFlipX = true
                        textureFlipY = true
                        // Example: display 90 and sensor 270 give rotationZ = 90 - 270 = -180.
                        rotationZ = impl.previewDisplayOrientation.toFloat() - impl.sensorOrientation
                    }
                    else
                        rotationZ = impl.sensorOrientation.toFloat() - impl.previewDisplayOrientation
                    fragmentShader = impl.externalOESTextureShader

                }
                impl.glDrawingContext = DrawingContext()

                // select active filters.
                impl.activeGLVideoFilters.clear()
                // Filters are started in list order, and only GLVideoFilter instances are started.
                // SUCCEEDED adds the filter to the active list, NONE skips it silently, and any
                // other result is logged and skipped.
                for (i in 0 until params.filterList.size)
                {
                    val filter = params.filterList[i]
                    if (filter is GLVideoFilter)
                    {
                        when (filter.onStartFilter(params))
                        {
                            OperationResult.SUCCEEDED -> impl.activeGLVideoFilters.add(filter)
                            OperationResult.NONE -> { }
                            else -> Log.e(impl.TAG, "prepareGLVideoOutput() - Start filter $filter failed")
                        }
                    }
                    else
                        Log.e(impl.TAG, "prepareGLVideoOutput() - No support filter $filter")
                }
                // Two RGBA_8888 textures at the frame size are allocated only when at least one
                // filter has started.
                if (!impl.activeGLVideoFilters.isEmpty())
                {
                    impl.glFilterBufferTexture0 = Texture2D(Texture2D.Format.RGBA_8888, size.getWidth(), size.getHeight())
                    impl.glFilterBufferTexture1 = Texture2D(Texture2D.Format.RGBA_8888, size.getWidth(), size.getHeight())
                }

                // post completion.
                impl.dispatcher.post(DispatcherPriority.SEND) {
                    // check handle
                    if (operationHandle !== impl.prepareStartingPreviewHandle)
                    {
                        // If prepareStartingPreviewHandle no longer matches, this result is
                        // dropped without calling completion, and the GL objects assigned above
                        // stay in impl's fields.
                        Log.w(impl.TAG, "prepareGLVideoOutput() - Handle is not match")
                        return@post
                    }

                    // notify completion.
                    impl.streamSurface = externalOESTexture.surface
                    Log.d(impl.TAG, "prepareGLVideoOutput() - Stream surface : ${impl.streamSurface}")
                    params.isGLPreparingReady = true
                    impl.completePreparingStartingPreview(operationHandle, params, OperationResult.SUCCEEDED)
                }
            }
        }
        else
        {
            // Without a frame size no EGL surface can be sized, so the failure is posted at once.
            Log.e(impl.TAG, "prepareGLVideoOutput() - Size is null")
            impl.dispatcher.post(DispatcherPriority.SEND, operationHandle, params, OperationResult.FAILED, impl::completePreparingStartingPreview)
        }
    }
}
