/*
 * Looks up this package's resources by name at runtime. Resources.getIdentifier returns 0 when
 * nothing matches, and that becomes null here.
 */
package com.ixlalor.camera

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable

private const val PACKAGE_NAME = "com.ixlalor.camera"


/**
 * Get built-in drawable by name.
 */
fun Context.getBuiltInDrawable(name :String): Drawable? {
    return this.getBuiltInResourceId("drawable", name)?.let {
        // Activities load through their own getDrawable, other contexts through
        // Resources.getDrawable.
        if (this is Activity)
            @Suppress("DEPRECATION")
            this.getDrawable(it)
        else
            @Suppress("DEPRECATION")
            this.resources.getDrawable(it)
    }
}


/**
 * Get resource ID by name and type.
 */
fun Context.getBuiltInResourceId(defType: String, name: String): Int? {
    val id = this.resources.getIdentifier(name, defType, PACKAGE_NAME)
    return if (id != 0) id else null
}
