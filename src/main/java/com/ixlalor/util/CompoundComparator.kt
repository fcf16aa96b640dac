/*
 * Chains comparators so that each one only breaks ties left by those before it; the first nonzero
 * result wins, and an empty chain treats all values as equal.
 */
package com.ixlalor.util

import java.util.Comparator

/**
 * Class for connecting multiple comparators together and compare by order.
 */
class CompoundComparator<T> (vararg private val comparators:Comparator<in T>)
    : Comparator<T>
{
    // Implementaions.
    override fun compare(lhs: T, rhs: T): Int { return when(comparators.size)
    {
        0 -> 0
        1 -> comparators[0].compare(lhs, rhs)
        else ->
        {
            for (comparator in comparators)
            {
                val result = comparator.compare(lhs, rhs)
                // For example, if the first comparator returns 0 and the second returns -1, the
                // result is -1.
                if (result != 0)
                    return result
            }
            0
        }
    }}
}
