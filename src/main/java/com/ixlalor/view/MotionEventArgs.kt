package com.ixlalor.view

import android.view.MotionEvent
import com.ixlalor.base.EventArgs
import com.ixlalor.base.RecyclableObject
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Pooled wrapper: obtain reuses a queued instance when one exists, and recycle keeps at most
 * POOL_CAPACITY instances, dropping the rest.
 */
class MotionEventArgs private constructor() : EventArgs(), RecyclableObject {
	companion object {

		// Constants
		private const val POOL_CAPACITY = 4

		// Static fields.
		private val pool = ConcurrentLinkedDeque<MotionEventArgs>()


		// Get instance from recycle bin.
		@JvmStatic
		fun obtain(event: MotionEvent) =
			(pool.poll() ?: MotionEventArgs()).apply { this.internalMotionEvent = event }
	}


	// Get event action, ACTION_CANCEL if no event.
	val action
		get() = this.internalMotionEvent?.action
			?: MotionEvent.ACTION_CANCEL


	// Get event X.
	val x
		get() = this.internalMotionEvent?.x
			?: Float.NaN


	// Get event Y.
	val y
		get() = this.internalMotionEvent?.y
			?: Float.NaN


	// Get motion event.
	val motionEvent: MotionEvent
		get() = this.internalMotionEvent ?: throw RuntimeException("No motion event")
	@Volatile
	private var internalMotionEvent: MotionEvent? = null


	// Get pointer count.
	val pointerCount
		get() = this.internalMotionEvent?.pointerCount
			?: 0


	// Recycle.
	override fun recycle() {
		// Return to pool if it is not full.
		if (pool.size < POOL_CAPACITY) {
			// Cleared before pooling so an idle instance holds no event and the getters return
			// their fallbacks.
			this.internalMotionEvent = null
			pool.add(this)
		}
	}
}
