/*
 * Keeps one filter pipeline per renderer and lets callers pick a named filter and its intensity,
 * loading the filter's package from assets when the pipeline cannot select it by name. The
 * pipeline is built in setup only when the base class reports textures ready, so every public
 * filter call is a no-op until then and again after release. fastDrawFrame runs the pipeline over
 * the context's image or readable texture, writing into the readable texture or a caller-supplied
 * texture id. OES input is first flipped on both axes. An optional copy pass then draws the
 * readable texture with the basic filter.
 */
package co.miveza.renderer;

import android.opengl.Matrix;
import android.util.TimingLogger;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.BasicFilter;
import co.miveza.renderer.filters.DrawFilter;
import co.miveza.renderer.filters.FilterPipeline;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.Log2;

@SuppressWarnings({"WeakerAccess"})
public abstract class FilterRenderer extends Renderer {
    // Null until setup runs with textures ready or getFilterChain(true) succeeds, and null again
    // after release; every public method checks it before use.
    private FilterPipeline filterChain;

    @Override
    protected void setup(Context ctx, int width, int height, TimingLogger timingLogger) {
        super.setup(ctx, width, height, timingLogger);
        // Without ready textures no pipeline is created, so later loadFilter, setAutoEnhance and
        // intensity calls return early.
        if (!isTexturesReady()) return;

        filterChain = getFilterChain(true);
        // After a reset the "default" filter is selected by name, and only when that selection
        // fails is its package loaded from assets and added.
        filterChain.resetFilters();
        if (!filterChain.selectFilter("default")) {
            filterChain.addFilter(FilterPackageUtil.loadFilterPackage(getResources().getAssets(), "default"));
        }
    }

    /**
     * Enable auto enhance filter
     *
     * @param enable enable or disable
     */
    public void setAutoEnhance(boolean enable) {
        if (filterChain == null) return;

        if (enable) {
            // The mask texture must be non-null here, because its height and texture id are read
            // directly and handed to setEnhanceMask.
            Texture2 localMaskTexture = filterChain.getMaskTexture();
            setEnhanceMask(localMaskTexture.height, localMaskTexture.textureId);
            filterChain.selectFilter("AUTO_ENHANCE_FILTER");
        } else {
            filterChain.selectFilter("default");
        }
    }

    // Returns the existing pipeline unchanged; a new one is built and initialised only when
    // autoCreate is true and resources and context are available.
    protected FilterPipeline getFilterChain(boolean autoCreate) {
        if (filterChain == null && autoCreate && getResources() != null && getContext() != null) {
            filterChain = new FilterPipeline(getResources(), getContext());
            filterChain.init();
        }
        return filterChain;
    }

    /**
     * Release the filter chain and all Open GL objects.
     */
    @Override
    public void release() {
        filterChain = null;
        super.release();
    }

    /**
     * Load single filter into filter chain
     *
     * @param fileName filter file name in assets, instead of filter name
     */
    public void loadFilter(String fileName) {
        if (filterChain == null) return;

        // The asset file name doubles as the filter name, so a file loaded once is found by
        // selectFilter on later calls and not reloaded.
        if (!filterChain.selectFilter(fileName)) {
            filterChain.addFilter(FilterPackageUtil.loadFilterPackage(getResources().getAssets(), fileName));
        }
    }

    /**
     * Set filter and its intensity
     *
     * @param filterPath file name
     * @param intensity  filter intensity
     */
    public void loadFilterWithIntensity(String filterPath, float intensity) {
        if (filterChain == null) return;

        if (!filterChain.selectFilter(filterPath)) {
            filterChain.addFilter(FilterPackageUtil.loadFilterPackage(getResources().getAssets(), filterPath));
        }
        // Intensity is applied after the select-or-load step, even when a new package was just
        // added.
        filterChain.setIntensity(intensity);
    }

    /**
     * Set single filter intensity
     *
     * @param intensity filter intensity
     */
    public void setFilterIntensity(float intensity) {
        Log2.log("setFilterIntensity::intensity=%f", intensity);
        if (filterChain != null) filterChain.setIntensity(intensity);
    }

    /**
     * @param filterChain the filter pipeline to draw with
     * @param readTexture read from this
     * @param outputTexture write to this
     */
    protected void drawWithFilter(FilterPipeline filterChain, Texture2 readTexture, Texture2 outputTexture) {
        // Only the read texture's id is used; the output size comes from outputTexture's width and
        // height.
        renderTexture(filterChain, readTexture.textureId, outputTexture);
    }

    // An inTextureId above zero is treated as a caller texture to write into, sized like the
    // readable texture; zero or below writes into the readable texture itself.
    protected void fastDrawFrame(int inTextureId, DrawFilter drawFilter, int videoTextureCoordsBuffer, boolean clear) {
        Log2.log("fastDrawFrame");

        if (filterChain != null) {
            filterChain.fastMode = true;
            // Resetting the matrix each call keeps a flip from an earlier frame from carrying
            // over.
            Matrix.setIdentityM(filterChain.getMatrix(), 0);

            if (getContext().isOES) {
                // Scaling x and y by -1 turns the OES frame by 180 degrees before filtering.
                Matrix.scaleM(filterChain.getMatrix(), 0, -1.0f, -1.0f, 1.0f);

                if (inTextureId > 0) {
                    // For OES input with a caller texture, a first pass renders
                    // videoTextureCoordsBuffer through the render filter into the readable
                    // texture, and the pipeline then filters the readable texture into the
                    // caller's texture.
                    renderTexture(getRenderFilter(), videoTextureCoordsBuffer, getContext().readableTexture);
                    Texture2 tex = getContext().readableTexture;
                    Texture2 tempTex = new Texture2();
                    tempTex.textureId = inTextureId;
                    tempTex.width = tex.width;
                    tempTex.height = tex.height;
                    drawWithFilter(filterChain, tex, tempTex);
                } else {
                    drawWithFilter(filterChain, getContext().imageTexture, getContext().readableTexture);
                }
            } else {
                if (inTextureId > 0) {
                    Texture2 tempTex = new Texture2();
                    tempTex.textureId = inTextureId;
                    tempTex.width = getContext().readableTexture.width;
                    tempTex.height = getContext().readableTexture.height;
                    drawWithFilter(filterChain, getContext().imageTexture, tempTex);
                } else {
                    drawWithFilter(filterChain, getContext().imageTexture, getContext().readableTexture);
                }
            }
        }

        // This copy runs even when no pipeline exists, drawing whatever the readable texture holds
        // with an identity matrix.
        if (clear) {
            BasicFilter copy = BasicFilter.getInstance(getResources(), getContext());
            copy.setInputTexture(getContext().readableTexture.textureId);
            Matrix.setIdentityM(copy.getMatrix(), 0);
            copy.draw();
        }
    }
}
