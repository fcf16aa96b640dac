/*
 * Defines a settings icon component that callers can disable through disable, which returns a
 * Handle or null. It exposes enabled and visible properties, both starting out true.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

interface SettingsIcon : Component {
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle?

    companion object {
        val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey<Boolean>("IsEnabled", Boolean::class.javaPrimitiveType!!, SettingsIcon::class.java, true)
        val PROP_IS_VISIBLE: PropertyKey<Boolean> = PropertyKey<Boolean>("IsVisible", Boolean::class.javaPrimitiveType!!, SettingsIcon::class.java, true)
    }
}
