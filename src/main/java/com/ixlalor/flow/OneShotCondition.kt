package com.ixlalor.flow

/**
 * Base class for condition which can only be opened once.
 */
abstract class OneShotCondition : Condition {

	// Private fields.
	private val lock = Object()


	// Internal close-open state.
	@Volatile
	private var internalOpenState = false


	/**
	 * Check whether condition is open or not.
	 */
	override val isOpen: Boolean
		get() = this.internalOpenState


	/**
	 * Open condition.
	 */
	protected fun open() {
		// This unlocked read is a fast path. The check is repeated under the lock, so only one
		// caller flips the state and notifies.
		if (this.internalOpenState) {
			return
		}
		synchronized(this.lock) {
			if (!this.internalOpenState) {
				this.internalOpenState = true
				this.lock.notifyAll()
			}
		}
	}


	/**
	 * Called to release condition.
	 */
	override fun release() {
		this.open()
	}


	/**
	 * Wait until condition opened.
	 * @param timeoutMillis Timeout in millisecond.
	 * @return If there is no timeout or condition opened before timeout, returns true will be returned.Otherwise, false will be returned.Before calling this method, check current state via "isOpen" property to prevent dead lock.
	 */
	override fun waitForOpening(timeoutMillis: Long): Boolean {
		if (this.internalOpenState) {
			return true
		}
		synchronized(this.lock) {
			if (this.internalOpenState) {
				return true
			}
			// A positive timeout waits that long, a negative one waits with no limit, and zero
			// returns at once. A spurious wakeup can return false early.
			if (timeoutMillis > 0) {
				this.lock.wait(timeoutMillis)
				return this.internalOpenState
			} else if (timeoutMillis < 0) {
				this.lock.wait()
				return this.internalOpenState
			}
			return false
		}
	}
}
