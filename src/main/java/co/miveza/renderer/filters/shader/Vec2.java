/*
 * Two-float vector that writes x then y into a float array and prints itself as float literals, so
 * (1, 2) becomes "1.0f,2.0f".
 */
package co.miveza.renderer.filters.shader;

public class Vec2 implements FloatWriter {
    public float x = 0 , y = 0;
    public int getFloatCount() {
        return 2;
    }
    public int writeTo(float[] values, int offset) {
        values[offset] = x;
        values[offset + 1] = y;
        // Returning the next free slot lets the caller chain writes of consecutive vectors into
        // one array.
        return offset + 2;
    }

    @Override
    public String toString() {
        return Float.toString(x) + "f," + Float.toString(y) + "f";
    }

    public Vec2() {
    }
    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
