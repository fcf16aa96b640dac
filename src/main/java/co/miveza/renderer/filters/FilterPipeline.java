package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import co.miveza.renderer.FilterPackageUtil.FilterPackage;
import co.miveza.renderer.GLResources;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.GLTextures;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chain of loaded filter packages, of which one is selected and drawn: its lookup table maps
 * each input colour, mixed with the input by the package's intensity times the mask. Packages are
 * kept by name in the order they were added; adding a name again replaces the earlier package.
 */
public class FilterPipeline extends BaseFilter2 {
    private static final String TAG = "FilterPipeline";

    /**
     * When set, the mask is not read and the table applies everywhere (the fast preview and video
     * path).
     */
    public boolean fastMode;

    private final Map<String, FilterPackage> filters = new LinkedHashMap<>();
    private final Map<String, Texture2> lutTextures = new HashMap<>();
    private FilterPackage selected;
    private Texture2 maskTexture;

    /**
     * @param res     resources
     * @param context the render context
     */
    public FilterPipeline(Resources res, Context context) {
        super(res, "filter.glsl", context);
    }

    /**
     * Creates the mask texture: one white pixel, so the selected filter applies everywhere.
     */
    @Override
    protected void onSetup() {
        super.onSetup();
        int[] ids = new int[1];
        // -1 bytes are 255 unsigned, so the mask is opaque white and the filter applies at full
        // strength.
        GLTextures.genTextures(1, ids, 0, GLES20.GL_RGBA, 1, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{-1, -1, -1, -1}));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        maskTexture = GLTextures.createTexture(ids[0], GLES20.GL_RGBA, 1, 1);
    }

    /**
     * Returns the mask the selected filter is applied through.
     */
    public Texture2 getMaskTexture() {
        return maskTexture;
    }

    /**
     * Puts every loaded package back to full intensity, leaves fast mode and selects none; the
     * packages stay loaded.
     */
    public void resetFilters() {
        for (FilterPackage filter : filters.values()) {
            filter.intensity = 1f;
        }
        fastMode = false;
        selected = null;
    }

    /**
     * Selects the loaded package of that name.
     *
     * @return true if it is loaded; false leaves the selection as it was
     */
    public boolean selectFilter(String name) {
        FilterPackage filter = filters.get(name);
        if (filter == null) return false;
        selected = filter;
        return true;
    }

    /**
     * Adds a package, replacing a loaded one of the same name, and selects it.
     */
    public void addFilter(FilterPackage filter) {
        if (filters.containsKey(filter.name)) {
            // The cached table texture is dropped so the replacing package uploads its own table
            // on first use.
            GLResources.releaseTexture(lutTextures.remove(filter.name));
            // The old entry is removed before put, so the replaced name moves to the end of the
            // order. A LinkedHashMap put on an existing key keeps that key's old place.
            filters.remove(filter.name);
        }
        filters.put(filter.name, filter);
        selected = filter;
        Log.v(TAG, "addFilter() - " + filter.name + ", " + filters.size() + " loaded");
    }

    /**
     * Sets the intensity of the selected package; nothing when none is selected.
     */
    public void setIntensity(float intensity) {
        if (selected != null) selected.intensity = intensity;
    }

    @Override
    protected void onBindUniforms() {
        super.onBindUniforms();
        // With no table, intensity 0 leaves the input unmixed, and a lutSize of 1 keeps the
        // shader's value defined.
        boolean hasTable = selected != null && selected.lut != null;
        setFloatUniform("intensity", hasTable ? selected.intensity : 0f);
        setFloatUniform("lutSize", hasTable ? selected.size : 1f);
        setFloatUniform("useMask", fastMode ? 0f : 1f);
    }

    @Override
    protected void onBindTextures() {
        super.onBindTextures();
        Texture2 lut = selected != null && selected.lut != null ? lutTexture(selected) : null;
        // The table sits on the unit after the input and the mask on the next one. Texture 0 is
        // bound when there is no table, so no stale texture is sampled.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + getTextureUnit() + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lut != null ? lut.textureId : 0);
        setIntUniform("lut", getTextureUnit() + 1);
        bindTexture("mask", maskTexture, getTextureUnit() + 2);
    }

    /**
     * Returns the table of the package as a texture (size * size wide, size high: blue slices side
     * by side, red across each slice, green down), uploading it on first use.
     */
    private Texture2 lutTexture(FilterPackage filter) {
        // Textures are cached by name, so a replaced package must have its entry removed, as
        // addFilter does.
        Texture2 texture = lutTextures.get(filter.name);
        if (texture != null) return texture;
        int size = filter.size;
        // lut must hold size³ * 3 bytes, with red varying fastest, then green, then blue.
        byte[] pixels = new byte[filter.lut.length];
        for (int b = 0; b < size; b++) {
            for (int g = 0; g < size; g++) {
                for (int r = 0; r < size; r++) {
                    // With size 2, r = 1, g = 0, b = 1 reads from byte 15 and writes to byte 9:
                    // row g, column b * size + r.
                    int from = ((b * size + g) * size + r) * 3;
                    int to = (g * size * size + b * size + r) * 3;
                    pixels[to] = filter.lut[from];
                    pixels[to + 1] = filter.lut[from + 1];
                    pixels[to + 2] = filter.lut[from + 2];
                }
            }
        }
        int[] ids = new int[1];
        GLTextures.genTextures(1, ids, 0, GLES20.GL_RGB, size * size, size);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // A row is size * size * 3 bytes, which is often not a multiple of 4; size 17 gives 867
        // bytes. An alignment of 1 stops GL from skipping padding bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, size * size, size, 0, GLES20.GL_RGB,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        texture = GLTextures.createTexture(ids[0], GLES20.GL_RGB, size * size, size);
        lutTextures.put(filter.name, texture);
        return texture;
    }
}
