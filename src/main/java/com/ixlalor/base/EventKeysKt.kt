package com.ixlalor.base

/**
 * Define an event.
 */
inline fun <reified TOwner : EventSource, reified TArgs : EventArgs> defineEvent(name: String): EventKey<TArgs>
        = EventKey(name, TArgs::class.java, TOwner::class.java)
