@file:JvmName("BufferPoolKt")

package com.ixlalor.util

/**
 * Obtain buffer with specific size.
 * @param size Minimum size of buffer, in bytes, must be non-negative value.
 * @return Buffer.
 */
fun <TBuffer> BufferPool<TBuffer>.obtain(size: Int) = this.obtain(size.toLong())
