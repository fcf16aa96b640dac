/*
 * Holds the renderer's context, size and offscreen textures, and sends every offscreen draw
 * through one framebuffer filter fetched in setup. setup stores the context and size and, only if
 * setTexturesReady(true) was called before it, allocates seven RGBA textures and stores them on
 * the context. renderTexture, renderTextureOut, renderToRect and renderWithRunnable each point the
 * framebuffer filter at a target texture and output size before drawing into it. release deletes
 * framebuffers, then the context's face masks, texture lists and named textures, then patterns,
 * brushes and registered framebuffers, flushes GL and finally releases the shader util. Subclasses
 * extend setup and release and call the base versions first or last.
 */
package co.miveza.renderer;

import android.content.res.Resources;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.TimingLogger;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.BasicFilter;
import co.miveza.renderer.filters.RenderFilter;
import co.miveza.renderer.filters.shader.BaseFilter;
import co.miveza.renderer.filters.shader.FramebufferFilter;
import co.miveza.renderer.render.FaceMask;
import co.miveza.renderer.render.FramebufferRegistry;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.FilterHolder;
import co.miveza.renderer.util.GLTextures;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class RenderCore {
    // Assigned only in setup; getResources and release dereference it, so calling them before
    // setup throws a NullPointerException.
    private Context context;

    private int width;
    private int height;
    // Defaults to false, so setup allocates no textures unless setTexturesReady(true) was called
    // beforehand.
    private boolean texturesReady;
    private FramebufferFilter renderTextureFilter;
    private RenderFilter renderFilter;

    protected RenderCore() {
    }

    // Setting the map to null after releasing its textures keeps a second call from releasing them
    // again.
    private void releaseBrushes() {
        if (getContext() != null && getContext().brushes != null) {
            for (Texture2 texture : getContext().brushes.values()) {
                GLResources.releaseTexture(texture);
            }
        }
        if (getContext() != null) getContext().brushes = null;
    }

    private void releasePatterns() {
        if (getContext() != null && getContext().patterns != null) {
            for (Texture2 texture : getContext().patterns.values()) {
                GLResources.releaseTexture(texture);
            }
        }
        if (getContext() != null) getContext().patterns = null;
    }

    protected void  setup(Context ctx, int width, int height, TimingLogger timingLogger) {
        this.context = ctx;
        this.width = width;
        this.height = height;

        renderTextureFilter = FramebufferFilter.getInstance(ctx);
        if (timingLogger != null) {
            timingLogger.addSplit("RenderTextureFilter.getInstance");
        }
        // Clearing the cached render filter makes getRenderFilter build a fresh one bound to the
        // new context.
        renderFilter = null;
        if (!isTexturesReady()) return;

        int[] textureIds = new int[7];
        // All seven ids get the width and height passed here, while toTexture below records
        // 1024x1024 for the grain texture and 1000x1000 for the overlay texture.
        GLTextures.genTextures(7, textureIds, 0, GLES20.GL_RGBA, width, height);
        getContext().imageTexture = GLTextures.toTexture(textureIds[0], GLES20.GL_RGBA, width, height);
        getContext().readableTexture = GLTextures.toTexture(textureIds[1], GLES20.GL_RGBA, width, height);
        getContext().writableTexture = GLTextures.toTexture(textureIds[2], GLES20.GL_RGBA, width, height);
        getContext().dehazeTexture = GLTextures.toTexture(textureIds[3], GLES20.GL_RGBA, width, height);
        getContext().denoiseTexture = GLTextures.toTexture(textureIds[4], GLES20.GL_RGBA, width, height);
        getContext().grainTexture = GLTextures.toTexture(textureIds[5], GLES20.GL_RGBA, 1024, 1024);
        getContext().overlayTexture = GLTextures.toTexture(textureIds[6], GLES20.GL_RGBA, 1000, 1000);
        if (timingLogger != null) {
            timingLogger.addSplit("outScreenContext.denoiseTexture");
        }
    }

    protected int getHeight() {
        return height;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return getContext().resources;
    }

    protected int getWidth() {
        return width;
    }

    protected boolean isTexturesReady() {
        return texturesReady;
    }

    public void release() {
        // Framebuffers are deleted before the textures they may target are released.
        FramebufferFilter.getInstance(getContext()).deleteAllFramebuffers();

        if (getContext().faceMasks != null) {
            for (FaceMask faceMask : getContext().faceMasks) {
                GLResources.releaseFaceMask(faceMask);
            }
        }

        if (getContext().textLayers != null) {
            for (Texture2 textLayer : getContext().textLayers) {
                GLResources.releaseTexture(textLayer);
            }
        }

        // This list holds raw texture ids deleted directly, unlike the other collections, which
        // hold Texture2 objects released through GLResources.
        if (getContext().textures != null) for (int texture : getContext().textures) {
            GLTextures.deleteTexture(texture);
        }
        if (getContext().brushTextures != null)
            for (Texture2 texture : getContext().brushTextures) {
                GLResources.releaseTexture(texture);
            }
        // Textures that setup never allocates, such as the cache, paint and retouch textures, are
        // released here as well.
        GLResources.releaseTexture(getContext().imageTexture);
        GLResources.releaseTexture(getContext().dehazeTexture);
        GLResources.releaseTexture(getContext().denoiseTexture);
        GLResources.releaseTexture(getContext().cacheTexture);
        GLResources.releaseTexture(getContext().readableTexture);
        GLResources.releaseTexture(getContext().writableTexture);
        GLResources.releaseTexture(getContext().paintTexture);
        GLResources.releaseTexture(getContext().retouchTexture);
        GLResources.releaseTexture(getContext().lensBlurTexture);
        GLResources.releaseTexture(getContext().intermediateTexture);
        GLResources.releaseTexture(getContext().grainTexture);
        GLResources.releaseTexture(getContext().overlayTexture);

        releasePatterns();
        // Each checkError call is labelled with the release step just completed, so a GL error can
        // be traced to that step.
        GLResources.checkError("releaseGLRes pattern");
        releaseBrushes();
        GLResources.checkError("releaseGLRes brushes");
        FramebufferRegistry.releaseAll();
        GLResources.checkError("releaseGLRes render");
        // The flush submits the queued delete commands before the shader util is released.
        GLES20.glFlush();
        getContext().shaderUtil.release();
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    protected void setTexturesReady(boolean ready) {
        texturesReady = ready;
    }

    // Built lazily on first use and rebuilt after each setup, which resets the cached instance to
    // null.
    protected RenderFilter getRenderFilter() {
        if (renderFilter == null) {
            renderFilter = new RenderFilter(getResources(), getContext());
            renderFilter.init();
        }
        return renderFilter;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    // Only the stored size changes; textures allocated in setup keep their original dimensions.
    public void setSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }

    // texBuffer is the input texture id, and texture2 supplies the target id and output size; a
    // null filter or target draws nothing.
    protected void renderTexture(BaseFilter filter, int texBuffer, Texture2 texture2) {
        if (texture2 == null || filter == null) return;

        renderTextureOut(filter, texBuffer, texture2.textureId, texture2.width, texture2.height);
    }

    protected void renderToRect(int inTexture, Rect outRect, int outTextureId) {
        BasicFilter basicFilter = BasicFilter.getInstance(getResources(), getContext());
        basicFilter.setNeedClear(false);
        basicFilter.setInputTexture(inTexture);
        renderTextureFilter.setTargetTexture(outTextureId);
        renderTextureFilter.setOutputSize(outRect.width(), outRect.height());
        renderTextureFilter.bindFramebuffer();
        // The viewport is set after binding so the draw fills only outRect; for a rect from
        // (100,50) to (300,250) this gives origin 100,50 and size 200x200.
        GLES20.glViewport(outRect.left, outRect.top, outRect.width(), outRect.height());

        basicFilter.draw();

        renderTextureFilter.unbindFramebuffer();
    }

    // Despite its name, inTextureId is the target texture written to, at outWidth by outHeight.
    protected void renderTextureOut(BaseFilter filter, int texBuffer, int inTextureId, int outWidth, int outHeight) {
        if (filter == null) return;

        renderTextureFilter.setTargetTexture(inTextureId);
        renderTextureFilter.setHolder(FilterHolder.get());
        renderTextureFilter.setOutputSize(outWidth, outHeight);
        renderTextureFilter.setFilter(filter);

        // A texBuffer of 0 leaves the framebuffer filter's input as it was set by an earlier call.
        if (texBuffer != 0)
            renderTextureFilter.setInputTexture(texBuffer);
        renderTextureFilter.draw();
        GLResources.checkError("render tex out id");
    }

    // The runnable draws while the framebuffer targeting inTextureId is bound; it runs
    // synchronously, and the framebuffer is unbound once it returns.
    protected void renderWithRunnable(int texBuffer, int inTextureId, int outWidth, int outHeight, Runnable runnable) {
        renderTextureFilter.setInputTexture(texBuffer);
        renderTextureFilter.setTargetTexture(inTextureId);
        renderTextureFilter.setHolder(FilterHolder.get());
        renderTextureFilter.setOutputSize(outWidth, outHeight);
        renderTextureFilter.bindFramebuffer();
        runnable.run();
        renderTextureFilter.unbindFramebuffer();

        GLResources.checkError("render tex out id");
    }
}
