package com.ixlalor.base

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Base class of the application-wide context; [GlobalContext] is the instance of the running application.
 * @param context Real Android [Context] object.
 */
abstract class BaseApplication(context: Context) : ComponentOwnerContext(context) {

    // Companion object.
    companion object {
        /**
         * Read-only property for current locale.
         */
        @JvmField
        val PROP_LOCALE = PropertyKey("Locale", Locale::class.java, BaseApplication::class.java, Locale.getDefault())

        /**
         * Get current application instance.
         */
        @JvmStatic
        fun current(): BaseApplication = GlobalContext.current()
    }


    /**
     * Called when creating, starts tracking current locale.
     */
    override fun onCreate() {
        // call super
        super.onCreate()

        // track locale
        this.setReadOnly(PROP_LOCALE, this.resources.configuration.locales[0])
        // The initial locale is set first, so the first configuration change is compared with the
        // real value. An unchanged locale then notifies nothing.
        this.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // The first entry is the top-priority locale of the configuration.
                val locale = newConfig.locales[0]
                Log.v(TAG, "onConfigurationChanged() - Locale: $locale")
                this@BaseApplication.setReadOnly(PROP_LOCALE, locale)
            }

            // Memory pressure does not affect the locale.
            override fun onLowMemory() {}
        })
    }
}
