package co.miveza.renderer.util;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the renderer's shader sources from assets/shaders, and keeps the programs a render
 * context links from them so the context's release deletes them.
 */
public class ShaderAssets {
    private static final String TAG = "ShaderAssets";

    /**
     * Sources already read, by asset name.
     */
    private static final Map<String, String> sources = new HashMap<>();

    /**
     * Programs linked in this context, by vertex and fragment source.
     */
    private final Map<String, Integer> programs = new HashMap<>();

    /**
     * Returns the source of shader name (assets/shaders/name.glsl; a name with its .glsl ending is
     * taken as is), read through the current context's assets, or null when it can't be read.
     */
    public static String load(String name) {
        String fileName = name.endsWith(".glsl") ? name : name + ".glsl";
        synchronized (sources) {
            String source = sources.get(fileName);
            if (source != null) return source;
            AssetManager assets = ContextHolder.context.resources.getAssets();
            try (InputStream in = assets.open("shaders/" + fileName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                source = new String(out.toByteArray(), StandardCharsets.UTF_8);
                sources.put(fileName, source);
                return source;
            } catch (IOException e) {
                Log.e(TAG, "load() - Cannot read shader " + fileName, e);
                return null;
            }
        }
    }

    /**
     * Same as {@link #load}, under the name some filters use.
     */
    public static String getSource(String name) {
        return load(name);
    }

    /**
     * Returns the program linked from the two sources in this context, compiling and linking it
     * on first use; 0 when compiling or linking fails.
     */
    public int getProgram(String vertexSource, String fragmentSource) {
        String key = vertexSource + "\u0000" + fragmentSource;
        Integer cached = programs.get(key);
        if (cached != null) return cached;

        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "getProgram() - Link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        programs.put(key, program);
        return program;
    }

    /**
     * Deletes every program linked in this context.
     */
    public void release() {
        for (int program : programs.values()) {
            GLES20.glDeleteProgram(program);
        }
        programs.clear();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile() - Compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
