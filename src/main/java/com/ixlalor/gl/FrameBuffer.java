package com.ixlalor.gl;

import android.opengl.GLES20;

/**
 * Frame buffer.
 */
public class FrameBuffer extends EglObject
{
	// Private fields
	private Texture2D m_ColorTexture;
	private int m_FrameBufferObject;
	private int m_Height;
	private boolean m_IsBound;
	private final boolean m_OwnsColorTexture;
	private int m_RenderBufferObject;
	private int m_Width;
	
	
	/**
	 * Initialize new FrameBuffer instance with default depth buffer and color attachment texture format.
	 * @param width Width of frame buffer.
	 * @param height Height of frame buffer.
	 */
	public FrameBuffer(int width, int height)
	{
		// Zero or negative sizes are rejected before any texture is allocated.
		if(width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid frame buffer size : " + width + " x " + height);
		this.m_Width = width;
		this.m_Height = height;
		this.m_OwnsColorTexture = true;
		this.m_ColorTexture = new Texture2D(Texture2D.Format.RGBA_8888, width, height);
	}
	
	
	/**
	 * Initialize new FrameBuffer instance.
	 * @param colorTexture Texture for color attachment.
	 */
	public FrameBuffer(Texture2D colorTexture)
	{
		// Size comes from the given texture, so the depth buffer is allocated to match it; no size
		// check is made here.
		this.m_Width = colorTexture.getWidth();
		this.m_Height = colorTexture.getHeight();
		this.m_ColorTexture = colorTexture;
		this.m_OwnsColorTexture = false;
	}
	
	
	/**
	 * Bind frame buffer to current context.
	 * Please call {@link #unbind()} after using frame buffer.
	 */
	public void bind()
	{
		// check state
		this.throwIfNotAccessible();
		// Binding twice is a no-op; the depth buffer and attachments are rebuilt only after
		// unbind() clears the flag.
		if(this.m_IsBound)
			return;
		
		// bind frame buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.getObjectId());
		
		// build depth buffer
		if(this.m_RenderBufferObject == 0)
		{
			// generate buffer
			int[] tmpBuffer = new int[1];
			GLES20.glGenRenderbuffers(1, tmpBuffer, 0);
			this.m_RenderBufferObject = tmpBuffer[0];
			if(this.m_RenderBufferObject == 0)
				throw new RuntimeException("Fail to generate render buffer");
		}
		
		// allocate depth storage
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.m_RenderBufferObject);
		// Storage is reallocated on every bind, not only when the render buffer is created, so the
		// depth buffer always matches the current width and height.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.m_Width, this.m_Height);
		
		// build bindings
		try 
		{
			// bind texture
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, 
										GLES20.GL_COLOR_ATTACHMENT0, 
										GLES20.GL_TEXTURE_2D, 
										this.m_ColorTexture.getObjectId(), 0);
			
			// bind render buffer
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, 
										GLES20.GL_DEPTH_ATTACHMENT, 
										GLES20.GL_RENDERBUFFER, 
										this.m_RenderBufferObject);
		}
		catch(Throwable ex)
		{
			// unbind
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			
			// throw error
			if(ex instanceof RuntimeException)
				throw (RuntimeException)ex;
			// Non-runtime failures are wrapped so bind() never throws a checked exception; the
			// bindings are cleared first so the context is not left pointing at this frame buffer.
			throw new RuntimeException("Fail to bind frame buffer", ex);
		}
		
		// check binding result
		int bindingResult = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete frame buffer stays bound and m_IsBound stays false, so a later unbind()
		// will not reset the binding.
		if(bindingResult != GLES20.GL_FRAMEBUFFER_COMPLETE)
			throw new RuntimeException("Fail to bind frame buffer, result : " + bindingResult);
		
		// set state
		this.m_IsBound = true;
	}
	
	
	/**
	 * Get texture for color attachment.
	 * @return Color attachment texture.
	 */
	public final Texture2D getColorTexture()
	{
		return this.m_ColorTexture;
	}
	
	
	/**
	 * Get height.
	 * @return Height.
	 */
	public final int getHeight()
	{
		return this.m_Height;
	}
	
	
	/**
	 * Get object ID.
	 * @return Object ID.
	 */
	@Override
	public int getObjectId()
	{
		this.throwIfNotAccessible();
		// The FBO is created lazily on first use, and again after onEglContextDestroying() resets
		// the ID to 0.
		if(this.m_FrameBufferObject <= 0)
		{
			int[] buffer = new int[2];
			GLES20.glGenFramebuffers(1, buffer, 0);
			this.m_FrameBufferObject = buffer[0];
			if(this.m_FrameBufferObject == 0)
				throw new RuntimeException("Fail to create frame buffer object (FBO)");
		}
		return this.m_FrameBufferObject;
	}
	
	
	/**
	 * Get width.
	 * @return Width.
	 */
	public final int getWidth()
	{
		return this.m_Width;
	}
	
	
	/**
	 * Called when EGL context is destroying and going to destroy/release all of EGL resources acquired by current object.
	 */
	@Override
	protected void onEglContextDestroying()
	{
		// reset IDs
		this.m_FrameBufferObject = 0;
		this.m_RenderBufferObject = 0;
		this.m_IsBound = false;
		
		// call base
		super.onEglContextDestroying();
	}
	
	
	/**
	 * Called when frame buffer is going to be released.
	 */
	@Override
	protected void onRelease() 
	{
		// unbind
		this.unbind(false);
		
		// release frame buffer object
		int[] tmpBuffer = new int[2];
		// Deletion happens even when the ID is 0; GL ignores a zero name, so releasing an object
		// that never bound is harmless.
		tmpBuffer[0] = this.m_FrameBufferObject;
		GLES20.glDeleteFramebuffers(1, tmpBuffer, 0);
		this.m_FrameBufferObject = 0;
		
		// release render buffer object
		tmpBuffer[0] = this.m_RenderBufferObject;
		GLES20.glDeleteRenderbuffers(1, tmpBuffer, 0);
		this.m_RenderBufferObject = 0;
		
		// release color buffer
		Texture2D colorTexture = this.m_ColorTexture;
		if(colorTexture != null)
		{
			// Only a texture created by the (width, height) constructor is released here; a
			// texture passed in stays alive and belongs to the caller.
			if(this.m_OwnsColorTexture)
				EglObject.release(colorTexture);
			this.m_ColorTexture = null;
		}
		
		// call base
		super.onRelease();
	}
	
	
	/**
	 * Unbind frame buffer from current context.
	 */
	public void unbind()
	{
		// check state
		this.unbind(true);
	}
	
	
	// Unbind frame buffer from current context.
	private void unbind(boolean checkAccessible)
	{
		// check state
		if(checkAccessible)
			this.throwIfNotAccessible();
		// Skipping when not bound keeps onRelease() from resetting a binding that some other frame
		// buffer may currently hold.
		if(!this.m_IsBound)
			return;
		
		// unbind
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		
		// set state
		this.m_IsBound = false;
	}
}
