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
    constructor(name: String, closeAction: CloseActionWithFlags<TCloseActionResult>) : super(name) {
        this.closeAction = null
        this.closeActionWithFlags = closeAction::invoke
    }


    /**
     * Close action which also receives the close flags; a SAM type so that a lambda with implicit `it` resolves to the action without flags.
     */
    fun interface CloseActionWithFlags<TCloseActionResult> {
        /**
         * Called when the handle is being closed.
         * @param handle Handle being closed.
         * @param flags Close flags.
         * @return Result of close action.
         */
        fun invoke(handle: Handle, flags: Int): TCloseActionResult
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
