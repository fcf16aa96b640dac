package com.ixlalor.media;

import java.io.OutputStream;

/**
 * Image encoded in particular format.
 */
public interface EncodedImage extends AutoCloseable
{
	/**
	 * Save pixel data into given output stream.
	 * @param out Output stream.
	 * @return Save operation is successful or not.
	 */
	boolean save(OutputStream out);
}
