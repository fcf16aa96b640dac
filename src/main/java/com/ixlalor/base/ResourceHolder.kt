package com.ixlalor.base

/**
 * Resource holder.
 */
class ResourceHolder : BasicThreadDependentObject(), AutoCloseable {

    // Constants
    companion object {
        /**
         * Instance which is already closed.
         */
        val INVALID = ResourceHolder().also { it.close() }
    }


    // Private Fields
    private val autoCloseables = ArrayList<AutoCloseable>()
    private val handles = ArrayList<Handle>()
    /**
     * Volatile so the closed check in close() and plusAssign can be read before verifyAccess().
     */
    @Volatile private var isClosed = false


    /**
     * Close.
     */
    @AccessOnDependencyThread
    override fun close() {
        // check state
        if (this.isClosed)
            // A second close() returns here without verifyAccess(), so it never throws from
            // another thread.
            return
        verifyAccess()
        // Set before closing members so a member that adds back to this holder during its close is
        // closed at once instead of being kept.
        this.isClosed = true

        // close AutoCloseables
        if (this.autoCloseables.isNotEmpty()) {
            this.autoCloseables.forEach { it.close() }
            this.autoCloseables.clear()
        }

        // close handles
        if (this.handles.isNotEmpty()) {
            this.handles.forEach { it.close() }
            this.handles.clear()
        }
    }


    /**
     * Remove [AutoCloseable] object.
     */
    @AccessOnDependencyThread
    operator fun minusAssign(closeable: AutoCloseable?) {
        // check parameter
        closeable ?: return

        // remove closeable
        this.verifyAccess()
        this.autoCloseables.remove(closeable)
    }


    /**
     * Remove [Handle].
     */
    @AccessOnDependencyThread
    operator fun minusAssign(handle: Handle?) {
        // check parameter
        handle ?: return

        // remove handle
        this.verifyAccess()
        this.handles.remove(handle)
    }


    /**
     * Add [AutoCloseable] object.
     */
    @AccessOnDependencyThread
    operator fun plusAssign(closeable: AutoCloseable?) {
        // check parameter
        closeable ?: return

        // close immediately because holder has been closed
        if (this.isClosed) {
            // Items added after close are closed on the caller's thread without verifyAccess(), so
            // nothing outlives the holder.
            closeable.close()
            return
        }

        // add closeable
        this.verifyAccess()
        this.autoCloseables.add(closeable)
    }


    /**
     * Add [Handle].
     */
    @AccessOnDependencyThread
    operator fun plusAssign(handle: Handle?) {
        // check parameter
        if (handle === null || handle.isInvalid)
            // An already invalid handle is neither kept nor closed.
            return

        // close immediately because holder has been closed
        if (this.isClosed) {
            handle.close()
            return
        }

        // add handle
        this.verifyAccess()
        this.handles.add(handle)
    }
}
