package co.miveza.renderer.filters.shader;

import android.content.res.Resources;
import android.opengl.GLES20;

import co.miveza.renderer.ParamStore;
import co.miveza.renderer.entities.Context;
import co.miveza.renderer.render.Texture2;
import co.miveza.renderer.util.ShaderAssets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A shader filter over a full-frame quad. Drawing uses the program, binds the uniforms (the view
 * matrix, then one float uniform per parameter key, valued from the context's render states, then
 * onBindUniforms()), binds the textures (the input on getTextureUnit(), then onBindTextures()
 * adds more), and draws the mesh.
 */
public abstract class BaseFilter2 extends BaseFilter {
    /**
     * The quad as x, y, z positions.
     */
    private static final float[] QUAD_POSITIONS = {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0};

    /**
     * Texture coordinates of the quad's corners.
     */
    private static final float[] QUAD_TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * Resources of the filter.
     */
    protected Resources res;

    /**
     * Same as program, under the name some filters use.
     */
    protected int programHandle;

    /**
     * Same as context, under the name some filters use.
     */
    protected Context renderState;

    private String[] paramKeys = new String[0];
    /**
     * glVertexAttribPointer reads from client memory, so these are direct buffers in native order.
     */
    private final FloatBuffer quadPositions = toBuffer(QUAD_POSITIONS);
    private final FloatBuffer quadTexCoords = toBuffer(QUAD_TEX_COORDS);

    /**
     * @param res     resources
     * @param shader  fragment shader source, or the asset name of one ("name.glsl")
     * @param context the render context
     */
    protected BaseFilter2(Resources res, String shader, Context context) {
        // Only names ending in ".glsl" are loaded as assets; anything else is taken as source.
        // Null stays null, so no program is linked.
        super(context, shader != null && shader.endsWith(".glsl") ? ShaderAssets.load(shader) : shader);
        this.res = res;
        this.renderState = context;
    }

    /**
     * Sets the render context the filter draws in.
     */
    public void setContext(Context context) {
        this.context = context;
        this.renderState = context;
    }

    /**
     * Sets the parameters uploaded as float uniforms of the same names.
     */
    protected void setParamKeys(String[] keys) {
        paramKeys = keys;
    }

    /**
     * Same as {@link #setParamKeys}.
     */
    protected void setUniformNames(String[] names) {
        setParamKeys(names);
    }

    /**
     * Whether the filter's output changes from frame to frame with the same input.
     */
    public boolean isDynamic() {
        return true;
    }

    @Override
    protected void prepare() {
        super.prepare();
        // programHandle is copied only here, after linking.
        programHandle = program;
    }

    @Override
    protected void allocate() {
        // Subclasses do their setup in onSetup(), which runs as part of init().
        onSetup();
    }

    /**
     * The filter's own setup, once its program is linked; links it when not done yet.
     */
    protected void onSetup() {
        // program is also 0 after release(), so this links it again.
        if (program == 0) prepare();
    }

    @Override
    public void draw() {
        // glUniform* calls apply to the program in use, so it must be current before the uniforms
        // are bound.
        GLES20.glUseProgram(program);
        if (needClear) {
            // The target is cleared to transparent black.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        bindUniforms();
        bindTextures();
        drawMesh();
    }

    /**
     * Binds the view matrix, the parameter uniforms, then onBindUniforms().
     */
    protected void bindUniforms() {
        GLES20.glUniformMatrix4fv(getUniformLocation("matrix"), 1, false, getMatrix(), 0);
        for (String key : paramKeys) {
            // A missing or non-numeric value is uploaded as 0.
            Object value = ParamStore.get(key, context.renderStates);
            setFloatUniform(key, value instanceof Number ? ((Number) value).floatValue() : 0f);
        }
        onBindUniforms();
    }

    /**
     * Binds the filter's own uniforms; none by default.
     */
    protected void onBindUniforms() {
    }

    /**
     * Binds the textures through onBindTextures().
     */
    protected void bindTextures() {
        onBindTextures();
    }

    /**
     * Binds the input texture as inputImageTexture on getTextureUnit().
     */
    protected void onBindTextures() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + getTextureUnit());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getInput());
        setIntUniform("inputImageTexture", getTextureUnit());
    }

    /**
     * Returns the texture unit of the input.
     */
    protected int getTextureUnit() {
        // The input uses unit 0. Subclasses put their extra textures on the units above it;
        // FilterPipeline uses +1 and +2.
        return 0;
    }

    /**
     * Binds texture as the sampler name on the given unit.
     */
    protected void bindTexture(String name, Texture2 texture, int unit) {
        setTextureUniform(name, texture, unit);
    }

    /**
     * Draws the full-frame quad.
     */
    protected void drawMesh() {
        if (positionLocation >= 0) {
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, quadPositions);
        }
        if (texCoordLocation >= 0) {
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        }
        // Four strip vertices, in the order (-1,-1), (1,-1), (-1,1), (1,1), make the two triangles
        // of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled again so they are not left enabled, pointing at this quad, for
        // the next draw.
        if (positionLocation >= 0) GLES20.glDisableVertexAttribArray(positionLocation);
        if (texCoordLocation >= 0) GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
