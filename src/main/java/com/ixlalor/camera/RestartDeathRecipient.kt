/*
 * Starts the intent's activity when the linked binder reports that its process died, unless the
 * timeout callback has already marked the restart cancelled; it shares the lock, cancel flag and
 * timeout id with RestartTimeoutCallback.
 */
package com.ixlalor.camera

import android.content.Intent
import android.os.IBinder
import com.ixlalor.base.Log
import kotlin.jvm.internal.Ref

/**
 * Recipient which waits for target process death in order to restart activity.
 */
internal class RestartDeathRecipient(private val service: RestartingService, private val lock: Any, private val isCancelled: Ref.BooleanRef, private val timeoutOperationId: Ref.LongRef, private val pid: Int, private val intent: Intent, private val deathNotifier: IBinder)
	: IBinder.DeathRecipient
{
	override fun binderDied()
	{
		// The lock keeps the cancel check and the timeout cancel from interleaving with
		// RestartTimeoutCallback.
		synchronized(this.lock)
		{
			// check state
			if (this.isCancelled.element)
			{
				return
			}

			// cancel timeout operation
			if (this.timeoutOperationId.element != 0L)
			{
				// Zero means no timeout task id has been stored.
				this.service.dispatcher.cancel(this.timeoutOperationId.element)
			}

			// start activity
			Log.w(RestartingService::class.java.simpleName, "restartActivity() - Process ${this.pid} died, start activity")
			// A service context needs this flag to start an activity.
			this.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			try
			{
				this.service.startActivity(this.intent)
			}
			catch (e: Throwable)
			{
				// A failed start is only logged, and the recipient is still unlinked below.
				Log.e(RestartingService::class.java.simpleName, "restartActivity() - Failed to restart ${this.intent.component} for process ${this.pid}", e)
			}

			// unlink to death
			this.deathNotifier.unlinkToDeath(this, 0)
		}
	}
}
