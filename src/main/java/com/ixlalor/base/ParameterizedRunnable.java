package com.ixlalor.base;

/**
 * Runnable which takes an argument.
 * @param <TArg> Type of argument.
 */
public interface ParameterizedRunnable<TArg> {

	/**
	 * Run with given argument.
	 * @param arg Argument.
	 */
	void run(TArg arg);
}
