package co.miveza.renderer.filters.shader;

/**
 * A four-component vector.
 */
public class Vec4 implements FloatWriter {
    public float x = 0, y = 0, z = 0, w = 0;

    /**
     * Always 4.
     */
    public int getFloatCount() {
        return 4;
    }

    /**
     * Writes x, y, z and w from offset on.
     */
    public int writeTo(float[] values, int offset) {
        values[offset] = x;
        values[offset + 1] = y;
        values[offset + 2] = z;
        values[offset + 3] = w;
        // The next free offset is returned so that writes can be chained, as VecList.pack does.
        return offset + 4;
    }

    /**
     * A source-code literal, like Vec2's, for example "1.0f,0.0f,0.0f,1.0f".
     */
    @Override
    public String toString() {
        return Float.toString(x) + "f," + Float.toString(y) + "f," + Float.toString(z) + "f," + Float.toString(w) + "f";
    }
}
