package com.ixlalor.base

/**
 * Simple implementation of [Handle].
 */
open class SimpleHandle<TCloseActionResult> : Handle {

    // Constructor
    /**
     * Initialize new [SimpleHandle] instance.
     * @param name Handle name.
     * @param closeAction Close action.
     */
    constructor(name: String, closeAction: (handle: Handle)->TCloseActionResult) : super(name) {
        // Exactly one of the two actions is set, chosen by which constructor was used.
        this.closeAction = closeAction
        this.closeActionWithFlags = null
    }
    /**
     * Initialize new [SimpleHandle] instance.
     * @param name Handle name.
     * @param closeAction Close action.
     */
    constructor(name: String, closeAction: (handle: Handle, flags: Int)->TCloseActionResult) : super(name) {
        this.closeAction = null
        this.closeActionWithFlags = closeAction
    }


    private val closeAction: ((handle: Handle)->TCloseActionResult)?
    private val closeActionWithFlags: ((handle: Handle, flags: Int)->TCloseActionResult)?


    override fun onClose(flags: Int) {
        // The action without flags takes precedence and returns, so at most one action runs per
        // close.
        this.closeAction?.let { it(this); return }
        this.closeActionWithFlags?.let { it(this, flags) }
    }
}
