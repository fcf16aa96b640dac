package co.miveza.renderer.entities;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import co.miveza.renderer.render.FaceMask;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.FilterHolder;
import co.miveza.renderer.util.ShaderAssets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything one renderer draws with: its resources, its textures, the render parameters, the
 * distortion mesh, and the view state (screen, crop, overlay and their matrices).
 */
public class Context {
    /**
     * Resources whose assets hold the shaders and filter packages.
     */
    public Resources resources;

    /**
     * Programs linked in this context.
     */
    public ShaderAssets shaderUtil = new ShaderAssets();

    /**
     * Render parameters by name (see ParamStore).
     */
    public Map<String, Object> renderStates = new HashMap<>();

    /**
     * True when the input frame is an external (OES) texture.
     */
    public boolean isOES;

    /**
     * The input frame.
     */
    public Texture2 imageTexture;

    /**
     * Texture drawn results are read from.
     */
    public Texture2 readableTexture;

    /**
     * Texture intermediate results are written to.
     */
    public Texture2 writableTexture;

    /**
     * Smoothed copy of the image that local-contrast filters read as their smooth map.
     */
    public Texture2 dehazeTexture;

    /**
     * Denoised copy of the image.
     */
    public Texture2 denoiseTexture;

    /**
     * Cached copy of the image.
     */
    public Texture2 cacheTexture;

    /**
     * Paint layer.
     */
    public Texture2 paintTexture;

    /**
     * Retouch layer.
     */
    public Texture2 retouchTexture;

    /**
     * Lens blur result.
     */
    public Texture2 lensBlurTexture;

    /**
     * Intermediate result.
     */
    public Texture2 intermediateTexture;

    /**
     * Film grain texture (1024x1024).
     */
    public Texture2 grainTexture;

    /**
     * Overlay texture (1000x1000).
     */
    public Texture2 overlayTexture;

    /**
     * Brush textures by name.
     */
    public Map<String, Texture2> brushes;

    /**
     * Pattern textures by name.
     */
    public Map<String, Texture2> patterns;

    /**
     * Text layer textures.
     */
    public List<Texture2> textLayers;

    /**
     * Raw texture names owned by the context.
     */
    public int[] textures;

    /**
     * Brush textures in use.
     */
    public List<Texture2> brushTextures;

    /**
     * Face masks, one per detected face.
     */
    public FaceMask[] faceMasks;

    /**
     * The distortion mesh.
     */
    public Mesh mesh;

    /**
     * Undistorted mesh vertices, x and y pairs in -1..1.
     */
    public float[][] distortionVertices;

    /**
     * View matrix of the filters.
     */
    public float[] matrix = FilterHolder.newMatrix();

    /**
     * Perspective matrix, one unit per pixel.
     */
    public float[] perspectiveMatrix = FilterHolder.newMatrix();

    /**
     * Matrix that places the image on screen.
     */
    public float[] screenMatrix = FilterHolder.newMatrix();

    /**
     * Matrix that places the overlay on screen.
     */
    public float[] overlayMatrix = FilterHolder.newMatrix();

    /**
     * Tangent of half the field of view.
     */
    public float fov;

    /**
     * -1 / fov: the depth at which one unit is one pixel.
     */
    public float invFov;

    /**
     * Insets around the image in density-independent units: left, top, right, bottom.
     */
    public float[] margins = {0, 0, 0, 0};

    /**
     * Height of the bar below the image, in pixels.
     */
    public float margin;

    /**
     * True while the crop is edited, when the whole image is shown.
     */
    public boolean cropMode;

    /**
     * Scale of the crop.
     */
    public float cropScale = 1;

    /**
     * Free rotation of the image in degrees.
     */
    public float rotation;

    /**
     * The screen the image is shown on.
     */
    public Screen screen = new Screen();

    /**
     * Geometry of the overlay, written by the viewport helper.
     */
    public Overlay overlay = new Overlay();

    /**
     * The renderer drawing this context, on its render thread.
     */
    public Handler currentRender;

    /**
     * The view showing this context.
     */
    public GLSurfaceView glRenderView;

    /**
     * View state of the screen.
     */
    public static class Screen {
        /**
         * Zoom factor.
         */
        public float zoom = 1;

        /**
         * Rotation about x, y and z in degrees.
         */
        public float[] rotation = {0, 0, 0};

        /**
         * Pan offset in pixels.
         */
        public float[] offset = {0, 0};

        /**
         * Centre of the view in pixels.
         */
        public float[] center = {0, 0};

        /**
         * Orientation of the screen in degrees.
         */
        public float orientation;
    }

    /**
     * Geometry of the overlay drawn over the image.
     */
    public static class Overlay {
        /**
         * Displayed image width.
         */
        public float imageWidth;

        /**
         * Displayed image height.
         */
        public float imageHeight;

        /**
         * Scaled width.
         */
        public float width;

        /**
         * Scaled height.
         */
        public float height;

        /**
         * Rotation in degrees.
         */
        public float rotation;

        /**
         * -1 when mirrored on x, else 1.
         */
        public float flipX = 1;

        /**
         * -1 when mirrored on y, else 1.
         */
        public float flipY = 1;

        /**
         * Translation on x.
         */
        public float tx;

        /**
         * Translation on y.
         */
        public float ty;
    }

    /**
     * Face reshaping amounts of one face, each 0 for no change.
     */
    public static class FaceFeaturesState {
        /**
         * Left and right eye size.
         */
        public float[] eye_size = {0, 0};

        /**
         * Face width.
         */
        public float face_width;

        /**
         * Mouth width.
         */
        public float mouth_width;

        /**
         * Mouth height.
         */
        public float mouth_height;

        /**
         * Smile.
         */
        public float smile;

        /**
         * Nose width.
         */
        public float nose_width;

        /**
         * Nose height.
         */
        public float nose_height;

        /**
         * Chin height.
         */
        public float chin_height;

        /**
         * Forehead height.
         */
        public float forehead_height;
    }
}
