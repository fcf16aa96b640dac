/*
 * Mutable spot settings: size, position and source position as two-float pairs, plus opacity,
 * feather, mode and angle.
 */
package co.miveza.renderer.entities;

public class SpotItem {
    public float[] size = {0, 0};
    public float[] position = {0, 0};
    public float[] sourcePosition = {0, 0};
    public float opacity;
    public float feather;
    public float mode;
    public float angle;
}
