package com.ixlalor.base

import android.os.Handler

// Post action to the handler.
inline fun <T1, R> Handler?.post(arg1: T1, crossinline action: (T1) -> R): Boolean {
    // A null handler posts nothing and yields false.
    return this?.let {
        it.post({
            action.invoke(arg1)
        })
    } ?: false
}

// Post action to the handler.
inline fun <T1, T2, R> Handler?.post(arg1: T1, arg2: T2, crossinline action: (T1, T2) -> R): Boolean {
    return this?.let {
        it.post({
            action.invoke(arg1, arg2)
        })
    } ?: false
}

// Post action to the handler.
inline fun <T1, T2, T3, R> Handler?.post(arg1: T1, arg2: T2, arg3: T3, crossinline action: (T1, T2, T3) -> R): Boolean {
    return this?.let {
        it.post({
            action.invoke(arg1, arg2, arg3)
        })
    } ?: false
}

// Post action to the handler.
inline fun <T1, T2, T3, T4, R> Handler?.post(arg1: T1, arg2: T2, arg3: T3, arg4: T4, crossinline action: (T1, T2, T3, T4) -> R): Boolean {
    return this?.let {
        it.post({
            action.invoke(arg1, arg2, arg3, arg4)
        })
    } ?: false
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
fun HandlerObject.post(action: Runnable): Boolean {
    return this.handler?.post(action) ?: false
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
inline fun <R> HandlerObject.post(crossinline action: () -> R): Boolean {
    return this.handler?.let {
        it.post {
            action.invoke()
        }
    } ?: false
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
inline fun <T1, R> HandlerObject.post(arg1: T1, crossinline action: (T1) -> R): Boolean {
    return this.handler.post(arg1, action)
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
inline fun <T1, T2, R> HandlerObject.post(arg1: T1, arg2: T2, crossinline action: (T1, T2) -> R): Boolean {
    return this.handler.post(arg1, arg2, action)
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
inline fun <T1, T2, T3, R> HandlerObject.post(arg1: T1, arg2: T2, arg3: T3, crossinline action: (T1, T2, T3) -> R): Boolean {
    return this.handler.post(arg1, arg2, arg3, action)
}

// Post action to the handler.
@Deprecated(message = "Use Dispatcher instead")
inline fun <T1, T2, T3, T4, R> HandlerObject.post(arg1: T1, arg2: T2, arg3: T3, arg4: T4, crossinline action: (T1, T2, T3, T4) -> R): Boolean {
    return this.handler.post(arg1, arg2, arg3, arg4, action)
}

/**
 * Synchronously post action to the handler.
 *
 * @param timeoutMillis Maximum milleseconds to wait for posting action to handler.
 *
 * @return Whether action has been successfully executed in handler thread or not.
 *
 * @throws InterruptedException Failed to wait for handler.
 */
@Deprecated(message = "Use Dispatcher instead")
@Throws(InterruptedException::class)
inline fun HandlerObject.postAndWait(timeoutMillis: Long = -1, crossinline action: () -> Unit): Boolean {
    // check flag and handler
    if (this.isDependencyThread()) {
        // run action directly
        action.invoke()
        // On the handler's own thread the action runs inline; posting and waiting there would
        // block the loop it needs.
        return true
    }

    // create synchronized action
    val predicate = booleanArrayOf(false)
    // The lock is held while posting, so the action's notify cannot fire before this thread starts
    // waiting.
    val lock = Object()
    synchronized(lock) {
        // If posting fails, no wait happens and false is returned.
        val posted = this.handler.post {
            kotlin.run {
                try {
                    action.invoke()
                } finally {
                    synchronized(lock) {
                        // Set in finally, so an action that throws still counts as finished and
                        // wakes the waiter.
                        predicate[0] = true
                        lock.notifyAll()
                    }
                }
            }
        }

        // wait for completion
        if (posted) {
            // A negative timeout waits without limit; 0 is passed through as is.
            if (timeoutMillis >= 0)
                lock.wait(timeoutMillis)
            else
                lock.wait()
        }
    }

    // check result
    return predicate[0]
}

/**
 * Synchronously post action to the handler; the action is dropped if it has not been started before waiting ends.
 *
 * @param timeoutMillis Maximum milleseconds to wait for posting action to handler.
 *
 * @return Whether action has been successfully executed in handler thread or not.
 *
 * @throws InterruptedException Failed to wait for handler.
 */
@Deprecated(message = "Use Dispatcher instead")
@Throws(InterruptedException::class)
inline fun HandlerObject.postDroppableAndWait(timeoutMillis: Long = -1, crossinline action: () -> Unit): Boolean {
    // check flag and handler
    if (this.isDependencyThread()) {
        // run action directly
        action.invoke()
        return true
    }

    // create synchronized action
    val predicate = booleanArrayOf(false)
    val lock = Object()
    val cancelFlag = booleanArrayOf(false)
    synchronized(lock) {
        val posted = this.handler.post {
            kotlin.run {
                // The whole action runs under the lock, so it either finishes before the waiter
                // resumes or sees cancelFlag and is skipped.
                synchronized(lock) {
                    if (cancelFlag[0])
                        return@run
                    try {
                        action.invoke()
                    } finally {
                        predicate[0] = true
                        // On timeout the waiter may already hold the lock, so the action runs only
                        // after cancelFlag is set and then skips.
                        lock.notifyAll()
                    }
                }
            }
        }

        // wait for completion
        if (posted) {
            if (timeoutMillis >= 0)
                lock.wait(timeoutMillis)
            else
                lock.wait()
        }

        // disable action
        cancelFlag[0] = true
    }

    // check result
    return predicate[0]
}
