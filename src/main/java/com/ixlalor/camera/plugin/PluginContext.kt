package com.ixlalor.camera.plugin

import android.content.Context
import android.content.ContextWrapper

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.OnePlusCameraApp

/**
 * Class for providing context to plug-ins.
 * @property onePlusCameraApp OnePlus camera application.
 */
open class PluginContext(
    val onePlusCameraApp: OnePlusCameraApp,
    pluginContext: Context
) : ContextWrapper(pluginContext) {

    /**
     * Called right after instance is created to allow initialization.
     */
    @AccessOnDependencyThread
    open fun onCreate() {
        // no-op
    }
}
