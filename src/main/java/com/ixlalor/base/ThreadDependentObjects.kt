package com.ixlalor.base

/**
 * Make sure original and current thread are same.
 * @throws RuntimeException Threads are different.
 */
inline fun ThreadDependentObject.verifyAccess() {
    // Throws for every call made away from the object's dependency thread.
    if (!this.isDependencyThread) {
        throw RuntimeException("Cross-thread access")
    }
}
