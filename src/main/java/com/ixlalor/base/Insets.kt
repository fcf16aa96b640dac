/*
 * Holds immutable left, top, right and bottom insets; EMPTY sets all four to zero.
 */
package com.ixlalor.base

/**
 * Insets.
 */
data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int) {

    constructor(inset: Int) : this(inset, inset, inset, inset)

    companion object {
        @JvmField
        val EMPTY = Insets(0)
    }
}
