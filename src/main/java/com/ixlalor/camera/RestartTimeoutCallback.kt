/*
 * Runs when the wait for process death expires: under the shared lock it marks the restart
 * cancelled and detaches the death recipient.
 */
package com.ixlalor.camera

import android.os.IBinder
import com.ixlalor.base.Log
import kotlin.jvm.internal.Ref

/**
 * Callback for timeout of waiting target process death.
 */
internal class RestartTimeoutCallback(private val lock: Any, private val pid: Int, private val isCancelled: Ref.BooleanRef, private val deathNotifier: IBinder, private val deathRecipient: RestartDeathRecipient) : () -> Unit
{
	override fun invoke()
	{
		synchronized(this.lock)
		{
			Log.e(RestartingService::class.java.simpleName, "restartActivity() - Timeout waiting for process ${this.pid} death")
			// RestartDeathRecipient checks this flag first and then skips starting the activity.
			this.isCancelled.element = true
			this.deathNotifier.unlinkToDeath(this.deathRecipient, 0)
		}
	}
}
