package com.ixlalor.flow

import com.ixlalor.base.HandlerObject
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.post

/**
 * Condition to listen value of a property in specific predicate and filter one value.
 *
 * @property owner Property source.
 * @property key Property key.
 * @property predicate Predicate for target value. Returning true means target value is found.
 */
class OneShotPropertyCondition<T>(private val owner: PropertySource, private val key: PropertyKey<T>, private val predicate: (T) -> Boolean) : OneShotCondition() {

	/**
	 * Matches when the value equals the given value using ==.
	 */
	constructor(owner: PropertySource, key: PropertyKey<T>, value: T) : this(owner, key, predicate = { v: T -> v == value }) {}

	// Private fields.
	private val changeCallback: PropertyChangedCallback<T>?


	init {
		// check current state
		val currentValue = owner.get(key)
		// When the current value already matches, the condition opens at once and no callback is
		// kept.
		val alreadyMeet = predicate(currentValue)
		if (alreadyMeet) {
			this.changeCallback = null
			this.open()
		} else {
			// register callback handler
			this.changeCallback = object : PropertyChangedCallback<T> {

				override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<T>, e: PropertyChangeEventArgs<T>?) {
					e ?: return
					if (predicate(e.newValue)) {
						source?.removeCallback(key, this)
						this@OneShotPropertyCondition.open()
					}
				}
			}
			val propertyCallback = this.changeCallback
			(owner as? HandlerObject)?.let {
				it.post {
					// The value is checked again on the owner's thread, because it may have
					// changed before the post ran.
					if (predicate(owner.get(key))) {
						this@OneShotPropertyCondition.open()
					} else {
						owner.addCallback(key, propertyCallback)
					}
				}
			} ?: run {
				owner.addCallback(key, propertyCallback)
			}
		}
	}


	/**
	 * Called to release condition.
	 */
	override fun release() {
		// Nothing needs removing when the condition opened during construction.
		changeCallback?.let { callback ->
			(owner as? HandlerObject)?.let {
				it.post { owner.removeCallback(key, callback) }
			} ?: run {
				owner.removeCallback(key, callback)
			}
		}
		super.release()
	}
}
