package com.ixlalor.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Fragment shader which paints a model with a texture; its script reads varyings vSharedTexCoord and
 * vSharedOpacityMaskTexCoord and uniforms bHasOpacityMask, sOpacityMask and fOpacity.
 */
public class TextureFragmentShader extends EglObject
{
	// Default script for 2D texture.
	private static final String SCRIPT_TEXTURE_2D = "" +
			"precision mediump float;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform int bHasOpacityMask;\n" +
			"uniform sampler2D sOpacityMask;\n" +
			"uniform float fOpacity;\n" +
			"uniform float fBrightness;\n" +
			"varying vec2 vSharedTexCoord;\n" +
			"varying vec2 vSharedOpacityMaskTexCoord;\n" +
			"void main() {\n" +
			"  vec4 color = texture2D(sTexture, vSharedTexCoord);\n" +
			"  color.rgb = color.rgb * fBrightness;\n" +
			"  if (bHasOpacityMask != 0)\n" +
			"    color.w = color.w * texture2D(sOpacityMask, vSharedOpacityMaskTexCoord).w * fOpacity;\n" +
			"  else\n" +
			"    color.w = color.w * fOpacity;\n" +
			"  gl_FragColor = color;\n" +
			"}\n";
	
	// Default script for external OES texture.
	private static final String SCRIPT_TEXTURE_EXTERNAL_OES = "" +
			"#extension GL_OES_EGL_image_external : require\n" +
			SCRIPT_TEXTURE_2D.replace("uniform sampler2D sTexture;", "uniform samplerExternalOES sTexture;");
	
	
	// Fields.
	private float m_Brightness = 1;
	private final boolean m_OwnsTexture;
	private final String m_Script;
	private int m_ShaderId;
	/**
	 * Reused across onPrepare() calls, so drawing allocates no matrix.
	 */
	private final float[] m_TexMatrix = new float[16];
	private Texture m_Texture;
	
	
	/**
	 * Initialize new TextureFragmentShader instance which owns the texture.
	 * @param texture Texture.
	 */
	public TextureFragmentShader(Texture texture)
	{
		this(texture, true);
	}
	
	
	/**
	 * Initialize new TextureFragmentShader instance with default script.
	 * @param texture Texture.
	 * @param ownsTexture True to release texture with shader.
	 */
	public TextureFragmentShader(Texture texture, boolean ownsTexture)
	{
		// External OES textures need the variant script. Its #extension line comes first, because
		// GLSL ES requires directives before any other code, and sTexture becomes
		// samplerExternalOES. The script is fixed here by the target of this first texture.
		this((texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? SCRIPT_TEXTURE_EXTERNAL_OES : SCRIPT_TEXTURE_2D), texture, ownsTexture);
	}
	
	
	/**
	 * Initialize new TextureFragmentShader instance.
	 * @param script Script of fragment shader, texture is bound to texture unit 0.
	 * @param texture Texture.
	 * @param ownsTexture True to release texture with shader.
	 */
	public TextureFragmentShader(String script, Texture texture, boolean ownsTexture)
	{
		m_Script = script;
		m_Texture = texture;
		m_OwnsTexture = ownsTexture;
	}
	
	
	/**
	 * Get brightness which the default script multiplies colors by.
	 * @return Brightness, 1 by default.
	 */
	public float getBrightness()
	{
		return m_Brightness;
	}
	
	
	// Get shader ID, compile if needed.
	@Override
	public int getObjectId()
	{
		// Compiled lazily in the current context; 0 means not compiled yet.
		if (m_ShaderId == 0)
		{
			this.throwIfNotAccessible();
			m_ShaderId = Program.compileShader(GLES20.GL_FRAGMENT_SHADER, m_Script);
		}
		return m_ShaderId;
	}
	
	
	/**
	 * Get texture.
	 * @return Texture.
	 */
	public Texture getTexture()
	{
		return m_Texture;
	}
	
	
	// Called when EGL context destroying.
	@Override
	protected void onEglContextDestroying()
	{
		// Cleared without deleting, since the shader vanishes with the context; the next
		// getObjectId() compiles again.
		m_ShaderId = 0;
		super.onEglContextDestroying();
	}
	
	
	/**
	 * Called before drawing model with program in use, to bind texture and set uniforms.
	 * @param drawingContext Drawing context.
	 * @param program Program in use.
	 * @param model Model to draw.
	 */
	public void onPrepare(DrawingContext drawingContext, Program program, ModelBase model)
	{
		// Without a program there is nothing to set uniforms on, so no texture is bound either.
		if (program == null)
			return;
		int programId = program.getObjectId();
		
		// bind texture to unit 0
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Unit 0 matches the sTexture sampler, which is set to 0 below.
		GLES20.glBindTexture(m_Texture.getTarget(), m_Texture.getObjectId());
		
		// set uniforms
		if (m_Texture instanceof ExternalOESTexture)
			System.arraycopy(((ExternalOESTexture)m_Texture).getTransformMatrix(), 0, m_TexMatrix, 0, 16);
		else
			Matrix.setIdentityM(m_TexMatrix, 0);
		// External OES textures supply their own transform matrix. Others use identity, so
		// vSharedTexCoord equals aTexCoord.
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uTexMatrix"), 1, false, m_TexMatrix, 0);
		// A uniform absent from a custom script has location -1, and GL ignores glUniform calls
		// with -1, so custom scripts may omit any of these.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "sTexture"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "sOpacityMask"), 1);
		// The mask sampler points at unit 1, but bHasOpacityMask is 0. The default script
		// therefore never samples it, and alpha is only scaled by fOpacity.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "bHasOpacityMask"), 0);
		// Without a model, opacity is 1 (opaque).
		GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "fOpacity"), (model != null ? model.getOpacity() : 1f));
		GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "fBrightness"), m_Brightness);
	}
	
	
	// Release.
	@Override
	protected void onRelease()
	{
		if (m_ShaderId != 0)
		{
			GLES20.glDeleteShader(m_ShaderId);
			m_ShaderId = 0;
		}
		// The texture is released only when owned; a shared texture, as in Texture.copyTo(),
		// outlives the shader.
		if (m_OwnsTexture)
			EglObject.release(m_Texture);
		super.onRelease();
	}
	
	
	/**
	 * Set brightness which the default script multiplies colors by.
	 * @param brightness Brightness, 1 to keep colors.
	 */
	public void setBrightness(float brightness)
	{
		m_Brightness = brightness;
	}
	
	
	/**
	 * Set texture to draw, e.g. a new input frame each time; the script chosen at creation is kept,
	 * so the texture should have the same target as the first one.
	 * @param texture Texture.
	 */
	public void setTexture(Texture texture)
	{
		m_Texture = texture;
	}
}
