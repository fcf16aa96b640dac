package co.miveza.renderer.util;

/**
 * Small geometry helpers of the distortion brush; points are x and y pairs in mesh coordinates.
 */
public final class GeometryMath {
    private GeometryMath() {
    }

    /**
     * Turns a point from image orientation (y down) into mesh orientation (y up).
     */
    public static float[] aspectCorrect(float[] point) {
        // Returns a new array and leaves point unchanged. Only y changes sign; for example (0.2,
        // 0.5) becomes (0.2, -0.5).
        return new float[]{point[0], -point[1]};
    }

    /**
     * Euclidean distance of two points.
     */
    public static float distance(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Smooth falloff over 0..1: 1 at 0, 0 at 1, with zero slope at both ends.
     */
    public static float smoothstep(float t) {
        // t is not clamped. For example, t = 0.25 gives 0.84375, t = 0.5 gives 0.5, and t = 2
        // gives 5.
        return 1 - t * t * (3 - 2 * t);
    }

    /**
     * Writes into out the point moved from current toward its base position by amount (0..1).
     */
    public static void restoreVertex(float[] out, float[] current, float[] base, float amount) {
        // An amount of 0 keeps current and 1 gives base. out may be current or base, since each
        // coordinate reads only its own inputs.
        out[0] = current[0] + (base[0] - current[0]) * amount;
        out[1] = current[1] + (base[1] - current[1]) * amount;
    }
}
