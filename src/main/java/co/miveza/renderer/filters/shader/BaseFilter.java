package co.miveza.renderer.filters.shader;

import android.opengl.GLES20;

import co.miveza.renderer.entities.Context;
import co.miveza.renderer.util.FilterHolder;
import co.miveza.renderer.util.ShaderAssets;

/**
 * A GL filter: reads one input texture and draws into whatever target is bound, with the program
 * linked from its vertex and fragment sources (none for a filter without a fragment source). It
 * is set up once with init() and sized with setOutputSize().
 */
public abstract class BaseFilter extends UniformSetter {
    /**
     * Asset name of the vertex shader used when a filter sets none.
     */
    protected static final String DEFAULT_VERTEX_SHADER = "vertex";

    /**
     * The render context the filter draws in.
     */
    protected Context context;

    /**
     * Vertex shader source; null for the default one.
     */
    protected String vertexShader;

    /**
     * Fragment shader source; null for a filter that links no program.
     */
    protected String fragmentShader;

    /**
     * The linked program, 0 before prepare() or when linking failed.
     */
    protected int program;

    /**
     * Location of the vertex position attribute, -1 when the program has none.
     */
    protected int positionLocation = -1;

    /**
     * Location of the texture coordinate attribute, -1 when the program has none.
     */
    protected int texCoordLocation = -1;

    /**
     * Location of the mesh distortion attribute, -1 when the program has none.
     */
    protected int distortionLocation = -1;

    /**
     * Location of the mesh delta attribute, -1 when the program has none.
     */
    protected int deltaLocation = -1;

    /**
     * Width of the output in pixels.
     */
    protected int outputWidth;

    /**
     * Height of the output in pixels.
     */
    protected int outputHeight;

    /**
     * Whether draw() clears the target first.
     */
    protected boolean needClear = true;

    /**
     * getMatrix() returns this array itself, so callers change the matrix in place.
     */
    private final float[] matrix = FilterHolder.newMatrix();
    private int inputTexture;
    private FilterHolder holder;

    /**
     * @param context        the render context
     * @param fragmentShader fragment shader source, or null
     */
    protected BaseFilter(Context context, String fragmentShader) {
        this.context = context;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Sets the filter up: links its program, then allocates its GL objects.
     */
    public void init() {
        // The program is linked before allocation, so allocate() and the setup it runs can use it.
        prepare();
        allocate();
    }

    /**
     * Links the program from the filter's sources, when it has a fragment source, and looks up its
     * attributes.
     */
    protected void prepare() {
        // Without a fragment source the program stays 0 and every attribute location stays -1.
        if (fragmentShader == null) return;
        String vertex = vertexShader != null ? vertexShader : ShaderAssets.load(DEFAULT_VERTEX_SHADER);
        // The program comes from the context's shader cache, which owns it and deletes it.
        program = context.shaderUtil.getProgram(vertex, fragmentShader);
        // glGetAttribLocation gives -1 for an attribute the program lacks; drawing skips those.
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        distortionLocation = GLES20.glGetAttribLocation(program, "distortion");
        deltaLocation = GLES20.glGetAttribLocation(program, "delta");
    }

    /**
     * Allocates the filter's own GL objects; none by default.
     */
    protected void allocate() {
    }

    /**
     * Frees what the filter allocated itself. The program belongs to the context's shader cache,
     * which deletes it, so only the name is forgotten here.
     */
    protected void release() {
        program = 0;
    }

    /**
     * Draws the input into the bound target.
     */
    public abstract void draw();

    /**
     * Sets the size of the output.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The fields are set before setSize(), so an override sees the new size in them.
        setSize(width, height);
    }

    /**
     * Same as {@link #setOutputSize}, under the name the framebuffer filter calls.
     */
    public void resize(int width, int height) {
        setOutputSize(width, height);
    }

    /**
     * Called with every new output size; nothing by default.
     */
    protected void setSize(int width, int height) {
    }

    /**
     * Sets the texture the filter reads.
     */
    public void setInputTexture(int textureId) {
        inputTexture = textureId;
    }

    /**
     * Same as {@link #setInputTexture}.
     */
    public void setInput(int textureId) {
        setInputTexture(textureId);
    }

    /**
     * Returns the texture the filter reads.
     */
    public int getInput() {
        return inputTexture;
    }

    /**
     * Returns the filter's view matrix, to change in place.
     */
    public float[] getMatrix() {
        return matrix;
    }

    /**
     * Sets whether draw() clears the target first.
     */
    public void setNeedClear(boolean needClear) {
        this.needClear = needClear;
    }

    /**
     * Sets the holder of the thread the filter draws on.
     */
    public void setHolder(FilterHolder holder) {
        this.holder = holder;
    }

    /**
     * Sets the holder and makes this filter its current one.
     */
    public void attach(FilterHolder holder) {
        setHolder(holder);
        holder.setFilter(this);
    }

    @Override
    protected int getUniformLocation(String key) {
        // Locations are looked up on every call against the current program, so they follow a
        // relink.
        return GLES20.glGetUniformLocation(program, key);
    }
}
