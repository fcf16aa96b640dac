package co.miveza.renderer.entities;

/**
 * Settings of the freehand distortion brush.
 */
public class DistortionBrushItem {
    /**
     * "pinch", "bulge", "restore", or any other value to drag vertices along the stroke.
     */
    public String mode = "move";

    /**
     * Radius in mesh units (the mesh spans -1..1).
     */
    public float radius = 0.2f;

    /**
     * Strength at the brush centre, 0..1.
     */
    public float strength = 1f;

    /**
     * How far pinch and bulge scale a vertex at full strength.
     */
    public float rate = 0.1f;
}
