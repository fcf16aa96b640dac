package com.ixlalor.base;

import android.os.Handler;

/**
 * Object which provides handler to make actions asynchronously.
 */
@Deprecated
public interface AsyncHandlerObject {

	/**
	 * Get handler to perform action asynchronously.
	 * @return Handler.
	 */
	Handler getAsyncHandler();
	
} // AsyncHandlerObject
