package com.ixlalor.util;

/**
 * Search mode when finding element.
 */
public enum SearchMode
{
	/**
	 * Find element which is exists AND nearest to key.
	 */
	NEAREST,
	
	/**
	 * Find element which is exists AND nearest to key.
	 * If there is any element whose key equals to given key then it will be the return value.
	 */
	NEAREST_ABOVE_OR_EQUALS,
	
	/**
	 * Find element which is exists AND nearest to key.
	 * If there is any element whose key equals to given key then it will be the return value.
	 */
	NEAREST_BELOW_OR_EQUALS,
}
