/*
 * Sets GLES 2.0 uniforms by name, resolving each name through the subclass's getUniformLocation
 * and then issuing the matching glUniform call. As with any glUniform call, the values go to
 * whichever program is currently in use, so the caller must select that program before calling
 * these setters.
 */
package co.miveza.renderer.filters.shader;

import android.opengl.GLES20;

import co.miveza.renderer.render.Texture2;

public abstract class UniformSetter {
    protected abstract int getUniformLocation(String key);

    protected void setFloatUniform(String key, float v) {
        GLES20.glUniform1f(getUniformLocation(key), v);
    }

    protected void setIntUniform(String key, int v) {
        GLES20.glUniform1i(getUniformLocation(key), v);
    }

    protected void setVec2Uniform(String key, Vec2 v) {
        GLES20.glUniform2f(getUniformLocation(key), v.x, v.y);
    }

    protected void setVec4Uniform(String key, Vec4 v) {
        GLES20.glUniform4f(getUniformLocation(key), v.x, v.y, v.z, v.w);
    }

    protected void setVec2ArrayUniform(String name, PointList v, int offset, int count) {
        // A null or empty list, a negative offset or a count of zero or less makes the call do
        // nothing; offset plus count is not checked against the list size here.
        if (v != null
                && v.size() > 0
                && offset >= 0
                && count > 0) {
            int location = getUniformLocation(name);
            float[] values = VecList.pack(v, offset, count);
            // The element count sent is count, matching the number of elements packed.
            GLES20.glUniform2fv(location, count, values, 0);
        }
    }

    protected void setVec4ArrayUniform(String name, Vec4List v, int offset, int count) {
        if (v != null
                && v.size() > 0
                && offset >= 0
                && count > 0) {
            int location = getUniformLocation(name);
            float[] values = VecList.pack(v, offset, count);
            GLES20.glUniform4fv(location, count, values, 0);
        }
    }

    /**
     * The texture is bound to unit GL_TEXTURE0 plus index and the sampler uniform is given that
     * same index; a null texture throws NullPointerException.
     */
    protected void setTextureUniform(String name, Texture2 v, int index) {
        int location = getUniformLocation(name);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, v.textureId);
        GLES20.glUniform1i(location, index);
    }
}
