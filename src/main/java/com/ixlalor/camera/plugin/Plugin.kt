package com.ixlalor.camera.plugin

import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe

import org.json.JSONObject

/**
 * Plug-in descriptor.
 */
class Plugin(val pluginPackage: PluginPackage, descriptor: JSONObject) {

    /**
     * Fully qualified name of implementation class.
     */
    private val className: String = descriptor.getString("Class")

    /**
     * Get type of plug-in.
     */
    @ThreadSafe
    val type: Type = when (descriptor.getString("Type")) {
        "OnePlusCameraAppComponent" -> Type.ONEPLUS_CAMERA_APP_COMPONENT
        "OnePlusCameraComponent" -> Type.ONEPLUS_CAMERA_COMPONENT
        else -> throw RuntimeException("No type defined")
    }

    /**
     * Create implementation object of plug-in.
     * @return Creation plug-in instance, or null if creation failed.
     */
    @ThreadSafe
    inline fun <reified T> createInstance(): T? = createInstance(T::class.java)

    /**
     * Every declared type maps to the nested Builder class, so the descriptor's Class names an
     * outer class and the loaded class is "<Class>$Builder". Returns null on any load, type or
     * construction failure; it does not throw.
     */
    @ThreadSafe
    fun <T> createInstance(type: Class<T>): T? {
        // change class name to Builder class
        val internalClassName = when (this.type) {
            Type.ONEPLUS_CAMERA_APP_COMPONENT,
            Type.ONEPLUS_CAMERA_COMPONENT ->
                "$className\$Builder"
            else -> className
        }

        // load plug-in class
        val pluginClass: Class<*>
        try {
            Log.d(TAG, "createInstance() - Load class of ${internalClassName} defined in ${this.pluginPackage.id}")
            // Passing false defers static initialization of the plug-in class until an instance is
            // created, and resolves it through the package's own class loader, which may be null
            // if the APK failed to load.
            pluginClass = Class.forName(internalClassName, false, this.pluginPackage.classLoader)
        }
        catch (ex: Throwable) {
            Log.e(TAG, "createInstance() - Failed to load class of ${internalClassName} defined in ${this.pluginPackage.id}", ex)
            return null
        }
        // Checked before construction so a class of the wrong type is rejected without running its
        // constructor; the unchecked cast below relies on this check.
        if (!type.isAssignableFrom(pluginClass)) {
            Log.e(TAG, "createInstance() - Cannot convert ${internalClassName} to ${type.name} defined in ${this.pluginPackage.id}")
            return null
        }

        // create plug-in instance
        val context = this.pluginPackage.pluginContext
        try {
            // Requires a public no-argument constructor on the Builder class. Reading
            // pluginContext above forces that lazy value, so the package context is created and
            // its onCreate() has run before the first plug-in instance exists.
            return pluginClass.getConstructor().newInstance() as T
        }
        catch (ex: Throwable) {
            Log.e(TAG, "createInstance() - Failed to create ${internalClassName} defined in ${this.pluginPackage.id}", ex)
            return null
        }
    }

    /**
     * String for debugging.
     */
    override fun toString(): String =
        "[${this.pluginPackage.id}, ${this.type}, ${this.className}]"

    /**
     * Type of plug-in.
     */
    enum class Type {
        /**
         * Adding a value here also needs a matching "Type" string in the descriptor parser above,
         * or such descriptors throw.
         */
        ONEPLUS_CAMERA_APP_COMPONENT,
        ONEPLUS_CAMERA_COMPONENT
    }

    /**
     * Companion object for static members.
     */
    companion object {
        /** Logging tag. */
        private val TAG = "Plugin"
    }
}
