/*
 * Scans installed packages during initialization, unless the ignore-plugins feature is set, and
 * hands each one to PluginPackage.parse, which returns null for any package that fails its checks.
 * Accepted packages are stored by id, and their plug-in descriptors are appended to one shared
 * list that plugins exposes. A dedicated handler thread is then started, and when at least one
 * package was accepted, a task posted to it forces each package's lazy class loader, so APK
 * loading runs off the initializing thread. The Builder creates a manager only for a CameraApp
 * owner.
 */
package com.ixlalor.camera.plugin

import android.content.pm.PackageManager
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.GlobalContextComponent
import com.ixlalor.base.component.GlobalContextComponentBuilder
import com.ixlalor.camera.CameraApp
import com.ixlalor.util.Feature

/**
 * Manager of plug-ins.
 */
class PluginManager private constructor(app: CameraApp) : GlobalContextComponent("Plug-in manager", app) {

    // Private members.
    private val internalPlugins = ArrayList<Plugin>()
    /**
     * Keyed by package id; its values supply the package count that is logged and the snapshot
     * used by the pre-loading task.
     */
    private val pluginPackages = HashMap<String, PluginPackage>()
    /**
     * Set only at the end of onInitialize, and left null when all plug-ins are ignored.
     */
    private var workerThread: HandlerThread? = null

    /**
     * Get list of ready plug-in descriptor.
     */
    @AccessOnDependencyThread
    val plugins: Collection<Plugin> = this.internalPlugins

    /**
     * Called to initialize instance.
     */
    @AccessOnWorkerThread
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // check whether need to ignore plug-ins totally
        if (FEATURE_IGNORE_PLUGINS.isFalse) {
            // The t0 and t1 pairs time each phase, and the end time of one phase becomes the start
            // of the next.
            var t0 = SystemClock.elapsedRealtime()
            val app = this.globalContext as CameraApp

            // get all installed packages
            val packages = app.packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES)
            var t1 = SystemClock.elapsedRealtime()
            Log.p(TAG, "onInitialize() - Take ${t1 - t0} ms to get ${packages.size} packages")

            // parse packages
            t0 = t1
            // Packages for which parse returns null are skipped silently here; parse logs its own
            // failures.
            for (packageInfo in packages) {
                val pluginPackage = PluginPackage.parse(app, packageInfo)
                if (pluginPackage != null) {
                    this.pluginPackages[pluginPackage.id] = pluginPackage
                    this.internalPlugins.addAll(pluginPackage.plugins)
                }
            }
            t1 = SystemClock.elapsedRealtime()
            Log.p(TAG, "onInitialize() - Take ${t1 - t0} ms to select ${this.pluginPackages.size} packages")

            // setup worker thread
            val workerThread = HandlerThread("Plug-in worker thread").also { it.start() }

            // pre-loading
            val pluginPackages = this.pluginPackages.values.toTypedArray()
            // The array is a snapshot taken on this thread, so the posted task never iterates the
            // HashMap itself.
            if (pluginPackages.isNotEmpty()) {
                workerThread.dispatcher.post {
                    val t0 = SystemClock.elapsedRealtime()
                    // Reading classLoader runs its lazy initializer, and later calls such as
                    // Plugin.createInstance reuse the cached loader.
                    pluginPackages.forEach { it.classLoader }
                    val t1 = SystemClock.elapsedRealtime()
                    Log.p(TAG, "onInitialize() - Take ${t1 - t0} ms to pre-loading ${pluginPackages.size} packages")
                }
            }

            this.workerThread = workerThread
        }
        else
            Log.w(TAG, "onInitialize() - Ignore all plug-ins")
    }

    /**
     * Builder of PluginManager to create instance properly.
     */
    class Builder : GlobalContextComponentBuilder<PluginManager>(ComponentCreationPriority.LAUNCH, PluginManager::class.java) {

        /**
         * Create component instance.
         */
        override fun create(owner: GlobalContext): PluginManager? {
            // Any other owner type gets no manager at all.
            return if (owner is CameraApp)
                PluginManager(owner)
            else
                null
        }
    }

    /**
     * Companion object for static members.
     */
    companion object {
        /** Feature key for ignoring all plug-ins. */
        private val FEATURE_IGNORE_PLUGINS = Feature.create("PluginManager.IgnorePlugins")
    }
}
