/*
 * Fill shader filter cached per thread name. Its public fillColor and fillBlend are uploaded as
 * the fill_color and fill_blend uniforms at every bind, so changes take effect on the next draw.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.LruCache;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.ShaderAssets;

public class FillFilter extends BaseFilter2 {
    /**
     * Keyed by thread name with room for five; an evicted thread gets a new filter with default
     * fill values on its next getInstance.
     */
    final private static LruCache<String, FillFilter> instanceCache = new LruCache<>(5);

    /**
     * RGBA, red with zero alpha by default; fillBlend starts at 0.
     */
    public float[] fillColor = new float[]{1f, 0f, 0f, 0};
    public float fillBlend = 0f;

    private FillFilter(Resources res, Context context) {
        super(res, ShaderAssets.load("fill"), context);
    }

    public static FillFilter getInstance(Resources res, Context context) {
        FillFilter fillFilter = instanceCache.get(Thread.currentThread().getName());
        if (fillFilter == null) {
            fillFilter = new FillFilter(res, context);
            fillFilter.init();
            instanceCache.put(Thread.currentThread().getName(), fillFilter);
        }
        fillFilter.setContext(context);
        return fillFilter;
    }

    public static void clearCache(){
        instanceCache.evictAll();
    }

    @Override
    protected void onBindUniforms() {
        super.onBindUniforms();
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "fill_color"), 1, fillColor, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fill_blend"), fillBlend);
    }
}
