package com.ixlalor.base;

import android.os.Handler;

/**
 * Object which provides a {@link Handler} running on its dependency thread.
 */
@Deprecated
public interface HandlerObject extends ThreadDependentObject {

	/**
	 * Get handler of dependency thread.
	 * @return Handler, or Null if it is not available yet.
	 */
	@ThreadSafe
	Handler getHandler();
}
