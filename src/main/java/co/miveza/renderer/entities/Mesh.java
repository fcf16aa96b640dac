package co.miveza.renderer.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The square distortion grid the image is drawn over. Vertex i sits at column i % n and row i / n
 * of an n by n grid spanning -1..1; its distortion is where that vertex is moved to, and its delta
 * an extra offset (the face warp). compile() turns them into the buffers drawing reads.
 */
public class Mesh {
    /**
     * Distorted vertex positions, x and y pairs.
     */
    public float[] distortion;

    /**
     * Extra vertex offsets, x and y pairs; null for none.
     */
    public float[] delta;

    /**
     * Grid positions (x, y, 0).
     */
    public FloatBuffer mVerBuffer;

    /**
     * Texture coordinates of the grid positions.
     */
    public FloatBuffer mTexBuffer;

    /**
     * The distortion, as drawn.
     */
    public FloatBuffer mDistortionBuffer;

    /**
     * The delta, as drawn.
     */
    public FloatBuffer mDeltaBuffer;

    /**
     * Two triangles per grid cell.
     */
    public ShortBuffer trianglesBuffer;

    /**
     * Sets the distortion from points.
     */
    public void setDistortionPoints(float[][] points) {
        // Only the first two values of each point are kept; a point with fewer than two throws.
        distortion = flatten(points);
    }

    /**
     * Returns the distortion as points.
     */
    public float[][] getDistortionPoints() {
        // An odd trailing value in distortion is dropped, and every point is a new two-element
        // array.
        float[][] points = new float[distortion.length / 2][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new float[]{distortion[2 * i], distortion[2 * i + 1]};
        }
        return points;
    }

    /**
     * Sets the delta from points.
     */
    public void setDeltaPoints(float[][] points) {
        delta = flatten(points);
    }

    /**
     * Builds the buffers from the distortion and delta.
     */
    public void compile() {
        int count = distortion.length / 2;
        // The vertex count should be n * n. With 10 vertices, n is 3, and vertex 9 lands at row 3
        // (y = 2) and belongs to no triangle.
        int n = (int) Math.sqrt(count);
        float[] positions = new float[count * 3];
        float[] texCoords = new float[count * 2];
        for (int i = 0; i < count; i++) {
            // An n of 0 or 1 puts every vertex at the centre, which avoids dividing by zero. With
            // n = 3, x takes -1, 0 and 1.
            float x = n > 1 ? -1 + 2f * (i % n) / (n - 1) : 0;
            float y = n > 1 ? -1 + 2f * (i / n) / (n - 1) : 0;
            positions[3 * i] = x;
            positions[3 * i + 1] = y;
            texCoords[2 * i] = (x + 1) / 2;
            texCoords[2 * i + 1] = (y + 1) / 2;
        }
        // There are (n - 1)² cells with 6 indices each, so n = 3 gives 24. Indices are cast to
        // short, so indices above 32767 wrap to negative values.
        short[] triangles = new short[Math.max(0, n - 1) * Math.max(0, n - 1) * 6];
        int t = 0;
        for (int row = 0; row < n - 1; row++) {
            for (int column = 0; column < n - 1; column++) {
                short topLeft = (short) (row * n + column);
                short bottomLeft = (short) (topLeft + n);
                triangles[t++] = topLeft;
                triangles[t++] = bottomLeft;
                triangles[t++] = (short) (topLeft + 1);
                triangles[t++] = (short) (topLeft + 1);
                triangles[t++] = bottomLeft;
                triangles[t++] = (short) (bottomLeft + 1);
            }
        }
        mVerBuffer = toBuffer(positions);
        mTexBuffer = toBuffer(texCoords);
        mDistortionBuffer = toBuffer(distortion);
        // A missing delta, or one of a different length, becomes zeros so that both vertex buffers
        // hold the same count.
        mDeltaBuffer = toBuffer(delta != null && delta.length == distortion.length ? delta : new float[distortion.length]);
        trianglesBuffer = ByteBuffer.allocateDirect(triangles.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // The position is reset so GL reads from the start; put() leaves it at the end.
        trianglesBuffer.put(triangles).position(0);
    }

    private static float[] flatten(float[][] points) {
        float[] values = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            values[2 * i] = points[i][0];
            values[2 * i + 1] = points[i][1];
        }
        return values;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
