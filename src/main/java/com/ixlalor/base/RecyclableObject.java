package com.ixlalor.base;

/**
 * Object which can be recycled and reused after use.
 */
public interface RecyclableObject {

	/**
	 * Recycle this object. It must not be used after calling this method.
	 */
	void recycle();
}
