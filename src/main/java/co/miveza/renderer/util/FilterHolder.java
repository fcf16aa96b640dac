package co.miveza.renderer.util;

import android.opengl.Matrix;

import co.miveza.renderer.filters.shader.BaseFilter;

/**
 * The filter each render thread draws with now. A filter attached to the holder becomes the one a
 * framebuffer filter draws through, and the one the view matrix is applied to.
 */
public class FilterHolder {
    /**
     * Each render thread gets its own holder, so attaching a filter on one thread never changes
     * another thread's filter. initialValue means get() never returns null.
     */
    private static final ThreadLocal<FilterHolder> holders = new ThreadLocal<FilterHolder>() {
        @Override
        protected FilterHolder initialValue() {
            return new FilterHolder();
        }
    };

    /**
     * The filter attached last on this holder's thread.
     */
    BaseFilter filter;

    /**
     * Returns the calling thread's holder.
     */
    public static FilterHolder get() {
        return holders.get();
    }

    /**
     * Returns the filter attached last on the calling thread, or null.
     */
    public static BaseFilter getFilter() {
        return get().filter;
    }

    /**
     * Makes filter the calling thread's current filter.
     */
    public void setFilter(BaseFilter filter) {
        this.filter = filter;
    }

    /**
     * Copies matrix into the current filter's matrix, mirrored on x and/or y; does nothing when no
     * filter is attached.
     */
    public static void apply(float[] matrix, boolean flipX, boolean flipY) {
        BaseFilter current = getFilter();
        if (current == null) return;
        float[] target = current.getMatrix();
        // Exactly 16 floats are copied over the filter's own matrix in place, so matrix must hold
        // at least 16 values.
        System.arraycopy(matrix, 0, target, 0, 16);
        // The mirror is applied after the copy and leaves z at 1. With flipX set, the first column
        // is negated, so x is mirrored in the filter's local space.
        Matrix.scaleM(target, 0, flipX ? -1 : 1, flipY ? -1 : 1, 1);
    }

    /**
     * Returns a new 4x4 identity matrix.
     */
    public static float[] newMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    /**
     * Writes a perspective projection into matrix.
     *
     * @param fovY  vertical field of view in radians
     * @param aspect width over height
     * @param near  near plane distance
     * @param far   far plane distance
     */
    public static void setPerspective(float[] matrix, float fovY, float aspect, float near, float far) {
        // perspectiveM takes degrees while fovY is in radians. For example, PI / 3 becomes 60
        // degrees.
        Matrix.perspectiveM(matrix, 0, (float) Math.toDegrees(fovY), aspect, near, far);
    }
}
