/*
 * Blur shader filter cached per thread name, up to five. getInstance builds and inits an instance
 * only on a cache miss, and updates its context on every call. The caller sets deltaOffsets before
 * drawing, and onBindUniforms uploads them as the delta vec2 array.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.LruCache;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.ShaderAssets;

public class BlurFilter extends BaseFilter2 {
    final private static LruCache<String, BlurFilter> instanceCache = new LruCache<>(5);

    /**
     * Flattened x,y pairs; the uniform receives length/2 vec2 values, so 6 floats give 3 offsets,
     * and a null array makes binding throw NullPointerException.
     */
    public float[] deltaOffsets;

    private BlurFilter(Resources res, Context context) {
        super(res, ShaderAssets.load("blur"), context);
        setParamKeys(new String[]{"blur"});
    }

    public static BlurFilter getInstance(Resources res, Context context) {
        BlurFilter blurFilter = instanceCache.get(Thread.currentThread().getName());
        if (blurFilter == null) {
            blurFilter = new BlurFilter(res, context);
            blurFilter.init();
            instanceCache.put(Thread.currentThread().getName(), blurFilter);
        }
        blurFilter.setContext(context);
        return blurFilter;
    }

    public static void clearCache(){
        instanceCache.evictAll();
    }

    @Override
    protected void onBindUniforms() {
        super.onBindUniforms();
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "delta"), deltaOffsets.length / 2, deltaOffsets, 0);
    }
}
