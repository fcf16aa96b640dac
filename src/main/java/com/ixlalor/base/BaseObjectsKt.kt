/*
 * Extension reporting whether a BaseObject is released.
 */
package com.ixlalor.base

/**
 * A null value counts as released.
 */
val BaseObject.isReleased: Boolean get() = get(BaseObject.PROP_IS_RELEASED) ?: true
