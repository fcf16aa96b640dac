package co.miveza.renderer;

import android.content.res.Resources;
import android.util.Log;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.BasicFilter;
import co.miveza.renderer.filters.BloomFilter;
import co.miveza.renderer.filters.BlurFilter;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.filters.shader.FramebufferFilter;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.ContextHolder;

import java.util.Random;

/**
 * The filter renderer the filter camera draws preview and video frames with, on its GL thread:
 * each frame the input texture is copied into the image texture, drawn through the selected filter
 * package into the output texture, and, for the cyberpunk filters, given bloom and glitch.
 */
public class MivezaRender extends FilterRenderer {
    private static final String TAG = "MivezaRender";

    /**
     * Blur offsets of the bloom, in pixels, three per direction.
     */
    private static final float[] BLOOM_BLUR_STEPS = {1.5f, 3.5f, 5.5f};

    private int inputTexture;
    private int outputTexture;
    private String currentFilter;
    private boolean bloomEnabled;
    private boolean glitchEnabled;
    private int glitchSeed;
    private final Random random = new Random();
    private BloomFilter bloomFilter;
    private GlitchFilter glitchFilter;

    /**
     * Creates a renderer; initRender() sets it up.
     */
    public MivezaRender() {
    }

    /**
     * Sets the renderer up for frames of the given size: a new render context on resources, its
     * textures, and the filter chain with the default filter selected.
     *
     * @param resources   resources whose assets hold the shaders and filter packages
     * @param width       frame width in pixels
     * @param height      frame height in pixels
     * @param textureType 0 when the input is a 2D texture, otherwise an external (OES) one
     */
    public void initRender(Resources resources, int width, int height, int textureType) {
        Log.d(TAG, "initRender() - " + width + "x" + height + ", texture type " + textureType);
        Context context = new Context();
        context.resources = resources;
        // Any nonzero texture type counts as external (OES).
        context.isOES = textureType != 0;
        // The holder keeps only the latest context, so a later initRender replaces it.
        ContextHolder.context = context;
        // Cleared so the next fastUpdateFilter loads its package even if the name is unchanged.
        currentFilter = null;
        // The copy filter becomes the thread's current filter, which the framebuffer filter first
        // sets up.
        BasicFilter.getInstance(resources, context);
        setTexturesReady(true);
        setup(context, width, height, null);
    }

    /**
     * Sets the texture the next frame is read from.
     */
    public void setInputTexture(int textureId) {
        inputTexture = textureId;
    }

    /**
     * Sets the texture the next frame is drawn into.
     */
    public void setOutputTexture(int textureId) {
        outputTexture = textureId;
    }

    /**
     * Selects the filter package of that file name, loading it on first use; nothing when it is
     * the one already selected.
     */
    public void fastUpdateFilter(String fileName) {
        // fileName must not be null. A call made before the chain exists is dropped without
        // recording the name, so a later call with the same name still loads it.
        if (fileName.equals(currentFilter) || getFilterChain(false) == null) return;
        Log.v(TAG, "fastUpdateFilter() - " + fileName);
        loadFilter(fileName);
        // Recorded after loadFilter, so if the load throws, the old name stays selected.
        currentFilter = fileName;
    }

    /**
     * Turns the bloom of the cyberpunk filters on or off.
     */
    public void enableBloomForCyberpunk(boolean enable) {
        bloomEnabled = enable;
    }

    /**
     * Turns the glitch of the cyberpunk filters on or off; off also clears the seed.
     */
    public void enableGlitchForCyberpunk(boolean enable) {
        glitchEnabled = enable;
        // A seed of 0 tells getCyberpunkGlitchSeed() readers that the glitch is off.
        if (!enable) glitchSeed = 0;
    }

    /**
     * Returns the seed of the glitch drawn last, which the hardware filter takes to draw the same
     * glitch; 0 while the glitch is off.
     */
    public int getCyberpunkGlitchSeed() {
        return glitchSeed;
    }

    /**
     * Copies the input texture into the image texture the filters read; an external input is read
     * directly by drawFrame() instead.
     */
    public void updateInputTexture() {
        // Does nothing before initRender, for external input, and when there is no image texture.
        if (getContext() == null || getContext().isOES || getContext().imageTexture == null) return;
        renderTexture(BasicFilter.getInstance(getResources(), getContext()), inputTexture, getContext().imageTexture);
    }

    /**
     * Draws the frame into the output texture through the selected filter, then adds bloom and
     * glitch when they are on.
     */
    public void drawFrame() {
        if (getContext() == null || getContext().readableTexture == null) return;
        // Bloom runs before glitch, so the glitch is applied to the bloomed frame.
        fastDrawFrame(outputTexture, null, inputTexture, false);
        if (bloomEnabled) drawBloom();
        if (glitchEnabled) {
            // nextInt gives 0 .. MAX_VALUE - 2, so the seed is 1 .. MAX_VALUE - 1 and never 0, the
            // "off" value. A new seed is drawn every frame.
            glitchSeed = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            drawGlitch();
        }
    }

    /**
     * Releases the bloom's textures, the chain and every GL object, and drops the per-thread filters
     * made in this context.
     */
    @Override
    public void release() {
        Log.d(TAG, "release()");
        // With no context, nothing is released and the per-thread caches are kept.
        if (getContext() == null) return;
        if (bloomFilter != null) {
            bloomFilter.close();
            bloomFilter = null;
        }
        glitchFilter = null;
        currentFilter = null;
        // The bloom's textures are closed before the core frees its GL objects; the per-thread
        // filters are dropped after.
        super.release();
        BasicFilter.clearCache();
        BlurFilter.clearCache();
        FramebufferFilter.releaseAll();
    }

    /**
     * Blurs the output horizontally into the temporary texture and vertically into the blur
     * texture, copies the output into the temporary texture, and draws it with the blur added over
     * its bright parts back into the output.
     */
    private void drawBloom() {
        // Sizes come from the readable texture, so the output texture must have the same size.
        int width = getContext().readableTexture.width;
        int height = getContext().readableTexture.height;
        // Made on first use, on the GL thread, and kept until release().
        if (bloomFilter == null) {
            bloomFilter = new BloomFilter(getResources(), getContext());
            bloomFilter.init();
        }
        // This temporary texture is shared with drawGlitch().
        Texture2 temp = bloomFilter.ensureTempBuffer(width, height);
        Texture2 blur = bloomFilter.ensureBlurBuffer(width, height);

        // Nothing in this class sets "blur" back, so it stays 1 for every later filter that reads
        // it.
        getContext().renderStates.put("blur", 1f);
        BlurFilter blurFilter = BlurFilter.getInstance(getResources(), getContext());
        // Offsets are in texture units: at a width of 1080 the horizontal taps sit 1.5, 3.5 and
        // 5.5 pixels out.
        blurFilter.deltaOffsets = blurOffsets(1f / width, 0);
        renderTextureOut(blurFilter, outputTexture, temp.textureId, width, height);
        blurFilter.deltaOffsets = blurOffsets(0, 1f / height);
        renderTextureOut(blurFilter, temp.textureId, blur.textureId, width, height);

        // The bloom pass writes the output, so the frame is copied to temp first; a texture can't
        // be read while it is drawn into. The horizontal blur in temp is no longer needed at this
        // point.
        renderTextureOut(BasicFilter.getInstance(getResources(), getContext()), outputTexture, temp.textureId, width, height);
        renderTextureOut(bloomFilter, temp.textureId, outputTexture, width, height);
    }

    /**
     * Copies the output into the bloom's temporary texture and draws it back glitched with the
     * current seed.
     */
    private void drawGlitch() {
        int width = getContext().readableTexture.width;
        int height = getContext().readableTexture.height;
        // The glitch borrows the bloom's temporary texture, so the bloom filter is made even while
        // bloom is off.
        if (bloomFilter == null) {
            bloomFilter = new BloomFilter(getResources(), getContext());
            bloomFilter.init();
        }
        if (glitchFilter == null) {
            glitchFilter = new GlitchFilter(getResources(), getContext());
            glitchFilter.init();
        }
        Texture2 temp = bloomFilter.ensureTempBuffer(width, height);
        renderTextureOut(BasicFilter.getInstance(getResources(), getContext()), outputTexture, temp.textureId, width, height);
        // Set before the draw so the uniform bound for this frame carries this frame's seed.
        glitchFilter.seed = glitchSeed;
        renderTextureOut(glitchFilter, temp.textureId, outputTexture, width, height);
    }

    /**
     * Returns x, y pairs, one per step. A stepX of 1/1000 gives {0.0015, 0, 0.0035, 0, 0.0055, 0}.
     */
    private static float[] blurOffsets(float stepX, float stepY) {
        float[] offsets = new float[BLOOM_BLUR_STEPS.length * 2];
        for (int i = 0; i < BLOOM_BLUR_STEPS.length; i++) {
            offsets[2 * i] = stepX * BLOOM_BLUR_STEPS[i];
            offsets[2 * i + 1] = stepY * BLOOM_BLUR_STEPS[i];
        }
        return offsets;
    }

    /**
     * Shifts horizontal bands of the frame and splits its colour channels, picked by a seed.
     */
    private static class GlitchFilter extends BaseFilter2 {
        /**
         * The seed the bands and the split are picked by.
         */
        int seed;

        GlitchFilter(Resources res, Context context) {
            super(res, "glitch.glsl", context);
        }

        @Override
        protected void onBindUniforms() {
            super.onBindUniforms();
            // Kept small so the shader's float keeps it exactly.
            setFloatUniform("seed", seed % 10007);
        }
    }
}
