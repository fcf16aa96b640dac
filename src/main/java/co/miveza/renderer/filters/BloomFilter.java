/*
 * Bloom shader filter that owns two RGBA textures, a temp buffer and a blur buffer. Each is
 * created lazily at the requested size and recreated when the size changes. The blur buffer is
 * bound as blurTex next to the base filter's textures. close releases both.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;

import co.miveza.renderer.GLResources;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.GLTextures;
import co.miveza.renderer.util.ShaderAssets;

public class BloomFilter extends BaseFilter2 implements AutoCloseable {
    private Texture2 tempTexture;

    public BloomFilter(Resources res, Context context) {
        super(res, ShaderAssets.load("bloom"), context);
    }

    // Recreates the texture when the requested size differs
    public Texture2 ensureTempBuffer(int width, int height) {
        // A size mismatch deletes the old GL texture and clears the field so the block below
        // allocates a new one; a matching size returns the existing texture unchanged.
        if (tempTexture != null && (tempTexture.width != width || tempTexture.height != height)) {
            GLES20.glDeleteTextures(1, new int[]{tempTexture.textureId}, 0);
            tempTexture = null;
        }
        if (tempTexture == null) {
            int[] frame = new int[]{0};
            GLTextures.genTextures(1, frame, 0, GLES20.GL_RGBA, width, height);
            tempTexture = GLTextures.createTexture(frame[0], GLES20.GL_RGBA, width, height);
        }
        return tempTexture;
    }

    private Texture2 blurTexture;

    /**
     * Same lifecycle as ensureTempBuffer for the texture bound as blurTex; calling with 512x512
     * then 256x256 deletes the first texture and returns a new 256x256 one.
     */
    public Texture2 ensureBlurBuffer(int width, int height) {
        if (blurTexture != null && (blurTexture.width != width || blurTexture.height != height)) {
            GLES20.glDeleteTextures(1, new int[]{blurTexture.textureId}, 0);
            blurTexture = null;
        }
        if (blurTexture == null) {
            int[] frame = new int[]{0};
            GLTextures.genTextures(1, frame, 0, GLES20.GL_RGBA, width, height);
            blurTexture = GLTextures.createTexture(frame[0], GLES20.GL_RGBA, width, height);
        }
        return blurTexture;
    }

    @Override
    public void close() {
        // Fields are nulled after release so a later ensure call allocates new textures instead of
        // returning released ones.
        if (blurTexture != null) {
            GLResources.release(blurTexture);
            blurTexture = null;
        }
        if (tempTexture != null) {
            GLResources.release(tempTexture);
            tempTexture = null;
        }
    }

    @Override
    protected void onBindUniforms() {
        super.onBindUniforms();
    }

    @Override
    protected void onBindTextures() {
        super.onBindTextures();
        // Binds blurTex on the unit one above getTextureUnit(), using whatever blurTexture holds
        // at draw time.
        bindTexture("blurTex", blurTexture, getTextureUnit() + 1);
    }
}
