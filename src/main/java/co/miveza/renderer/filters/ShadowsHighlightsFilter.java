/*
 * Shadows/highlights filter whose fragment shader is paired with a distortion vertex shader, with
 * highlights and shadows as its parameter keys. Each bind uploads several values. These are the
 * dehaze texture as smoothMap on unit 1, the context's view matrix, the three distortion values
 * from the render states, and the image texture's size as imgSize.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;

import co.miveza.renderer.ParamStore;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.ShaderAssets;

public class ShadowsHighlightsFilter extends BaseFilter2 {

    public ShadowsHighlightsFilter(Resources res, Context context) {
        super(res, ShaderAssets.load("shadows_highlights"), context);

        // bind viewMatrix, distortion_amount, distortion_horizontal, distortion_vertical
        vertexShader = ShaderAssets.load("distortion_vertex");
        setParamKeys(new String[]{"highlights", "shadows"});
    }

    @Override
    protected void onBindUniforms() {
        super.onBindUniforms();
        int smoothMap = GLES20.glGetUniformLocation(program, "smoothMap");
        // The sampler is fixed to unit 1, and context.dehazeTexture must be non-null here or
        // reading its textureId throws NullPointerException.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, context.dehazeTexture.textureId);
        GLES20.glUniform1i(smoothMap, 1);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "viewMatrix"), 1, false, context.matrix, 0);
        // Each value is cast to Float and unboxed, so a null result throws NullPointerException
        // and a non-Float value throws ClassCastException.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "distortion_amount"), (Float) ParamStore.getValue("distortion_amount", context.renderStates));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "distortion_horizontal"), (Float) ParamStore.getValue("distortion_horizontal", context.renderStates));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "distortion_vertical"), (Float) ParamStore.getValue("distortion_vertical", context.renderStates));

        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "imgSize"), context.imageTexture.width, context.imageTexture.height);
    }
}
