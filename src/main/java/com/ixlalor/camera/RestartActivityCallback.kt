/*
 * Wraps one restartActivity call on the service so it can run as a dispatcher task, passing the
 * stored arguments through unchanged.
 */
package com.ixlalor.camera

import android.content.Intent
import android.os.IBinder
import com.ixlalor.base.SimpleRef

/**
 * Callback to call [RestartingService.restartActivity].
 */
internal class RestartActivityCallback(private val service: RestartingService, private val resultRef: SimpleRef<Boolean>, private val pid: Int, private val intent: Intent, private val deathNotifier: IBinder, private val flags: Int)
	: () -> Unit
{
	override fun invoke()
	{
		// The binder reads this after dispatcher.invoke returns and treats an unset value as
		// false.
		this.resultRef.set(this.service.restartActivity(this.pid, this.intent, this.deathNotifier, this.flags))
	}
}
