/*
 * A handler thread that creates one RenderScript context the first time renderScript is read and
 * reuses it for later reads. The context is destroyed when the thread stops or when
 * destroyRenderScript is called. Both entry points call verifyAccess first.
 */
package com.ixlalor.renderscript

import android.content.Context
import android.renderscript.RenderScript

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.verifyAccess

/**
 * HandlerThread for RenderScript.
 */
class RenderScriptHandlerThread(val context: Context, name: String) : HandlerThread(name) {

    private var internalRenderScript: RenderScript? = null

    /**
     * Destroy RenderScript created by this thread.
     */
    @AccessOnDependencyThread
    fun destroyRenderScript() {
        verifyAccess()
        internalRenderScript?.destroy()
        internalRenderScript = null
    }

    override fun onStopped() {
        destroyRenderScript()
        super.onStopped()
    }

    /**
     * Create RenderScript and to use for this thread.
     */
    @AccessOnDependencyThread
    val renderScript: RenderScript
        get() {
            verifyAccess()
            // After destroyRenderScript the field is null, so the next read creates and stores a
            // new context.
            return internalRenderScript ?: run {
                RenderScript.create(context)
            }.also {
                internalRenderScript = it
            }
        }

}
