/*
 * Storage extension properties that read free space and readiness by property key.
 */
package com.ixlalor.camera.io

import com.ixlalor.base.ThreadSafe

@ThreadSafe
val Storage.freeSpace: Long
    get() = this[Storage.PROP_FREE_SPACE]


@ThreadSafe
val Storage.isReady: Boolean
    get() = this[Storage.PROP_IS_READY]
