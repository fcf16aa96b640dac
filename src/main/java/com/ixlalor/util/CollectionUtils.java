/*
 * Converts between collections, typed or boxed arrays, primitive long arrays and sets of longs.
 */
package com.ixlalor.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

    /**
     * Array.newInstance builds an array of the exact runtime type and size, so callers get a real
     * T[] rather than an Object[]. A plain Iterable is first copied into a list to learn its size.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Iterable<T> c, Class<T> paramClass) {
        if(c instanceof Collection) {
            final Collection<T> col = (Collection<T>) c;
            Object obj = col.toArray((T[]) Array.newInstance(paramClass, col.size()));

            return (T[]) obj;
        } else {
            final List<T> list = new ArrayList<T>();
            for(T t : c) {
                list.add(t);
            }

            Object obj = list.toArray((T[]) Array.newInstance(paramClass, list.size()));

            return (T[]) obj;
        }
    }

    /**
     * Unboxing each element throws NullPointerException if the collection holds a null; the same
     * holds for null entries in the array overload.
     */
    public static long[] toLongArray(Collection<Long> c) {
        final long[] ret = new long[c.size()];

        int i = 0;
        for(long t : c) {
            ret[i++] = t;
        }

        return ret;
    }

    public static long[] toLongArray(Long[] array) {
        final long[] ret = new long[array.length];

        int i = 0;

        for(long t : array) {
            ret[i++] = t;
        }

        return ret;
    }

    /**
     * Duplicates collapse, so {3, 3, 5} yields a two-element set; the backward loop does not
     * affect the HashSet's iteration order.
     */
    public static Set<Long> toLongSet(long[] longs) {
        final Set<Long> ret = new HashSet<>();

        for(int i = longs.length - 1; i>=0; i--) {
            ret.add(longs[i]);
        }

        return ret;
    }
}
