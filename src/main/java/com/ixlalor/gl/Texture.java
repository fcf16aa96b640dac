package com.ixlalor.gl;

import android.opengl.GLES20;

/**
 * Base class of textures.
 */
public abstract class Texture extends EglObject
{
	/**
	 * Filter for sampling texture.
	 */
	public enum Filter
	{
		/**
		 * Nearest texel.
		 */
		NEAREST(GLES20.GL_NEAREST),
		/**
		 * Linear interpolation of nearest texels.
		 */
		LINEAR(GLES20.GL_LINEAR);
		
		/**
		 * Value of filter in OpenGL.
		 */
		public final int glConstant;
		
		// Constructor.
		Filter(int glConstant)
		{
			this.glConstant = glConstant;
		}
	}
	
	
	// Fields.
	private Filter m_MagnifyingFilter = Filter.LINEAR;
	private Filter m_MinifyingFilter = Filter.LINEAR;
	private final int m_Target;
	
	
	/**
	 * Initialize new Texture instance.
	 * @param target Texture target, such as {@link GLES20#GL_TEXTURE_2D}.
	 */
	protected Texture(int target)
	{
		m_Target = target;
	}
	
	
	/**
	 * Create texture object in current EGL context.
	 * @return Texture ID.
	 */
	protected int createNativeTexture()
	{
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		// 0 is never a valid texture name, so it signals failure (e.g. no current context).
		if (ids[0] == 0)
			throw new RuntimeException("Fail to create texture");
		return ids[0];
	}
	
	
	/**
	 * Delete texture object from current EGL context.
	 * @param textureId Texture ID, 0 is ignored.
	 */
	protected void destroyNativeTexture(int textureId)
	{
		// 0 is treated as "no texture", so callers may pass an unset ID.
		if (textureId != 0)
			GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
	}
	
	
	/**
	 * Draw this texture into given texture (stretched), through its frame buffer.
	 * @param target Target texture.
	 */
	public void copyTo(Texture2D target)
	{
		this.copyTo(target, 0);
	}
	
	
	/**
	 * Draw this texture into given texture (stretched), through its frame buffer.
	 * @param target Target texture.
	 * @param rotation Clockwise rotation of content in degrees.
	 */
	public void copyTo(Texture2D target, int rotation)
	{
		// The int rotation widens to float for the full overload.
		this.copyTo(target, rotation, false, false);
	}
	
	
	/**
	 * Draw this texture into given texture (stretched), through its frame buffer, flipping the content.
	 * @param target Target texture.
	 * @param rotation Clockwise rotation of content in degrees.
	 * @param flipX True to flip content horizontally.
	 * @param flipY True to flip content vertically.
	 */
	public void copyTo(Texture2D target, float rotation, boolean flipX, boolean flipY)
	{
		this.throwIfNotAccessible();
		FrameBuffer frameBuffer = target.getTempFrameBuffer();
		// Spans the whole clip space (-1..1), so the content is stretched over the entire target.
		Rectangle rectangle = new Rectangle(-1, 1, 1, -1, 0);
		DrawingContext drawingContext = new DrawingContext();
		try
		{
			// The shader does not own this texture, and the rectangle owns the shader. Releasing
			// the rectangle below therefore frees the shader but never the source.
			rectangle.setFragmentShader(new TextureFragmentShader(this, false), true);
			// Negated because Matrix.setRotateM turns counterclockwise for positive angles, while
			// rotation here is clockwise.
			rectangle.setRotationZ(-rotation);
			rectangle.setTextureFlipX(flipX);
			rectangle.setTextureFlipY(flipY);
			frameBuffer.bind();
			// The viewport must match the target's size, not the surface's, for the draw to fill
			// the frame buffer.
			GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
			drawingContext.draw(rectangle);
			drawingContext.commit();
		}
		finally
		{
			// Runs even if drawing throws, so the frame buffer is unbound and the temporary
			// objects are released.
			frameBuffer.unbind();
			EglObject.release(rectangle);
			EglObject.release(drawingContext);
		}
	}
	
	
	/**
	 * Get filter used when texture is magnified.
	 * @return Filter.
	 */
	public Filter getMagnifyingFilter()
	{
		return m_MagnifyingFilter;
	}
	
	
	/**
	 * Get filter used when texture is minified.
	 * @return Filter.
	 */
	public Filter getMinifyingFilter()
	{
		return m_MinifyingFilter;
	}
	
	
	/**
	 * Get texture target.
	 * @return Texture target.
	 */
	public final int getTarget()
	{
		return m_Target;
	}
	
	
	/**
	 * Set filter used when texture is magnified.
	 * @param filter Filter.
	 */
	public void setMagnifyingFilter(Filter filter)
	{
		m_MagnifyingFilter = filter;
	}
	
	
	/**
	 * Set filter used when texture is minified.
	 * @param filter Filter.
	 */
	public void setMinifyingFilter(Filter filter)
	{
		m_MinifyingFilter = filter;
	}
}
