package com.ixlalor.camera.next.media

import kotlin.collections.AbstractList

/** Implementation for exposing [IntArray] as [List]<[Int]>.
 * @param intArray Source of [IntArray].
 */
class IntArrayList(private val intArray: IntArray) : AbstractList<Int>()
{
    /** Get number of integers.
     * @return Number of integers.
     */
    override val size: Int
        get() = this.intArray.size


    /** Get integer by specific index.
     * @param index Index of integer.
     * @return Integer.
     */
    override fun get(index: Int): Int {
        // No copy is made, so changes to the backing array show up through this list, and an index
        // out of range throws as the array access does.
        return this.intArray[index]
    }
}
