/*
 * Handles remote restart requests by checking the arguments, taking the caller's PID and handing
 * the work to the service's dispatcher.
 */
package com.ixlalor.camera

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleRef

/**
 * Binder of [RestartingService].
 */
internal class RestartingServiceBinder(private val service: RestartingService): IRestartingService.Stub()
{
	override fun restartActivity(intent: Intent?, deathNotifier: IBinder?, flags: Int): Boolean
	{
		// check parameter
		if (intent == null)
		{
			Log.e(RestartingService::class.java.simpleName, "restartActivity() - No Intent to start activity")
			// Missing arguments return false without using the dispatcher.
			return false
		}
		if (deathNotifier == null)
		{
			Log.e(RestartingService::class.java.simpleName, "restartActivity() - No IBinder to check process death")
			return false
		}

		// call service
		val pid = Binder.getCallingPid()
		// RestartActivityCallback fills this when the dispatcher runs it.
		val resultRef = SimpleRef<Boolean>()
		this.service.dispatcher.invoke(RestartActivityCallback(service, resultRef, pid, intent, deathNotifier, flags))
		// If the ref is still unset, the result is false.
		return resultRef.get() ?: false
	}
}
