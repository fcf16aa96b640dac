package com.ixlalor.util

import com.ixlalor.base.EventArgs
import com.ixlalor.base.RecyclableObject
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.max

/**
 * Event data for list changes.
 */
open class ListChangeEventArgs protected constructor(): EventArgs(), RecyclableObject {
	
	companion object {
		
		// Private constants.
		private const val POOL_SIZE = 8
		
		// Private fields.
		private val POOL = ConcurrentLinkedDeque<ListChangeEventArgs>()
		
		
		/**
		 * Obtain an instance of [ListChangeEventArgs].
		 */
		@JvmStatic
		fun obtain(position:Int) = this.obtain(position, position + 1)
		
		
		/**
		 * Obtain an instance of [ListChangeEventArgs].
		 */
		@JvmStatic
		fun obtain(startPosition:Int, endPosition:Int): ListChangeEventArgs {
			// Reuses a pooled instance when one is available; callers must set both positions
			// because recycled objects keep old values until here.
			val instance = this.POOL.pollFirst() ?: ListChangeEventArgs()
			instance.startPosition = startPosition
			instance.endPosition = endPosition
			return instance
		}
	}
	
	
	/**
	 * Get end position (exclusive) of changed items.
	 */
	@Volatile var endPosition: Int = -1
		/**
		 * Only obtain() and subclasses set positions, so a pooled instance cannot be changed by
		 * event receivers.
		 */
		protected set
	
	
	/**
	 * Get number of changed items.
	 */
	val size: Int
		get() = max(0, this.endPosition - this.startPosition)
	
	
	/**
	 * Get position of the first changed item.
	 */
	@Volatile var startPosition: Int = -1
		protected set
	
	
	/**
	 * Recycle this instance.
	 */
	override fun recycle() {
		// The size check and add are not atomic, so concurrent recycle() calls can push the pool a
		// little past POOL_SIZE. The same instance recycled twice is pooled twice.
		if (POOL.size < POOL_SIZE)
			POOL.addLast(this)
	}
}
