package com.ixlalor.gl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Rectangle model in clip coordinates, textured by its fragment shader.
 */
public class Rectangle extends ModelBase
{
	// Vertex shader.
	private static final String VERTEX_SHADER_SCRIPT = "" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"varying vec2 vSharedTexCoord;\n" +
			"varying vec2 vSharedOpacityMaskTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vSharedTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
			"  vSharedOpacityMaskTexCoord = aTexCoord;\n" +
			"}\n";
	
	
	// Fields.
	private final float m_Depth;
	/**
	 * Holds only the Z rotation. Vertices are already in clip coordinates, so no model, view or
	 * projection step is applied.
	 */
	private final float[] m_MvpMatrix = new float[16];
	private float m_RotationZ;
	/**
	 * Direct buffers in native byte order, because glVertexAttribPointer reads them from native
	 * code. Sizes are 4 vertices x 2 floats x 4 bytes for texture coordinates and 4 x 3 x 4 for
	 * positions.
	 */
	private final FloatBuffer m_TexCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private boolean m_TextureFlipX;
	private boolean m_TextureFlipY;
	private final FloatBuffer m_Vertices = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	
	/**
	 * Initialize new Rectangle instance.
	 * @param left Left in clip coordinates.
	 * @param top Top in clip coordinates.
	 * @param right Right in clip coordinates.
	 * @param bottom Bottom in clip coordinates.
	 * @param depth Depth (Z) in clip coordinates.
	 */
	public Rectangle(float left, float top, float right, float bottom, float depth)
	{
		m_Depth = depth;
		// triangle strip: left-top, left-bottom, right-top, right-bottom
		m_Vertices.put(new float[]{ left, top, depth, left, bottom, depth, right, top, depth, right, bottom, depth }).position(0);
		// Texture coordinates follow the flip flags, which both start false.
		this.updateTexCoords();
	}
	
	
	/**
	 * Initialize new Rectangle instance with depth 0.
	 * @param rect Rectangle in clip coordinates.
	 */
	public Rectangle(RectF rect)
	{
		this(rect.left, rect.top, rect.right, rect.bottom, 0);
	}
	
	
	// Get depth.
	@Override
	public float getDepth()
	{
		return m_Depth;
	}
	
	
	// Rectangle has no object in EGL context.
	@Override
	public int getObjectId()
	{
		// 0 because a rectangle creates no GL object; its buffers live in Java memory.
		return 0;
	}
	
	
	/**
	 * Get rotation around Z axis.
	 * @return Rotation in degrees.
	 */
	public float getRotationZ()
	{
		return m_RotationZ;
	}
	
	
	/**
	 * Check whether texture is flipped horizontally.
	 * @return True if flipped.
	 */
	public boolean getTextureFlipX()
	{
		return m_TextureFlipX;
	}
	
	
	/**
	 * Check whether texture is flipped vertically.
	 * @return True if flipped.
	 */
	public boolean getTextureFlipY()
	{
		return m_TextureFlipY;
	}
	
	
	// Get vertex shader script.
	@Override
	public String getVertexShaderScript()
	{
		return VERTEX_SHADER_SCRIPT;
	}
	
	
	// Draw.
	@Override
	protected void onDraw(DrawingContext drawingContext, Program program)
	{
		int programId = program.getObjectId();
		int positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(programId, "aTexCoord");
		// Rotation is about the clip-space origin, i.e. the center of the viewport, not the
		// rectangle's own center.
		Matrix.setRotateM(m_MvpMatrix, 0, m_RotationZ, 0, 0, 1);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uMVPMatrix"), 1, false, m_MvpMatrix, 0);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, m_Vertices);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, m_TexCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disabled again so these arrays don't stay enabled for the next model drawn with other
		// attributes.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}
	
	
	/**
	 * Set rotation around Z axis.
	 * @param degrees Rotation in degrees.
	 */
	public void setRotationZ(float degrees)
	{
		m_RotationZ = degrees;
	}
	
	
	/**
	 * Flip texture horizontally or not.
	 * @param flip True to flip.
	 */
	public void setTextureFlipX(boolean flip)
	{
		m_TextureFlipX = flip;
		this.updateTexCoords();
	}
	
	
	/**
	 * Flip texture vertically or not.
	 * @param flip True to flip.
	 */
	public void setTextureFlipY(boolean flip)
	{
		m_TextureFlipY = flip;
		this.updateTexCoords();
	}
	
	
	// Update texture coordinates of vertices.
	private void updateTexCoords()
	{
		// Example: with no flip, left 0, right 1, top 1, bottom 0, so the top vertices sample t =
		// 1 (GL textures start at the bottom row); flipping Y makes top 0. The order matches the
		// vertex order: left-top, left-bottom, right-top, right-bottom.
		float left = (m_TextureFlipX ? 1 : 0);
		float right = 1 - left;
		float top = (m_TextureFlipY ? 0 : 1);
		float bottom = 1 - top;
		m_TexCoords.put(new float[]{ left, top, left, bottom, right, top, right, bottom }).position(0);
	}
}
