/*
 * Renders with the "clarity" fragment shader and the "distortion_vertex" vertex shader, adding
 * distortion inputs to the uniforms bound by the base class. bindUniforms binds renderState's
 * dehaze texture as "smoothMap", reads three distortion values from ParamStore, and passes the
 * view matrix and the source image size.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;

import co.miveza.renderer.ParamStore;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.ShaderAssets;

public class DistortionFilter extends BaseFilter2 {
    public DistortionFilter(Resources mRes, Context context) {
        super(mRes, ShaderAssets.getSource("clarity"), context);
        this.vertexShader = ShaderAssets.getSource("distortion_vertex");
        this.setUniformNames(new String[]{"clarity"});
    }

    @Override
    protected void bindUniforms() {
        // The base uniforms are bound first, and the distortion inputs are added after them.
        super.bindUniforms();

        int smoothMapLocation = GLES20.glGetUniformLocation(programHandle, "smoothMap");
        // smoothMap is bound to unit 1, and unit 0 is not touched here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderState.dehazeTexture.textureId);
        GLES20.glUniform1i(smoothMapLocation, 1);

        int dAmount = GLES20.glGetUniformLocation(programHandle, "distortion_amount");
        // ParamStore.get is cast to Float and unboxed, so a missing value throws
        // NullPointerException and a non-Float value throws ClassCastException.
        GLES20.glUniform1f(dAmount, (Float) ParamStore.get("distortion_amount", renderState.renderStates));

        dAmount = GLES20.glGetUniformLocation(programHandle, "distortion_horizontal");
        GLES20.glUniform1f(dAmount, (Float) ParamStore.get("distortion_horizontal", renderState.renderStates));

        dAmount = GLES20.glGetUniformLocation(programHandle, "distortion_vertical");
        GLES20.glUniform1f(dAmount, (Float) ParamStore.get("distortion_vertical", renderState.renderStates));

        int m = GLES20.glGetUniformLocation(programHandle, "viewMatrix");
        GLES20.glUniformMatrix4fv(m, 1, false, renderState.matrix, 0);

        int sLocation = GLES20.glGetUniformLocation(programHandle, "imgSize");
        // Width and height come from the source image texture and are sent as a float pair.
        GLES20.glUniform2f(sLocation, renderState.imageTexture.width, renderState.imageTexture.height);
    }
}
