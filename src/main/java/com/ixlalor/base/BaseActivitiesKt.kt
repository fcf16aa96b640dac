/*
 * Thread-safe shortcuts that read a BaseActivity's running flag and state through its property
 * getter.
 */
package com.ixlalor.base

@ThreadSafe
val BaseActivity.isNotRunning: Boolean get() = !get(BaseActivity.PROP_IS_RUNNING)

@ThreadSafe
val BaseActivity.isRunning get() = get(BaseActivity.PROP_IS_RUNNING)

@ThreadSafe
val BaseActivity.state: BaseActivity.State get() = get(BaseActivity.PROP_STATE)
