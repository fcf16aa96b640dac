package co.miveza.renderer.filters;

import android.content.res.Resources;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;

/**
 * A filter that draws over a frame once the filter chain has drawn it.
 */
public abstract class DrawFilter extends BaseFilter2 {
    /**
     * @param res     resources
     * @param shader  fragment shader source, or its asset name
     * @param context the render context
     */
    protected DrawFilter(Resources res, String shader, Context context) {
        // BaseFilter2 loads the shader from assets only when its name ends in ".glsl".
        super(res, shader, context);
    }
}
