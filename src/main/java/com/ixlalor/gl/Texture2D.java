package com.ixlalor.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLES31;
import android.util.Size;

import com.ixlalor.base.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A 2D texture whose pixels come from a bitmap, a drawable or empty storage of a given format, or
 * which wraps an existing texture ID. The GL texture is created lazily and re-uploaded from the
 * source by refresh().
 */
public class Texture2D extends Texture
{
	/**
	 * Texture format.
	 */
	public enum Format
	{
		/**
		 * Unknown format.
		 */
		UNKNOWN(0),
		/**
		 * RGBA 8888
		 */
		RGBA_8888(4),
		/**
		 * RGBA 4444
		 */
		RGBA_4444(2),
		/**
		 * RGB 565
		 */
		RGB_565(2),
		/**
		 * 16-bit depth only
		 */
		DEPTH(2);
		
		/**
		 * Number of bytes per pixel for raw format. It is 0 for unknown format.
		 */
		public final int bytesPerPixel;
		
		/**
		 * Initialize new Format instance.
		 * @param bpp Number of bytes per pixel.
		 */
		private Format(int bpp)
		{
			// Used by readPixels to size the output buffer.
			this.bytesPerPixel = bpp;
		}
	}
	
	// Private fields
	private Bitmap m_Bitmap;
	private Drawable m_Drawable;
	private Size m_DrawableSize;
	private Format m_Format;
	private int m_Height;
	private boolean m_IsWrapped;
	private FrameBuffer m_TempFrameBuffer;
	private int m_TextureId;
	private int m_Width;
	
	
	/**
	 * Initialize new Texture2D instance with existing texture.
	 * @param textureId Texture ID.
	 */
	public Texture2D(int textureId)
	{
		super(GLES20.GL_TEXTURE_2D);
		// IDs below 1 are rejected, because 0 is used throughout as "no texture created yet".
		if(textureId < 1)
			throw new IllegalArgumentException("Incorrect texture id for texture");
		m_TextureId = textureId;
		m_IsWrapped = true;
		
		// query size and internal format
		int[] params = new int[3];
		GLES31.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES31.glGetTexLevelParameteriv(GLES20.GL_TEXTURE_2D, 0, GLES31.GL_TEXTURE_WIDTH, params, 0);
		GLES31.glGetTexLevelParameteriv(GLES20.GL_TEXTURE_2D, 0, GLES31.GL_TEXTURE_HEIGHT, params, 1);
		GLES31.glGetTexLevelParameteriv(GLES20.GL_TEXTURE_2D, 0, GLES31.GL_TEXTURE_INTERNAL_FORMAT, params, 2);
		// Unbinds so this query leaves no texture bound on the current unit.
		GLES31.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		m_Width = params[0];
		m_Height = params[1];
		// Maps the queried internal format to a Format. Values not listed give Format.UNKNOWN.
		switch(params[2])
		{
			case GLES31.GL_RGBA8:
			case GLES20.GL_RGBA:
			case 36208:
			case 36226:
				m_Format = Format.RGBA_8888;
				break;
			case GLES20.GL_RGBA4:
			case 36214:
			case 36232:
				m_Format = Format.RGBA_4444;
				break;
			case GLES20.GL_RGB565:
			case 36215:
			case 36233:
				m_Format = Format.RGB_565;
				break;
			default:
				m_Format = Format.UNKNOWN;
				break;
		}
	}
	
	
	/**
	 * Initialize new Texture2D instance.
	 * @param bitmap Texture source.
	 */
	public Texture2D(Bitmap bitmap)
	{
		super(GLES20.GL_TEXTURE_2D);
		if(bitmap == null)
			throw new IllegalArgumentException("No source bitmap for texture");
		m_Bitmap = bitmap;
		switch(bitmap.getConfig())
		{
			case ARGB_8888:
				m_Format = Format.RGBA_8888;
				break;
			case RGB_565:
				m_Format = Format.RGB_565;
				break;
			case ARGB_4444:
				m_Format = Format.RGBA_4444;
				break;
			default:
				throw new RuntimeException("Unsupported bitmap config : " + bitmap.getConfig());
		}
		m_Width = bitmap.getWidth();
		m_Height = bitmap.getHeight();
	}
	
	
	/**
	 * Initialize new Texture2D instance.
	 * @param context Context.
	 * @param resId Drawable resource ID.
	 */
	public Texture2D(Context context, int resId)
	{
		super(GLES20.GL_TEXTURE_2D);
		if(context == null)
			throw new IllegalArgumentException("No context for texture");
		Drawable drawable = context.getDrawable(resId);
		// The drawable is mutated so that setBounds() during refresh does not change state shared
		// with other drawables from the same resource.
		if(drawable != null)
			drawable = drawable.mutate();
		m_Drawable = drawable;
		m_Width = drawable.getIntrinsicWidth();
		m_Height = drawable.getIntrinsicHeight();
		m_Format = Format.RGBA_8888;
	}
	
	
	/**
	 * Initialize new Texture2D instance.
	 * @param format Format.
	 * @param width Width.
	 * @param height Height.
	 */
	public Texture2D(Format format, int width, int height)
	{
		super(GLES20.GL_TEXTURE_2D);
		if(format == null || format == Format.UNKNOWN)
			throw new IllegalArgumentException("Invalid format : " + format);
		if(width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid size : " + width + " x " + height);
		m_Width = width;
		m_Height = height;
		m_Format = format;
	}
	
	
	/**
	 * Initialize new Texture2D instance.
	 * @param drawable Texture source.
	 */
	public Texture2D(Drawable drawable)
	{
		super(GLES20.GL_TEXTURE_2D);
		if(drawable == null)
			throw new IllegalArgumentException("No source drawable for texture");
		m_Drawable = drawable;
		m_Width = drawable.getIntrinsicWidth();
		m_Height = drawable.getIntrinsicHeight();
		m_Format = Format.RGBA_8888;
	}
	
	
	/**
	 * Acquire bitmap.
	 * @return Bitmap.
	 */ 
	public Bitmap getBitmap()
	{
		return m_Bitmap;
	}
	
	
	/**
	 * Acquire drawable.
	 * @return Drawable.
	 */ 
	public Drawable getDrawable()
	{
		return m_Drawable;
	}
	
	
	/**
	 * Acquire pixel format.
	 * @return Pixel format.
	 */
	public Format getFormat()
	{
		return m_Format;
	}
	
	
	/**
	 * Acquire texture height.
	 * @return Height of texture.
	 */
	public int getHeight()
	{
		return m_Height;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.gl.EglObject#getObjectId()
	 */
	@Override
	public int getObjectId()
	{
		// create texture
		if(m_TextureId == 0)
		{
			// check thread & state
			this.throwIfNotAccessible();
			
			// create texture
			m_TextureId = this.createNativeTexture();
			
			// refresh
			this.refresh();
		}
		
		// complete
		return m_TextureId;
	}
	
	
	// Get frame buffer for temporary use.
	public FrameBuffer getTempFrameBuffer()
	{
		// Created on first use and kept for later reads. It is released in onRelease().
		if(m_TempFrameBuffer == null)
			m_TempFrameBuffer = new FrameBuffer(this);
		return m_TempFrameBuffer;
	}
	
	
	/**
	 * Acquire texture width.
	 * @return Width of texture.
	 */
	public int getWidth()
	{
		return m_Width;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.gl.Texture#onEglContextDestroying()
	 */
	@Override
	protected void onEglContextDestroying()
	{
		// The context is going away, so the ID is only forgotten, not deleted. The next
		// getObjectId() creates a new texture and uploads the source again (a texture that wrapped an
		// existing ID gets empty storage of its own).
		m_TextureId = 0;
		m_IsWrapped = false;
		super.onEglContextDestroying();
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.gl.EglObject#onRelease()
	 */
	@Override
	protected void onRelease()
	{
		// delete texture
		this.destroyNativeTexture(m_TextureId);
		
		// release temporary frame buffer
		EglObject.release(m_TempFrameBuffer);
		
		// drop reference
		m_Bitmap = null;
		m_Drawable = null;
		
		// call super
		super.onRelease();
	}
	
	
	/**
	 * Read all pixel data into given buffer.
	 * @param pixels Output buffer.
	 * @return Whether data been read successfully or not.
	 */
	public boolean readPixels(ByteBuffer pixels)
	{
		return this.readPixels(0, 0, m_Width, m_Height, pixels);
	}
	
	
	/**
	 * Read pixel data into given buffer.
	 * @param x Left.
	 * @param y Top.
	 * @param width Width.
	 * @param height Height.
	 * @param pixels Output buffer.
	 * @return Whether data been read successfully or not.
	 */
	public boolean readPixels(int x, int y, int width, int height, ByteBuffer pixels)
	{
		// check parameter
		if(x < 0 || y < 0)
		{
			Log.e(TAG, "readPixels() - Invalid coordinates to read: (" + x + ", " + y + ")");
			return false;
		}
		// The region must lie fully inside the texture, with positive width and height.
		if(width <= 0 || height <= 0 || x + width > m_Width || y + height > m_Height)
		{
			Log.e(TAG, "readPixels() - Invalid size to read: " + width + "x" + height);
			return false;
		}
		
		// check buffer size
		int requiredBufferSize = (width * height * m_Format.bytesPerPixel);
		if(pixels.remaining() < requiredBufferSize)
		{
			Log.e(TAG, "readPixels() - Insufficient buffer size: " + pixels.remaining() + ", " + requiredBufferSize + " required");
			return false;
		}
		
		// get GL format
		int glFormat;
		int glType;
		switch(m_Format)
		{
			case RGBA_8888:
				glFormat = GLES20.GL_RGBA;
				glType = GLES20.GL_UNSIGNED_BYTE;
				break;
			case RGB_565:
				glFormat = GLES20.GL_RGB;
				glType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
				break;
			case RGBA_4444:
				glFormat = GLES20.GL_RGBA;
				glType = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
				break;
			case DEPTH:
				glFormat = GLES20.GL_DEPTH_COMPONENT;
				glType = GLES20.GL_UNSIGNED_SHORT;
				break;
			default:
				Log.e(TAG, "readPixels() - Unsupported format: " + m_Format);
				return false;
		}
		
		// get frame buffer
		FrameBuffer fbo = this.getTempFrameBuffer();
		// Pixels are read through a frame buffer attached to this texture, because glReadPixels
		// reads only from the bound frame buffer.
		fbo.bind();
		GLES20.glReadPixels(x, y, width, height, glFormat, glType, pixels);
		fbo.unbind();
		((Buffer)pixels).position(pixels.position() + requiredBufferSize);
		return true;
	}
	
	
	/**
	 * Refresh texture and update change on source.
	 * @return This instance for method chaining.
	 */
	public Texture2D refresh()
	{
		this.throwIfNotAccessible();
		
		// check texture ID
		if(m_TextureId == 0)
			return this;
		
		// update texture data
		if(m_Bitmap != null)
		{
			// get suitable unpack alignment
			int bitmapWidth = m_Bitmap.getWidth();
			int bytesPerRow;
			switch(m_Bitmap.getConfig())
			{
				case ARGB_8888:
					bytesPerRow = (bitmapWidth << 2);
					// The format is taken again from the bitmap's current config, so readPixels
					// uses the layout that was actually uploaded.
					m_Format = Format.RGBA_8888;
					break;
				case RGB_565:
					bytesPerRow = (bitmapWidth << 1);
					m_Format = Format.RGB_565;
					break;
				case ARGB_4444:
					bytesPerRow = (bitmapWidth << 1);
					m_Format = Format.RGBA_4444;
					break;
				default:
					throw new RuntimeException("Unsupported bitmap config : " + m_Bitmap.getConfig());
			}
			// Unpack alignment is the largest of 4, 2 or 1 that divides the row length. For
			// example, ARGB_8888 at width 3 gives 12 bytes per row, so alignment is 4. RGB_565 at
			// width 3 gives 6 bytes per row, so alignment is 2. A wrong alignment would skew every
			// row after the first.
			if((bytesPerRow & 0x3) == 0)
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
			else if((bytesPerRow & 0x1) == 0)
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
			else
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			
			// create upside-down bitmap
			Bitmap rawBitmap = Bitmap.createBitmap(m_Width, m_Height, m_Bitmap.getConfig());
			try
			{
				Canvas cvs = new Canvas(rawBitmap);
				// Flips the image vertically about its centre, because GL texture rows start at
				// the bottom while bitmap rows start at the top.
				cvs.scale(1, -1, m_Width / 2.0f, m_Height / 2.0f);
				cvs.drawBitmap(m_Bitmap, 0, 0, null);
				
				// update texture
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, this.getMinifyingFilter().glConstant);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, this.getMagnifyingFilter().glConstant);
				android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rawBitmap, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			finally
			{
				// The temporary flipped bitmap is recycled even if the upload throws.
				rawBitmap.recycle();
			}
		}
		else if(m_Drawable != null)
		{
			// get drawable size
			if(m_DrawableSize != null)
			{
				// An explicit size set by setDrawableSize overrides the drawable's intrinsic size,
				// and the texture size follows it on every refresh.
				m_Width = m_DrawableSize.getWidth();
				m_Height = m_DrawableSize.getHeight();
			}
			else
			{
				m_Width = m_Drawable.getIntrinsicWidth();
				m_Height = m_Drawable.getIntrinsicHeight();
			}
			
			// create upside-down bitmap
			Bitmap rawBitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
			try
			{
				Canvas cvs = new Canvas(rawBitmap);
				cvs.scale(1, -1, m_Width / 2.0f, m_Height / 2.0f);
				// Bounds must match the bitmap so the drawable fills the whole texture.
				m_Drawable.setBounds(0, 0, m_Width, m_Height);
				m_Drawable.draw(cvs);
				
				// update texture
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, this.getMinifyingFilter().glConstant);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, this.getMagnifyingFilter().glConstant);
				android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rawBitmap, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			finally
			{
				rawBitmap.recycle();
			}
		}
		else if(m_IsWrapped) // apply filters only, keeping the wrapped texture's storage and contents
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, this.getMinifyingFilter().glConstant);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, this.getMagnifyingFilter().glConstant);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		else if(m_Width > 0 && m_Height > 0) // allocate empty texture storage
		{
			int pixelFormat;
			int pixelType;
			switch(m_Format)
			{
				case RGBA_8888:
					pixelFormat = GLES20.GL_RGBA;
					pixelType = GLES20.GL_UNSIGNED_BYTE;
					break;
				case RGB_565:
					pixelFormat = GLES20.GL_RGB;
					pixelType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
					break;
				case RGBA_4444:
					pixelFormat = GLES20.GL_RGBA;
					pixelType = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
					break;
				case DEPTH:
					pixelFormat = GLES20.GL_DEPTH_COMPONENT;
					pixelType = GLES20.GL_UNSIGNED_SHORT;
					break;
				default:
					throw new RuntimeException("Unsupported pixel format : " + m_Format);
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
			// The same constant is passed as both the internal format and the format.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, m_Width, m_Height, 0, pixelFormat, pixelType, null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, this.getMinifyingFilter().glConstant);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, this.getMagnifyingFilter().glConstant);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		
		// complete
		return this;
	}
	
	
	/**
	 * <p>Set size of drawable source.</p>
	 * <p>It only takes effect if the source is drawable.</p>
	 * @param size Size for drawable source.
	 * @return This texture for method chaining.
	 */
	public Texture2D setDrawableSize(Size size)
	{
		return this.setDrawableSize(size.getWidth(), size.getHeight());
	}
	
	
	/**
	 * <p>Set size of drawable source.</p>
	 * <p>It only takes effect if the source is drawable.</p>
	 * @param width Width for drawable source. Specify non-positive number for both {@link #setDrawableSize(int, int)} to restore default value.
	 * @param height Height for drawable source. Specify non-positive number for both {@link #setDrawableSize(int, int)} to restore default value.
	 * @return This texture for method chaining.
	 */
	public Texture2D setDrawableSize(int width, int height)
	{
		this.throwIfNotAccessible();
		// Only drawable-backed textures have a size to change.
		if(m_Drawable == null)
			return this;
		// Positive width and height set an override. Otherwise any existing override is cleared.
		// If neither applies, nothing changes and no refresh is done.
		if(width > 0 && height > 0)
			m_DrawableSize = new Size(width, height);
		else if(m_DrawableSize != null)
			m_DrawableSize = null;
		else
			return this;
		this.refresh();
		return this;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.gl.Texture#setMagnifyingFilter(com.ixlalor.gl.Texture.Filter)
	 */
	@Override
	public void setMagnifyingFilter(Filter filter)
	{
		// Filters are applied only during refresh(), so an unchanged filter skips the refresh,
		// and a changed one refreshes only if the texture already exists.
		if(this.getMagnifyingFilter() == filter)
			return;
		super.setMagnifyingFilter(filter);
		if(m_TextureId != 0)
			this.refresh();
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.gl.Texture#setMinifyingFilter(com.ixlalor.gl.Texture.Filter)
	 */
	@Override
	public void setMinifyingFilter(Filter filter)
	{
		// Same rule as the magnifying filter: apply through refresh() only when the value changes
		// and the texture exists.
		if(this.getMinifyingFilter() == filter)
			return;
		super.setMinifyingFilter(filter);
		if(m_TextureId != 0)
			this.refresh();
	}
}
