@file:JvmName("ArraysKt")

package com.ixlalor.util

import com.ixlalor.interop.NativeMemory

// Lock array, pass its native address to given action, then unlock it.
inline fun <R> ByteArray.nativeAccess(action: (Long)->R?): R? {
    val address = NativeMemory.lockArray(this)
    // A zero address means locking failed; the action is then skipped.
    if (address == 0L)
        return null
    try {
        return action(address)
    }
    finally {
        NativeMemory.unlockArray(this, address, NativeMemory.UnlockArrayAction.COMMIT_AND_FREE)
    }
}
