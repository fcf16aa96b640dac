package co.miveza.renderer.filters.shader;

import java.util.ArrayList;

/**
 * A list of vectors that can be packed into one float array for a uniform array upload.
 */
public class VecList<T extends FloatWriter> extends ArrayList<T> {
    /**
     * Packs count vectors of list, starting at offset, into one float array.
     */
    public static float[] pack(VecList<? extends FloatWriter> list, int offset, int count) {
        // end is clamped to the list size, so a count past the end packs fewer vectors. An offset
        // past the end gives an empty array.
        int end = Math.min(list.size(), offset + count);
        int size = 0;
        // A first pass sums the float counts so the array is sized exactly.
        for (int i = offset; i < end; i++) {
            size += list.get(i).getFloatCount();
        }
        float[] values = new float[size];
        int position = 0;
        for (int i = offset; i < end; i++) {
            position = list.get(i).writeTo(values, position);
        }
        return values;
    }
}
