package co.miveza.renderer.render;

/**
 * A GL texture as the renderer passes it around: its name and its size in pixels.
 */
public class Texture2 {
    /**
     * The GL texture name; 0 means no texture.
     */
    public int textureId;

    /**
     * Width in pixels.
     */
    public int width;

    /**
     * Height in pixels.
     */
    public int height;
}
