package com.ixlalor.base

/**
 * Get default tag for logging.
 * @receiver Target object of specific type.
 * @return Default tag.
 */
val Any.defaultLogTag : String
	/**
	 * Anonymous classes have an empty simple name, which this returns as is.
	 */
	get () = this.javaClass.simpleName;
