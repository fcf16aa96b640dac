package co.miveza.renderer.util;

import android.opengl.GLES20;

import co.miveza.renderer.render.Texture2;

/**
 * Creates and deletes the renderer's textures.
 */
public final class GLTextures {
    private GLTextures() {
    }

    /**
     * Generates count textures of the given format and size, with linear filtering and clamped
     * edges, and writes their names into ids from offset on.
     */
    public static void genTextures(int count, int[] ids, int offset, int format, int width, int height) {
        // ids must have room for offset + count names.
        GLES20.glGenTextures(count, ids, offset);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[offset + i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Null data only allocates width x height storage and leaves its content undefined.
            // The same format is passed as internal and pixel format, which GLES 2.0 requires to
            // match.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // Unbinding keeps later texture calls from changing the last generated texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Wraps a generated texture name and its size.
     */
    public static Texture2 toTexture(int textureId, int format, int width, int height) {
        Texture2 texture = new Texture2();
        texture.textureId = textureId;
        texture.width = width;
        texture.height = height;
        return texture;
    }

    /**
     * Same as {@link #toTexture}, under the name the filters use.
     */
    public static Texture2 createTexture(int textureId, int format, int width, int height) {
        return toTexture(textureId, format, width, height);
    }

    /**
     * Deletes one texture name.
     */
    public static void deleteTexture(int textureId) {
        // GL ignores the name 0 and names that are not textures.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
