package com.ixlalor.gl;

/**
 * Base class of models drawn by {@link DrawingContext}, each painted by a fragment shader.
 */
public abstract class ModelBase extends EglObject
{
	// Fields.
	private TextureFragmentShader m_FragmentShader;
	/**
	 * 1 means fully opaque, so a model draws unchanged unless opacity is set.
	 */
	private float m_Opacity = 1;
	private boolean m_OwnsFragmentShader;
	
	
	/**
	 * Get depth of model; models with smaller depth are drawn over the others.
	 * @return Depth.
	 */
	public abstract float getDepth();
	
	
	/**
	 * Get fragment shader.
	 * @return Fragment shader, or null if not set.
	 */
	public TextureFragmentShader getFragmentShader()
	{
		return m_FragmentShader;
	}
	
	
	/**
	 * Get opacity which the fragment shader multiplies alpha by.
	 * @return Opacity from 0 (transparent) to 1.
	 */
	public float getOpacity()
	{
		return m_Opacity;
	}
	
	
	/**
	 * Get script of vertex shader, which provides varyings vSharedTexCoord and vSharedOpacityMaskTexCoord.
	 * @return Script.
	 */
	public abstract String getVertexShaderScript();
	
	
	/**
	 * Called to draw model with program in use.
	 * @param drawingContext Drawing context.
	 * @param program Program in use.
	 */
	protected abstract void onDraw(DrawingContext drawingContext, Program program);
	
	
	// Release.
	@Override
	protected void onRelease()
	{
		// Passing null drops the shader and releases it if owned, before the base release.
		this.setFragmentShader(null, false);
		super.onRelease();
	}
	
	
	/**
	 * Set opacity which the fragment shader multiplies alpha by.
	 * @param opacity Opacity from 0 (transparent) to 1.
	 */
	public void setOpacity(float opacity)
	{
		m_Opacity = opacity;
	}
	
	
	/**
	 * Set fragment shader, which is not owned by model.
	 * @param shader Fragment shader.
	 */
	public void setFragmentShader(TextureFragmentShader shader)
	{
		this.setFragmentShader(shader, false);
	}
	
	
	/**
	 * Set fragment shader.
	 * @param shader Fragment shader.
	 * @param ownsShader True to release shader with model or when it is replaced.
	 */
	public void setFragmentShader(TextureFragmentShader shader, boolean ownsShader)
	{
		// The new fields are stored first. The previous shader is released only if owned and not
		// the same object, so setting the same shader again (e.g. to change ownership) never
		// releases one still in use.
		TextureFragmentShader prevShader = m_FragmentShader;
		boolean ownsPrevShader = m_OwnsFragmentShader;
		m_FragmentShader = shader;
		m_OwnsFragmentShader = ownsShader;
		if (ownsPrevShader && prevShader != null && prevShader != shader)
			EglObject.release(prevShader);
	}
}
