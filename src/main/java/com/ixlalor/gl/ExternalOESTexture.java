package com.ixlalor.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * External OES texture, which receives frames (such as camera preview) through a {@link SurfaceTexture}.
 */
public class ExternalOESTexture extends Texture
{
	// Fields.
	private Surface m_Surface;
	private SurfaceTexture m_SurfaceTexture;
	private int m_TextureId;
	private long m_Timestamp;
	private final float[] m_TransformMatrix = new float[16];
	
	
	/**
	 * Initialize new ExternalOESTexture instance, which must be done in EGL context.
	 * @param createSurfaceTexture True to create {@link SurfaceTexture} to receive frames.
	 */
	public ExternalOESTexture(boolean createSurfaceTexture)
	{
		super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		// Identity until the first refresh.
		android.opengl.Matrix.setIdentityM(m_TransformMatrix, 0);
		if (createSurfaceTexture)
			m_SurfaceTexture = new SurfaceTexture(this.getObjectId());
	}
	
	
	// Get texture ID, create if needed.
	@Override
	public int getObjectId()
	{
		// Created lazily. 0 means not created yet, or dropped with its destroyed context.
		if (m_TextureId == 0)
		{
			this.throwIfNotAccessible();
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			m_TextureId = ids[0];
			// glGenTextures leaves 0 when it cannot create a texture.
			if (m_TextureId == 0)
				throw new RuntimeException("Fail to create texture");
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureId);
			// External OES textures accept only clamp to edge wrapping.
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, this.getMinifyingFilter().glConstant);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, this.getMagnifyingFilter().glConstant);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		}
		return m_TextureId;
	}
	
	
	/**
	 * Get surface (over the surface texture) for producers such as camera to draw frames into.
	 * @return Surface, or null if surface texture is not created.
	 */
	public Surface getSurface()
	{
		if (m_Surface == null && m_SurfaceTexture != null)
			m_Surface = new Surface(m_SurfaceTexture);
		return m_Surface;
	}
	
	
	/**
	 * Get surface texture which receives frames.
	 * @return Surface texture, or null if not created.
	 */
	public SurfaceTexture getSurfaceTexture()
	{
		return m_SurfaceTexture;
	}
	
	
	/**
	 * Get timestamp of current frame.
	 * @return Timestamp in nanoseconds.
	 */
	public long getTimestamp()
	{
		// 0 until the first refresh.
		return m_Timestamp;
	}
	
	
	/**
	 * Get transform matrix of texture coordinates of current frame.
	 * @return 4x4 matrix.
	 */
	public float[] getTransformMatrix()
	{
		// Returns the internal array itself, so the next refresh overwrites the values a caller
		// holds.
		return m_TransformMatrix;
	}
	
	
	// Called when EGL context destroying.
	@Override
	protected void onEglContextDestroying()
	{
		// The ID is only forgotten, not deleted, because the context that owned it is gone.
		m_TextureId = 0;
		super.onEglContextDestroying();
	}
	
	
	// Release.
	@Override
	protected void onRelease()
	{
		if (m_Surface != null)
		{
			m_Surface.release();
			m_Surface = null;
		}
		if (m_SurfaceTexture != null)
		{
			m_SurfaceTexture.release();
			m_SurfaceTexture = null;
		}
		if (m_TextureId != 0)
		{
			GLES20.glDeleteTextures(1, new int[]{ m_TextureId }, 0);
			m_TextureId = 0;
		}
		super.onRelease();
	}
	
	
	/**
	 * Update texture with latest frame of surface texture.
	 */
	public void refresh()
	{
		this.throwIfNotAccessible();
		if (m_SurfaceTexture == null)
			return;
		// Latches the newest frame. The matrix and timestamp read after this belong to that frame.
		m_SurfaceTexture.updateTexImage();
		m_SurfaceTexture.getTransformMatrix(m_TransformMatrix);
		m_Timestamp = m_SurfaceTexture.getTimestamp();
	}
}
