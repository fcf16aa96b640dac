/*
 * Describes one installed package that carries a plug-in descriptor. parse accepts a package only
 * if it shares a signature with the camera app, names a nonzero resource ID under a fixed metadata
 * key, yields a package context, and has a JSON descriptor that declares both Camera SDK fields.
 * Construction builds the plug-in list at once, one Plugin per array entry. The class loader and
 * PluginContext are created lazily on first access, and the context class is loaded through that
 * class loader. The camera app's own signatures are read once into a shared set guarded by
 * double-checked locking.
 */
package com.ixlalor.camera.plugin

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.SystemClock

import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.OnePlusCameraApp

import dalvik.system.PathClassLoader

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * Plug-in package descriptor.
 */
class PluginPackage private constructor(app: CameraApp, appInfo: ApplicationInfo, context: Context, descriptor: JSONObject) {

    /**
     * Fully qualified name of PluginContext implementation class.
     */
    private val pluginContextClassName: String? = descriptor.optString("Context")

    /**
     * Get application class loader.
     */
    @ThreadSafe
    val classLoader : ClassLoader? by lazy {
        // Any failure here is logged and yields a null loader, and no exception propagates.
        try {
            val apkPath = appInfo.publicSourceDir
            if (apkPath != null) {
                val t0 = SystemClock.elapsedRealtime()
                Log.d(TAG, "APK paths of $id is $apkPath")
                // With the camera app's loader as parent, classes shared with the host resolve to
                // the same Class objects, which the casts to PluginContext and to plug-in types
                // rely on.
                return@lazy PathClassLoader(apkPath, appInfo.nativeLibraryDir, PluginPackage::class.java.classLoader)
                    .also {
                        val t1 = SystemClock.elapsedRealtime()
                        Log.p(TAG, "Take ${t1 - t0} ms to load $apkPath")
                    }
            }
            Log.e(TAG, "No APK path for $id")
        }
        catch (ex: Throwable) {
            Log.e(TAG, "Failed to load APK for $id", ex)
        }
        null
    }

    /**
     * Get package ID (package name).
     */
    @ThreadSafe
    val id : String = appInfo.packageName

    /**
     * Get PluginContext to provide context to all plug-ins.
     */
    @ThreadSafe
    val pluginContext: PluginContext by lazy {
        // When a class name is given, it must have a public constructor taking (OnePlusCameraApp,
        // Context); any failure to load or construct it falls back to the default PluginContext.
        if (this.pluginContextClassName != null) {
            val pluginContext = try {
                Log.w(TAG, "Create $pluginContextClassName for $id")
                Class.forName(this.pluginContextClassName, false, this.classLoader)
                    .getConstructor(OnePlusCameraApp::class.java, Context::class.java)
                    .newInstance(app, context) as PluginContext
            }
            catch (ex: Throwable) {
                Log.e(TAG, "Failed to create $pluginContextClassName defined in $id", ex)
                PluginContext(app as OnePlusCameraApp, context)
            }
            // Because the lazy delegate caches its result, onCreate runs once on whichever context
            // instance is kept.
            return@lazy pluginContext.also {
                it.onCreate()
            }
        }
        Log.w(TAG, "Create default PluginContext for $id")
        PluginContext(app as OnePlusCameraApp, context).also {
            it.onCreate()
        }
    }

    /**
     * Get list of plug-ins.
     */
    @ThreadSafe
    val plugins: List<Plugin>

    /**
     * Initialize new PluginPackage instance.
     */
    init {
        // check Camera SDK version
        val minSdk = descriptor.optInt("MinimumCameraSDK", -1)
        // A missing field reads as -1, and the exception thrown below becomes a null result from
        // parse, whose catch wraps this constructor.
        val targetSdk = descriptor.optInt("TargetCameraSDK", -1)
        if (minSdk == -1 || targetSdk == -1) {
            Log.e(TAG, "No minimum or target Camera SDK defined in $id")
            throw RuntimeException("No minimum or target Camera SDK defined in $id")
        }

        // parse plug-ins
        val pluginsArray = descriptor.optJSONArray("Plugins")
        // A missing or empty Plugins array still accepts the package, with no plug-ins.
        if (pluginsArray != null && pluginsArray.length() != 0) {
            this.plugins = ArrayList<Plugin>()
                .also {
                    val count = pluginsArray.length()
                    for (i in 0 until count) {
                        val pluginObj = pluginsArray.getJSONObject(i)
                        // Plugin throws when Class is missing or Type is unrecognized, and that
                        // rejects the whole package.
                        it.add(Plugin(this, pluginObj))
                    }
                }.toList()
        }
        else {
            Log.w(TAG, "No plug-in defined in $id")
            this.plugins = emptyList()
        }
    }

    /**
     * Companion object for static members.
     */
    companion object {
        /** Logging tag. */
        private val TAG = "PluginPackage"
        /** Metadata for getting resource ID of plug-in descriptor. */
        private val METADATA_PLUGIN_PACKAGE = "com.ixlalor.camera.PluginPackage"
        /** Used signatures. */
        @Volatile private var areSignaturesReady = false
        /**
         * Filled once from the camera app's own package info; every later call only reads it.
         */
        private val signatures = HashSet<Signature>()

        /**
         * Parse plug-in package.
         * @return PluginPackage instance, or null if failed to parse.
         */
        fun parse(app: CameraApp, packageInfo: PackageInfo): PluginPackage? {
            // check application signature
            if (!areSignaturesReady) {
                // The volatile flag is checked again inside the lock, so the set is filled only
                // once even when calls race.
                synchronized(this) {
                    if (!areSignaturesReady) {
                        // If the signatures cannot be read, parse returns null without setting the
                        // flag, so the next call tries again.
                        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                            ?.signatures?.forEach {
                                if (it != null)
                                    signatures.add(it)
                            } ?: return null
                        areSignaturesReady = true
                    }
                }
            }
            // One signature in common with the camera app is enough to accept the package.
            if (packageInfo.signatures.none { signatures.contains(it) })
                return null

            // check whether contains plug-in descriptor or not
            val packageAppInfo : ApplicationInfo
            try {
                packageAppInfo = app.packageManager.getApplicationInfo(packageInfo.packageName,
                    PackageManager.GET_META_DATA)
            }
            catch (ex: Throwable) {
                Log.e(TAG, "parse() - Failed to get application info of ${packageInfo.packageName}", ex)
                return null
            }
            // A Bundle returns 0 for a missing int key, so packages without the metadata entry
            // stop here too.
            val metadata = packageAppInfo.metaData ?: return null
            val pluginsId = metadata.getInt(METADATA_PLUGIN_PACKAGE)
            if (pluginsId == 0)
                return null

            // create package context
            val context : Context
            try {
                // This context supplies the descriptor's resources and is handed to PluginContext;
                // classes come from the separate class loader.
                context = app.createPackageContext(packageInfo.packageName, 0)
            }
            catch (ex: Throwable) {
                Log.e(TAG, "parse() - Failed to create Context of ${packageInfo.packageName}", ex)
                return null
            }

            // load plug-in descriptor
            try {
                // The use blocks close the reader and the stream even when parsing or construction
                // throws.
                return context.resources.openRawResource(pluginsId).use {
                    InputStreamReader(it, StandardCharsets.UTF_8).use {
                        val descriptorStr = it.readText()
                        val descriptor = JSONObject(descriptorStr)
                        PluginPackage(app, packageAppInfo, context, descriptor)
                    }
                }
            }
            catch (ex: Throwable) {
                Log.e(TAG, "parse() - Failed to load plug-in descriptor of ${packageInfo.packageName}", ex)
                return null
            }
        }
    }
}
