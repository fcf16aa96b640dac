package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;

/**
 * Copies an external (OES) input frame, such as a camera or video frame, into a 2D texture.
 */
public class RenderFilter extends BaseFilter2 {
    /**
     * @param res     resources
     * @param context the render context
     */
    public RenderFilter(Resources res, Context context) {
        super(res, "render_oes.glsl", context);
    }

    /**
     * Binds the input as an external texture.
     */
    @Override
    protected void onBindTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + getTextureUnit());
        // The input is an external texture, so it is bound to GL_TEXTURE_EXTERNAL_OES. The base
        // class binds GL_TEXTURE_2D, a target an external texture name cannot be bound to.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getInput());
        setIntUniform("inputImageTexture", getTextureUnit());
    }
}
