package com.ixlalor.base

import android.content.Context

/**
 * Object based on Android Context.
 */
interface ContextObject<out TContext : Context> : ThreadDependentObject {

    // Properties.
    /** Related context. */
    val context: TContext
}
