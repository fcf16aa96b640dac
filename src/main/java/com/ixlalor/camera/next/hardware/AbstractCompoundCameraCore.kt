/*
 * Coordinates exclusive access across a fixed set of underlying camera cores. Access token handles
 * are served one at a time. The current handle owns per-core internal tokens, and waiting handles
 * queue in arrival order. Closing a handle either promotes the next queued one or removes it from
 * the queue. An acquisition check pairs a lock-free reference comparison with a locked check that
 * every internal core token is still held.
 */
package com.ixlalor.camera.next.hardware

import android.content.Context
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet

/**
 * Abstract base implementation of CompoundCameraCore.
 */
abstract class AbstractCompoundCameraCore<TDevice : Any, out TCameraInfo : CameraInfo> (context: Context, cameraInfo: TCameraInfo, cores: Set<CameraCore>)
    : AbstractCameraCore<TDevice, TCameraInfo>(context, cameraInfo), CompoundCameraCore {

    /**
     * Handle for access token.
     */
    protected inner class AccessTokenHandle(val callback: (Handle, String, Boolean) -> Unit) : Handle("CompoundCameraAccessToken") {

        val timeoutOperation = UniqueDispatcherOperation(this@AbstractCompoundCameraCore, { })

        fun complete() {
            this.closeDirectly()
        }

        /**
         * Closing the handle routes to releaseAccessToken, which frees the current slot or drops
         * the handle from the queue.
         */
        override fun onClose(flags: Int) {
            releaseAccessToken(this)
        }
    }

    // Internal read-only variables.
    private val internalAccessTokenHandles = HashMap<CameraCore, Handle>()
    private val internalActiveCores = HashSet<CameraCore>()
    /**
     * Waiting handles in FIFO order; removeFirst promotes the oldest.
     */
    private val pendingAccessTokenHandles = ArrayDeque<AccessTokenHandle>()

    // Private variables.
    @Volatile private var currentAccessTokenHandle: AccessTokenHandle? = null

    // Public read-only variables.
    @get:ThreadSafe
    override val activeCores: Set<CameraCore> = internalActiveCores

    /**
     * A copy of the constructor's set, so later changes to the caller's set do not affect it.
     */
    @get:ThreadSafe
    override val cores: Set<CameraCore> = cores.toSet()

    @get:ThreadSafe
    final override val isCompound: Boolean = true

    @get:ThreadSafe
    final override val isSystem: Boolean = false

    @AccessOnDependencyThread
    override fun acquireAccessToken(timeoutMillis: Long, callback: (Handle, String, Boolean) -> Unit): Handle {
        return super.acquireAccessToken(timeoutMillis, callback)
    }

    @AccessOnDependencyThread
    private fun acquireInternalAccessTokens() {
    }

    /**
     * Release access token.
     */
    @AccessOnDependencyThread
    private fun releaseAccessToken(handle: AccessTokenHandle) {
        // All token bookkeeping runs under this map's monitor, which isAccessTokenAcquired also
        // takes.
        synchronized(internalAccessTokenHandles) {
            verifyAccess()
            handle.timeoutOperation.cancel()
            // Releasing the current handle closes every internal core token and then promotes the
            // oldest pending handle, or leaves none current if the queue is empty. A handle that
            // is not current is only removed from the queue. For example, with A current and B and
            // C queued, closing A makes B current; closing B instead leaves A current and C
            // waiting.
            if (this.currentAccessTokenHandle == handle) {
                internalAccessTokenHandles.values.forEach { it.close() }
                internalAccessTokenHandles.clear()
                if (!pendingAccessTokenHandles.isEmpty()) {
                    this.currentAccessTokenHandle = pendingAccessTokenHandles.removeFirst()
                    acquireInternalAccessTokens()
                }
                else
                    this.currentAccessTokenHandle = null
            }
            else
                pendingAccessTokenHandles.remove(handle)
        }
    }

    @ThreadSafe
    override fun isAccessTokenAcquired(handle: Handle): Boolean {
        // fast lock-free checking
        if (this.currentAccessTokenHandle != handle)
            // A handle that is not current cannot hold the token, so it is rejected without
            // locking; the volatile field keeps this read up to date.
            return false

        // check internal access tokens
        var isAcquired = false
        synchronized(internalAccessTokenHandles) {
            // Checked again under the lock because the current handle may have changed after the
            // unlocked check.
            if (this.currentAccessTokenHandle == handle)
                // With no internal tokens recorded, all() is true, so the current handle counts as
                // acquired.
                isAcquired = internalAccessTokenHandles.all { it.key.isAccessTokenAcquired(it.value) }
        }
        return isAcquired
    }
}
