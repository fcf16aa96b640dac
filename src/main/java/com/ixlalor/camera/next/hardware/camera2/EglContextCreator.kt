/*
 * Each time it is invoked, it logs under the Camera2CoreImpl tag and then creates the EGL context
 * on the given GLThread.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.gl.GLThread

/**
 * Function to create EGL context.
 */
internal class EglContextCreator(private val thread: GLThread) : (() -> Unit)
{
	// Invoke.
	override fun invoke()
	{
		Log.d("Camera2CoreImpl", "startGLThread() - Create EGL context");
		this.thread.createEglContext();
	}
}
