package com.ixlalor.camera

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.threading.Dispatcher
import kotlin.jvm.internal.Ref

/**
 *  Service to restart another process and show Activity inside the process.
 */
internal class RestartingService : Service() {

	companion object {
		private const val TAG = "RestartingService"
		/**
		 * Milliseconds to wait for the target process to die before giving up on the restart.
		 */
		private const val TIMEOUT_WAITING_FOR_PROCESS_DEATH = 5000L
	}


	/** Dispatcher of dependency thread. */
	val dispatcher = Dispatcher.current
	/**
	 * Created once, so every bind returns the same binder.
	 */
	private val binder = RestartingServiceBinder(this)


	@AccessOnDependencyThread
	override fun onBind(intent: Intent?): IBinder = this.binder


	/**
	 * Start target Activity after its process died.
	 * @param pid PID of target process.
	 * @param intent Intent to start Activity.
	 * @param deathNotifier IBinder to check death of target process.
	 * @param flags Flags, currently not used.
	 */
	@AccessOnDependencyThread
	internal fun restartActivity(pid: Int, intent: Intent, deathNotifier: IBinder, flags: Int) : Boolean {
		// log
		Log.w(TAG, "restartActivity() - Process: $pid, component: ${intent.component}")

		// prepare death recipient
		val lock = Any()
		// Shared between the death recipient and the timeout callback, and guarded by the same
		// lock.
		val isCancelled = Ref.BooleanRef()
		isCancelled.element = false
		// Zero means no timeout is scheduled yet; the death recipient skips cancelling in that
		// case.
		val timeoutOperationId = Ref.LongRef()
		timeoutOperationId.element = 0
		val deathRecipient = RestartDeathRecipient(this, lock, isCancelled, timeoutOperationId, pid, intent, deathNotifier)

		// timeout
		timeoutOperationId.element = this.dispatcher.post(TIMEOUT_WAITING_FOR_PROCESS_DEATH, RestartTimeoutCallback(lock, pid, isCancelled, deathNotifier, deathRecipient))

		// wait for process death
		deathNotifier.linkToDeath(deathRecipient, 0)

		// kill process
		Log.w(TAG, "restartActivity() - Kill process $pid")
		// The kill is issued only after linkToDeath, so the death notice cannot be missed before
		// the recipient is linked.
		android.os.Process.killProcess(pid)

		// complete
		return true
	}
}
