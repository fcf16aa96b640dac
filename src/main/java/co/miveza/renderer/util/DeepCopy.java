package co.miveza.renderer.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Recursively copies maps, collections and arrays; any other object is returned as the same
 * reference, shared between original and copy.
 */
public final class DeepCopy {

    // primitive arrays: an element-wise copy is already independent
    private static Object cloneArray(Object src) {
        int length = Array.getLength(src);
        Object cloned = Array.newInstance(src.getClass().getComponentType(), length);
        System.arraycopy(src, 0, cloned, 0, length);
        return cloned;
    }

    @SuppressWarnings("unchecked")
    public static <X> X deepCopy(X src) {
        // null is returned as is.
        if (src == null) return src;

        if (src instanceof Map) {
            return (X) deepCopyMap((Map) src);
        } else if (src instanceof Collection) {
            return (X) deepCopyCollection((Collection) src);
        } else if (src instanceof Object[]) {
            return (X) deepCopyArray((Object[]) src);
        } else if (src.getClass().isArray()){
            return (X) cloneArray(src);
        }

        return src;
    }

    /**
     * Makes a deep copy of an object array.
     *
     * @param original array to "deep copy"
     * @return independent deep copy of the passed in object
     */
    private static <E> E[] deepCopyArray(E[] original) {
        @SuppressWarnings("unchecked")
        E[] copy = (E[]) Array.newInstance(original.getClass().getComponentType(), original.length);
        for (int i = 0; i < original.length; i++) {
            E toCopy = original[i];
            copy[i] = deepCopy(toCopy);
        }
        return copy;
    }

    /**
     * Makes a deep copy of a collection, recursively copying its elements. Linked lists,
     * sorted sets and other sets are copied into a collection of the same kind; any other
     * collection is copied into an ArrayList.
     *
     * @param original collection to "deep copy"
     * @return independent deep copy of the passed in object
     */
    private static <E> Collection<E> deepCopyCollection(Collection<E> original) {
        Collection<E> copy;

        if (original instanceof LinkedList) {
            copy = new LinkedList<>();
        } else if (original instanceof SortedSet) {
            // Copies into a natural-order TreeSet, so a comparator on the source set is not
            // carried over and elements must be Comparable.
            copy = new TreeSet<>();
        } else if (original instanceof Set) {
            copy = new HashSet<>();
        } else {
            // Any other collection, including other lists and queues, becomes an ArrayList.
            copy = new ArrayList<>();
        }

        for (E item : original) {
            copy.add(deepCopy(item));
        }

        return copy;
    }

    /**
     * Makes a deep copy of a {@link Map}. The keys and values are all recursively deep copied.
     *
     * @param original map to "deep copy"
     * @return independent deep copy of the passed in object
     */
    private static <K, V> Map<K, V> deepCopyMap(Map<K, V> original) {
        Map<K, V> copy;
        if (original instanceof LinkedHashMap) {
            copy = new LinkedHashMap<>();
        } else if (original instanceof TreeMap) {
            // Like sorted sets, a TreeMap copy uses natural key order, not the source comparator.
            copy = new TreeMap<>();
        } else {
            copy = new HashMap<>();
        }

        for (Map.Entry<K, V> en : original.entrySet()) {
            // Keys are deep copied too; a copied key must keep the original's equals and hashCode
            // for lookups in the copy to match.
            K key = deepCopy(en.getKey());
            V value = deepCopy(en.getValue());

            copy.put(key, value);
        }

        return copy;
    }
}
