package com.ixlalor.base;

/**
 * Call-back to receive result of an operation.
 * @param <TResult> Type of result.
 */
public abstract class ResultCallback<TResult> {

	/**
	 * Called when result is ready.
	 * @param result Result.
	 */
	public abstract void onResult(TResult result);
}
