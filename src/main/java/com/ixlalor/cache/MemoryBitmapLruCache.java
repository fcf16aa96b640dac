/*
 * Caches bitmaps in an LRU memory cache whose size is counted in bitmap bytes, and can keep each
 * cached bitmap's pixels in a native buffer instead of the Bitmap itself. With native storage on,
 * addEntry wraps the bitmap in a NativeBitmap that copies its pixels out. Later, get and
 * removeEntry build a new Bitmap from that buffer, so callers get copies rather than the stored
 * object.
 */
package com.ixlalor.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.ixlalor.base.Log;
import com.ixlalor.interop.NativeMemory;
import com.ixlalor.media.ImageUtils;

/**
 * LRU memory cache used for Bitmap.
 */
public class MemoryBitmapLruCache<TKey> extends MemoryLruCache<TKey, Bitmap>
{
	// Private classes
	private static final class NativeBitmap {
		// Private static fields
		private static Object accessToken;
		private static final String TAG = NativeBitmap.class.getSimpleName();
		// Private fields
		private volatile long address;
		// Public fields
		public final Config config;
		public final int width;
		public final int height;
		
		// Constructor
		@SuppressLint("NewApi")
		public NativeBitmap(Bitmap bitmap) {
			// allocate memory
			int bytes = bitmap.getByteCount();
			// The token is acquired on first use and shared by every instance, both for allocating
			// and for freeing.
			if(accessToken == null)
				accessToken = NativeMemory.acquireAccessToken(TAG);
			this.address = NativeMemory.allocateAnonymous(accessToken, bytes);
			if(this.address == 0)
				throw new OutOfMemoryError("Failed to allocate native memory with " + bytes + " bytes");
			
			// copy pixels to native buffer
			long sourceAddr = NativeMemory.addressOfDirectBuffer(ImageUtils.lockPixels(bitmap));
			// The buffer just allocated is freed before throwing, so a failed pixel lock does not
			// leak it.
			if(sourceAddr == 0) {
				NativeMemory.freeAnonymous(accessToken, this.address);
				this.address = 0;
				throw new RuntimeException("Failed to lock source bitmap");
			}
			// Exactly getByteCount() bytes are copied; for example, a 100x50 ARGB_8888 bitmap
			// copies 20000 bytes.
			NativeMemory.copy(sourceAddr, this.address, bytes);
			ImageUtils.unlockPixels(bitmap);
			
			// set fields
			this.config = bitmap.getConfig();
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		public synchronized Bitmap copy() {
			// check source
			if(this.address == 0)
				return null;
			
			// create bitmap
			Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, this.config);
			
			// copy pixels from native buffer
			long targetAddr = NativeMemory.addressOfDirectBuffer(ImageUtils.lockPixels(bitmap));
			// On a failed lock the new bitmap is discarded and null is returned, which get()
			// passes on to its caller.
			if(targetAddr == 0) {
				Log.e(TAG, "copy() - Failed to lock bitmap");
				return null;
			}
			// The new bitmap's byte count matches the stored buffer because it is created with the
			// same width, height and config.
			NativeMemory.copy(this.address, targetAddr, bitmap.getByteCount());
			ImageUtils.unlockPixels(bitmap);
			
			// complete
			return bitmap;
		}
		
		// Finalize
		@Override
		protected void finalize() throws Throwable {
			// Frees the native buffer if release() was never called.
			this.release();
			super.finalize();
		}
		
		// Release
		public synchronized void release() {
			if(accessToken == null)
				accessToken = NativeMemory.acquireAccessToken(TAG);
			// The address is zeroed so that a later copy() returns null.
			NativeMemory.freeAnonymous(accessToken, this.address);
			this.address = 0;
		}
	}
	
	
	// Private fields
	private final boolean m_UseNativeMemory;
	
	
	/**
	 * Initialize new MemoryBitmapLruCache instance.
	 * @param maxSize Max. size in bytes.
	 */
	public MemoryBitmapLruCache(long maxSize) {
		this(maxSize, false);
	}
	
	
	/**
	 * Initialize new MemoryBitmapLruCache instance.
	 * @param maxSize Max. size in bytes.
	 * @param useNativeMemory Whether use system native memory to store cached bitmap or not.
	 */
	public MemoryBitmapLruCache(long maxSize, boolean useNativeMemory) {
		super(maxSize);
		m_UseNativeMemory = useNativeMemory;
	}


	@Override
	protected Object addEntry(TKey key, Bitmap value) {
		// Callbacks are notified with the original bitmap before it is wrapped.
		super.addEntry(key, value);
		if(m_UseNativeMemory)
			return new NativeBitmap(value);
		return value;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected Bitmap get(TKey key, Object entry, Bitmap defaultValue, long defaultTtl) {
		// Native entries give a fresh Bitmap on every call.
		if(entry instanceof NativeBitmap)
			return ((NativeBitmap)entry).copy();
		return (Bitmap)super.get(key, entry, defaultValue, defaultTtl);
	}


	@Override
	protected long getSizeInBytes(Object entry, Bitmap value) {
		return value.getByteCount();
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void removeEntry(TKey key, Object value) {
		if(value instanceof NativeBitmap) {
			NativeBitmap nativeBitmap = (NativeBitmap)value;
			// The copy is taken before release so that removal callbacks still receive usable
			// pixels.
			Bitmap bitmap = nativeBitmap.copy();
			nativeBitmap.release();
			value = bitmap;
		}
		super.removeEntry(key, value);
	}
}
