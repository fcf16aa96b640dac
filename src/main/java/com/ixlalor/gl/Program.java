package com.ixlalor.gl;

import android.opengl.GLES20;

/**
 * Shader program made of a vertex shader (from script) and a {@link TextureFragmentShader}.
 */
public class Program extends EglObject
{
	// Fields.
	private final TextureFragmentShader m_FragmentShader;
	private int m_ProgramId;
	private final String m_VertexShaderScript;
	private int m_VertexShaderId;
	
	
	/**
	 * Initialize new Program instance.
	 * @param vertexShaderScript Script of vertex shader.
	 * @param fragmentShader Fragment shader.
	 */
	public Program(String vertexShaderScript, TextureFragmentShader fragmentShader)
	{
		m_VertexShaderScript = vertexShaderScript;
		m_FragmentShader = fragmentShader;
	}
	
	
	/**
	 * Compile shader.
	 * @param type Shader type.
	 * @param script Script.
	 * @return Shader ID.
	 */
	static int compileShader(int type, String script)
	{
		int shaderId = GLES20.glCreateShader(type);
		// 0 means GL could not create a shader, for example with no current context.
		if (shaderId == 0)
			throw new RuntimeException("Fail to create shader");
		GLES20.glShaderSource(shaderId, script);
		GLES20.glCompileShader(shaderId);
		int[] result = new int[1];
		GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, result, 0);
		if (result[0] == 0)
		{
			// The log is read before deleting, because it goes away with the shader. The failed
			// shader is deleted so no ID is leaked.
			String log = GLES20.glGetShaderInfoLog(shaderId);
			GLES20.glDeleteShader(shaderId);
			throw new RuntimeException("Fail to compile shader : " + log);
		}
		return shaderId;
	}
	
	
	/**
	 * Get fragment shader.
	 * @return Fragment shader.
	 */
	public final TextureFragmentShader getFragmentShader()
	{
		return m_FragmentShader;
	}
	
	
	// Get program ID, link program if needed.
	@Override
	public int getObjectId()
	{
		// Linked lazily on first use; 0 means not linked yet in the current context.
		if (m_ProgramId == 0)
		{
			this.throwIfNotAccessible();
			// The vertex shader ID is kept on its own, so after a link failure the next attempt
			// reuses it instead of compiling again.
			if (m_VertexShaderId == 0)
				m_VertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, m_VertexShaderScript);
			int programId = GLES20.glCreateProgram();
			if (programId == 0)
				throw new RuntimeException("Fail to create program");
			GLES20.glAttachShader(programId, m_VertexShaderId);
			// This ID belongs to the TextureFragmentShader, which compiles it on demand;
			// onRelease() here never deletes it.
			GLES20.glAttachShader(programId, m_FragmentShader.getObjectId());
			GLES20.glLinkProgram(programId);
			int[] result = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, result, 0);
			if (result[0] == 0)
			{
				String log = GLES20.glGetProgramInfoLog(programId);
				GLES20.glDeleteProgram(programId);
				throw new RuntimeException("Fail to link program : " + log);
			}
			m_ProgramId = programId;
		}
		return m_ProgramId;
	}
	
	
	// Called when EGL context destroying.
	@Override
	protected void onEglContextDestroying()
	{
		// IDs are cleared without deleting, since they vanish with the context; the next
		// getObjectId() rebuilds them in the new one.
		m_ProgramId = 0;
		m_VertexShaderId = 0;
		super.onEglContextDestroying();
	}
	
	
	// Release.
	@Override
	protected void onRelease()
	{
		if (m_ProgramId != 0)
		{
			GLES20.glDeleteProgram(m_ProgramId);
			m_ProgramId = 0;
		}
		if (m_VertexShaderId != 0)
		{
			GLES20.glDeleteShader(m_VertexShaderId);
			m_VertexShaderId = 0;
		}
		super.onRelease();
	}
}
