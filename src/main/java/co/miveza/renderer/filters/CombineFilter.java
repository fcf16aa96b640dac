/*
 * Draws a mesh with three textures on units 0 to 2 through the "combine" shader, keeping at most
 * five instances in an LRU cache keyed by thread name. getInstance builds and sets up a filter the
 * first time a thread name is seen, then reuses it and rebinds the caller's context on every call.
 * Callers set the three texture ids and the mesh before drawing; bindTextures and drawMesh
 * override hooks of BaseFilter2.
 */
package co.miveza.renderer.filters;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.LruCache;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.entities.Mesh;
import co.miveza.renderer.filters.shader.BaseFilter2;
import co.miveza.renderer.util.ShaderAssets;

public class CombineFilter extends BaseFilter2 {
    public int firstTexture;
    public int secondTexture;
    public int thirdTexture;

    public Mesh mesh;

    /**
     * The key is Thread.currentThread().getName(), so two threads with the same name share one
     * instance, and a sixth distinct name evicts the least recently used entry.
     */
    private static LruCache<String, CombineFilter> filterCache = new LruCache<>(5);

    private CombineFilter(Resources mRes, Context context) {
        super(mRes, ShaderAssets.getSource("combine"), context);
    }

    public static CombineFilter getInstance(Resources mRes, Context context) {
        CombineFilter instance = null;
        // one cached filter per thread
        CombineFilter cachedFilter = filterCache.get(Thread.currentThread().getName());
        if (cachedFilter == null) {
            instance = new CombineFilter(mRes, context);
            // onSetup runs only for a newly built instance; a cached one is returned without it.
            instance.onSetup();
            filterCache.put(Thread.currentThread().getName(), instance);
        } else {
            instance = cachedFilter;
        }
        // Runs on both paths, so a reused instance always draws with the context from the latest
        // call.
        instance.setContext(context);
        return instance;
    }

    /**
     * evictAll drops every cached filter, so the next getInstance on any thread builds and sets up
     * a new one.
     */
    public static void clearCache() {
        filterCache.evictAll();
    }

    @Override
    protected void bindTextures() {
        // Each sampler uniform gets the index of the unit its texture was bound to: "a" gets 0,
        // "b" gets 1, "I" gets 2.
        int location = GLES20.glGetUniformLocation(programHandle, "a");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstTexture);
        GLES20.glUniform1i(location, 0);

        location = GLES20.glGetUniformLocation(programHandle, "b");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTexture);
        GLES20.glUniform1i(location, 1);

        location = GLES20.glGetUniformLocation(programHandle, "I");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thirdTexture);
        GLES20.glUniform1i(location, 2);
    }

    @Override
    protected void drawMesh() {
        // Each attribute is fed only when its location is non-negative, because GL reports -1 for
        // an attribute the shader does not have.
        if (positionLocation >= 0) {
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, mesh.mVerBuffer);
        }

        if (texCoordLocation >= 0) {
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mesh.mTexBuffer);
        }

        if (distortionLocation >= 0) {
            GLES20.glEnableVertexAttribArray(distortionLocation);
            GLES20.glVertexAttribPointer(distortionLocation, 2, GLES20.GL_FLOAT, false, 0, mesh.mDistortionBuffer);
        }

        if (deltaLocation >= 0) {
            GLES20.glEnableVertexAttribArray(deltaLocation);
            GLES20.glVertexAttribPointer(deltaLocation, 2, GLES20.GL_FLOAT, false, 0, mesh.mDeltaBuffer);
        }

        // draw
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.trianglesBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, mesh.trianglesBuffer);

        //disable vertex arrays
        if (positionLocation >= 0) {
            // The draw above uses the full capacity of trianglesBuffer as the index count, read as
            // unsigned shorts; every array enabled before it is turned off here so later draws do
            // not read these pointers.
            GLES20.glDisableVertexAttribArray(positionLocation);
        }

        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }

        if (distortionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(distortionLocation);
        }

        if (deltaLocation >= 0) {
            GLES20.glDisableVertexAttribArray(deltaLocation);
        }
    }
}
