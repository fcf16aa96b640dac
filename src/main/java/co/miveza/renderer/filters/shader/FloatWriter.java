/*
 * Contract for values that report their float count and copy themselves into float arrays.
 */
package co.miveza.renderer.filters.shader;

interface FloatWriter {
    public int getFloatCount();
    public int writeTo(float[] values, int offset);
}
