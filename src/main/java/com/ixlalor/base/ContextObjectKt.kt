package com.ixlalor.base

import android.content.res.Resources

/**
 * Resources of related context.
 */
val ContextObject<*>.resources: Resources
    get() = this.context.resources
