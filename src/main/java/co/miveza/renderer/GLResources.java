package co.miveza.renderer;

import android.opengl.GLES20;
import android.util.Log;

import co.miveza.renderer.render.FaceMask;
import co.miveza.renderer.render.Texture2;

/**
 * Frees the renderer's GL objects and reports GL errors.
 */
public final class GLResources {
    private static final String TAG = "GLResources";

    private GLResources() {
    }

    /**
     * Deletes the texture, if any, and clears its name so a second release frees nothing.
     */
    public static void releaseTexture(Texture2 texture) {
        // GL never hands out name 0, so 0 here means no texture.
        if (texture == null || texture.textureId == 0) return;
        // Must run on the thread that holds the GL context the texture was made in.
        GLES20.glDeleteTextures(1, new int[]{texture.textureId}, 0);
        // After this, a second release sees 0 and returns without touching GL.
        texture.textureId = 0;
    }

    /**
     * Same as {@link #releaseTexture}, under the name the filters use.
     */
    public static void release(Texture2 texture) {
        releaseTexture(texture);
    }

    /**
     * Deletes the mask texture of a face, if any.
     */
    public static void releaseFaceMask(FaceMask faceMask) {
        if (faceMask == null) return;
        // Only the mask's texture is freed; the FaceMask object stays as it is.
        releaseTexture(faceMask.texture);
    }

    /**
     * Logs every pending GL error, with where it was checked.
     */
    public static void checkError(String where) {
        int error;
        // glGetError returns and clears one recorded error per call, so the loop drains them all.
        // Otherwise old errors would be blamed on a later check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "checkError() - " + where + ": GL error 0x" + Integer.toHexString(error));
        }
    }
}
